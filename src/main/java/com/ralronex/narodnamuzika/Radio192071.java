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
 * refreshPlaylistAdapter passes this activity three times to the PlaylistAdapter constructor,
 * which is how row taps reach onTrackSelected and row menus are built in onCreateTrackContextMenu;
 * the control bar buttons reach onClick through the listeners set in onCreate.
 */
public class Radio192071 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so a single checker serves every instance of this activity; isParentReachable passes
     * it the activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 marks the value as not yet read: onCreate fills it once from StationInfo.getIndex, and
     * both share paths pass it to StationInfo.getName when they have no track text to share.
     */
    int defaultColor = -1;
    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every use checks it for null,
     * because taps and broadcasts can arrive before the binding has completed.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private CacheListener cacheListener;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared only in onStop; with serviceBound it stops onStart
     * from issuing a second bind while the first is still pending.
     */
    private boolean bindingService = false;
    private boolean cacheServiceBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean retainingInstance;
    /**
     * Cancelled and dropped in onStop; the loops in its doInBackground check isCancelled on every
     * item, so cancelling ends them early.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Body of the details dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are the text of the details dialog; fillTrackInfo or the tag listener
     * sets them, and they are saved and restored so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details text; set to 0 for each newly fetched track, saved only while
     * the dialog is showing, and reapplied when onPrepareDialog fills the description row.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched; non-null from the context menu choice until a result
     * or failure arrives. A restored non-null value makes onCreate request the playlist with a max
     * age of 0.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running stream, asset or remote info task; dialog 3's cancel listener and onDestroy
     * cancel it, and a result handler clears it when done.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the stream task's onError and read by isAssetUriAccessible; a stream whose uri
     * equals this value gets an empty details dialog instead of a new lookup.
     */
    volatile String lastBadHtml;
    /**
     * True while the details dialog is meant to be visible; its OK and cancel listeners clear it,
     * and onPrepareDialog fills the rows only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved so the
     * title survives recreation, and compared with R.string.no_track before the title is blanked.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * True when the track arrays must be expanded by the playlist manager; such a playlist is
     * loaded from and saved to Radio192071_playlist.json, and the refresh action is offered.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first point at which both a playlist and a bound service exist
     * (onServiceConnected or refreshPlaylistAdapter) plays track 0 and clears it; onCreate always
     * starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Remembers a request to show the refresh spinner made while refreshMenuItem was still null;
     * onCreateOptionsMenu replays it through showRefreshAction once the item exists.
     */
    private boolean progressShowing;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it and
     * drops refreshMenuItem.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * -1 in both fields means nothing is pending; otherwise they hold the context menu group (1
     * ringtone, 2 notification, 3 alarm) and the track index, carried through the write-settings
     * screen and the storage permission request.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Read from PodcastPreferences on every onStart; every request sent from this class, whether
     * through the service field or an intent extra, uses player type 3.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * One Toast reused by showToast, created on first use with empty text and then given new text
     * on each call.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors replaces them from the toolbar theme or from the
     * toolbar palette color.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * The menu flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks the same flag again before acting on a choice.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned as an action with its icon
     * or removed.
     */
    private boolean shareMenuItemVisible = true;

    /**
     * Toggled on every blinkTimer tick: the time view is shown when the flag was true and hidden
     * when it was false, so the text alternates between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * A no-argument Handler is tied to the looper of the thread that creates the activity; task
     * callbacks post through it before they touch dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 means it could not be read.
     */
    private int lastRotation = -1;

    /**
     * Binding callback for AudioService. On connect it stores the service, refreshes the controls,
     * restarts the paused blink and then reconciles playlists, so it relies on onCreate having
     * already built or requested the playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist reconciliation below;
            // updatePlaybackUi returns early unless the service already holds a matching playlist.
            updatePlaybackUi();
            // While this playlist is paused its clock blinks.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that matches, this screen takes
            // the service's instance, so both share one current index and state. If the service
            // has none or an empty one, this playlist is handed over. A non-empty playlist that
            // does not match is left in the service.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Each hand-off sets player type 3 and turns off autoplay, the same as
                        // every other path to the service in this class.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Plays the first track only after the playlist has been reconciled, so playTrack
                // sees the shared instance; the flag is cleared so a later reconnect will not
                // start playback again.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is reset here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Once the cache service is bound, it is told to open the cache file of this screen,
            // "Radio192071_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile("Radio192071_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The listener is dropped together with the binding.
            cacheListener = null;
        }
    };

    /**
     * Each tick of the timer runs this toggle; startBlinking and stopBlinking start and stop the
     * ticks, and stopBlinking also leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the position once and reposts itself after 1000 ms for as long as the service
     * reports playing, so the loop ends on its own when playback stops. A position of -1 shows
     * "0:00". It posts through the seek bar when one exists and through currentTimeView otherwise,
     * and onStop removes pending runs from both views.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            int newSeconds;
            if (audioService != null) {
                if (seekBar != null) {
                    newSeconds = audioService.getPosition();
                    if (newSeconds != -1) {
                        seekBar.setProgress(newSeconds);
                        setTimeText(TimeFormatter.format(newSeconds));
                    } else {
                        seekBar.setProgress(newSeconds);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    newSeconds = audioService.getPosition();
                    if (newSeconds != -1) {
                        setTimeText(TimeFormatter.format(newSeconds));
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
     * Builds the controls, restores saved state and then obtains the playlist in one of three ways
     * (see below) before applying theme colors; service binding and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192071_activity_title);

        // Inflates the radio control bar into the stub; NO_ID keeps the id given in the inflated
        // layout's root instead of replacing it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if it is not already known, and it sends its taps to
        // onClick; updateControlVisibility later reuses the same fields.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only once per instance, since -1 is the unread marker.
        if (defaultColor == -1) {
            defaultColor = StationInfo.getIndex(this);
        }
        boolean noAuto;
        // The keys read here must match those written in onSaveInstanceState; missing booleans
        // come back false and missing strings null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Shown or pending details count as a reason to need a fresh playlist: they push the
            // max age below to 0.
            noAuto = showingTrackInfo || (pendingTrackInfo != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored only when text was saved, so a fresh start keeps the layout's
            // own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            noAuto = false;
        }

        // Three cases. If the manager is still loading, only the refresh flags are recomputed (on
        // a fresh start) and the coming broadcast delivers the playlist. If the playlist is
        // expandable, the manager is asked to load it. Otherwise the playlist is built directly
        // from the resource arrays and bound to the adapter.
        autoPlayPending = false;
        if (!Radio192071_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192071_track_types, R.array.Radio192071_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: on a fresh start the saved JSON is accepted if it is at most
                // DAY_IN_MILLIS old; with details showing, maxAge 0 asks for a copy of age 0.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || noAuto) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist in memory from the four parallel arrays of files, titles,
                // descriptions and types, with the current shuffle mode and repeat OFF; no manager
                // round trip is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192071/radio_playlist_687175_236164_192071";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Radio192071_track_files, R.array.Radio192071_track_titles, R.array.Radio192071_track_descriptions, R.array.Radio192071_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.className = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192071_track_types, R.array.Radio192071_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, the spinner is requested at once; if the menu does
            // not exist yet, progressShowing holds the request.
            if (Radio192071_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar text color is known yet, so the theme's text color is used until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192071_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 for backgroundColor means no color was found: the control bar keeps its color, but the
     * text colors are still applied from titleColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    /**
     * -1 means the text color is taken from the R.attr.toolbar_theme theme; if that attribute
     * resolves to 0, textColor keeps its old value. The accent starts as the text color and
     * becomes the theme's accent when the attribute resolves. Only textColor is applied, to the
     * play, pause and stop icons (with SRC_IN, which keeps their shapes) and to the title and time
     * labels.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            textColor = toolbarTextColor;
        }

        accentColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackLabel = (TextView) findViewById(R.id.track_title);
        if (trackLabel != null) {
            trackLabel.setTextColor(textColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(textColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves the details dialog state and the menu flags under the keys that onCreate reads.
     * pendingTrackInfo is written only when non-null, and the scroll offset only while the dialog
     * shows and its scroll view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the menu, then either pins share as an always-shown action with its icon or removes
     * it. It either keeps refresh and stores it in refreshMenuItem, replaying any spinner request
     * made before the menu existed, or removes it. Finally it defers to the base class overload
     * that takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean isHandled;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuItemVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        isHandled = super.onCreateOptionsMenu(inflater, menu, false);
        return isHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and the playlist's state are saved on every pause, so
     * refreshPlaylistAdapter can scroll back after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Binds the audio service with BIND_AUTO_CREATE through a START intent carrying player type 3,
     * and registers one receiver each for playback, ringtone and playlist manager broadcasts. Each
     * receiver is guarded by a null check, and onStop nulls the receivers, so every start
     * registers exactly one fresh instance.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls at once in case the service is already bound; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already under way, stops the cache status
     * task, unbinds the service and unregisters all three receivers, then stops the time display.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable && !Radio192071_PlaylistManager.isSaving(this))) {
            savePlaylistFile();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(positionUpdater);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }

        // Nulling these views makes the next setTrackTitle and resetProgress look them up again;
        // updatePlaybackUi only copies the service's now-playing text while trackTitleView is
        // null, so the title is refreshed once after a restart.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears progressShowing, so a stopped screen does not
        // replay the spinner when its menu is rebuilt.
        hideRefreshAction();
    }

    /**
     * Cancels the details lookup and drops the item and the service reference, so nothing left
     * over refers to this instance's service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share builds its text in order: the service's now-playing text (unless it is the no_track
     * text) plus the item's uri when showsUri allows it; else describeTrack of the playlist's
     * current item; else "listening to" with the station name. Example: now playing "Song A" with
     * a shown uri gives the listening_to text for "Song A", a space, then the uri.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String trackDesc = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUri()) {
                        if (trackDesc.length() > 0) {
                            trackDesc = trackDesc + " ";
                        }
                        trackDesc = trackDesc + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    trackDesc = describeTrack(item1);
                }
                if (trackDesc.length() == 0) {
                    trackDesc = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(intent);
                isHandled = true;
                break;
            }
            // Stop goes through a start intent with the service's own stop action, so the service
            // handles it like any other command.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                isHandled = true;
                break;
            // The scroll position is saved before expanding, because the expanded playlist
            // replaces the adapter's data.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }
            // The shuffle cases leave isHandled false, so the item is also passed on to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat changes apply only when a playlist exists; without one isHandled stays false
            // and the base class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            // This screen has no jump-to-track action; the item only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            }
            default:
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Encodes the action in the menu group id and the track index in the item id, which
     * onContextItemSelected decodes: 6 details, 1 ringtone (only on devices with telephony), 2
     * notification, 3 alarm, 4 share. An invalid index adds nothing, and an index with a null item
     * gets a generic header and no details entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Uses the group id to pick the action and the item id as the track index; an item id of -1
     * carries no index and goes straight to the base class. Groups not handled below also go to
     * the base class, and every handled group returns true even when its checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm share one chain: the write-settings grant is needed
            // first, then ensureStoragePermission either asks for storage or calls setTrackAs
            // directly.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Share for a chosen row uses describeTrack, falling back to the station name if
                // the text comes out empty, and shows an error toast when there is no playlist or
                // no item.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            String trackTitle = describeTrack(item1);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
            case 6: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        item1.kind.isStream();
                        // Only records the item and shows the progress dialog; onPrepareDialog for
                        // id 3 starts the actual lookup.
                        pendingTrackInfo = item1;
                        showDialog(3);
                    }
                }
                break;
            }
            // Queues a download for a downloadable item that is not a stream: through the bound
            // cache service when there is one, or else through a DOWNLOAD start intent with
            // AUTOPLAY true. Group 12 is the same with AUTOPLAY false.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null && item1.isDownloadable() && !item1.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item1.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null && item1.isDownloadable() && !item1.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item1.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both just play the chosen index through playTrack.
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                // Pause and stop are sent only when the service holds this playlist and the index
                // is playable, so a row menu cannot stop another screen's playback.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }
            // Resets a row's saved progress to 0. If the service plays this playlist the player is
            // reset as well; if not, only the cache entry changes, and only when the cache service
            // is bound. Example: service on another playlist, cache bound, so only setProgress
            // runs and the rows are redrawn.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
            }
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE start intent with the item's uri.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Stores the request, then asks in a dialog. Positive opens the system write-settings screen
     * for this package with request code 50, which onActivityResult uses to continue; negative,
     * any other button or a cancel clears both pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface unused, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri names this app, so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface unused) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Stores the request, then takes one of three paths: permission granted (apply at once and
     * clear the pending values), rationale needed (explain in a dialog, then request), or request
     * directly. The request code equals the menu group, which onRequestPermissionsResult maps back
     * to a ringtone type.
     */
    private void ensureStoragePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface unused, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when the button is pressed; it still
                                // holds the code stored above unless the pending values were
                                // cleared in the meantime.
                                ActivityCompat.requestPermissions(Radio192071.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface unused) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showChoiceDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // code does nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setTrackAs(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the manager to load Radio192071_playlist.json if the saved copy is at most
     * maxAgeMillisecs old; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192071.PlaylistManager.action.LOAD", null, this,
                Radio192071_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192071_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    // Builds the share text for a track: title, details in parentheses and optionally its uri.
    private String describeTrack(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " inside one pair of parentheses. Example: title "T",
                // artist "A", empty album, year "Y" gives "T (A, Y)"; with no artist, album or
                // year the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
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
                    text = details + ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // With no title, the uri alone is used, without the showsUri check; with neither,
                // an empty string still passes through listening_to.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Clears the task and pending item at once, then on the handler's thread swaps progress dialog
     * 3 for details dialog 2. removeDialog drops the managed dialog, so the next lookup builds a
     * new progress dialog, and the scroll is reset so the new text starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isAssetUriAccessible(item.uri);
                }
            });
        }
    }

    /**
     * A null result, or the exact object returned by TrackResult.empty() (compared by identity),
     * leaves only the item title and no stream block. Otherwise a non-empty song title goes below
     * the item title after a blank line, and the stream block lists status (non-zero is online),
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackResult result) {
        if (result != null && result != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(result.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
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
     * Sets the mode on this playlist and on the service's playlist (the same object once
     * onServiceConnected has shared it), then stores the mode name under PLAYLIST_MODE; commit
     * writes synchronously. A null or empty message, as the menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service through its own setter, then this playlist, then the REPEAT_MODE
     * preference; like setShuffleMode it shows a toast only for a non-empty message.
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist, so playback on another screen still shows play here. Stop is never
     * hidden.
     */
    private void updateControlVisibility(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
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

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the cache
     * service's path for it exists.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * False for a null uri and for a uri equal to lastBadHtml; a null lastBadHtml never matches.
     */
    private boolean isAssetUriAccessible(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Hands the playlist to the audio service, keeping the current track if the service already plays it.
    private void setPlaylistOnService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very object, no index is remapped and only
                // the playback state is copied; a different playlist that does not match makes the
                // method return without touching the service.
                if (!currentPlaylist.isSameObject(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept if it still points at the item the
                    // service is on. Otherwise the new playlist is searched by item, then by uri.
                    // Example: the service is on item X but its index says 2; X is found at 7 in
                    // newPlaylist, so 7 becomes current.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new playlist takes the service's playback state, so rows drawn from it show
                // the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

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

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, an item that is not a
     * stream, and telephony for TYPE_RINGTONE (value 1). A failed check shows a toast naming the
     * type. On success SetRingtoneService gets the item, the playlist folder and the type; its
     * outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setTrackAs(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily, so time updates that arrive before inflation or after onStop do
     * nothing instead of failing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the current index even if the request never reaches the service. Playback starts only
     * when the adapter has an item at the index and the service is known. The same PLAY intent
     * with TRACK_INDEX is used for startService and, when not bound, for bindService. Nulling
     * trackTitleView makes updatePlaybackUi copy the new now-playing text.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindingService = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so a saved state still carries the
     * latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and setTrackAs only ever passes those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a playlist shell without tracks through its static setter, then sends the
     * four resource array ids so the manager can fill it, saving to Radio192071_playlist.json
     * afterwards. The spinner is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192071.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192071_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192071/radio_playlist_687175_236164_192071";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192071_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192071_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192071_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192071_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192071_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192071_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and only swaps its playlist afterwards, scrolls to the listIndex
     * saved by savePlaylistPosition (0 if none), and then handles a pending autoplay. Because &&
     * binds tighter than ||, a stopped service is enough, while a paused one must hold a different
     * playlist. Example: paused on this same playlist, so nothing plays, but the flag is still
     * cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192071));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Order of preference: this playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
     * stored as 0. The playlist's playback state name and current index are stored alongside under
     * playerState and currentTrack.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True whenever the service holds a playlist matching this one, whatever its state: paused and
     * stopped count too.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) no runtime grant exists for writing system settings, so it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Blinking starts only through this method, when a paused state is seen in onServiceConnected,
     * the LOADED broadcast or the Paused state broadcast.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The view is forced visible after the timer stops, so a blink caught in its hidden phase does
     * not leave the time invisible; without a time view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        } else {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; a back
     * press or outside tap goes to the cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressShowing
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressShowing = false;
        } else {
            progressShowing = true;
        }
    }

    /**
     * Clears progressShowing in both cases, so a collapsed spinner is never replayed later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressShowing = false;
    }

    /**
     * Looks up the seek bar if needed, since onStop nulls it, then zeroes both the bar and the
     * time text.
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
     * Does nothing unless the service holds this playlist. The title is taken from the service
     * only while trackTitleView is null. The position loop is removed before it is reposted, so at
     * most one copy stays pending.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through the
     * static setCurrentPlaylist, which must be called before the service starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192071.PlaylistManager.action.SAVE", null, this,
                Radio192071_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192071_playlist.json");
        Radio192071_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Managed dialogs: the activity keeps each one it creates and calls onPrepareDialog before
     * every show, which is why the code calls removeDialog(3) to get a fresh progress dialog for
     * each lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the dialog builder attaches the view; the field
                // is kept so onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface unused, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface unused) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                // Indeterminate progress shown while a lookup runs; cancelling it cancels the task
                // and removes the dialog, but only while a task is still recorded.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface unused) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfo = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2 it fills the details rows: artist, album, year, stream and description each show
     * their heading, divider and text only when the text is non-empty, and the title falls back to
     * track_has_no_title. For id 3 it starts the lookup for pendingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling at once would use the old content height.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Streams use StreamInfoTask, local assets use AssetInfoTask on an opened asset file
            // descriptor, and anything else uses RemoteInfoTask on the uri. With no pending item,
            // dialog 3 is removed on the next handler turn.
            final AudioItem item = pendingTrackInfo;
            if (item != null) {
                boolean isLive = item.kind.isStream();
                if (isLive) {
                    // A stream whose uri equals lastBadHtml shows the empty result at once instead
                    // of querying again.
                    if (isAssetUriAccessible(item.uri)) {
                        pendingTrackInfo = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }

                            // Only errors -3 and -1 keep the failing HTML; every failure ends in
                            // a toast, and the empty result follows through onResult.
                            @Override
                            public void onError(String html, int errorType) {
                                switch (errorType) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio192071.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfo = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        // The file's tags, or none (null), with the item's title and description.
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // The dialog and task are cleared first, so a late cancel of the
                            // progress dialog finds no task and does nothing.
                            removeDialog(3);
                            trackInfoTask = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            pendingTrackInfo = null;
                            showingTrackInfo = true;
                            trackInfoScrollY = 0;
                            showDialog(2);
                        }
                    };
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when it is set.
                            // Example: folder "f" and uri "a.ogg" open "f/a.ogg"; with a null or
                            // empty folder, "a.ogg" is opened as is.
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + item.uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Play hands this playlist to the service and plays its current index (0 when there is no
     * playlist). Pause and stop send service actions. Previous and next use the service when it
     * holds this playlist; otherwise they move the local index and redraw the rows. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back, with a null mode counted as
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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

    /**
     * Negative indices, such as a click resolved to no position, are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Code 50 is the return from the write-settings screen: if the grant now exists and a request
     * is pending, the storage step continues; if not, the request is dropped. Other codes go only
     * to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                    ensureStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the menu groups sent by ensureStoragePermission; a grant applies
     * the matching type to pendingItemId, for example code 2 sets that track as the notification
     * sound. Any result clears the pending values.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only for expandable playlists: refreshes ads, then re-expands if the manager's last status
     * was EXPANDED, or reloads with a one-day limit if it was SAVED; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            PlaylistStatus status;
            AdManager.refresh();
            status = Radio192071_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces this one,
     * NOT_LOADED starts an expansion from the resources, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean currentIsPlaylist;
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // currentIsPlaylist is worked out before the playlist is replaced; it is true when
                // the service holds no playlist or one matching the old one, and false when there
                // is no service or it plays something else.
                currentIsPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    currentIsPlaylist = false;
                }
                // A loaded playlist always starts with repeat OFF but keeps the current shuffle
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serviceList = Radio192071_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    refreshPlaylistAdapter();
                    // Writes the loaded playlist back through the manager right away, after it has
                    // been handed to the service and the adapter.
                    savePlaylistFile();
                    if (currentIsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restores the blink when the service is paused on the newly matched playlist.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                currentIsPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    currentIsPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serviceList = Radio192071_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    refreshPlaylistAdapter();
                    if (currentIsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshAction();
            } else if ("com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf needs the exact name of a PlaylistStatus constant in the STATUS
                    // extra.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
    }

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
     * Ignores every broadcast unless the service holds this playlist, so playback from other
     * screens never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String statusStr = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // Preparing shows pause, stops blinking and zeroes the time; Stopped zeroes
                    // everything, shows play and blanks the title unless it already shows
                    // no_track; Playing refreshes the controls and restarts the position loop;
                    // Paused shows play and starts blinking. The rows are redrawn afterwards in
                    // every case.
                    switch (AudioService.PlaybackState.valueOf(statusStr)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updateControlVisibility(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing: {
                            updatePlaybackUi();
                            updateControlVisibility(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                            updateControlVisibility(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (seekBar != null) {
                        // Both branches read SEEK_POSITION with a default of 0; only the seek bar
                        // update depends on whether the bar is present.
                        position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text while the service is
                    // stopped becomes blank unless the title already shows no_track. Example:
                    // stopped with title "Song A" and new text "Song B" leaves the title blank.
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheStatusTask extends AsyncTask<Void, Void, Object> {
        /**
         * Activity whose playlist and services the task reads and changes from its background
         * thread.
         */
        Radio192071 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Void... params) {
            boolean changed;
            // Needs both a playlist and a bound cache service; without them nothing changes and
            // the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item is compared
                    // instead of its current item, and isCurrent is false, so no row here is
                    // marked as playing.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is off or the cached
                                // file is missing, so rows stop showing downloads that no longer
                                // exist.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are requested again only while auto-download is
                                // on and the item is downloadable and not a stream; otherwise an
                                // entry marked playing or streaming that is not the current item
                                // is set to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isNowPlaying)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state comes from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (isCurrent && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked against the
                    // files on disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // Reports whether any entry changed, so onPostExecute can skip a redraw when nothing
            // did.
            return new Boolean(changed);
        }

        /**
         * Redraws every row only when something changed, the task was not cancelled and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemDirty = (Boolean) result;
            if (!isCancelled() && itemDirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
