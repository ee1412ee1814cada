/*
 * Runs the screen for one radio station. It shows the station's playlist in a RecyclerView above
 * play, pause and stop controls, and binds to AudioService, which does the actual playback. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Radio192149_PlaylistManager through intents, with the results coming back as broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the controls, title and time display in step
 * with the service, and the two track info dialogs fetch stream or tag metadata in background
 * tasks. The main shared state is the playlist, audioService and the bind flags: onStart binds and
 * registers receivers, and onStop saves, unbinds and unregisters, so the two must stay paired.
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

import com.ralronex.narodnamuzika.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

/**
 * Receives control clicks through onClick, row taps through onTrackSelected and row context menus
 * through onCreateTrackContextMenu. The adapter is created with this activity as both of its
 * listeners.
 */
public class Radio192149 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean autoPlayEnabled = true;

    /**
     * Answers isParentReachable; it is asked with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new ParentChecker();

    /**
     * Last text put in the track title view. It is saved and restored as "StatusText", and it is
     * compared against the no_track string to decide when a stopped player should blank the title.
     */
    private String statusText;

	/**
	 * Background colour taken from the toolbar swatch and painted onto the music controls bar.
	 */
	private int toolbarColor;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. Only then
     * does onStop save the playlist, and only then does onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private PlayerMode playbackMode = PlayerMode.STREAM;

    /**
     * needRefresh decides whether the options menu keeps its refresh item. progressWhenReady
     * records a refresh animation that was asked for before that menu item existed.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;

    /**
     * A single reused Toast, so a quick series of shuffle or repeat toggles replaces the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

	/**
	 * Content view of the track info dialog (id 2). onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
    /**
     * While true, the track info dialog is open. Its OK button and cancel both reset it, and it is
     * saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. A null or empty value hides that section. All six
     * strings survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * defaultColor is the tint applied to the control buttons, title and time. resolvedColor is
     * the theme accent derived from it. Both start at the same value until applyThemeColors runs.
     */
    private int defaultColor = -536870913;
    private int resolvedColor = -536870913;
    /**
     * Track whose info the progress dialog (id 3) is fetching. It is saved as "GettingTrackInfo",
     * so a recreated activity knows a fetch was under way and loads the playlist without an age
     * limit.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Filled by the stream metadata error callback and compared against stream URLs by
     * isNewStreamUrl. It is volatile so a write from another thread is seen on the main thread,
     * and it is saved as "LastBad7Html".
     */
    volatile String lastStatusHtml;
    /**
     * serviceStarted means a bind has been requested; serviceBound means the connection has
     * arrived. onStart binds only when both are false, which avoids a second bind while one is
     * pending.
     */
    private boolean serviceStarted = false;
    private boolean serviceBound = false;
    /**
     * When true, the first track is played as soon as both the service and the playlist are ready.
     * onCreate clears it, so a fresh screen does not start playback by itself.
     */
    private boolean autoStartPending;
    private boolean cacheBound;

    /**
     * Switches for the track context menu. The ringtone, notification and alarm entries are off
     * and share is on. shareMenuVisible decides whether the toolbar keeps its share action.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Station index from StationInfo. -1 means it has not been read yet. It is passed to
     * StationInfo.getName when share text needs a fallback.
     */
    int accentColor = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private CacheListener cacheMonitor;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Phase flag for the paused-time blink. Each tick of blinkTask flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. Task callbacks use it before they
     * touch dialogs or fields that the UI reads.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Which action waits on a permission (1 ringtone, 2 notification, 3 alarm) and for which
     * track. -1 in both means nothing is pending. The permission dialogs and result callbacks
     * reset them.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Called when AudioService binds. It caches the service, refreshes the now-playing display,
     * and makes sure the service and the activity work on one shared playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
	        // The binder only holds a reference; get() can give null, and the following code
	        // checks for that before it uses the service.
	        audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;

            showsTimeDisplay();
	        updateNowPlaying();

	        // A station paused before this screen appeared shows its time blinking again, just as
	        // a live Paused broadcast would make it.
	        if (audioService != null && isPlayingCurrentPlaylist()
			        && audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }

            // Hand our playlist to the service, or adopt the service's copy of the same playlist
		    if (playlist != null && audioService != null) {
		        final Playlist servicePlaylist = audioService.getPlaylist();
		        // The service has no playlist yet, so ours becomes its playlist, with player type
		        // 3 and auto-play taken from usesAudioCache, which is false here.
		        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(usesAudioCache());
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(usesAudioCache());
                    usesAudioCache();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
			    }
                usesAudioCache();

                // Runs only after the playlist hand-over above, so index 0 refers to the playlist
                // the service now holds.
                if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes. audioService keeps its last reference and
            // serviceStarted its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. It opens this station's cache file when connected and
     * forgets the cache listener when disconnected.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;

            audioCacheService.openFile("Radio192149_cache.dat");
            usesAudioCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheMonitor = null;
            usesAudioCache();
        }
    };

    /**
     * Each run toggles the time text. With blinkVisible false the view turns invisible and the
     * flag becomes true, and the next run makes it visible again. It only acts while the time view
     * exists.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
			    new Runnable() {
				    @Override
				    public void run() {
                        if (timeCurrentView != null) {
                            if (blinkVisible) {
                                timeCurrentView.setVisibility(View.VISIBLE);
                            } else {
                                timeCurrentView.setVisibility(View.INVISIBLE);
                            }
                            blinkVisible = !blinkVisible;
                        }
				    }
			    });

    /**
     * Keeps the seek bar and time text current while the service plays. It re-posts itself one
     * second later only while isPlaying() is true, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to
                    // "0:00". Other values go through TimeFormatter.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
	                    setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Radio controls have no seek bar, so this branch is the usual one, and it
                    // schedules on the time view instead.
                    showsTimeDisplay();
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
	                    setTimeText(TimeFormatter.format(currentPosition));
                    } else {
	                    setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // The radio controls have no seek bar
    private static boolean showsSeekBar() {
        return false;
    }

    /**
     * Always true: the radio controls keep a time display.
     */
    private static boolean showsTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    // Radio streams are not cached
    private static boolean usesAudioCache() {
        return false;
    }

    /**
     * Repeat mode forced onto each loaded or expanded playlist, which is always OFF for this
     * station.
     */
    private static Playlist.RepeatMode getRepeatModeValue() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192149_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Inflates the radio controls, wires the buttons and list, restores dialog and refresh state
     * from the bundle, and then either starts a playlist load or expansion through the manager or
     * builds the playlist at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192149_activity_title);
	    // The control area is a ViewStub replaced by the radio_controls layout. With NO_ID, the
	    // inflated root keeps the id from its own layout.
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
		    stub.setLayoutResource(R.layout.radio_controls);
		    stub.setInflatedId(View.NO_ID);
		    View stubContent = stub.inflate();
		    if (stubContent == null)  {
			    stub.setVisibility(View.GONE);
		    }
	    }
        // Each button is looked up only if the field is still empty. Every one of them routes its
        // click to onClick.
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

	    // playTrackAt and the receivers call recyclerView without a null check, so audio_main must
	    // contain this view.
	    recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

        // Read only once; -1 is the "not yet read" marker.
        if (accentColor == -1) {
            accentColor = StationInfo.getIndex(this);
        }

        // Check whether a track info dialog or getting track info dialog was active
        boolean needTrackInfo = false;
        // The keys here mirror those written in onSaveInstanceState; a missing key gives null,
        // false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was fetching info when the activity
            // went away.
            needTrackInfo = (pendingItem != null ? true : false);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
	            setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared after the restore so neither a fresh start nor a recreation auto-plays; only
        // later code sets it.
        autoStartPending = false;

        boolean expandPlaylist = false;
        // A load already in progress is left alone, and its broadcast delivers the playlist.
        // Otherwise the playlist is fetched or built here.
        if (!Radio192149_PlaylistManager.isLoading(this)) {
            // Check if we already have a playlist and, if not, immediately
            // expand or load from saved file
            expandPlaylist = Playlist.isExpandable(this, R.array.Radio192149_track_types,
                                                    R.array.Radio192149_track_files);
            playlistExpandable = expandPlaylist;
            // 24 * 3600000 ms is 86,400,000 ms, one day. That age goes to the load request unless
            // a track info dialog is open or pending, in which case 0 is passed.
            if (expandPlaylist) {
	            needRefresh = true;
                if (showingTrackInfo || needTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(24 * 3600000);
                }
            } else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays, with OFF repeat and the current shuffle mode, and is shown straight
                // away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192149/radio_playlist_687175_236164_192149";
                builder = builder.withResources(this, R.array.Radio192149_track_files, R.array.Radio192149_track_titles,
                                            R.array.Radio192149_track_descriptions, R.array.Radio192149_track_types);
	            builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
	            refreshPlaylistAdapter();
            }
        } else {
	        // A manager load is running. On first creation the expandable flag is worked out here;
	        // after a recreation it already came from the bundle.
	        if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Radio192149_track_types,
		                                                                 R.array.Radio192149_track_files);
		        needRefresh = playlistExpandable;
	        }
            // The animation is remembered through progressWhenReady until the menu item exists.
            if (Radio192149_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys on this screen then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                                                                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

	    // -1 asks applyThemeColors to take the tint from the toolbar theme.
	    applyThemeColors(-1);
    }

    /**
     * Negative positions are ignored. Any other tap plays that row through playTrackAt.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
	        playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A swatch index of -1 leaves the controls bar unpainted. The text colour is passed on, and -1
     * there falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchIndex, int textColor) {
        if (swatchIndex != -1) {
	        toolbarColor = swatchIndex;

	        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	        if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

	    applyThemeColors(textColor);
    }

    /**
     * A colour of -1 means "read the toolbar theme". If no toolbar theme is defined, defaultColor
     * keeps its previous value. Both buttons, the stop button, the title and the time are then
     * tinted with defaultColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getTextColor(
		                ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            defaultColor = color;
        }
        resolvedColor = defaultColor;
        // Check whether we have a theme that defines a toolbar
        // text color
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        // resolvedColor starts as defaultColor and is replaced by the theme's accent when a
        // toolbar theme exists.
        if (toolbarTheme != 0) {
            resolvedColor = ThemeUtils.getAccentColor(
		            ThemeUtils.getThemedContext(this, toolbarTheme),
		            defaultColor);
        }
        // Apply the text color to the player control buttons
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        // Also apply the text color to the
        // track title text and the time display
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }
        TextView timeDisplay = (TextView) findViewById(R.id.time_current);
        if (timeDisplay != null) {
            timeDisplay.setTextColor(defaultColor);
        }
        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main provides the music_controls stub, the recycler and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only manager-handled playlists are refreshed here. EXPANDED status asks for a new expansion,
     * and SAVED reloads the file, which is refreshed if it is more than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio192149_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // We have a playlist that needs to be refreshed
                // if older than a day
                loadPlaylist(24 * 3600000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before the superclass builds the retained object; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the play mode, binds the audio service if no bind is live or pending, registers each
     * receiver once, and refreshes the now-playing area.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // The START action with player type 3 describes this player to the service.
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                                            null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Covers every broadcast AudioServiceReceiver handles. The null receiver field after
            // onStop is what lets each onStart register again.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Manager results for this station only; the action names carry the station prefix.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

	    // After an earlier stop audioService still holds its old reference, so this can refresh
	    // the display before the new connection arrives.
	    updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is still loading, and it only applies to playlists
        // the manager handles.
        if (playlistExpandable && !Radio192149_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (blinkTask != null) {
            blinkTask.stop();
        }
	    // A null title view makes the next updateNowPlaying fetch the title from the service
	    // again. A null seek bar makes progress updates use the time-only branch.
	    trackTitleView = null;
	    seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running would otherwise post dialog work to a finished activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and the playback state each time the screen loses focus.
        savePreferences();

        retainingInstance = false;
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll position is only taken while the
     * info dialog is showing; otherwise no key is written and the restore gives 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastStatusHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Id 2 builds the track info dialog, and both its OK button and cancel clear showingTrackInfo.
     * Id 3 builds the indeterminate progress dialog for a fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next showDialog(3)
                // builds it again and onPrepareDialog starts a new fetch. The cleanup only happens
                // while a task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * For id 2 it fills the info view from the trackInfo fields. For id 3 it starts the metadata
     * fetch for pendingItem, so each time the progress dialog is shown a new fetch begins.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description share one pattern: the
                // heading, divider and text are shown with the value when it is non-empty, and all
                // three are hidden otherwise.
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
                        // Only restored when a description is shown. It is posted so it runs after
                        // the dialog has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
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
        } else if (id == 3) {
            // Captured as final so the task callbacks show info for this item even if pendingItem
            // changes.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    // Stream metadata is only fetched when the URL is non-null and differs from
                    // lastStatusHtml. Otherwise the dialog opens at once with TrackResult.empty(),
                    // which shows the title and description without stream status.
                    if (isNewStreamUrl(item.uri)) {
                        pendingItem = item;
                        // A successful result goes to onTrackInfoReady, which posts the dialog
                        // swap to the main handler.
                        StreamInfoTask.ResultListener metadataListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult metadata) {
                                onTrackInfoReady(item, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Codes -3 and -1 keep the failing page in lastStatusHtml; every
                                // failure closes the progress dialog with a toast.
                                switch (code) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastStatusHtml = html;
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio192149.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(metadataListener);
                        // Stored so the progress dialog's cancel and onDestroy can stop it.
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoReady(item, TrackResult.empty());
                    }
                } else {
                    // Non-stream items have their tags read: local assets through AssetInfoTask,
                    // anything else through RemoteInfoTask, and both report to tagListener.
                    pendingItem = item;
                    TrackInfoListener tagListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // Cleared before posting, so a save that happens meanwhile no longer
                            // records a pending fetch.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        // When no tags come back, artist, album and year become
                                        // empty, and their dialog sections are hidden.
                                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // The playlist folder is put in front of the asset name when it is
                            // non-empty; folder "music" and uri "a.mp3" open "music/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Show what is known about the track without its tags
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
                        infoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread closes the progress dialog, fills
     * the fields from the stream result and opens the info dialog at the top.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackResult metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, the song title goes two line separators below the station title, and the
     * status block lists online or offline status, current and unique listeners, peak, maximum and
     * bitrate, one per line. The check against TrackResult.empty() is by reference, so it only
     * matches the instance that method returns. Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, TrackResult metadata) {
        if (metadata != null && metadata != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // A station titled "Radio" playing "Song" gives "Radio", a blank line, then
                // "Song".
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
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
     * True only for a non-null URL that is not equal to lastStatusHtml.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastStatusHtml);
    }

    /**
     * Keeps the share action pinned with its icon or removes it. It keeps the refresh item only
     * when needRefresh is set and starts any refresh animation that was waiting for that item. The
     * three-argument superclass call finishes the menu setup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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
        if (needRefresh) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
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
     * Handles the toolbar actions. The shuffle cases leave itemHandled false, so
     * super.onOptionsItemSelected also runs for them, and the repeat cases only count as handled
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
	    boolean itemHandled = false;
        switch (itemId) {
            case R.id.refresh:
                // The scroll position and state are saved before the expansion replaces the
                // playlist.
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                itemHandled = true;
                break;
            case R.id.share:
                String message = "";
                // The share text is built in order: "listening to" the service's now-playing text
                // unless it is empty or the no_track string, then a space and the URI when the
                // current item shows it. Without a service track, the selected playlist row is
                // used through buildTrackLabel.
                if (audioService != null && audioService.hasTrack()) {
                    String titleToShare = audioService.getNowPlayingText();
                    if (titleToShare != null && titleToShare.length() > 0 &&
                            !titleToShare.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, titleToShare);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        message = buildTrackLabel(item2);
                    }
                }
                // If nothing was found, the share names the station instead.
                if (message.length() == 0) {
                    String siteName = StationInfo.getName(this, accentColor);
                    message = getString(R.string.listening_to, siteName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            case R.id.shuffle_mode_on:
		        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		        break;
            case R.id.shuffle_mode_off:
		        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		        break;
	        case R.id.repeat_mode_off:
		        if (playlist != null) {
			        setRepeatMode(Playlist.RepeatMode.OFF, null);
			        itemHandled = true;
		        }
		        break;
	        case R.id.repeat_mode_single:
		        if (playlist != null) {
			        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			        itemHandled = true;
		        }
		        break;
	        case R.id.repeat_mode_all:
		        if (playlist != null) {
			        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			        itemHandled = true;
		        }
		        break;
	        case R.id.goto_current_track:
                // This option always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
        }
	    return itemHandled || super.onOptionsItemSelected(item);
    }

	/**
	 * Asks the manager to expand the playlist from the four resource arrays and save it as
	 * Radio192149_playlist.json. The template playlist is set on the manager before the service is
	 * started, so it is already there when the service reads it. The result arrives as
	 * PLAYLIST_EXPANDED or as an ERROR broadcast.
	 */
	private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.action.EXPAND",
                                            null, getApplicationContext(), Radio192149_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192149/radio_playlist_687175_236164_192149";
	    builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio192149_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192149_track_files);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192149_track_titles);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192149_track_descriptions);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192149_track_types);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192149_playlist.json");
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
	    startRefreshAnimation();
    }

    /**
     * Spins the refresh item by expanding its action view when the item exists. Otherwise it sets
     * progressWhenReady, so onCreateOptionsMenu starts the spin later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the pending flag, even when there is no menu item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager to read the saved playlist file, passing maxAge in milliseconds. The
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        // Load the playlist from .json file
	    Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.action.LOAD",
	                                      null, this, Radio192149_PlaylistManager.class);
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192149_playlist.json");
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The playlist goes to the manager through its static holder before the SAVE request, and the
     * service writes that object to the JSON file.
     */
    private void savePlaylist() {
        // Save the playlist to a .json file
        Intent saveIntent = new Intent("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.action.SAVE",
                                            null, this, Radio192149_PlaylistManager.class);
        saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192149_playlist.json");
        Radio192149_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, using 0 when no row
     * is fully visible (-1), along with the playback state name and current index when a playlist
     * exists. commit writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            // Get an editor for saving user preferences
	        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
	            SharedPreferences.Editor editor = preferences.edit();
	            if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * Creates the adapter on first use and after that only swaps its playlist. It scrolls back to
     * the saved row, then runs any pending auto-start.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio192149));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoStartPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-start plays row 0 when the service is stopped, or when it is paused on a
                // different playlist; && binds tighter than ||. A paused station on this same
                // playlist is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * The shuffle mode comes from our playlist first, then from the service, and is SEQUENTIAL
     * when neither exists.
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

    /**
     * True only when the service's playlist matches ours. Most display updates and every service
     * broadcast are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no write-settings permission, so the answer is always true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as having phone service. Otherwise the phone
        // type must not be PHONE_TYPE_NONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops the blink and leaves the time visible, but only when the time view exists; without it
     * the timer is not stopped here.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily, and it is absent in the radio layout, so usually only the
     * time text goes back to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Acts only when the service plays this playlist. The title is taken from the service only
     * while trackTitleView is null, which is before the first setTrackTitle and after onStop or
     * playTrackAt clear it. The one-second progress loop is restarted only while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps exactly one pending progress callback, however
                    // often this runs.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while playing this playlist; in every other case the play button
     * shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view can be found, so the text still gets saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selects the row, then, if the adapter has an item there and the service is known, hands the
     * playlist to the service with auto-play off and sends PLAY with the index. Without a service
     * only the selection changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the title view makes updateNowPlaying take the new track's title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                // The same PLAY intent is used for the bind when no connection is live.
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Gives a newly loaded playlist to the service. If the service already holds a different
     * playlist object whose content does not match, the method returns and the service keeps what
     * it has. Otherwise the current track is carried over and the service's state is copied onto
     * the new playlist.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds "listening to" text for a row. Title "Song" with artist "A" and year "1999" gives
     * "Song (A, 1999)", followed by a space and the URI when the item shows it. With no title the
     * URI alone is used, and with neither an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    label = details + ")";
                }
                if (item.showsUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service plays this
     * station's playlist; everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
	        if (isPlayingCurrentPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String audioState = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
	                // The STATE extra must hold a PlaybackState constant name; valueOf throws for
	                // null or unknown text.
	                PlaybackState state = PlaybackState.valueOf(audioState);
	                switch (state) {
                        // Preparing shows the pause button and zero time right away, before sound
                        // starts.
                        case Preparing:
	                        if (audioService != null) {
		                        setTrackTitle(audioService.getNowPlayingText());
                            }
	                        updatePlayPauseButtons(true);
	                        stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
	                        setTimeText("0:00");
                            break;
		                case Stopped:
			                resetProgress();
	                        updatePlayPauseButtons(false);
	                        stopBlinking();
                            // A stopped station clears its title unless the title already reads
                            // no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
				                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            showsSeekBar();
                            showsTimeDisplay();
	                        updateNowPlaying();
	                        updatePlayPauseButtons(true);
	                        stopBlinking();
                            break;
                        case Paused:
	                        // A paused station shows the play button and makes the time blink.
	                        updatePlayPauseButtons(false);
	                        // If we are paused, blink the current time
	                        startBlinking();
	                        break;
                        default:
                            // Other states are not interesting enough to
                            // affect visual appearance
                            break;
                    }
	                // Rows are redrawn after every state change so the list can show which track
	                // is active.
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Radio controls have no seek bar, so the usual path is the time-only
                        // branch below.
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
	                    setTimeText(TimeFormatter.format(position));
                    } else {
                        showsTimeDisplay();
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
	                    setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                    String currentTrackTitle = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text is blanked while the service
                    // is stopped and the title does not already read no_track.
                    if (currentTrackTitle != null && currentTrackTitle.length() != 0) {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                        currentTrackTitle = "";
                        }
                    } else {
		                currentTrackTitle = getString(R.string.no_track);
                    }
		            setTrackTitle(currentTrackTitle);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // Service errors replace the track title with their message.
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
	                    setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Matches the ringtone result actions and changes no state or display.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces ours, gets the fixed
     * repeat mode and current shuffle mode, goes to the service, and refreshes the list. A failed
     * load triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the previous playlist, before the field is replaced: the
                // service exists and either has no playlist or holds one matching ours.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().matches(playlist));
	            Playlist.RepeatMode repeatMode = getRepeatModeValue();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	            Playlist loaded = Radio192149_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
		            refreshPlaylistAdapter();
                    // The loaded playlist is saved straight back. The expanded case below relies
                    // on the save the expansion request already asked for.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showsSeekBar();
                    showsTimeDisplay();
		            updateNowPlaying();
                    // A paused station starts blinking again once the new playlist is in place.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                    usesAudioCache();
                }
            } else if ("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
			                                                           audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeValue();
	            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio192149_PlaylistManager.getCurrentPlaylist();
	            if (loaded != null) {
		            playlist = loaded;
		            playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = shuffleMode;
		            applyPlaylistToService(playlist);
		            refreshPlaylistAdapter();
		            if (autoPlay) {
			            audioService.setPlaylist(playlist);
			            audioService.playerType = 3;
		            }
		            usesAudioCache();
	            }
                // The expansion has finished, whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	                switch (status) {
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

    /**
     * Needs mounted external storage and a valid row. Streams are refused, and a ringtone is
     * refused on a device without phone service. Otherwise the item, folder and type go to
     * SetRingtoneService.
     */
    private void startSetRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        String typeName = ringtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                             Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Set ringtone over WiFi not supported
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                             Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
	                    setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
	                                                                  playlist.folder);
                        setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                         Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                                 Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

	private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Play hands the playlist to the service and sends PLAY for the current index, and pause and
     * stop send their actions. Previous and next go through the service when it plays this
     * playlist and otherwise only move the local selection. The shuffle and repeat indicators
     * toggle or cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
	        if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            // The current index is passed unchanged, so it can be -1 when no row is
		            // selected; it is 0 only when there is no playlist.
		            int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
	                getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
		                                                   null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
		                                                  null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // The service is not on our playlist, so only the highlighted row moves and the
                // list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                                       null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
	                playlist.previous();
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                                                       null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
		            playlist.advance(Playlist.AdvanceReason.MANUAL);
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
	                               getString(R.string.audio_shuffle_is_on));
                } else {
	                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
	                               getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The order is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    /**
     * Applies the mode to both our playlist and the service's, persists it as PLAYLIST_MODE in a
     * named preferences file (not the per-activity one savePreferences uses), and shows the
     * message when there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Set the new shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        // Save the setting to shared preferences
        SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tells the service, updates our playlist and persists REPEAT_MODE in the same named file as
     * the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save the setting to shared preferences
        SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The first call creates the Toast, and later calls only change its text and show it again.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
	        if (toast != null) {
		        toast.setText(toastMessage);
		        toast.show();
	        }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and branches on which button was pressed. Backing out
        // runs the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the action and track, then asks for storage write permission: with an explanation
     * dialog when Android advises one, or directly otherwise. If permission is already granted,
     * the action for codes 1, 2 or 3 runs at once and the record is cleared.
     */
    private void requestSavePermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {
            // The user has not already granted or denied permission
            // Check whether we should explain why we need the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously*
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, so onRequestPermissionsResult can
                                        // tell which action to resume.
                                        ActivityCompat.requestPermissions(Radio192149.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
					                    permissionRequestCode = -1;
					                    permissionTrackIndex = -1;
                                        return;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                requestCode);
            }
        } else {
            // The user has already granted permission.
            // Just do the requested operation
	        if (requestCode == 1) {
		        startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
	        } else if (requestCode == 2) {
		        startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	        } else if (requestCode == 3) {
		        startSetRingtone(index, RingtoneManager.TYPE_ALARM);
	        }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Explains why the app needs to change system settings, then opens that settings screen for
     * this package with request code 50. onActivityResult continues from there, and declining
     * clears the pending record.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        // Show an explanation to the user *asynchronously*
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
				                return;
			                case DialogInterface.BUTTON_NEGATIVE:
			                default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Codes 1 to 3 start the matching sound type for the recorded track when the first result is a
     * grant. Other codes go to the superclass. The pending record is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
	        case 1: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0
				        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
		        }
		        break;
	        }
	        case 2: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0
				        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
	        }
	        case 3: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0
				        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
		        }
		        break;
	        }
	        default:
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		        break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a granted permission moves on to the storage
        // permission step with the recorded action. A refusal drops the record.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Retry setting ringtone/notification sound/alarm sound now
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
	                requestSavePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
	        usesAudioCache();
        }
    }

    /**
     * Group ids tell onContextItemSelected which action was chosen, and the item id carries the
     * row position. An invalid position adds nothing. The ringtone entry also needs phone service.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
	        AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Create intents to set ringtone, notification or alarm
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the playlist and playback state. It
     * clears stale downloaded flags, queues automatic downloads, and marks the playing item. The
     * activity field must be set before execute. It returns true when any entry changed, and the
     * rows are then redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Radio192149 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean downloadFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The audio service may be playing a different playlist
                    boolean playingFromPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty stands in as the
                    // current item, so no row counts as playing.
                    AudioItem currentItem = (playingFromPlaylist ?
                            activity.audioService.getCurrentItem() :
		                    AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every item, so the cancel in onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
	                    AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            boolean playing = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(itemId)) {
	                            CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
                                // A downloaded entry loses its flag unless caching is enabled, the
                                // id is non-empty and the file still exists on disk.
                                if (cacheItem.downloaded && !(keepFiles &&
			                                                activity.audioCacheService != null &&
			                                                itemId != null && itemId.length() > 0 &&
			                                                (new File(
					                                                activity.audioCacheService.getPath(
							                                                itemId))).exists())) {
                                    // The downloaded file is gone or is not to be kept
                                    activity.audioCacheService.setDownloaded(itemId, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is a downloadable non-stream file. Entries still
                                // marked playing or streaming that are not the current item are
                                // set to STOPPED.
                                if (downloadFiles && (state == CacheItem.CacheState.QUEUED)) {
	                                    if (item.isDownloadable() && !item.kind.isStream()) {
		                                    activity.audioCacheService.requestDownload(
				                                    item.uri, false, false);
	                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingFromPlaylist || !playing)) {
	                                activity.audioCacheService.setStatus(itemId,
			                                                                   CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current item's status is set whether or not it already had a
                            // cache entry: STREAMING or PLAYING while playing, PAUSED while
                            // paused.
                            if (playingFromPlaylist && playing) {
                                if (activity.audioService.isPlaying()) {
		                            if (activity.audioService.isStreaming()) {
			                            activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.STREAMING);
			                            cacheChanged = true;
		                            } else {
			                            activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.PLAYING);
			                            cacheChanged = true;
		                            }
                                } else if (activity.audioService.isPaused()) {
		                            activity.audioCacheService.setStatus(itemId,
		                                                                       CacheItem.CacheState.PAUSED);
		                            cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, just check downloaded files
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
	                    AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            if (activity.audioCacheService.hasItem(itemId)) {
	                            CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
                                if (cacheItem.downloaded && !(keepFiles &&
			                                                activity.audioCacheService != null &&
			                                                itemId != null && itemId.length() > 0 &&
			                                                (new File(
					                                                activity.audioCacheService.getPath(
							                                                itemId))).exists())) {
		                            activity.audioCacheService.setDownloaded(itemId, false);
		                            cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only after an uncancelled pass that changed something.
            if (!isCancelled() && result) {
	            if (activity.recyclerView != null) {
		            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
			            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

	/**
	 * The item id is the row position and the group id picks the action; a position of -1 goes to
	 * the superclass. Any listed group counts as consumed, even when its feature flag blocked it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle context menu selections
		boolean consumed;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Sound actions need the write-settings permission first when it is missing,
					// and the storage permission after that.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestSavePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestSavePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestSavePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						// The share intent is only started when a row item was found; otherwise a
						// toast explains why.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String message = buildTrackLabel(audioItem);
								if (message.length() == 0) {
									String siteName = StationInfo.getName(this, accentColor);
									message = getString(R.string.listening_to, siteName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
																	 Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Info opens the progress dialog; onPrepareDialog then starts the
							// fetch for the pending item.
							audioItem.kind.isStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only downloadable non-stream items are fetched, through the bound cache
						// service or else by starting it with a DOWNLOAD intent. Groups 11 and 12
						// differ only in the third requestDownload argument and the AUTOPLAY
						// extra.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                // Start the cache service, asking it to start downloading
                                Intent downloadIntent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                Intent createItemIntent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                createItemIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                createItemIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(createItemIntent);
                            }
                        }
					}
					break;
				case 13:
					// Cancelling a download needs a bound cache service; without one nothing
					// happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both groups play the chosen row the same way a tap does.
				case 14:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop apply only when the row is the current track of the service's
					// playlist.
					if (audioService != null && playlist != null &&
							(playlist.matches(audioService.getPlaylist()))
							                && playlist.isCurrent(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent startIntent = new Intent(audioService.getPauseAction(),
						                                    null, this, audioService.getClass());
						startService(startIntent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null &&
							(playlist.matches(audioService.getPlaylist()))
							                && playlist.isCurrent(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
						                                   null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean progressReset;
						// For the current track, playback is reset and the cached progress set to
						// 0. Other rows only have their cached progress reset, which needs the
						// cache service. The rows are redrawn when anything was reset.
						if ((playlist.matches(audioService.getPlaylist()))
								                && playlist.isCurrent(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getUri(position), 0);
							}
							progressReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(position), 0);
							progressReset = true;
						} else {
							progressReset = false;
						}
						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deletes the cached file through the bound cache service, or else by
							// starting it with a DELETE intent.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			consumed = true;
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}
}
