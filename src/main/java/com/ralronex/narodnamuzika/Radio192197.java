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
 * Radio station list with playback controls.
 */
public class Radio192197 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * The same file name goes with every LOAD, EXPAND and SAVE request to the playlist manager, so
     * all three work on one stored playlist.
     */
    private final static String PLAYLIST_FILENAME = "Radio192197_playlist.json";
    /**
     * Opened by the cache service as soon as cacheServiceConnection connects, before any cache
     * entry is looked up.
     */
    private final static String CACHE_FILENAME = "Radio192197_cache.dat";
    /**
     * -1 marks the station index as not yet resolved. onCreate fills it from StationInfo.getIndex,
     * and the share actions use it to name the station when no track text is available.
     */
    int themeIndex = -1;
    /**
     * Request code for the system screen that grants the write-settings permission;
     * onActivityResult checks for it. It must stay different from the menu group values 1 to 3,
     * which double as runtime permission request codes.
     */
    private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Written into the service's playerType field, and into the PLAYER_TYPE extra, each time this
     * activity hands its playlist to the audio service.
     */
    private final static int AUDIO_PLAYER_TYPE = 3;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Which context menu group (ringtone, notification or alarm) is waiting for a permission; -1
     * when none. It is paired with pendingTrackIndex, and every outcome of a permission dialog or
     * result clears both.
     */
    private int pendingRingtoneType = -1;
    /**
     * Row of the track waiting for a permission, or -1 when none. onActivityResult and
     * onRequestPermissionsResult read it back to finish the job.
     */
    private int pendingTrackIndex = -1;
    private static boolean sRestoreEnabled = true;
    /**
     * Reloaded from PodcastPreferences at every onStart, so this starting value holds only before
     * the first start.
     */
    private PlayerMode streamingMode = PlayerMode.STREAM;
    /**
     * Static, so a single helper answers isParentReachable for every instance of this activity.
     */
    private static ParentChecker sNavigationHelper = new ParentChecker();
    /**
     * Refresh menu entry whose action view shows expansion progress. It stays null until
     * onCreateOptionsMenu keeps the entry, and is null again whenever the menu drops it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress must be shown before the menu exists; onCreateOptionsMenu consumes it. It
     * is saved across recreation, so a rotation during expansion still shows the spinner
     * afterwards.
     */
    private boolean progressStartPending = false;
    /**
     * Whether the options menu keeps its refresh entry; it is set true only for an expandable
     * playlist, or restored from the saved state.
     */
    private boolean needRefreshAction = false;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It decides whether onRestart reloads the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Broadcast actions sent by the playlist manager service and handled in
     * PlaylistManagerReceiver; the receiver's filter in onStart lists these five.
     */
    private final static String PLAYLIST_LOADED_ACTION = "com.ralronex.narodnamuzika.Radio192197.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_NOT_LOADED_ACTION = "com.ralronex.narodnamuzika.Radio192197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_SAVED_ACTION = "com.ralronex.narodnamuzika.Radio192197.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String PLAYLIST_EXPANDED_ACTION = "com.ralronex.narodnamuzika.Radio192197.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String PLAYLIST_ERROR_ACTION = "com.ralronex.narodnamuzika.Radio192197.PlaylistManager.broadcast.ERROR";
    /**
     * Actions broadcast by the ringtone service and filtered for SetRingtoneReceiver.
     */
    private final static String RINGTONE_SET_ACTION = "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET";
    private final static String RINGTONE_ERROR_ACTION = "com.ralronex.narodnamuzika.SetRingtoneService.ERROR";
    /**
     * Actions broadcast by the audio service and filtered for AudioServiceReceiver; none of them
     * reaches the UI unless the service is playing this activity's playlist.
     */
    private final static String AUDIO_STATE_CHANGED_ACTION = "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED";
    private final static String AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION = "com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String AUDIO_POSITION_CHANGED_ACTION = "com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED";
    private final static String AUDIO_TRACK_CHANGED_ACTION = "com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED";
    private final static String AUDIO_ERROR_ACTION = "com.ralronex.narodnamuzika.broadcast.ERROR";
    /**
     * Extra holding the playlist row the service should play.
     */
    private final static String EXTRA_TRACK_INDEX = "com.ralronex.narodnamuzika.extra.TRACK_INDEX";
    private final static String EXTRA_PLAYER_TYPE = "com.ralronex.narodnamuzika.extra.PLAYER_TYPE";
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private String statusText;
    /**
     * When true, the first track plays once both the service and the playlist are ready, and the
     * flag is then cleared so this happens at most once. onCreate starts it false.
     */
    private boolean autoPlayOnReady;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheListener pendingPlaylistTask;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One toast is reused, so a new status message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast statusToast = null;
    /**
     * Starts as white with alpha 0xDF (223 of 255) until applyThemeColors replaces it with the
     * toolbar text color.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Background cache reconciliation; onStop cancels it so it stops walking the playlist.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound follows the connection callbacks. serviceBindRequested keeps onStart from
     * binding a second time while a bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates for the context menu entries. onCreateTrackContextMenu adds only the entries whose
     * flag is set, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean shareActionVisible = true;
    /**
     * Next visibility for the blinking time view; flipped on every tick of blinkTimer.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from the callbacks of
     * background tasks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * True while the track info dialog should be on screen. It is saved across recreation, so the
     * dialog can be rebuilt and onCreate can ask for a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation as seen in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Runs when the audio service connects: it fetches the service, redraws the now-playing area,
     * restarts blinking if playback is paused, then reconciles the two playlists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through a reference whose get() can return null,
            // which is why audioService is null-checked below.
            audioService = (AudioService) (((ServiceBinder) binder).serviceReference.get());
            serviceBound = true;
            Playlist servicePlaylist;

            // Does nothing unless the service is already playing this activity's playlist.
            updateNowPlayingUi();

            if (audioService != null) {
                if (isPlaybackActiveForPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Three cases follow. If the service holds a non-empty playlist that matches ours, we
            // adopt its instance so both share one current index and state. If it holds none or an
            // empty one, it gets ours. If it holds a different non-empty playlist, both are left
            // as they are.
            if (playlist != null) {
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = AUDIO_PLAYER_TYPE;
                            // With auto play off, handing over the playlist does not start
                            // playback by itself.
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                    }

                    // A pending auto play request starts row 0 once the service knows the
                    // playlist, and is then cleared.
                    if (autoPlayOnReady) {
                        playTrackAt(0);
                        autoPlayOnReady = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the audio service. The cache file is opened right away, so
            // later lookups find their entries.
            audioCacheService = (AudioCacheService) (((ServiceBinder) binder).serviceReference.get());
            cacheServiceBound = true;
            audioCacheService.openFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingPlaylistTask = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Starting from blinkVisible false, the first tick hides the time and sets the flag
            // true, the second shows it again, and so on. Callers that stop the timer also set the
            // view VISIBLE, so it is not left hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Inflated content of the info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its children.
     */
    private View trackInfoView;
    /**
     * Text for the five sections of the info dialog. It is filled before showDialog and saved in
     * the instance state, so the dialog can be redrawn after recreation; a null or empty value
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved and restored across recreation and reset to 0 for
     * each newly fetched track.
     */
    int trackInfoScrollY;

    /**
     * Track whose information is being fetched; non-null while the progress dialog is up. It is
     * saved as a Parcelable, so the fetch restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Background fetch that the progress dialog's cancel and onDestroy can stop.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because the stream info callback may write it off the main thread. It is saved
     * under the key LastBad7Html, and isNewStreamUrl compares item URIs against it.
     */
    volatile String lastBadHtml;

    /**
     * Managed dialog ids for showDialog. The info dialog is built once and refilled in
     * onPrepareDialog; the progress dialog starts a fetch each time it is prepared.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Refreshes the seek bar and the time text from the service, and posts itself again after 1000
     * ms only while playing, so the chain ends by itself on pause or stop. It posts through
     * seekBar when one is known, otherwise through currentTimeView, and onStop removes it from
     * both.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 is the service's answer when it has no position; the time text then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Parent activities for up navigation come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the material style key.
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192197_activity_title);
    }

    /**
     * Yields radio_event: the lowercased type name plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and the list, and restores
     * saved state. It then either builds the playlist at once or asks the playlist manager for it,
     * and finishes with ads, rotation and colors. Binding to the audio service waits until
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub controlsStub;
        boolean expandPlaylist = false;
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192197_activity_title);

        controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id it has in the radio_controls layout
            // instead of giving it a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View playerControls = controlsStub.inflate();
            if (playerControls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already known; all three clicks go to
        // onClick.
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
        // Rows do not change the size of the list itself, so the RecyclerView can skip relayout of
        // its own bounds when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (themeIndex == -1) {
            themeIndex = StationInfo.getIndex(this);
        }

        // If we're being re-initialized after previously being shut down then we might
        // have some saved state that we need to restore.
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An open or pending info dialog makes the playlist load below pass a max age of 0
            // instead of one day.
            expandPlaylist = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the last status line back on screen before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayOnReady = false;

        // While the manager is still loading, no second load is started; the playlist stays null
        // until the manager's broadcast arrives.
        if (!Radio192197_PlaylistManager.isLoading(this)) {
            // The track types and files arrays decide whether the manager has to build the
            // playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192197_track_types, R.array.Radio192197_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;

                if (showingTrackInfo || expandPlaylist) {
                    maxAgeMillis = 0;
                } else {
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same value as
                    // DateUtils.DAY_IN_MILLIS used in onRestart.
                    maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
                }

                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Fixed playlist built straight from the resource arrays. On a fresh instance
                // neither playlist nor audioService is set yet, so getPlaylistShuffleMode yields
                // SEQUENTIAL here.
                Playlist.PlaylistExpander pbuilder = new Playlist.PlaylistExpander(this);
                pbuilder.path = "Radio192197/radio_playlist_687175_236164_192197";

                Playlist.PlaylistExpander trackBuilder = pbuilder.withResources(
                        this
                        , R.array.Radio192197_track_files
                        , R.array.Radio192197_track_titles
                        , R.array.Radio192197_track_descriptions
                        , R.array.Radio192197_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.className = this.getClass().getName();

                playlist = trackBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On first creation both flags are computed here; after recreation they already came
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192197_track_types, R.array.Radio192197_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh spinner again if an expansion is still running.
            if (Radio192197_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation(); // Will be 0,1,2 and 3 (which is 270)
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: each id is built once and reused until removeDialog, while onPrepareDialog
     * refreshes the content on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can find its children later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                // Both the OK button and cancelling clear the flag, so a closed
                                // dialog is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Indeterminate progress while track info is fetched. Cancelling stops the task and
            // removes the dialog, so the next showDialog builds a fresh one; when no task is
            // running, cancelling only closes it.
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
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
     * Fills the dialog each time it is shown. For the info dialog, each of the five sections shows
     * its heading, divider and text only when its value is non-empty; for the progress dialog it
     * starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string instead of hiding
                    // the title line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, shoutcast and description all follow this pattern: VISIBLE
                // with text when non-empty, otherwise GONE, so no empty heading is left behind.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; a direct
                        // scrollTo would act on the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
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
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // There are three fetch routes. Streams use StreamInfoTask unless isNewStreamUrl turns
            // them away, local assets read tags with AssetInfoTask, and any other file uses
            // RemoteInfoTask. With no item the progress dialog is simply removed.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.kind.isStream()) {
                    // When isNewStreamUrl is false, the info dialog opens at once with
                    // TrackResult.empty(), which populateTrackInfo treats as no metadata.
                    if (isNewStreamUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResultListener metadataListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult metadata) {
                                showTrackInfo(item, metadata);
                            }

                            // Codes -3 and -1 keep the failing page in lastBadHtml, and the
                            // waiting dialog closes with a toast (the pieces Radio192197$15 and
                            // $18).
                            @Override
                            public void onError(String html, int code) {
                                // There is no default branch: other codes only close the dialog
                                // and show the toast.
                                switch (code) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                }
                                // The error callback may arrive off the main thread, so the dialog
                                // and toast work is posted.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        Toast.makeText(Radio192197.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };
                        // The task is stored before execute so that cancelling the progress dialog
                        // can reach it.
                        StreamInfoTask metadataTask = new StreamInfoTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // A file without tags shows empty tag fields (as the piece Radio192197$16).
                            final TrackInfo tags = trackInfo != null ? trackInfo : new TrackInfo("", "", "", "");
                            // Cleared before posting, so a recreation in between does not restart
                            // the same fetch.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        // A non-empty tag title wins; otherwise the playlist title
                                        // is shown.
                                        trackInfoTitle = ((tags.title != null) && (tags.title.length() > 0)) ? tags.title : item.title;
                                        trackInfoAlbum = tags.album;
                                        trackInfoArtist = tags.artist;
                                        trackInfoYear = tags.year;
                                        // Files have no stream status, so the shoutcast section is
                                        // hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    // The asset path joins the playlist folder and the item URI: folder music with
                    // uri a.mp3 gives music/a.mp3, while a null or empty folder leaves a.mp3.
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch below turns that into an info dialog without
                            // tags.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                // Show what is known about the track without its tags.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        populateTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything that is not bundled as an asset has its tags read from its URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Success step of the stream route: clears the pending fetch, then on the main thread swaps
     * the progress dialog for the filled info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    populateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog text from a playlist item and optional stream metadata. Metadata counts as
     * absent when it is null or is the very object TrackResult.empty() returns here. With
     * metadata, title Station and song Song give Station, two line separators, then Song, and the
     * shoutcast text holds five lines: status, current and unique listeners, peak, max and
     * bitrate. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void populateTrackInfo(AudioItem item, TrackResult metadata) {
        if ((metadata != null) && (metadata != TrackResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero status counts as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URL or for one equal to the stored lastBadHtml value.
     */
    private boolean isNewStreamUrl(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * A cached copy counts only when the cache service is bound, the URL is non-empty, and the
     * path the service maps it to exists on disk.
     */
    private boolean cachedFileExists(String url) {
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Share is pinned to the toolbar or removed. Refresh is kept only when needRefreshAction is
     * set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position and expands the playlist again. The shuffle entries leave
     * handled false, so the superclass also sees them; the repeat entries count as handled only
     * when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                handled = true;
                // The list position is stored before expansion replaces the adapter's playlist, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop: {
                handled = true;

                if (audioService != null) {
                    // Stop is sent as a start command carrying the service's own stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            // Share text priority: first the service's now-playing text (unless it is the no_track
            // text), plus the URI when the item shows it; then the current item of the activity's
            // playlist; then the station name.
            case R.id.share: {
                handled = true;
                String shareMessage = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.showsUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Reached only when the service has no track; a current index of -1 means no
                    // current item.
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, StationInfo.getName(this, themeIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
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
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }

        // Items left unhandled fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Example: title T with album A, no artist and year Y gives T (A, Y); with artist R as well it
     * gives T (A, R, Y). When showsUri is true, a space and the URI follow. An empty title falls
     * back to the URI alone, or to an empty string. The result is always wrapped in the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemTitle = "";
        AudioItem audioItem = item;

        if (audioItem != null) {
            itemTitle = audioItem.title;

            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String nowPlaying;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = itemTitle + " (";

                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;

                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }

                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;

                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying += ")";
                    itemTitle = nowPlaying;
                }

                if (audioItem.showsUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;

                if ((url != null) && (url.length() > 0)) {
                    itemTitle = audioItem.uri;
                } else {
                    itemTitle = "";
                }
            }
        }

        return getString(R.string.listening_to, itemTitle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; the permission itself is read again with canWriteSettings.
        // If it is granted and a request is pending, the flow goes on to the storage permission
        // step; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setAsMediaWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built playlists are refreshed. An EXPANDED status starts a new expansion, a
        // SAVED status starts a load that accepts a file up to a day old, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio192197_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The scroll position and playback state are saved whenever the activity leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause resets the
        // flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Here we save the state we need to restore when this activity is restarted.
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live dialog view here, because trackInfoScrollY is not kept
        // up to date while the user scrolls.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollableView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollableView != null) {
                trackInfoScrollY = scrollableView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressStartPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on every start, so a preference change made
        // elsewhere applies here.
        streamingMode = PodcastPreferences.getDefaultPlayMode(this);
        IntentFilter filter;

        // Binds only once: while a bind is pending or held, repeated starts do nothing. The START
        // action and the player type travel in the bind intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);

            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, keeping register and unregister calls paired.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter(AUDIO_STATE_CHANGED_ACTION);
            filter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(AUDIO_POSITION_CHANGED_ACTION);
            filter.addAction(AUDIO_TRACK_CHANGED_ACTION);
            filter.addAction(AUDIO_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws from any service connection already held; a fresh connection redraws again in
        // onServiceConnected.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Manager-built playlists are saved on stop, unless the manager is already saving.
        if (playlistExpandable && !Radio192197_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed bind is unbound, and both bind flags are reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Dropping the title view makes the next updateNowPlayingUi write the title again; seekBar
        // is looked up again when the Stopped state needs it.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any pending request to show it.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background color of -1 means the swatch has none, and the controls keep their color.
        // The text color is passed on as it is, and -1 there selects the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Pause shows only while the service is playing this activity's playlist and isPlaying is
     * true; in every other case play shows instead. So exactly one of the two buttons is visible
     * when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isActivePlaylist = (isPlaying) && isPlaybackActiveForPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isActivePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isActivePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int clickedViewId = view.getId();

            // Play hands the activity's playlist to the service and starts at its current index,
            // or at row 0 when there is no playlist.
            if (clickedViewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    Intent startPlayingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startPlayingIntent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startPlayingIntent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
                    startService(startPlayingIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (clickedViewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (clickedViewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (clickedViewId == R.id.prev) {
                // Previous and next go through the service while it plays this playlist. Otherwise
                // they only move the local current index and redraw the list, so the rows show the
                // new current item.
                if (isPlaybackActiveForPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            } else if (clickedViewId == R.id.next) {
                if (isPlaybackActiveForPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            } else if (clickedViewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and confirms the new mode with a toast.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (clickedViewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, so the first tap turns on single-track repeat.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Marks the row current, then asks the service to play it. The item comes from the adapter, so
     * nothing is played before the adapter exists, when it has no item at that row, or without a
     * service. If the connection was lost, the same play intent is used to bind again; otherwise
     * the now-playing area is redrawn.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AUDIO_PLAYER_TYPE;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Only the row index goes with this intent; the playlist itself was set on the
                // service directly.
                playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(playIntent);

                // Cleared so that updateNowPlayingUi writes the new track's title.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    // The connection callback then reconciles the playlists and redraws the
                    // controls.
                    bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so the saved state keeps the latest status.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Each entry carries its row as the item id and its action as the group id;
     * onContextItemSelected reads both back. Rows outside the playlist get no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;

        if ((playlist != null) && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context menu group ids. Groups 1 to 3 double as runtime permission request codes, so
     * onRequestPermissionsResult can tell the sound type from the code.
     */
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int CACHE_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int PLAY_CACHED_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESET_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;

    /**
     * Dispatches on the group id, with the row in the item id. Unknown groups go to the
     * superclass; every known group counts as handled, even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int groupId = menuItem.getGroupId();
        int position = menuItem.getItemId();

        if (position != -1) { // will be -1 if no list item was selected
            switch (groupId) {
                // Ringtone, notification and alarm share two gates: the write-settings permission
                // here, then the storage permission in setAsMediaWithPermission.
                case RINGTONE_MENU_GROUP:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsMediaWithPermission(RINGTONE_MENU_GROUP, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_MENU_GROUP, position);
                        }
                    }

                    break;

                case NOTIFICATION_MENU_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsMediaWithPermission(NOTIFICATION_MENU_GROUP, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP, position);
                        }
                    }

                    break;

                case ALARM_MENU_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsMediaWithPermission(ALARM_MENU_GROUP, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_MENU_GROUP, position);
                        }
                    }

                    break;

                case SHARE_MENU_GROUP: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String shareMessage = buildNowPlayingText(audioItem);

                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, StationInfo.getName(this, themeIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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

                // Only stores the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case TRACK_INFO_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }

                    break;

                case CACHE_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Only downloadable, non-stream items are cached. With the cache service
                        // bound the request goes straight to it; otherwise a DOWNLOAD intent
                        // starts the service with the URI. The cache group asks for playback after
                        // download and the download group does not, as the AUTOPLAY extra in the
                        // two fallbacks shows.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                Intent playIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                playIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(playIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                case DOWNLOAD_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                Intent playIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                playIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(playIntent);
                            }
                        }
                    }

                    break;

                case CANCEL_DOWNLOAD_MENU_GROUP:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                case PLAY_MENU_GROUP: {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case PLAY_CACHED_MENU_GROUP: {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case PAUSE_MENU_GROUP:
                    // Pause and stop act only when the service is playing this activity's playlist
                    // and the row is its current one.
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;

                case STOP_MENU_GROUP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;

                case RESET_MENU_GROUP:
                    // Reset rewinds the service when the row is the current one of the playing
                    // playlist, and zeroes the cached progress when the cache service is bound.
                    // The list is redrawn only if one of these happened.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = AUDIO_PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            // resetPlayback acts on the service's current track, which the check
                            // above proved is this row.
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

                    break;

                case DELETE_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent carries the URI to the service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent playIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(playIntent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * First permission gate. OK opens the system screen for this package and waits for
     * onActivityResult; cancel, back or any other button forgets the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second gate, for writing files. The pending fields are stored first, so the permission
     * callbacks can finish the job. If the permission is held, the group maps to its
     * RingtoneManager constant and the pending fields are cleared. Otherwise the runtime request
     * uses the menu group as its request code, after a rationale dialog when the system asks for
     * one.
     */
    private void setAsMediaWithPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        // Here, we are checking to see if permission to write files is allowed.
        // If it hasn't been allowed then we need to ask the user to allow it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case RINGTONE_MENU_GROUP:
                    setMediaAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_MENU_GROUP:
                    setMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_MENU_GROUP:
                    setMediaAs(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog with rationale.
                showPermissionDialog(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRingtoneType holds the same menu group that was
                                        // passed in, so this request code matches the direct
                                        // request below.
                                        ActivityCompat.requestPermissions(Radio192197.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }

                        , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = false;

        // Before API 23 (M) the write-settings permission needs no runtime grant, so it is
        // reported as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group, and a grant finishes the pending track with the
        // matching sound type. The pending fields are cleared after every result, granted or not.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case NOTIFICATION_MENU_GROUP: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case ALARM_MENU_GROUP: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dialog builder to use when requesting permissions.
     *
     * @param message          Text of the question posted in the dialog.
     * @param clickListener    Listener to receive user button clicks.
     * @param isCancelListener Listener to receive cancel events.
     */
    private void showPermissionDialog(String message
            , DialogInterface.OnClickListener clickListener
            , DialogInterface.OnCancelListener isCancelListener) {
        // One listener serves both buttons and tells them apart by the button argument it
        // receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(isCancelListener)
                .create()
                .show();
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object. The mode name is persisted under PLAYLIST_MODE in the shared AudioActivity
     * preferences, and a toast appears only when a message is given, so the options menu, which
     * passes null, stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Works like setShuffleMode, but the service receives the mode through setRepeatMode and the
     * name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Asks the manager to load the saved file, accepting it only within the given age. The manager
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent playlistManagerIntent;
        playlistManagerIntent = new Intent("com.ralronex.narodnamuzika.Radio192197.PlaylistManager.action.LOAD", null, this, Radio192197_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * Seeds the manager with a base playlist carrying the path, source, modes and class name, then
     * sends the resource array ids so the manager fills it and saves it afterwards. The spinner
     * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent;
        playlistManagerIntent = new Intent("com.ralronex.narodnamuzika.Radio192197.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192197_PlaylistManager.class);
        Playlist.PlaylistExpander pbuilder = new Playlist.PlaylistExpander(this);

        pbuilder.path = "Radio192197/radio_playlist_687175_236164_192197";
        pbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        pbuilder.shuffleMode = getPlaylistShuffleMode();
        pbuilder.repeatMode = Playlist.RepeatMode.OFF;
        pbuilder.className = this.getClass().getName();

        Radio192197_PlaylistManager.setCurrentPlaylist(pbuilder.build());

        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192197_track_files);
        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192197_track_titles);
        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192197_track_descriptions);
        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192197_track_types);

        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState. A pending auto play is resolved here only when both the
     * playlist and the service exist; otherwise it waits for a later call.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this

                                , this
                                , this

                                , playlist

                                , R.layout.audio_list_row_radio192197));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            int listIndex = 0;

            if (prefs != null) {
                // Defaults to row 0 when nothing was saved.
                listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayOnReady) {
                if ((playlist != null) && (audioService != null)) {
                    boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isStopped = audioService.isStopped();
                    boolean isPaused = audioService.isPaused();

                    // Plays row 0 only when the service is stopped, or paused on another playlist;
                    // a paused or playing session of this playlist is left alone.
                    if (isStopped || (isPaused && !isActivePlaylist)) {
                        playTrackAt(0);
                    }

                    autoPlayOnReady = false;
                }
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // mode starts null, so this branch always runs: the activity playlist's mode first, then
        // the service's, then SEQUENTIAL.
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

    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex;
            // -1 means no row is fully visible, so position 0 is stored instead.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            // getPreferences returns this activity's own preferences file, the same one
            // refreshPlaylistAdapter reads listIndex from.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist matches it;
     * every playback update of the UI depends on this.
     */
    private boolean isPlaybackActiveForPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created lazily with empty text and then only has its text changed.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Tints the player controls; -1 takes the text color from the toolbar theme.
     */
    private void applyThemeColors(int toolbarTextColor) {
        // With -1, the text color of the toolbar theme is used if the theme attribute resolves;
        // otherwise the passed color is used. The local themeIndex holds a resource id and shadows
        // the field of the same name, which is not changed here.
        if (toolbarTextColor == -1) {
            int themeIndex = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeIndex != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeIndex));
            }
        } else {
            iconColor = toolbarTextColor;
        }

        accentColor = iconColor;

        // accentColor stays equal to iconColor unless the toolbar theme supplies an accent.
        int themeIndex = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeIndex != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeIndex), iconColor);
        }

        // Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
        // its color.
        ImageView image = (ImageView) findViewById(R.id.play);

        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        image = (ImageView) findViewById(R.id.stop);

        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Without a TelephonyManager the device is treated as having telephony; otherwise only
     * PHONE_TYPE_NONE counts as none. So a null manager gives true, a GSM phone type gives true,
     * and NONE gives false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return (tm == null) || hasTelephony;
    }

    /**
     * Last checks before handing the track to SetRingtoneService: external storage must be
     * mounted, the row must be valid, the item must not be a stream, and a ringtone needs
     * telephony. Each failure shows a toast naming the reason.
     */
    private void setMediaAs(int trackIndex, int type) {
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        // Streams are refused with a toast that names the requested sound type.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder for locating it, and
                        // the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * ***********************************************
     * BEGIN Listeners ( onReceive... )
     * ***********************************************
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!RINGTONE_SET_ACTION.equals(action)) {
                RINGTONE_ERROR_ACTION.equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current playlist
     * with repeat off and the previous shuffle mode, sync it with the service and rebind the list.
     * LOADED also saves it back and refreshes the player area, while EXPANDED hides the spinner.
     * SAVED is ignored, and among the error statuses only ERROR_EXPANDING has an effect.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Computed against the old playlist before it is replaced. A service without a
                // playlist also counts, so it receives the new one.
                boolean isActivePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the previous playlist's shuffle mode carries over.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio192197_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // The manager's instance becomes this activity's playlist, with repeat forced
                    // to OFF each time.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();
                    refreshPlaylistAdapter();
                    // Writes the reconciled playlist back to PLAYLIST_FILENAME.
                    savePlaylist();

                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }

                    updateNowPlayingUi();

                    if (audioService != null) {
                        if (isPlaybackActiveForPlaylist()
                                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // Without a loaded playlist, an expansion from the resource arrays is started.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean isActivePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio192197_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();
                    refreshPlaylistAdapter();

                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
            } else if (!PLAYLIST_SAVED_ACTION.equals(action) && PLAYLIST_ERROR_ACTION.equals(action)) {
                String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Copies the service's position into the freshly adopted playlist, then hands it to the
         * service. If the service's playlist is a different object that does not match, it returns
         * early and the service keeps its own. Otherwise the service's index is reused while it
         * still points at the service's current item; if not, that item is searched here by
         * equality, then by URI. Example: service index 3 no longer holding its current item,
         * found here at 5, makes 5 current.
         */
        private void syncPlaylist() {
            Playlist servicePlaylist;

            if ((audioService != null) && (playlist != null)) {
                servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    Playlist.prepare();

                    // When isSameObject reports true, the service already holds this instance and
                    // only the state copy below is needed.
                    if (!servicePlaylist.isSameObject(playlist)) {
                        if (!servicePlaylist.matches(playlist)) {
                            return;
                        }

                        int idx = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only if the item at that index is still
                        // the service's current item; -1 or a mismatch forces a search.
                        boolean syncCurrentTrackPosition = (idx == -1)
                                || !AudioItem.sameTrack(servicePlaylist.getItem(idx), audioService.getCurrentItem());

                        if (syncCurrentTrackPosition) {
                            AudioItem audioItem = audioService.getCurrentItem();

                            if (audioItem != null) {
                                // Equality first, URI second. -1 from both leaves the current
                                // index unchanged, because isValidIndex rejects it.
                                idx = playlist.indexOf(audioItem);

                                if (idx == -1) {
                                    idx = playlist.indexOfUri(audioItem.uri);
                                }
                            } else {
                                idx = -1;
                            }
                        }

                        if (playlist.isValidIndex(idx)) {
                            playlist.setCurrentIndex(idx);
                        }
                    }

                    playlist.playbackState = audioService.getState();
                }

                // Reached for a matching or identical playlist, and also when the service had
                // none.
                audioService.setPlaylist(playlist);
                audioService.playerType = AUDIO_PLAYER_TYPE;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator when the menu exists;
     * otherwise records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Redraws the now-playing area only while the service plays this playlist. The title is
     * written only if the title view was dropped, as onStop and playTrackAt do. While playing, the
     * progress chain is restarted.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlaybackActiveForPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first keeps a single progress chain, even when this runs
                        // repeatedly.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons((audioService.isPlaying()));
        }
    }

    /**
     * The playlist goes to the manager's static slot before the SAVE request, since the request
     * carries only the file name. The SAVED broadcast that follows is ignored.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent;
        playlistManagerIntent = new Intent("com.ralronex.narodnamuzika.Radio192197.PlaylistManager.action.SAVE", null, this, Radio192197_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio192197_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service plays this
     * activity's playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isActivePlaylist = isPlaybackActiveForPlaylist();

            if (isActivePlaylist) {
                if (AUDIO_STATE_CHANGED_ACTION.equals(action)) {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // valueOf throws IllegalArgumentException for an unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // Preparing already shows the pause button and resets the time to 0:00, so
                        // the controls respond before audio starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing: {
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }

                        // Paused shows play and starts the time blinking.
                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        }

                        // Stopped resets the seek bar and the time, shows play, and clears the
                        // title unless it already reads no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Leaves the no_track text in place and blanks any other title.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }

                        default:
                            break;
                    }

                    // Every state change redraws the list, so the row indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (AUDIO_POSITION_CHANGED_ACTION.equals(action)) {
                    if (seekBar != null) {
                        // A missing extra reads as position 0.
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if (AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track string. Non-empty text that arrives while
                    // the service is stopped blanks the title, unless the title already reads
                    // no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!AUDIO_TRACK_CHANGED_ACTION.equals(action) && AUDIO_ERROR_ACTION.equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * *******************************************************
     * END Listeners ( onReceive... )
     * *******************************************************
     */

    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, whose fields the task reads from the worker thread; it must be set
         * before execute.
         */
        Radio192197 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean needNotify;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // deleteFilesAfterPlay holds CacheSettings.isCacheEnabled().
                boolean deleteFilesAfterPlay = CacheSettings.isCacheEnabled();
                boolean autoDownloadContent = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Without an active playlist no row can be treated as current, because both
                    // later uses of isActiveItem also need isActivePlaylist.
                    AudioItem audioItem = (isActivePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    needNotify = false;

                    // isCancelled is checked on every row, so a cancel from onStop ends the scan
                    // early.
                    for (int position = 0; (position < count) && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);

                        if (item != null) {
                            String url = item.uri;
                            boolean isActiveItem = item.isSameAs(audioItem);

                            // Rows without a cache entry skip the flag and state checks but can
                            // still be marked as current below.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Downloaded flag is cleared unless the cached file is kept and still on disk.
                                if (cacheItem.downloaded && !(deleteFilesAfterPlay && activity.cachedFileExists(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    needNotify = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED entries are downloaded when auto download is on and the
                                // item allows it. Otherwise, entries still marked PLAYING or
                                // STREAMING that are not the current item are set to STOPPED.
                                if (autoDownloadContent && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isActivePlaylist || !isActiveItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needNotify = true;
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                            if (isActivePlaylist && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        needNotify = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        needNotify = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    needNotify = false;

                    for (int position = 0; (position < count) && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(deleteFilesAfterPlay && activity.cachedFileExists(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                needNotify = true;
                            }
                        }
                    }
                }
            } else {
                needNotify = false;
            }

            // needNotify is false when the playlist or the cache service is missing; onPostExecute
            // unboxes the result.
            return new Boolean(needNotify);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needNotify = (Boolean) result;

            // Skipped after cancellation, so the list of a stopped activity is not touched.
            if (!isCancelled() && needNotify && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receivers exist only between onStart and onStop; null means unregistered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by the callbacks of cacheServiceConnection.
     */
    private boolean cacheServiceBound;
}
