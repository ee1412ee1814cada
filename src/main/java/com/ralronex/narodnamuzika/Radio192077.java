/*
 * Drives a radio screen that shows a playlist in a RecyclerView and mirrors a bound AudioService
 * in its play, pause and stop buttons, title line and elapsed-time label, sending user actions to
 * that service as started-service intents. The playlist is either built at once from resource
 * arrays or, when Playlist.isExpandable says so, requested from Radio192077_PlaylistManager by
 * load, expand and save intents, whose broadcasts PlaylistManagerReceiver applies. Player
 * broadcasts reach AudioServiceReceiver and change the screen only while the service plays this
 * activity's playlist. Setting a track as a sound goes from the context menu through a
 * write-settings check, a storage permission request and SetRingtoneService. Track details are
 * fetched by background tasks behind progress dialog 3 and shown in info dialog 2, and binding,
 * receivers and timers are set up in onStart and torn down in onStop.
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
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronex.narodnamuzika.AudioService.PlaybackState;
import com.ralronex.narodnamuzika.CacheItem.CacheState;
import com.ralronex.narodnamuzika.Playlist.AdvanceReason;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as click listener for the control buttons, and passes itself three times to the
 * PlaylistAdapter it creates in updatePlaylistView, so row taps arrive in onTrackSelected and row
 * long-presses in onCreateTrackContextMenu.
 */
public class Radio192077 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult continues a pending
     * sound assignment only when the result carries this code.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Static, so one checker instance serves every Radio192077 instance; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    private static boolean firstRun = true;

    /**
     * Stays -1 until onCreate resolves it with StationInfo.getIndex; both share actions pass it to
     * StationInfo.getName when they have no track text to send.
     */
    int stationIndex = -1;

    /**
     * Set from the player binder in onServiceConnected and cleared only in onDestroy; most actions
     * check it for null because service intents are built from its action strings and class.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between onStart, which registers it if the field is
     * still null, and onStop, which unregisters it and clears the field, so repeated starts never
     * register a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;

    private boolean cacheBound;
    /**
     * Set only through cacheConnection; when it is null, the download and delete menu actions
     * start AudioCacheService with an explicit intent instead.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private TrackCacheSyncTask cacheSyncTask;

    /**
     * Last text passed to setTrackTitle, even when no view was found; saved in the instance state
     * and compared with the no_track string by the Stopped and now-playing-text handlers.
     */
    private String statusText;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, the same numbers as the context-menu group
     * ids) and track position waiting on a permission answer; -1 in either means nothing is
     * pending, and every way out of the permission flow resets both to -1.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Created on the first showToast call and reused for every later message, which replaces the
     * text of the same toast.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColor, either with the toolbar theme's text and accent colors or with
     * the text color passed from onToolbarSwatchReady.
     */
    private int textColorDefault = 0xDFFFFFFF;
    private int textColorAlt = 0xDFFFFFFF;

    /**
     * serviceBound turns true only when onServiceConnected runs, while serviceBindStarted is set
     * as soon as bindService is called, so onStart does not bind a second time while a bind is
     * still in flight; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindStarted = false;

    /**
     * Decide which sound entries onCreateTrackContextMenu adds and which menu groups
     * onContextItemSelected acts on; of the four, only sharing starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * True when the playlist is supplied by Radio192077_PlaylistManager instead of being built
     * from resources; it decides whether onRestart reloads or re-expands and whether onStop saves
     * the playlist file.
     */
    private boolean playlistExpandable;

    /**
     * Replaced by the service's own Playlist object in onServiceConnected when the two match, and
     * by the manager's current playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    /**
     * Reset to false in onCreate; onServiceConnected and updatePlaylistView each play track 0 when
     * it is set and then clear it.
     */
    private boolean autoplayPending;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private CacheListener trackInfoDialogHelper;

    /**
     * Visibility the blink runnable applies to the time label on its next tick; the runnable flips
     * it after each use.
     */
    private boolean blinkOn = false;

    // UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * trackTitleView is nulled in onStop and playTrack; updatePlayerUi reloads the title from the
     * service only when this field is null, so clearing it forces a fresh title on the next
     * refresh.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Looked up only when a Stopped broadcast arrives and cleared in onStop; every use checks it
     * for null, and the progress code then works with the time label alone.
     */
    private SeekBar seekBar;

    // Options (toolbar) menu
    private MenuItem refreshMenuItem;

    /**
     * needRefresh keeps the refresh item in the options menu, and refreshSpinnerPending records a
     * spinner start requested before that menu existed; both survive recreation through the
     * instance state.
     */
    private boolean needRefresh;
    private boolean refreshSpinnerPending;

    /**
     * Item whose details the progress dialog is fetching; saved as a parcelable, and a restored
     * non-null value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and released by pendingTrackInfoClear once a result is being shown.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Vertical scroll offset of the info dialog's scroll view, saved across recreation and
     * reapplied by onPrepareDialog when a description is shown.
     */
    int trackInfoScrollY;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean getHandleCustomWindowColor() { return false; }


    @Override
    protected boolean isToolbarEnabled() { return true; }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192077_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types passed by saveWithStoragePermission; a
        // grant in the first result slot sets the pending track as that sound, while an empty
        // grantResults array counts as a refusal. Code 3 maps to RingtoneManager.TYPE_ALARM, whose
        // value is 4, so the switch translates each code instead of passing it through.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after every result, including codes handed to super, so a
        // refused request leaves nothing waiting.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if writing is now allowed, the pending
        // assignment moves on to the storage-permission step, otherwise the pending pair is
        // dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // When nothing is pending both are -1, so a grant that arrives then has no further
                // effect.
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    saveWithStoragePermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192077_activity_title);

        boolean hasRestoredTrackInfo = false;
        // The controls are inflated from radio_controls into the music_controls stub; passing
        // View.NO_ID makes the inflated root keep the id from its own layout instead of taking the
        // stub's id.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();

            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if its field is still null and gets this activity as click
        // listener; a button missing from the layout is skipped.
        if (playButton == null) {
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Because the field starts at -1, the first onCreate asks StationInfo for the index.
        if (stationIndex == -1) {
            stationIndex = StationInfo.getIndex(this);
        }

        // Restores what onSaveInstanceState wrote under the same keys; a non-null GettingTrackInfo
        // item marks a track-info fetch that was running when the activity was recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hasRestoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null title is pushed back into the title view, which also sets
            // statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean refreshPlaylist = false;

        autoplayPending = false;

        // When the manager is idle the source is decided afresh: an expandable playlist is
        // requested from the manager, while a fixed one is built at once from the four resource
        // arrays and shown. While the manager is still loading, its broadcast will deliver the
        // playlist, and only the refresh spinner is restored if it is expanding.
        if (!Radio192077_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192077_track_types, R.array.Radio192077_track_files);
            if (playlistExpandable) {
                refreshPlaylist = true;
                needRefresh = true;
            } else {
                // getShuffleMode returns SEQUENTIAL at this point because neither playlist nor
                // audioService has been set yet, and repeat always starts OFF.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio192077/radio_playlist_687175_236164_192077";
                pe = pe.withResources(this,
                        R.array.Radio192077_track_files,
                        R.array.Radio192077_track_titles,
                        R.array.Radio192077_track_descriptions,
                        R.array.Radio192077_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = RepeatMode.OFF;
                pe.className = getClass().getName();
                playlist = pe.build();

                updatePlaylistView();
            }
        } else {
            // Only a fresh start recomputes the expandable flag; after recreation the flags
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192077_track_types, R.array.Radio192077_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio192077_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        if (refreshPlaylist) {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed to the manager as the load's
            // max age; it drops to 0 when the info dialog was open or an info fetch was pending
            // before recreation.
            long maxAge = 24 * 60 * 60 * 1000;
            if (showingTrackInfo || hasRestoredTrackInfo) {
                maxAge = 0;
            }
            loadPlaylist(maxAge);
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colors from the toolbar theme; onToolbarSwatchReady
        // calls it again later with the swatch text color.
        applyThemeColor(-1);
    }

    /**
     * Maps a RingtoneManager type to its display string for the refusal toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * With -1 the default color becomes the text color of the theme named by the toolbar_theme
     * attribute, and stays as it was when that attribute resolves to 0; any other value is used
     * directly. The alternate color starts equal to the default and becomes the theme's accent
     * when the attribute resolves. Play, pause and stop icons are tinted with SRC_IN and the title
     * and time labels recolored, each only if its view exists.
     */
    private void applyThemeColor(int primaryColor) {
        int attrRid = R.attr.toolbar_theme;
        int styleRid = 0;
        if (primaryColor == -1) {
            styleRid = ThemeUtils.resolveAttr(this, attrRid);
            if (styleRid != 0) {
                textColorDefault = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleRid));
            }
        } else {
            textColorDefault = primaryColor;
        }
        textColorAlt = textColorDefault;
        styleRid = ThemeUtils.resolveAttr(this, attrRid);
        if (styleRid != 0) {
            textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleRid), textColorDefault);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColorDefault, Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColorDefault, Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColorDefault);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColorDefault);
        }

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColorDefault, Mode.SRC_IN);
        }
    }


    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int primaryTextColor) {
        // A swatch color of -1 leaves the controls background untouched but still applies the text
        // color, and a text color of -1 makes applyThemeColor fall back to the theme.
        if (primarySwatchColor != -1) {
            toolbarColor = primarySwatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(primaryTextColor);
    }

    /**
     * Reads the service position once per run and reposts itself after 1000 ms only while the
     * service reports playing, so a pause or stop ends the loop. A position of -1 shows 0:00. The
     * seek bar is the posting view when it exists, otherwise the time label, and onStop removes
     * pending posts from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int lastRotation = -1;

    /**
     * A Handler created without a looper binds to the thread constructing the activity, the main
     * thread; info results and error toasts are posted through it so dialogs are changed there.
     */
    private final Handler uiHandler = new Handler();

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind intent carries the START action and PLAYER_TYPE 3, the same value this class
        // assigns to audioService.playerType at every hand-over; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBindStarted) {
            serviceBindStarted = true;
            Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the five player broadcasts that AudioServiceReceiver handles.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Does nothing until audioService is set, so on a first start the real refresh comes from
        // onServiceConnected.
        updatePlayerUi();
    }


    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * service's playback state off the main thread, returning Boolean true when any record was
     * changed so that onPostExecute redraws the list.
     */
    final class TrackCacheSyncTask extends AsyncTask<Object, Void, Object> {
        Radio192077 activity;

        @Override
        protected final Object doInBackground(Object[] paramuments) {
            boolean result = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                CacheItem cs;
                boolean removeExpiredItems = CacheSettings.isCacheEnabled();
                boolean downloadItems = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise each item is compared with AudioItem.empty().
                    boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem playing = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // The loop checks isCancelled before every item, so cancel(true) from onStop
                    // ends it between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem retriever = activity.playlist.getItem(i);
                        if (retriever != null) {
                            String audioFilename = retriever.uri;
                            boolean currentTrack = retriever.isSameAs(playing);
                            if (activity.audioCacheService.hasItem(audioFilename)) {
                                cs = activity.audioCacheService.getItem(audioFilename);
                                if (cs.downloaded) {
                                    File local = null;
                                    // a downloaded item is kept only when its local file is checked and present
                                    if (removeExpiredItems) {
                                        if (activity.audioCacheService != null) {
                                            if (audioFilename != null && audioFilename.length() > 0) {
                                                String localPath = activity.audioCacheService.getPath(audioFilename);
                                                local = new File(localPath);
                                                if (!local.exists()) {
                                                    local = null;
                                                }
                                            }
                                        }
                                    }
                                    if (local == null) {
                                        activity.audioCacheService.setDownloaded(audioFilename, false);
                                        result = true;
                                    }
                                }
                                // A QUEUED record is sent to the download queue only when
                                // auto-download is enabled and the item is downloadable and not a
                                // stream; a PLAYING or STREAMING record that is not the service's
                                // current track in this playlist is reset to STOPPED.
                                CacheState state = cs.state;
                                if (downloadItems && state == CacheState.QUEUED) {
                                    if (retriever.isDownloadable() && !retriever.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(retriever.uri, false, false);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (!playlistIsPlaying || !currentTrack) {
                                        activity.audioCacheService.setStatus(audioFilename, CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's status is rewritten on every run from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            // Each of these sets the result to true even if the status was already
                            // the same, so a run during playback always ends with a list redraw.
                            if (playlistIsPlaying && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        result = true;
                                        activity.audioCacheService.setStatus(audioFilename, CacheState.STREAMING);
                                    } else {
                                        result = true;
                                        activity.audioCacheService.setStatus(audioFilename, CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioFilename, CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service known only the downloaded-file check runs and no
                    // playback statuses are touched.
                    result = false;

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem retriever = activity.playlist.getItem(i);
                        if (retriever != null) {
                            String audioFilename = retriever.uri;
                            if (activity.audioCacheService.hasItem(audioFilename)) {
                                cs = activity.audioCacheService.getItem(audioFilename);
                                if (cs.downloaded) {
                                    File local = null;
                                    if (removeExpiredItems) {
                                        if (activity.audioCacheService != null) {
                                            if (audioFilename != null && audioFilename.length() > 0) {
                                                String localPath = activity.audioCacheService.getPath(audioFilename);
                                                local = new File(localPath);
                                                if (!local.exists()) {
                                                    local = null;
                                                }
                                            }
                                        }
                                    }
                                    if (local == null) {
                                        activity.audioCacheService.setDownloaded(audioFilename, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return (Object)new Boolean(result);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object o) {
            // The adapter is redrawn only for an uncancelled run that changed at least one record.
            Boolean b = (Boolean)o;
            if (!isCancelled() && b) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True only when a service is known, this screen has a playlist and Playlist.matches accepts
     * the service's playlist; every player broadcast and most control updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Writes to this activity's private preferences the first fully visible row, 0 when there is
     * none because the layout manager then returns -1, plus the playlist's playback state name and
     * current index; updatePlaylistView reads listIndex back to restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == ListView.INVALID_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences playbackState = getPreferences(MODE_PRIVATE);
            if (playbackState != null) {
                SharedPreferences.Editor editor = playbackState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the info dialog is
        // showing; otherwise no TrackInfoScrollY is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is taken from the ServiceBinder's serviceReference; then the UI
            // is refreshed and, for a paused track of this playlist, blinking restarts. A matching
            // non-empty service playlist replaces this activity's own object so both share one
            // current index, a missing or empty one receives this activity's playlist, and a
            // non-empty playlist that does not match is left as it is.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();

            serviceBound = true;

            updatePlayerUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p != null && p.size() != 0) {
                        if (playlist.matches(p)) {
                            playlist = p;

                            // Wherever this class hands over or adopts a playlist, it also sets
                            // playerType to 3 and turns the service's autoplay off.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // A pending autoplay starts track 0 once the service and a playlist are both
                    // known.
                    if (autoplayPending) {
                        playTrack(0);
                        autoplayPending = false;
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // After storing the service, it is asked to open this screen's cache file,
            // Radio192077_cache.dat.
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();

            cacheBound = true;

            audioCacheService.openFile("Radio192077_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoDialogHelper = null;
        }
    };

    /**
     * Shows and hides the elapsed-time label on alternate ticks while a track of this playlist is
     * paused; the connection, the Paused broadcast and the playlist receiver start it, and the
     * Preparing, Playing and Stopped broadcasts stop it and make the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Equivalent to negating blinkOn, so successive ticks give visible, invisible,
                // visible.
                blinkOn = !blinkOn ? true : false;
            }
        }
    });

    /**
     * Refreshes the controls only while the service plays this playlist. With a track it sets the
     * time from the position, 0:00 for -1, and while playing removes any updater pending on the
     * time label before posting a new one a second later, so repeated calls do not stack loops
     * there; without a track it shows 0:00.
     */
    private void updatePlayerUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTime("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    /**
     * Below Android 6.0 (API 23) changing system settings needs no runtime grant, so the result is
     * true; from API 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }


    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE, and also when
     * no manager is returned; ringtone entries and ringtone assignment depend on it.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }


    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this playlist, play otherwise, so a true argument with another screen's playlist in the
     * service still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean state = (playing && isPlayingThisPlaylist()) ? true : false;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats the item as its title followed by the non-empty artist, album and year in
     * parentheses separated by commas, then a space and the URI when showsUri is true; an item
     * without a title gives its URI or an empty string, and a null item gives an empty string. The
     * result is wrapped in the listening_to string. Example: title Song, artist A, no album, year
     * 1999 gives "Song (A, 1999)" before wrapping; with only a year it gives "Song (1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            result = item.title;
            if (result != null && result.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistIsValid = false;
                boolean albumIsValid = false;
                boolean yearIsValid = false;

                if (artist != null && artist.length() > 0) {
                    artistIsValid = true;
                }
                if (album != null && album.length() > 0) {
                    albumIsValid = true;
                }
                if (year != null && year.length() > 0) {
                    yearIsValid = true;
                }
                if (artistIsValid || albumIsValid || yearIsValid) {
                    result = result + " (";
                    if (artistIsValid) {
                        result = result + artist;
                        if (albumIsValid) {
                            result = result + ", " + album;
                        }
                        if (yearIsValid) {
                            result = result + ", " + year;
                        }
                    } else {
                        if (albumIsValid) {
                            result = result + album;
                            if (yearIsValid) {
                                result = result + ", " + year;
                            }
                        } else {
                            if (yearIsValid) {
                                result = result + year;
                            }
                        }
                    }
                    result = result + ")";
                }
                boolean hasMetadata = item.showsUri();
                if (hasMetadata) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            } else {
                result = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }


    /**
     * One listener serves both buttons and must switch on which; the cancel listener covers
     * dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending pair and asks the user to confirm; OK opens the system
     * ACTION_MANAGE_WRITE_SETTINGS screen for this package with request code 50, and the flow
     * resumes in onActivityResult. Cancel, any other button and dismissal clear the pair.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }


    /**
     * Without WRITE_EXTERNAL_STORAGE it requests the permission, through a rationale dialog first
     * when the platform says one should be shown, using the sound type as request code so
     * onRequestPermissionsResult knows which sound to set. With the permission already granted it
     * sets the sound at once and clears the pending pair.
     */
    private void saveWithStoragePermission(int soundType, final int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingSoundType when OK is
                                    // pressed, not from the soundType argument.
                                    ActivityCompat.requestPermissions(Radio192077.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets
            // nothing but still clears the pending pair.
            switch (soundType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, a non-stream item, and for ringtones a phone device, each failure ending in a long
     * toast. When all pass, SetRingtoneService is started with the item, the playlist folder and
     * the RingtoneManager type; SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setAsSound(int trackIndex, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);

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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh item's action view as the spinner when the menu exists; otherwise the
     * request is recorded in refreshSpinnerPending and onCreateOptionsMenu starts the spinner once
     * the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    /**
     * With no menu only the pending flag is cleared, so a menu created later does not start the
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerPending = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are saved each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    private boolean retainingInstance;

    /**
     * Set when the activity is handing over a non-configuration instance, and stays true until the
     * next onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * For a manager-supplied playlist, returning from the background refreshes ads and resumes
     * from the manager's status: EXPANDED expands again, SAVED reloads the saved file with a
     * one-day max age of 86,400,000 ms, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192077_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        // The current playlist is handed to the manager for saving unless a save is already under
        // way.
        if (playlistExpandable && !Radio192077_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // Teardown mirrors onStart: the cache sync task is cancelled, the player unbound with both
        // bind flags reset so the next onStart binds again, and each receiver unregistered and
        // cleared.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindStarted = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulling the view fields makes the next use look them up again; a null trackTitleView
        // also makes the next updatePlayerUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses a running spinner; expandPlaylist starts it again when onRestart expands the
        // playlist.
        stopRefreshAnimation();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The running info task is cancelled and the pending item and service reference dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }


    /**
     * Drops the reference to the info task without cancelling it; called once a result is being
     * shown.
     */
    private void pendingTrackInfoClear() {
        trackInfoTask = null;
    }


    /**
     * Finds the time label on first use and keeps it; with no such view the text is ignored.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }


    /**
     * statusText changes even when no title view exists, so the text still reaches the saved state
     * and the title comparisons in AudioServiceReceiver.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }


    /**
     * Always returns "radio_event": the key "Radio" lowercased, followed by "_event".
     */
    private static String getEventName() {
        String result = "";
        String key = "Radio";
        result = key.toLowerCase() + "_event";
        return result;
    }


    /**
     * Moves the playlist cursor to index, takes the item from the adapter, and only if that item
     * exists and the service is known hands the playlist to the service and starts it with the
     * play action and a TRACK_INDEX extra. If the binding was lost the same intent is bound again;
     * otherwise the UI refreshes at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);

                startService(intent);

                // Forces the next updatePlayerUi to take the new title from the service.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }


    /**
     * Negative positions are ignored; any other position plays the tapped track.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Each entry's item id is the track position and its group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which is how onContextItemSelected recovers
     * both. Info is offered only for a real item, and the ringtone entry also needs a phone
     * device.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && isPhoneDevice()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    /**
     * Keeps the share action in the toolbar with its icon; when false, onCreateOptionsMenu removes
     * it.
     */
    private boolean shareMenuVisible = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when needRefresh is set, and a spinner requested before the
        // menu existed starts here; otherwise the item is removed and the field nulled so spinner
        // calls only record the request.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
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


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll position and asks the manager to expand the playlist again,
            // with the spinner running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
            // arrives.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // The shuffle entries leave handled false, so after the mode is set
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries act and count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // With a service track, the text is the listening_to string around the now-playing
            // text, skipped when that text equals no_track, plus the current item's URI when
            // showsUri is true; without one, it is built from the playlist's current item. An
            // empty text falls back to the station name.
            case R.id.share:
                String action = Intent.ACTION_SEND;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String titleText = getString(R.string.no_track);
                        if (!title.equals(titleText)) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int trackNum = playlist.getCurrentIndex();
                        if (trackNum != -1) {
                            text = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                String content = text.length() == 0 ? getString(R.string.listening_to, StationInfo.getName(this, stationIndex)) : text;
                Intent shareIntent = new Intent(action);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(shareIntent);

                handled = true;
                break;
            // Stop goes to the service class as an intent; with no service known nothing is sent,
            // yet the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        // The item id is the track position set in onCreateTrackContextMenu; -1 goes straight to
        // super.
        int position = menuItem.getItemId();
        if (position != -1) {
            handled = true;

            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 start a sound assignment, with the group id doubling as the sound
                // type: with write-settings access it goes to the storage-permission step,
                // otherwise the user is first sent to grant that access.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Sharing builds the text with buildNowPlayingText; a missing playlist or item
                // shows a toast and sends nothing.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String content = buildNowPlayingText(item);
                                if (content.length() == 0) {
                                    content = getString(R.string.listening_to, StationInfo.getName(this, stationIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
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
            // Group 6 stores the item and shows the progress dialog; onPrepareDialog for id 3 then
            // starts the matching info task.
            case 6:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        boolean streaming = ai.kind.isStream();
                        pendingTrackInfoItem = ai;

                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 queue a download of a downloadable non-stream item, differing only
            // in the third requestDownload argument, true and false, which matches the AUTOPLAY
            // extra used when the cache service is not bound.
            case 11:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (ai.isDownloadable()) {
                            boolean streaming = ai.kind.isStream();
                            if (!streaming) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(ai.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", ai.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (ai.isDownloadable()) {
                            boolean streaming = ai.kind.isStream();
                            if (!streaming) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(ai.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", ai.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();

                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop only when the chosen position is the current track of
            // the playlist the service is playing; for any other row nothing is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean trackIsSelected = false;

                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrent(position)) {
                            trackIsSelected = true;
                        }
                    }
                    if (trackIsSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean trackIsSelected = false;

                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrent(position)) {
                            trackIsSelected = true;
                        }
                    }
                    if (trackIsSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Group 18 rewinds: for the service's current track the player is reset, and in both
            // cases the cache progress for the track's URI is set to 0 when the cache service is
            // bound, after which the list redraws; another track with no cache service changes
            // nothing.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean trackIsSelected = false;

                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrent(position)) {
                            trackIsSelected = true;
                        }
                    }
                    boolean cacheUpdated = false;
                    if (trackIsSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        cacheUpdated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            cacheUpdated = true;
                        }
                    }
                    if (cacheUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file directly, or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(ai.uri);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(menuItem);
                break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }


    /**
     * Asks Radio192077_PlaylistManager to load Radio192077_playlist.json with maxAge as
     * MAX_AGE_MILLISECS; PlaylistManagerReceiver adopts the result on PLAYLIST_LOADED and calls
     * expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192077.PlaylistManager.action.LOAD", null, this, Radio192077_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192077_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    /**
     * Registers with the manager a playlist built from path, source, shuffle mode, repeat OFF and
     * class name but no resource arrays, and passes the four array ids in the intent instead, with
     * SAVE_AFTER_EXPANDING set. The file name equals the one loadPlaylist reads, and the spinner
     * started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192077.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192077_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio192077/radio_playlist_687175_236164_192077";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = RepeatMode.OFF;
        pe.className = getClass().getName();

        Radio192077_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192077_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192077_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192077_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192077_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192077_" + "playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }


    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * and stores its name under PLAYLIST_MODE in the shared AudioActivity preferences; a non-empty
     * message is toasted.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Follows setShuffleMode, but the service receives the mode through setRepeatMode and the name
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Null or empty messages show nothing.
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


    /**
     * Creates the adapter on the first call, with this activity as its listeners and the radio row
     * layout, or gives the existing adapter the new playlist; then scrolls to the row stored by
     * savePlaybackState, 0 if none was stored.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192077);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences playbackState = getPreferences(MODE_PRIVATE);
            if (playbackState != null) {
                int listIndex = playbackState.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending autoplay plays track 0 only if the service is stopped, or paused on
            // another playlist; the flag is cleared either way, and stays set when playlist or
            // service is still missing.
            if (autoplayPending && playlist != null && audioService != null) {
                Playlist playingList = audioService.getPlaylist();
                boolean isPlaying = playlist.matches(playingList);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                autoplayPending = false;
            }
        }
    }


    /**
     * Takes the mode from this playlist, else from the service, else SEQUENTIAL; the PLAYLIST_MODE
     * preference written by setShuffleMode is not read here.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }


    /**
     * Hands the current playlist to the manager through its static setter, then asks it to save to
     * Radio192077_playlist.json.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192077.PlaylistManager.action.SAVE", null, this, Radio192077_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192077_" + "playlist.json");

        Radio192077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this activity's playlist object nothing is
                // remapped; otherwise a service playlist that does not match the new one stays in
                // place. For a match, the service's index is kept while it still points at the
                // service's current item, else the item is found with indexOf and then indexOfUri.
                // Example: service index 3, but its current item is found at 5 in the new list, so
                // the new list's index becomes 5.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state before the service
                // receives it; a service without a playlist receives it unchanged.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play always hands this playlist to the service and starts it at the playlist's
            // current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackNum = 0;
                    if (playlist != null) {
                        trackNum = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackNum);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // they move this playlist's cursor and redraw the list without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else  if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each with a
                // toast.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * True while info dialog 2 is meant to be open; its OK and cancel handlers clear it, it is
     * saved across recreation, and onCreate then loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Written by the stream-info error callback and saved as LastBad7Html; volatile, so a write
     * from another thread is seen by the main thread.
     */
    volatile String lastHtml;

    /**
     * Null is never new; any other value is new when it differs from lastHtml. onPrepareDialog
     * checks the stream URI with it before starting a StreamInfoTask.
     */
    private boolean isNewHtml(final String html) {
        boolean result = false;
        if (html != null) {
            result = !html.equals(lastHtml);
        }
        return result;
    }


    /**
     * Inflated afresh each time dialog 2 is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Texts for the info dialog's sections; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * Clears the pending fetch, then on the main handler replaces the progress dialog with the
     * info dialog. A result other than TrackResult.empty(), compared by reference, puts its song
     * title two line breaks below the item title and builds the five-line listener summary;
     * otherwise only the item title is used. Artist, album and year are cleared and the scroll
     * reset to the top.
     */
    private void showTrackInfo(final AudioItem ai, final TrackResult result) {
        pendingTrackInfoClear();
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    if (result != null && result != TrackResult.empty()) {
                        String breakLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = ai.title + breakLine + breakLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = ai.title;
                        }
                        // A status of 0 reads as offline, any other value as online.
                        String statusString = result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcast = statusString + breakLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + breakLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + breakLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + breakLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = ai.title;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(ai.uri);
                }
            });
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 wraps a freshly inflated audio_track_info view, and OK or cancel clears
        // showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel, when a task
        // is running, stops it and removes the dialog so the next showDialog(3) builds and
        // prepares it again.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            case 3: {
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


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Title falls back to track_has_no_title; artist, album, year, listener summary and
        // description each show heading, divider and text only when their text is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // Scrolling is posted instead of done at once, so it runs after this
                        // preparation returns; the saved offset is reapplied only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch for pendingTrackInfoItem; with no item the
            // dialog is removed through the handler.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    // A stream starts a StreamInfoTask only when its URI differs from lastHtml;
                    // otherwise the info dialog opens at once with an empty result.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only error codes -3 and -1 keep the returned HTML (as Radio192077$15
                                // does); every failure closes the waiting dialog with a toast (as
                                // Radio192077$18). The empty result follows.
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastHtml = html;
                                }
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio192077.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // The tags fill the info dialog (as Radio192077$16 does); a file without
                            // tags (null) shows the title and description with empty artist, album
                            // and year.
                            removeDialog(3);
                            pendingTrackInfoClear();
                            pendingTrackInfoItem = null;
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
                            showDialog(2);
                        }
                    };
                    // Local assets are read by AssetInfoTask from an asset file descriptor; any
                    // other non-stream item goes to RemoteInfoTask with its URI.
                    if (item.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The folder is joined to the URI when non-empty, so folder music and
                            // URI a.mp3 give music/a.mp3; otherwise the URI is used alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart; neither branch takes
     * any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this activity's playlist, so
            // playback started from another screen does not change this UI.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

            if (isPlayingThisPlaylist) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    int playerMode = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title and pause button and resets the time; Playing
                    // restarts the updater through updatePlayerUi; Paused shows play and starts
                    // blinking; Stopped resets seek bar and time and clears the title unless it
                    // already shows no_track. Preparing, Playing and Stopped stop the blink and
                    // leave the label visible.
                    switch (PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            String titleText = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(titleText)) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // The list redraws after every state change so its rows follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar when it exists and always update the time
                    // label.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a non-empty text is blanked while the service
                    // is stopped, unless the title currently shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            String titleText = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(titleText)) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; without a message nothing changes.
                    String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: false when no service is
                // known or the service holds a non-matching playlist, true when it matches or
                // holds none.
                boolean serviceHasPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    serviceHasPlaylist = false;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                // Shuffle mode is read before the playlist is replaced, so the new list keeps the
                // old list's mode, while repeat is always reset to OFF.
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio192077_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // After the service is synced, the list is redrawn and the adopted playlist
                    // handed back to the manager for saving.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylistFile();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    // If current playlist is playing and is paused
                    // tell the blink timer to run
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is built again by expanding.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that no save is requested here, since
                // expandPlaylist already set SAVE_AFTER_EXPANDING, no blink is started, and the
                // refresh spinner stops even when no playlist is delivered.
                boolean serviceHasPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    serviceHasPlaylist = false;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio192077_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know.
                String statusExtra = i.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

}
