/*
 * Hosts one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback by sending intents to AudioService, which it binds in onStart and unbinds in
 * onStop. The playlist is either built directly from resource arrays or requested from
 * Radio192212_PlaylistManager. That service answers with broadcasts that PlaylistManagerReceiver
 * turns into a new playlist field, an updated adapter and a hand-over to AudioService.
 * AudioServiceReceiver maps playback broadcasts onto buttons, title, seek bar and a blinking time,
 * but only while the service plays this playlist. Context-menu actions fetch track info into a
 * managed dialog, run a two-step permission chain before setting a ringtone, share, or manage
 * cached downloads.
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
 * Implements the button click listener and both PlaylistAdapter callbacks, which is why
 * setupRecyclerList passes this activity three times when it constructs the adapter.
 */
public class Radio192212
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
                   PlaylistAdapter.TrackContextMenuListener {

    /**
     * Assigned in onCreate and never cleared; setupRecyclerList, playTrack, the receivers and the
     * context-menu handlers call recyclerView.getAdapter() and assume the view exists from then
     * on.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode
     * and setRepeatMode. It is a different store from getPreferences, which savePlaylistPosition
     * and setupRecyclerList use for listIndex and the player state.
     */
    private static final String PREFERENCES_FILE = "com.ralronex.narodnamuzika.AudioActivity";
    /**
     * Same file name goes to the playlist manager on load, save and expand, so all three
     * operations work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio192212_playlist.json";
    /**
     * Opened on the cache service as soon as cacheConnection reports a connection.
     */
    private static final String CACHE_FILENAME = "Radio192212_cache.dat";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Each key must be read with the same
     * type it is written with; the scroll offset, for example, is an int and is read with a
     * default of 0.
     */
    private static final String INSTANCE_STATE_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_STATE_BAD7_HTML = "LastBad7Html";
    private static final String INSTANCE_STATE_DIALOG_SHOWING = "ShowingTrackInfo";
    private static final String INSTANCE_STATE_DIALOG_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_STATE_DIALOG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_STATE_DIALOG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_STATE_DIALOG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_STATE_DIALOG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_STATE_DIALOG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_STATE_DIALOG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATE_STATUS_TEXT = "StatusText";
    /**
     * Preference keys written by savePlaylistPosition together with listIndex, so the store
     * records playback state and current index with the list scroll position.
     */
    private final static String PREFVALUE_PLAYERSTATE_STRING = "playerState";
    private final static String PREFVALUE_CURRENT_TRACK_INT = "currentTrack";

    /**
     * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO is the progress dialog, and preparing
     * it is what starts the track info fetch; DIALOG_TRACK_INFO shows the collected fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Context menu group ids. onCreateTrackContextMenu adds items with one of these as group and
     * the playlist position as item id, and onContextItemSelected dispatches on the group and
     * reads the position back from the item id.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY_STREAM = 14;
    private static final int MENU_GROUP_PLAY_PODCAST = 15;
    private static final int MENU_GROUP_PAUSE_PODCAST = 16;
    private static final int MENU_GROUP_STOP_PODCAST = 17;
    private static final int MENU_GROUP_RESET_PODCAST = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // permission request codes
    private static final int PERMISSION_SET_RINGTONE_REQUEST_CODE = 1;
    /**
     * Request codes passed to requestSettingsPermission and kept in pendingRequestCode while the
     * system write-settings screen is open.
     */
    private static final int PERMISSION_SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int PERMISSION_SET_ALARM_REQUEST_CODE = 3;
    /**
     * The storage codes reuse the values 1 to 3 of the settings codes, so when onActivityResult
     * passes pendingRequestCode straight to requestStoragePermission the same ringtone,
     * notification or alarm branch is reached.
     */
    private static final int PERMISSION_STORAGE_SET_RINGTONE_REQUEST_CODE = 1;
    private static final int PERMISSION_STORAGE_SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int PERMISSION_STORAGE_SET_ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the write-settings screen; only this value is handled in onActivityResult,
     * and all other results go straight to the superclass.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // variables for color schemes
    int cacheColorIndex = -1;
    /**
     * Overwritten by applyColorTheme at the end of onCreate and again from onToolbarSwatchReady,
     * before they tint any control.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1; it then becomes the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills its fields, and onSaveInstanceState reads
     * the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Text for the track info dialog, filled by showTrackInfo or by the TrackInfoListener and
     * saved across recreation so onPrepareDialog can refill a restored dialog. An empty or null
     * field hides that whole section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Scroll offset of the dialog's scroll view. It is reset to 0 for every new fetch and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It stays non-null while a fetch is pending and is cleared
     * when the result arrives, so a non-null value restored in onCreate means a fetch was in
     * progress when the state was saved.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for trackInfoItem, held so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasChangedHtml compares a stream item's URI against this value; when they are equal,
     * onPrepareDialog skips StreamInfoTask and shows the item with an empty result. onError stores
     * the received page here, but only for the HTTP and no-status error codes.
     */
    volatile String lastHtml;

    // variables for playlist expansion
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate. When it is true, setupRecyclerList and onServiceConnected start
     * the first track and then clear it.
     */
    private boolean refreshPending;
    /**
     * Held only while needRefresh is true; showRefreshItem and hideRefreshItem expand and collapse
     * its action view as a progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
     * can show it once the item is available. It is also saved in the instance state.
     */
    private boolean refreshProgressVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
     * playlistExpandable and restored from the bundle.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog is open; the OK button and cancel clear it, and
     * onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitleText. It is kept even when no title view exists yet, so it
     * can be saved and restored, and the Stopped and now-playing branches test it against the
     * no_track text.
     */
    private String statusText;

    private Playlist playlist;
    private static boolean loadOnResume = true;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Looked up lazily and nulled in onStop; positionUpdater and the POSITION_CHANGED branch fall
     * back to updating only the time text while it is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private CacheListener playlistHolder;

    /**
     * Receiver for the playlist manager's broadcasts, registered in onStart and unregistered and
     * nulled in onStop, so each visible period has exactly one registration.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by cacheConnection; audioCacheService is the cache service taken from the binder's
     * reference.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The -1 pair means no ringtone request is pending. The pair outlives the rationale dialog and
     * the settings screen, and every cancel, deny or completion path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Replaced in onStart by PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * serviceStarted is set before bindService so a second onStart cannot bind again before
     * onServiceConnected sets serviceBound; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Gate the ringtone, notification, alarm and share entries in the track context menu and in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Phase of the blinking time display, flipped on each blinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Handler created with the activity, used to post dialog changes and toasts back from fetch
     * callbacks and from inside onPrepareDialog.
     */
    private final Handler mainHandler = new Handler();
    private int rotation = -1;
    private AudioService audioService;

    /**
     * Each tick alternates the current-time view between visible and invisible, starting with
     * invisible because blinkOn starts false. It is started when playback of this playlist is
     * paused and stopped, with the view forced visible, in the other states.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192212_activity_title);
    }

    /**
     * Always yields "radio_event"; the lowercasing of the constant "Radio" is the only step.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        // Shared audio layout; onCreate fills its music_controls stub with the radio controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192212_activity_title);

        boolean showingTrackInfoLast = false;

        // Replaces the stub with the radio control layout. NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held, and the same lazy lookup is repeated
        // in updatePlayPauseButtons.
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

        // Fixed size tells RecyclerView that content changes never resize the list itself, so
        // notifyDataSetChanged calls do not trigger a relayout of the list view.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Index from StationInfo, later used to look up the station name as a fallback for the
        // share text.
        if (cacheColorIndex == -1) {
            cacheColorIndex = StationInfo.getIndex(this);
        }

        // Restores the track info dialog fields and the refresh flags saved by
        // onSaveInstanceState; keys that were never written read back as null, false or 0.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_STATE_DIALOG_SHOWING);
            lastHtml = savedInstanceState.getString(INSTANCE_STATE_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(INSTANCE_STATE_TRACK_INFO);
            // A restored trackInfoItem means a fetch was pending; this marks that case so the
            // playlist load below does not reuse a cached copy.
            if (trackInfoItem != null) {
                showingTrackInfoLast = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_STATE_DIALOG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_STATE_DIALOG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_STATE_DIALOG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_STATE_DIALOG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_STATE_DIALOG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_STATE_DIALOG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_STATE_DIALOG_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshProgressVisible = savedInstanceState.getBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Start from a clean state; refreshPending is never carried over from the bundle.
        refreshPending = false;
        // When the manager is idle, the playlist is either requested from it or built here. When
        // it is busy, the activity waits for its broadcast instead of starting a second load.
        if (!Radio192212_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192212_track_types, R.array.Radio192212_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, unless a track
                // info dialog was open or pending, in which case 0 is passed.
                long maxAge = (!showingTrackInfo && !showingTrackInfoLast) ? 1000L * 60 * 60 * 24 : 0;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the playlist is built directly from the four resource
                // arrays under the fixed path, with repeat off and the current shuffle mode. On a
                // first create both playlist and audioService are still null, so getPlaylistMode
                // yields SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192212/radio_playlist_687175_236164_192212";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Radio192212_track_files,
                        R.array.Radio192212_track_titles,
                        R.array.Radio192212_track_descriptions,
                        R.array.Radio192212_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.className = getClass().getName();
                playlist = tracks.build();
                setupRecyclerList();
            }
        } else {
            // Manager busy: a fresh start recomputes the flags, while a recreation keeps the
            // values just restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192212_track_types, R.array.Radio192212_track_files);
                needRefresh = playlistExpandable;
            }

            // Only an expansion shows refresh progress; a plain load in progress does not.
            if (Radio192212_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show content ad
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);

        // remember the display rotation
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        // Remembers the current display rotation, when a default display is available.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColorTheme for the toolbar theme's text color rather than an explicit
        // color.
        applyColorTheme(-1);
    }

    /**
     * Attaches the playlist to the list, creating the adapter only on the first call and swapping
     * the playlist on later ones. It then scrolls back to the saved listIndex, defaulting to 0,
     * and handles a pending refresh.
     */
    private void setupRecyclerList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_radio192212));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
            if (audioPrefs != null) {
                int listIndex = audioPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            boolean scrolled = false;
            // Precedence groups the test as isStopped() || (isPaused() && !scrolled). A stopped
            // service always starts track 0; a paused one does so only when its playlist does not
            // match this one. For example, if the service is paused on a matching playlist,
            // nothing starts.
            if (refreshPending && playlist != null && audioService != null) {
                scrolled = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !scrolled) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Resolves the control color: -1 takes the text color of the toolbar theme, keeping the
     * previous value if there is no such theme, and any other value is used as is. secondaryColor
     * falls back to the primary color unless the theme supplies an accent.
     */
    private void applyColorTheme(int colorSet) {

        if (colorSet == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(toolbarThemeContext);
            }
        } else {
            primaryColor = colorSet;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getAccentColor(toolbarThemeContext, primaryColor);
        }

        // apply the main text color to the player controls
        ImageView playView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha but replaces its color with primaryColor; the
        // title and time texts get the same color.
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no vibrant swatch, so the controls keep their background; the text color is applied
     * in either case, and a text color of -1 again selects the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int toolbarTextColor) {

        int actualToolbarColor = vibrantColor;
        if (vibrantColor != -1) {
            toolbarColor = actualToolbarColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(toolbarTextColor);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        Menu securedMenu = menu;

        // Inflate the menu
        MenuInflater mInflater = this.getMenuInflater();
        mInflater.inflate(R.menu.radio_list_options_menu, securedMenu);

        if (shareVisible) {
            MenuItem shareMenuItem = securedMenu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            securedMenu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = securedMenu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                showRefreshItem();
            }
        } else {
            // Dropping the reference makes showRefreshItem only record the request while the item
            // is absent.
            refreshMenuItem = null;
            securedMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:

                // Share text is chosen in order: the service's now-playing text when it has a
                // track, a description of the playlist's current item, and finally the station
                // name.
                String textToShare = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not a real title, so it is never shared. A title
                    // "Song" is wrapped by the listening_to format, and the item URI is appended
                    // after a space when the item shows its URI.
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUri()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = buildListeningText(playlist.getCurrentItem());
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to,
                            StationInfo.getName(this, cacheColorIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                // Stop is sent as an intent using the service's own stop action and class, so the
                // service handles it through its normal start command path.
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, because the expansion replaces the playlist and
                // setupRecyclerList scrolls back to the stored listIndex.
                savePlaylistPosition();
                refreshPlaylist();

                String eventName = buildEventName();
                String eventLabel = getActivityTitleForAnalytics();
                handled = true;
                break;

            // These cases leave handled false, so the item is also passed to the superclass after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes count as handled only when a playlist exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Always reports that there is no current track, whatever the playback state.
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may be
     * the same object, then persists the mode name with a synchronous commit. A non-empty message
     * is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playlistNow = null;
        if (audioService != null) {
            playlistNow = audioService.getPlaylist();
        }
        if (playlistNow != null) {
            playlistNow.shuffleMode = mode;
        }

        SharedPreferences prefs =
                this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
        }
        if (editor != null) {
            editor.putString("PLAYLIST_MODE",
                    mode.name());
            editor.commit();
        }

        // show message as a Toast if requested
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mode is taken from the activity's playlist first, then from the service, and SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * The service takes the mode through setRepeatMode while the local playlist field is set
     * directly; the mode name is then saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs =
                this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
        }
        if (editor != null) {
            editor.putString(
                    "REPEAT_MODE",
                    mode.name());
            editor.commit();
        }

        // show message as a Toast if requested
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(INSTANCE_STATE_TRACK_INFO, trackInfoItem);
        }
        outState.putString(INSTANCE_STATE_BAD7_HTML, lastHtml);
        outState.putBoolean(INSTANCE_STATE_DIALOG_SHOWING, showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is showing; otherwise
        // trackInfoScrollY keeps its last value, which is then not written at all.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(
                        INSTANCE_STATE_DIALOG_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(INSTANCE_STATE_DIALOG_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_STATE_DIALOG_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_STATE_DIALOG_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_STATE_DIALOG_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_STATE_DIALOG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_STATE_DIALOG_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY, refreshProgressVisible);
        outState.putBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio192212_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // Player type 3 is the same value this activity writes into audioService.playerType
            // wherever it hands over a playlist.
            Intent i = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so registrations never stack up.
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_MANAGER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Uses the service reference from an earlier connection, if any, because audioService is
        // nulled only in onDestroy; a new connection calls updateNowPlaying again.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio192212_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(positionUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Nulling the title view makes the next updateNowPlaying rewrite the title, because it
        // only sets the title when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Uses matches, not identity, so an equal playlist held by the service counts as this
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * On connect the service is taken from the binder's reference, and a null result leaves every
     * later audioService check false. A paused service on this playlist resumes the blinking time.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateNowPlaying();

            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // A matching, non-empty service playlist replaces the local one, so its current index
            // and state are kept. An empty or missing one is replaced by ours, while a
            // non-matching non-empty one is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0) {
                    if (playlist.matches(playlist2)) {
                        playlist = playlist2;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A refresh that finished before the service connected starts the first track now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service opens CACHE_FILENAME; on disconnect the bound flag and the
     * holder are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistHolder = null;
        }
    };

    /**
     * Translates the service's broadcasts into control updates. Every broadcast is ignored unless
     * the service is playing this playlist, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent receivedIntent) {

            String action = receivedIntent.getAction();

            if (isPlayingThisPlaylist()) {

                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {

                    String stateName =
                            receivedIntent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    int playerType =
                            receivedIntent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                    // name.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {

                        // Stopped resets seek and time to zero, shows the play button and stops
                        // blinking with the time visible. The title is cleared unless it already
                        // shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        // Preparing shows the service's now-playing text and the pause button
                        // while the position is still zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Playing calls updateNowPlaying, which restarts the one-second position
                        // updates.
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts blinking the time until another
                        // state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }

                    // Redraws every row after any state change so the list reflects the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {

                    // The position goes to the seek bar when one exists and is always formatted
                    // into the time text by TimeFormatter.
                    if (seekBar != null) {
                        int seekPosition =
                                receivedIntent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition =
                                receivedIntent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // An empty text becomes no_track. When the service is stopped and the title is
                    // not already no_track, the text is blanked instead, so a stopped player shows
                    // an empty title rather than the last track.
                    String nowPlaying =
                            receivedIntent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitleText(nowPlaying);

                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {

                    // A null error message leaves the title unchanged.
                    String errorMessage =
                            receivedIntent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when haveSelection is true and the
     * service plays this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean haveSelection) {
        boolean nowPlaying = haveSelection && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (nowPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", track);
                    intent.putExtra(
                            "com.ralronex.narodnamuzika.extra.PLAYER_TYPE",
                            3);
                    startService(intent);

                    String eventName = buildEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service while it plays this playlist; otherwise only the
                // local cursor moves and the list is redrawn, and without a playlist a toast is
                // shown.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL
                // counts as shuffled.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, and a missing playlist or null
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and text for a missing view is dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is stored before the view lookup, so the text is kept for saving even when
        // the title view does not exist.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updateNowPlaying() {

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the pending callback first keeps a single update chain running even
                    // when this method is called repeatedly.
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * Polls the service position once a second and re-posts itself only while playing, so the
     * chain ends by itself after a pause or stop. The seek bar is used when present, otherwise
     * only the time text.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    private void savePlaylistFile() {
        // The playlist travels through the static setCurrentPlaylist slot rather than in the
        // intent, so the slot must be set before startService.
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE,
                null, this, Radio192212_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio192212_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The age limit is in milliseconds; onCreate and onRestart pass 86,400,000 for one day,
        // and 0 when a track info dialog was involved.
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
                null, this, Radio192212_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // PlaylistManager actions and broadcasts
    static final String ACTION_PLAYLIST_LOAD = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.action.LOAD";
    /**
     * Request actions sent to Radio192212_PlaylistManager; the broadcasts below are its replies,
     * all of which the filter registered in onStart accepts.
     */
    static final String ACTION_PLAYLIST_SAVE = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.action.SAVE";
    static final String ACTION_PLAYLIST_EXPAND = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.action.EXPAND";

    static final String ACTION_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.broadcast.ERROR";

    // hands a newly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A missing service playlist means the
        // new one is handed over directly, without any index or state carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Index mapping runs only when the service holds a different playlist object. For
                // example, if the service plays the item at index 4 of the old list and the new
                // list holds the same item at 2, index 2 becomes current.
                if (!oldPlaylist.isSameObject(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if its item is the one the service is playing;
                    // otherwise the item is looked up in the new list, first as an item and then
                    // by URI.
                    if (newIndex == -1
                            || !AudioItem.sameTrack(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            newIndex = newPlaylist.indexOf(oldItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's state is copied onto the new playlist before the hand-over, so the
                // adapter shows the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {

            String action = receivedIntent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {

                // Computed before the playlist field is replaced, so matches compares
                // against the previous instance.
                boolean restart = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Repeat is always reset to OFF. Shuffle is read before the playlist field is
                // replaced, so it comes from the previous playlist or the service.
                Playlist.RepeatMode repeat =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode =
                        getPlaylistMode();
                Playlist loadedPlaylist =
                        Radio192212_PlaylistManager.getCurrentPlaylist();

                // A broadcast without a playlist in the manager's static slot changes nothing.
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);
                    setupRecyclerList();
                    // Writes the loaded playlist back to PLAYLIST_FILENAME with the modes just
                    // set.
                    savePlaylistFile();

                    // restart was decided before syncServicePlaylist, so the loaded playlist
                    // reaches the service here even when the sync returned early.
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {

                // No usable saved file: a fresh expansion is started from the resource arrays.
                refreshPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {

                // Same steps as a load except that no file is saved here, because refreshPlaylist
                // already asked the manager to save after expanding; refresh progress is hidden in
                // every case.
                boolean restart = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode =
                        getPlaylistMode();
                Playlist loadedPlaylist =
                        Radio192212_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);
                    setupRecyclerList();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {

            } else if (ACTION_PLAYLIST_MANAGER_ERROR.equals(action)) {

                // valueOf throws for a status name that is not a PlaylistStatus; only
                // ERROR_EXPANDING changes the screen, by hiding refresh progress.
                String statusName =
                        receivedIntent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshItem();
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:

                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog creates and prepares a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title is replaced by the track_has_no_title text instead
                    // of hiding the row.
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, line and text form one section, so they are always shown or hidden
                // together; album, year, shoutcast and description follow the same pattern.
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // This section holds the multi-line stream statistics that showTrackInfo builds
                // for a stream.
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets it run after the dialog has laid out the
                            // description; an immediate scrollTo would have no content height to
                            // scroll in.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts from preparation, so each showDialog of the progress dialog starts
            // a new fetch for trackInfoItem; it ends in showTrackInfo, in the listener or in an
            // error toast.
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    // A stream is queried only when its URI differs from lastHtml; otherwise it is
                    // shown with an empty result, which lists only title and description.
                    if (hasChangedHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask.ResultListener callbacks = new StreamInfoTask.ResultListener() {
                            // Delivered by the task; showTrackInfo posts all dialog changes to the
                            // main handler.
                            public void onResult(TrackResult trackResult) {
                                showTrackInfo(item, trackResult);
                            }

                            public void onError(String html, int error) {
                                // Only these error codes keep the received page.
                                switch (error) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastHtml = html;
                                        break;
                                }
                                // Every error closes the progress dialog and shows a toast,
                                // whatever the code.
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio192212.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    // Non-stream items get tag info from the asset or remote task. The listener
                    // fills the fields, clears the pending fetch and switches from the progress
                    // dialog to the info dialog.
                    TrackInfoListener callbacks = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackInfoTitle = item.title;
                            // Without tags the fields are blanked, so an earlier track's values
                            // never show.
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
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened relative to the playlist folder when it is non-empty. For
                    // example, folder "music" and URI "a.mp3" give "music/a.mp3".
                    if (item.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);
                        trackInfoTask = task;
                        try {
                            String sourceName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null
                                    && !"".equals(folder)) {
                                sourceName =
                                        folder + "/" + sourceName;
                            }
                            AssetFileDescriptor desc =
                                    getAssets().openFd(sourceName);
                            task.execute(desc);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            // The dialog is swapped through a post, so it does not change dialog
                            // state while onPrepareDialog is running. Only the item's own title
                            // and description are shown.
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-stream item is read remotely from its URI.
                        RemoteInfoTask task = new RemoteInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No item to fetch: the progress dialog is removed and a toast shown through a
                // post, as in the asset fallback.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio192212.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the pending fetch at once, so a state save made now will not restart it, and posts
     * the dialog switch to the main handler.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final TrackResult trackResult) {

        trackInfoTask = null;
        this.trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared with ==, so a result counts as empty only when it is the very
                    // object empty() returns; an empty result shows just the item title.
                    if (trackResult == null
                            || trackResult == TrackResult.empty()) {
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A song title is added under the station title after a blank line, for
                        // example "Station", an empty line, then "Song".
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoItem.title
                                    + newline + newline
                                    + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = trackInfoItem.title;
                        }
                        // A nonzero status reads as online. The five lines built here are status,
                        // current and unique listeners, peak, maximum and bitrate, each from its
                        // format string.
                        String status =
                                (trackResult.status != 0)
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline);
                        String currentListeners =
                                getString(R.string.metadata_current_listeners,
                                        trackResult.currentListeners, trackResult.uniqueListeners);
                        String peakListeners =
                                getString(R.string.metadata_peak_listeners,
                                        trackResult.peakListeners);
                        String maxListeners =
                                getString(R.string.metadata_max_listeners,
                                        trackResult.maxListeners);
                        String bitrate =
                                getString(R.string.metadata_bitrate,
                                        trackResult.bitrate);
                        trackInfoShoutcast = status + newline
                                + currentListeners + newline
                                + peakListeners + newline
                                + maxListeners + newline
                                + bitrate;
                    }
                    // Streams carry no tags, so artist, album and year are blanked and only the
                    // item's description is added.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasChangedHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null string that differs from lastHtml; null always gives false, and any
     * non-null string differs from a null lastHtml.
     */
    private boolean hasChangedHtml(String html) {
        return html != null
                && !html.equals(lastHtml);
    }

    /**
     * Background pass that brings the cache service's per-item records in line with the cache
     * settings and the current playback; it walks the playlist once and stops early when
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192212 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean keepLocalCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The current item counts only when the service plays this playlist; otherwise
                    // AudioItem.empty() is used, so no row matches it.
                    boolean playingThisPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem trackInfoItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean playingThisItem =
                                    item.isSameAs(trackInfoItem);
                            CacheItem audioCacheItem = null;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                audioCacheItem = activity.audioCacheService.getItem(fromUri);
                                // A downloaded flag survives only while caching is enabled and the
                                // file is still present at the cache service's path.
                                if (audioCacheItem.downloaded) {
                                    boolean keep =
                                            keepLocalCache && activity.localFileExists(fromUri);
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = audioCacheItem.state;
                                // Auto-download requests queued, downloadable non-stream items;
                                // otherwise a row still marked playing or streaming is reset to
                                // STOPPED unless it is the item now playing.
                                if (autoDownload
                                        && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(
                                                item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !playingThisItem)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (playingThisPlaylist && playingThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked; play states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            CacheItem audioCacheItem = null;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                audioCacheItem = activity.audioCacheService.getItem(fromUri);
                                if (audioCacheItem.downloaded) {
                                    boolean keep =
                                            keepLocalCache && activity.localFileExists(fromUri);
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Result is boxed for the untyped AsyncTask; onPostExecute redraws the list only when
            // something changed and the task was not cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object theResult) {

            Boolean changed = (Boolean) theResult;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {

            String action = receivedIntent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty fields. For example, title "Song"
     * with only artist "B" gives "Song (B)", and then the URI is appended after a space if the
     * item shows its URI. With no title the URI alone is used, and the result is wrapped in the
     * listening_to format.
     */
    private String buildListeningText(AudioItem item) {

        String title = "";

        if (item != null) {
            title = item.title;
            if (title != null
                    && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum =
                        album != null && album.length() > 0;
                boolean hasArtist =
                        artist != null && artist.length() > 0;
                boolean hasYear =
                        year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_STORAGE_SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_STORAGE_SET_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_STORAGE_SET_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;
        int playlistPosition = item.getItemId();

        if (playlistPosition != -1) {

            switch (item.getGroupId()) {

                // Downloads go through the bound cache service when one exists, otherwise through
                // an intent that starts it. Streams and non-downloadable items are skipped, and
                // autoplay is false.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem =
                                playlist.getItem(playlistPosition);
                        if (trackItem != null
                                && trackItem.isDownloadable()
                                && !trackItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(
                                        trackItem.uri, false, false);
                            } else {
                                // start the download service
                                Intent i = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                i.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Same as download except autoplay is true, so the cache service can start
                // playback once the file is available.
                case MENU_GROUP_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem =
                                playlist.getItem(playlistPosition);
                        if (trackItem != null
                                && trackItem.isDownloadable()
                                && !trackItem.kind.isStream()) {
                            // start the download service
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(
                                        trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            String eventName = buildEventName();
                            String eventLabel = getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case MENU_GROUP_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem =
                                playlist.getItem(playlistPosition);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem trackItem =
                                playlist.getItem(playlistPosition);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_PLAY_STREAM:
                    playTrack(playlistPosition);
                    String eventName = buildEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case MENU_GROUP_PLAY_PODCAST:
                    playTrack(playlistPosition);
                    eventName = buildEventName();
                    eventLabel = getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so another row's menu never stops playback.
                case MENU_GROUP_PAUSE_PODCAST:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist =
                                audioService.getPlaylist();
                        if (playlist.matches(servicePlaylist)) {
                            if (playlist.isCurrent(playlistPosition)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(
                                        audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_STOP_PODCAST:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist =
                                audioService.getPlaylist();
                        if (playlist.matches(servicePlaylist)) {
                            if (playlist.isCurrent(playlistPosition)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(
                                        audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Reset clears the stored progress for the row. For the current track it also
                // resets the service's playback, even without a cache service, and the list is
                // redrawn only if something changed.
                case MENU_GROUP_RESET_PODCAST:
                    if (audioService != null && playlist != null) {
                        boolean updateView = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(servicePlaylist)
                                && playlist.isCurrent(playlistPosition)) {
                            updateView = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(playlistPosition), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(playlistPosition), 0);
                                updateView = true;
                            }
                        }
                        if (updateView) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Stores the item and shows the progress dialog, whose preparation starts the
                // fetch.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem =
                                playlist.getItem(playlistPosition);
                        if (trackItem != null) {
                            trackItem.kind.isStream();
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                // Setting a ringtone needs write-settings access first; once granted, the flow
                // moves on to the storage permission, and from there to setAudioAs.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                    PERMISSION_STORAGE_SET_RINGTONE_REQUEST_CODE, playlistPosition);
                        } else {
                            requestSettingsPermission(
                                    PERMISSION_SET_RINGTONE_REQUEST_CODE, playlistPosition);
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                    PERMISSION_STORAGE_SET_NOTIFICATION_REQUEST_CODE, playlistPosition);
                        } else {
                            requestSettingsPermission(
                                    PERMISSION_SET_NOTIFICATION_REQUEST_CODE, playlistPosition);
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                    PERMISSION_STORAGE_SET_ALARM_REQUEST_CODE, playlistPosition);
                        } else {
                            requestSettingsPermission(
                                    PERMISSION_SET_ALARM_REQUEST_CODE, playlistPosition);
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_SHARE:
                    // Shares the row's description, or the station name when the text is empty,
                    // and shows a toast when there is no playlist or no item.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem =
                                    playlist.getItem(playlistPosition);
                            if (trackItem != null) {
                                String textToShare = buildListeningText(trackItem);
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to,
                                            StationInfo.getName(this, cacheColorIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onTrackSelected(int index) {

        if (index >= 0) {
            playTrack(index);

            String eventName = buildEventName();
            String eventLabel = getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the playlist cursor and plays the item the adapter holds at that index, but only with
     * a service; nothing is sent for an index the adapter cannot resolve.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
                startService(intent);
                // Forces the title to be rewritten. A service that is not bound is bound with the
                // same intent, and onServiceConnected then updates the screen; otherwise the
                // update happens now.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the row menu with the position as item id. Ringtone is offered only on devices with a
     * phone, and a null item still gets the menu with a generic header.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int playlistPosition) {

        if (playlist != null) {
            if (playlist.isValidIndex(playlistPosition)) {
                AudioItem item = playlist.getItem(playlistPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, playlistPosition,
                            0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasPhone()) {
                        menu.add(MENU_GROUP_RINGTONE, playlistPosition,
                                0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION, playlistPosition,
                            0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_GROUP_ALARM, playlistPosition,
                            0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, playlistPosition,
                            0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Requires mounted external storage and a valid position. Streams are refused, as is a
     * ringtone on a device without a phone; anything else goes to SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setAudioAs(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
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
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending pair before checking the permission, so the permission result and the
     * rationale dialog can read it back. With the permission already granted, setAudioAs runs at
     * once and the pair is cleared.
     */
    private void requestStoragePermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request uses pendingRequestCode, which holds the
                                        // type stored above, so onRequestPermissionsResult
                                        // receives the matching code.
                                        ActivityCompat.requestPermissions(Radio192212.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case PERMISSION_STORAGE_SET_RINGTONE_REQUEST_CODE:
                    setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_STORAGE_SET_NOTIFICATION_REQUEST_CODE:
                    setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_STORAGE_SET_ALARM_REQUEST_CODE:
                    setAudioAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Opens the system screen that grants write-settings access to this package; the result
     * arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingPosition = position;
        showRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * A device reports a phone unless a TelephonyManager exists and returns PHONE_TYPE_NONE, so a
     * missing manager counts as a phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone =
                    telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Before API level 23 the write-settings permission cannot be asked for, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays. The seed playlist with
     * only path and modes goes through the static slot, the array ids go in the intent, and the
     * result is saved under PLAYLIST_FILENAME.
     */
    private void refreshPlaylist() {

        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND,
                null, getApplicationContext(), Radio192212_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192212/radio_playlist_687175_236164_192212";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Playlist downloadPlaylist = expander.build();
        Radio192212_PlaylistManager.setCurrentPlaylist(downloadPlaylist);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192212_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192212_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192212_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192212_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Records the first fully visible row, with -1 becoming 0, plus the playlist's state name and
     * current index, all in one synchronous commit.
     */
    private void savePlaylistPosition() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = null;
            if (prefs != null) {
                editor = prefs.edit();
            }
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString(
                            PREFVALUE_PLAYERSTATE_STRING, playlist.playbackState.name());
                    editor.putInt(
                            PREFVALUE_CURRENT_TRACK_INT, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only sets the
     * flag, and onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressVisible = false;
        } else {
            refreshProgressVisible = true;
        }
    }

    /**
     * A file counts as present only with a cache service and a non-empty URI, checked at the path
     * the service maps the URI to.
     */
    private boolean localFileExists(String fromUri) {
        boolean exists = false;
        if (audioCacheService != null && fromUri != null && fromUri.length() > 0) {
            File file = new File(audioCacheService.getPath(fromUri));
            exists = file.exists();
        }
        return exists;
    }

    /**
     * Clears the pending flag even when the menu item does not exist, so onCreateOptionsMenu will
     * not show stale progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressVisible = false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent is reachable for the "material" key.
        return shared.isReachable(this, "material");
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker shared = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }
}
