/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it start intents for play, pause, stop, next and previous. onCreate either builds a
 * fixed playlist straight from resource arrays or, when those arrays call for expansion, asks
 * Radio192199_PlaylistManager to load or expand the list; that result comes back as a broadcast
 * that PlaylistManagerReceiver handles by swapping the playlist, syncing it with the service and
 * rebinding the adapter. onStart binds the service and registers three receivers, and onStop
 * undoes all of them, so every start pairs with one stop. AudioService broadcasts update the
 * title, time, seek bar and play/pause buttons. Context and options menus route to playback, cache
 * actions, sharing, track-info dialogs and a permission chain for setting ringtones.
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
 * Activity to play audio streams. Activity communicates with AudioService.
 */
public class Radio192199 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Read by savePlaylistState to store the first fully visible row, and by setupTrackList to
     * scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list the adapter shows. It stays null until onCreate builds it or a PlaylistManager
     * broadcast delivers one, so most handlers check it for null. onServiceConnected may replace
     * it with the service's own matching instance.
     */
    private Playlist playlist = null;
    /**
     * Overwritten from the stored default play mode on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Created once by showToast and then reused with new text, so repeated messages reuse the same
     * Toast object.
     */
    private Toast toast = null;
    /**
     * Starting text colour for the controls; applyToolbarColors replaces it with the theme or
     * swatch colour.
     */
    private int textColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set before
     * bindService so that a second onStart cannot bind again while the first connection is
     * pending. onStop clears both flags once the service is bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and set back to null in onDestroy. Every use in
     * this class checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheServiceConnection. While audioCacheService is null, the download and delete
     * actions fall back to start intents sent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so a check still running cannot post its result after the
     * screen is hidden.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and which ones
     * onContextItemSelected acts on. shareActionEnabled instead keeps or removes the toolbar share
     * item.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every BlinkTimer tick so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it runs posted work on that thread's looper; task callbacks
     * use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private CacheListener cacheListener;
    private int toolbarColor;
    /**
     * Reset to false in onCreate. When true, onServiceConnected or setupTrackList starts track 0
     * and then clears it.
     */
    private boolean startPlaybackPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager. It
     * is saved across recreation, and onRestart and onStop read it.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is created, and also null when the refresh item has been removed;
     * setRefreshSpinning and stopRefreshSpinning test it first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin request that arrived before refreshMenuItem existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Display rotation read in onCreate; it stays -1 when no default display is available.
     */
    private int lastRotation = -1;
    /**
     * Static, so a single checker is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstRun = true;

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names held in the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192199_activity_title);
    }

    // PlaylistAdapter.TrackClickListener override
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored; any other position is
        // passed to playTrack.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // PlaylistAdapter.TrackContextMenuListener implementation
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and the action as its group id, and
        // onContextItemSelected reads both back. For example, a long press on row 4 with sharing
        // enabled adds item id 4 in MENU_GROUP_SHARE (4). An invalid index adds nothing, so no
        // menu entries appear.
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            // A null item still gets a generic header and the sound and share entries, but no
            // track-info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isPhoneStateAllowed, which is true when there is no
            // TelephonyManager or when the phone type is not NONE.
            if (ringtoneMenuEnabled && isPhoneStateAllowed()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout when the base activity asks for the content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when the saved bundle held a pending track-info item; in that case the playlist is
        // loaded with a zero max age instead of one day.
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192199_activity_title);

        // Replaces the controls stub with radio_controls. Passing NO_ID to setInflatedId leaves
        // the inflated root with whatever id its own layout gives it.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The button fields start out null. They are looked up here once and wired to onClick; a
        // layout without the view just leaves the field null.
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

        // The layout must contain R.id.recycler, because later code calls getAdapter on this view
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor starts at -1 and is filled once from StationInfo.getIndex. The same value
        // is later passed to StationInfo.getName to build the fallback share text.
        if (defaultColor == -1) {
            defaultColor = StationInfo.getIndex(this);
        }

        // Reads the same keys that onSaveInstanceState writes, for example "LastBad7Html" and
        // "StatusText"; a missing scroll key defaults to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is written straight back to the title view so the title
            // survives a rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Nothing starts playing automatically on create; only code that sets this flag later
        // triggers playTrack(0).
        startPlaybackPending = false;

        // Runs only when the manager is idle. Expandable lists are loaded asynchronously, using a
        // one-day max age (86,400,000 ms) or 0 when a track-info dialog is being restored. Other
        // lists are built here from four resource arrays and attached at once, with no broadcast
        // involved.
        if (!Radio192199_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio192199_track_types,
                    R.array.Radio192199_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero max age is sent so the list is loaded again while a track-info dialog is
                // showing or pending.
                if (showingTrackInfo || gettingTrackInfo) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS); // 1 day
                }
            } else {
                // The expander is given the four track arrays, starts with repeat off and takes
                // its shuffle mode from getPlaybackMode, which falls back to SEQUENTIAL when there
                // is neither a playlist nor a service.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path =
                    "Radio192199/radio_playlist_687175_236164_192199";
                expander = expander.withResources(this,
                    R.array.Radio192199_track_files,
                    R.array.Radio192199_track_titles,
                    R.array.Radio192199_track_descriptions,
                    R.array.Radio192199_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                setupTrackList();
            }
        } else { // The playlist manager is still loading or expanding.
            // The manager is already loading or expanding, so its broadcast will deliver the list.
            // The flags are recomputed only on a fresh start, because a saved bundle already
            // restored them. The spinner is requested only while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192199_track_types, R.array.Radio192199_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192199_PlaylistManager.isExpanding(this)) {
                setRefreshSpinning();
            }
        }

        // Make "media volume" the default, rather than "ringtone volume".
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the banner ad.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // We do this to be able to tell if the screen rotates.
        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        // The rotation is read only when a default display is returned; otherwise lastRotation
        // keeps -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 tells applyToolbarColors to take the text colour from the toolbar theme.
        Radio192199.this.applyToolbarColors(-1);

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Only delegates to the base class; all restoring happens in onCreate.
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key that onCreate reads back. The track-info scroll offset is read live
        // from the dialog's scrollview only while that dialog is showing; when it is not written,
        // onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        // The pending item is stored only when it is non-null, because onCreate treats its
        // presence as "track info was still being fetched".
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Called when the activity becomes visible to the user.
    @Override
    protected void onStart() {
        // Fires on every start, so the state flags and null fields keep the service bound only
        // once and each receiver registered only once.
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service if
        // it is not already running. Playback UI is filled in later, when onServiceConnected
        // delivers the binder.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so each registration pairs with one unregistration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until audioService is set. On a first start, the visible refresh comes from
        // onServiceConnected.
        updatePlaybackUi();
    }

    private final Runnable progressUpdater = new Runnable() {
        // Polls the service once a second and reschedules itself only while isPlaying is true, so
        // the loop ends on pause or stop. A position of -1 shows "0:00" and is also passed to the
        // seek bar. The runnable is posted on the seek bar if there is one, otherwise on the time
        // view; onStop removes it from both views.
        public void run() {
            int seekPosition;

            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the list scroll position, the playback state and the current index on every pause,
        // then clears the retaining mark.
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // Applies only to expandable playlists. If the manager's stored status is EXPANDED, the
        // list is expanded again; if it is SAVED, it is reloaded with a one-day max age; any other
        // status leaves the list as it is. The banner ad is refreshed either way.
        super.onRestart();

        // Refresh the track list when the activity is restarted.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio192199_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // 1 day
            }
        }
    }

    @Override
    protected void onStop() {
        // Undoes onStart in a fixed order: hand the playlist to the manager, cancel the cache
        // check, unbind, unregister the receivers, stop polling and blinking, then drop the view
        // references so they are looked up again later.
        super.onStop();

        // The save is skipped while the manager is saving or expanding, so a running expansion is
        // not overwritten by the older list.
        if (playlistExpandable &&
            !Radio192199_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToService();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Both flags are reset together so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null){
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null){
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (currentTimeView != null) {
            // Removes the progress runnable from both views, because updatePlaybackUi and
            // progressUpdater may have posted it on either one.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTask != null) {
            blinkTask.stop();
        }

        // A null trackTitleView makes the next updatePlaybackUi write the service's now-playing
        // text again. A null seekBar stays null until a Stopped broadcast looks it up.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any deferred spin request.
        stopRefreshSpinning();
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished track-info fetch and drops the pending item and the service
        // reference, so no dialog is driven after destruction.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    // Context menu group ids.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * These group ids tag context-menu entries. onContextItemSelected also handles group ids 11 to
     * 19 as literal numbers. The value 1 is shared with REQUEST_WRITE_STORAGE.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu. The share item is either forced into the toolbar with its icon or
        // removed. The refresh item is kept only when needRefreshAction is set, and a spin
        // requested earlier is started now that the item exists. The result is whatever the base
        // class's three-argument overload returns.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                setRefreshSpinning();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent shareIntent;
        String shareText = "";
        AudioItem audioItem;
        boolean handled = true;

        switch (item.getItemId()) {
        // Shows the "no current track" toast and does nothing else.
        case R.id.goto_current_track:
            Toast.makeText(this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            // Saves the scroll state first, then asks the manager to expand the list, which starts
            // the refresh spinner.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.share:
            // Share text is chosen in this order: the service's now-playing text (ignoring empty
            // text and the "no track" string) plus the URI when the item shows it; else the local
            // playlist's current item; else "listening to" with the station name. For example,
            // now-playing "X" without a shown URI gives listening_to("X").
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.showsUri()) {
                    if (shareText.length() > 0) { shareText += " "; }
                    shareText += audioItem.uri;
                }
            } else if (playlist != null &&
                playlist.getCurrentIndex() != -1)
            {
                shareText =
                    buildNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    StationInfo.getName(this, defaultColor));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        // Sends the service's stop action as a start intent; nothing happens while the service is
        // not connected.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
            break;
        default:
            handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistIndex = item.getItemId();
        AudioItem audioItem;
        Intent intent;
        boolean handled = true;

        // NO_POSITION (-1) means the entry is not tied to a row, so the whole item goes to the
        // base class.
        if (playlistIndex != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE: // Set ringtone.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStorage(MENU_GROUP_RINGTONE, playlistIndex);
                    } else {
                        requestWriteSettings(MENU_GROUP_RINGTONE, playlistIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION: // Set notification sound.
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStorage(MENU_GROUP_NOTIFICATION, playlistIndex);
                    } else {
                        requestWriteSettings(MENU_GROUP_NOTIFICATION, playlistIndex);
                    }
                }
                break;
                case MENU_GROUP_ALARM: // Set alarm sound.
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(MENU_GROUP_ALARM, playlistIndex);
                        } else {
                            requestWriteSettings(MENU_GROUP_ALARM, playlistIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE: // Share track.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(playlistIndex);
                            if (audioItem != null) {
                                String audioItemText = buildNowPlayingText(audioItem);
                                if (audioItemText.length() == 0)
                                    audioItemText = getString(R.string.listening_to,
                                        StationInfo.getName(this, defaultColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, audioItemText);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Stores the item as pending and shows the progress dialog. onPrepareDialog for
                // that dialog then starts the actual fetch.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                // Download-and-play applies only to downloadable, non-stream items. With a bound
                // cache service the download is requested directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY true is sent to AudioCacheService.
                case 11: // Download and play.
                    if (playlist != null) {
                        audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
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

                // Same as case 11, except that AUTOPLAY is false and no analytics getters are
                // called.
                case 12: // Download.
                    if (playlist != null) {
                        audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; unlike download and delete, there is no
                // intent fallback.
                case 13: // Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // Play track.
                    playTrack(playlistIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // Play track.
                    playTrack(playlistIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this screen's playlist matches the service's
                // playlist and the chosen row is its current track. Auto-play is turned off before
                // the action is sent.
                case 16: // Pause the current track.
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17: // Stop the current track.
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // If the row is the service's current track, playback is reset before its cache
                // progress is set to 0; for other rows, only the progress is zeroed. Either way
                // the list redraws only when something changed, which needs the cache service
                // except on the current-track path.
                case 18: // Remove the track from the cache.
                    if (audioService != null && playlist != null) {
                        boolean cacheChanged;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            }
                            cacheChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            cacheChanged = true;
                        } else {
                            cacheChanged = false;
                        }
                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy directly through the bound cache service, or with a
                // DELETE intent when the service is not bound.
                case 19: // Delete the downloaded file.
                    if (playlist != null) {
                        audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onUserLeaveHint() {}

    // onClick implementation.
    @Override
    public void onClick(View v) {
        // Play hands the playlist to the service and sends the play action with the current index,
        // or 0 when there is no playlist. Next and Previous send service actions only while this
        // playlist is the one playing; otherwise they move the local cursor and redraw the list,
        // or show a toast when there is no playlist.
        int playlistIndex;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) { // Play button.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    playlistIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) { // Pause button.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) { // Stop button.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) { // Next button.
                if (isPlaybackActiveForPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.prev) { // Previous button.
                if (isPlaybackActiveForPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) { // Shuffle indicator.
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL; SEQUENTIAL switches to
                // SHUFFLE, and a toast names the new mode.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) { // Repeat indicator.
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null repeat
                // mode counts as OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Request codes for the permission chain. The ringtone group id 1 doubles as
     * REQUEST_WRITE_STORAGE, while the notification and alarm groups use their ids 2 and 3 as
     * request codes. 50 tags the return from the system write-settings screen.
     */
    private static final int REQUEST_WRITE_STORAGE = 1;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * pendingRequestCode and pendingTrackIndex carry the chosen action and row across the
     * permission dialog and the settings screen. -1 means nothing is pending, and every result
     * path resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private void setRingtoneFromItem(int playlistIndex, int type) {

        // Checks run in this order: storage is mounted, a playlist exists, the index is valid with
        // a non-null item, the item is not a stream, and ringtones need a phone-capable device.
        // Each failure shows its own toast. typeLabel throws for any type other than the three
        // RingtoneManager constants.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(playlistIndex) ?
                    playlist.getItem(playlistIndex) : null);
                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                typeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!isPhoneStateAllowed() &&
                            type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work. It receives the item, the playlist
                        // folder and the sound type, and reports back through the broadcasts that
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    typeLabel(type)),
                Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Maps the request code back to a sound type: 1 is ringtone, 2 is notification, 3 is
        // alarm. The action runs only when the first result is PERMISSION_GRANTED. Any other code
        // goes to the base class, yet the pending fields are still reset afterwards.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // On return from the write-settings screen, if settings are now writable and an action is
        // pending, the storage-permission step follows; otherwise the pending action is dropped.
        // The base class always sees the result as well.
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestWriteStorage(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void setCurrentTime(String currentTime) {
        // Looks up the time view lazily; a layout without time_current makes this call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Track-info dialog state. onPrepareDialog reads these fields to fill the dialog, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Declared volatile, so a value written by whichever thread runs the stream-info error
     * callback is seen by later reads in isNewBadHtml.
     */
    volatile String lastBadHtml;

    private boolean isNewBadHtml(String html) {
        // True when the argument is non-null and differs from lastBadHtml. A null argument gives
        // false, which leads onPrepareDialog to skip the fetch and show an empty result.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Clears the task and pending item on the calling thread, then posts the dialog work to
        // the handler so dialogs are changed on its looper.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    String eol = System.getProperty("line.separator");
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    // A result counts only when it is non-null and not the same object as
                    // TrackResult.empty(). A song title is appended after two line separators, for
                    // example "Station", blank line, "Song".
                    if (result != null && result != TrackResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline (any non-zero status means online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast =
                            (result.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))                                + eol +
                            getString(R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) +
                                eol +
                            getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(result.peakListeners)) + eol +
                            getString(R.string.metadata_max_listeners,
                                Integer.valueOf(result.maxListeners)) + eol +
                            getString(R.string.metadata_bitrate,
                                Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for stream results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ids for the managed-dialog API. removeDialog discards the cached dialog, so the next
     * showDialog creates it again and onPrepareDialog runs again.
     */
    protected static final int TRACK_INFO_DIALOG = 2;
    protected static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog keeps its inflated view in trackInfoView so that onPrepareDialog and
        // onSaveInstanceState can reach its children. Both OK and cancel clear showingTrackInfo,
        // so the dialog is not rebuilt after a later recreation.
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
        case TRACK_INFO_DIALOG: { // Stream info dialog.
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView =
                inflater.inflate(R.layout.audio_track_info, null);
            dialog =
                new AlertDialog.Builder(this).
                    setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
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
        }

        case TRACK_INFO_PROGRESS_DIALOG:
            progressDialog =
                new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the wait stops the running fetch and removes the dialog; when no task is
            // running, the cancel changes nothing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog lays out its
                        // text; scrolling earlier would stop at a shorter height. It happens only
                        // when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }  else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case TRACK_INFO_PROGRESS_DIALOG:
            // If there is no pending track info request,
            // then pendingTrackInfoItem will be null.
            final AudioItem audioItem = pendingTrackInfoItem;
            // Streams use StreamInfoTask unless isNewBadHtml returns false, in which case an empty
            // result is shown at once. Local assets use AssetInfoTask, and everything else uses
            // RemoteInfoTask. With no pending item, the dialog is removed through a post; for
            // example, after a recreation that had no request.
            if (audioItem != null) {
                TrackInfoListener listener;

                if (audioItem.kind.isStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask.ResultListener streamListener =
                            new StreamInfoTask.ResultListener() {
                                public void onResult(TrackResult result) {
                                    showTrackInfo(audioItem, result);
                                }

                                // Only codes -3 and -1 keep the page in lastBadHtml. Every failure
                                // closes the waiting dialog with a toast.
                                public void onError(String html, int errorCode) {
                                    switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        // ERROR_HTTP falls through into ERROR_NO_STATUS, so both
                                        // store the page, while other codes only close the dialog.
                                        lastBadHtml = html;
                                    }
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                                Toast.makeText(Radio192199.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    listener =
                        new TrackInfoListener() {
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Unlike showTrackInfo, this listener updates the dialogs and
                                // fields directly instead of posting through the handler.
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                trackInfoTask = null;
                                trackInfoTitle = audioItem.title;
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
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                pendingTrackInfoItem = null;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };
                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        // The asset task reads the track from a file descriptor.
                        try {
                            // Builds the asset path from the folder and the item's URI: folder
                            // "music" with URI "a.mp3" gives "music/a.mp3", and a null or empty
                            // folder leaves just "a.mp3".
                            String relFilePath = audioItem.uri;
                            final String playlistFolder = (playlist != null ? playlist.folder : null);
                            final String filePath =
                                (playlistFolder != null && !"".equals(playlistFolder) ?
                                    playlistFolder + "/" + relFilePath : relFilePath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the error is logged, the task state
                            // is cleared and an empty result is shown, so the user still sees the
                            // title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(audioItem, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask =
                            new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(
                    new Runnable() {
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
            }
            break;
        }
    }

    /**
     * View references are looked up lazily. onStop clears trackTitleView and seekBar, and seekBar
     * is looked up again only when a Stopped state arrives.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private void setTrackTitle(String statusText) {
        // statusText is stored even when no view exists, so onSaveInstanceState can keep the last
        // title.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The requested state is combined with isPlaybackActiveForPlaylist, so when the service
        // plays a different playlist, this screen shows Play. When both buttons exist, exactly one
        // of them is visible.
        playing = playing && isPlaybackActiveForPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    int defaultColor = -1;

    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Put the full track description in the share message for
    // the music player activity.
    private String buildNowPlayingText(AudioItem item) {
        // For a titled item, adds artist, album and year in parentheses, skipping empty parts:
        // title "S", artist "A", year "1999" gives "S (A, 1999)". " uri" is appended when the item
        // shows its URI. An empty or null title falls back to the URI alone. The result is always
        // wrapped in the listening_to format, and a null item wraps an empty string.
        String text = "";

        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0) { text += " "; }
                    text += item.uri;
                }
            } else {
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void savePlaylistState() {
        int listIndex;

        if (layoutManager != null) {
            // NO_POSITION (-1) is stored as 0, so setupTrackList always scrolls to a real index.
            // The playback state name and the current index are written only when a playlist
            // exists. commit writes synchronously.
            listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    // True if the cached copy of the track exists on disk.
    private boolean isCachedFileOnDisk(String uriString) {
        // False when no cache service is bound or the URI is null or empty; otherwise checks the
        // cache's path for that URI on disk.
        return audioCacheService != null && uriString != null && uriString.length() > 0 &&
            new File(audioCacheService.getPath(uriString)).exists();
    }

    // Carries the service's current track and state over to the given playlist
    // and hands the playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new list is handed over directly. If the service's list is
        // another object than the playlist field and does not match the new list, the method
        // returns without handing over. Otherwise the current index comes from the service list
        // when its item is the service's current track; if not, the new list is searched by item
        // and then by URI. The index is applied only when valid.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isSameObject(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.sameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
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
                // Retain the playback state of the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Inner classes
    ////////////////////////////////////////////////////////////////////////

    final class CacheCheckTask extends AsyncTask {

        /**
         * Must be set before execute, because the background pass reads the playlist and both
         * services through it.
         */
        Radio192199 activity;

        /**
         * Walks the playlist on a background thread and checks cancellation on each step. It drops
         * a downloaded flag unless caching is enabled and the file exists, requests queued items
         * when auto-download is on, resets PLAYING or STREAMING to STOPPED on other tracks, and
         * marks the current track STREAMING, PLAYING or PAUSED. Without the audio service, only
         * the downloaded-flag pass runs.
         */
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                AudioItem currentItem;
                AudioItem item;
                int size;
                boolean trackIsCurrent;
                boolean isCurrentPlaylist;
                CacheItem cacheItem;
                CacheItem.CacheState cacheState;
                String uriString;

                boolean removeUnused = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    isCurrentPlaylist =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    // When this is not the service's playlist, AudioItem.empty() stands in as the
                    // current item and trackIsCurrent is false for every row.
                    currentItem = isCurrentPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uriString = item.uri;
                            trackIsCurrent = isCurrentPlaylist && item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uriString)) {
                                cacheItem =
                                    activity.audioCacheService.getItem(uriString);
                                if (cacheItem.downloaded) {
                                    // The downloaded flag survives only when
                                    // CacheSettings.isCacheEnabled() is true and the file is still
                                    // on disk.
                                    if (!removeUnused ||
                                        !activity.isCachedFileOnDisk(uriString))
                                    {
                                        activity.audioCacheService.setDownloaded(uriString, false);
                                        dataChanged = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!trackIsCurrent) {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            if (isCurrentPlaylist && trackIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uriString = item.uri;
                            if (activity.audioCacheService.hasItem(uriString)) {
                                cacheItem =
                                    activity.audioCacheService.getItem(uriString);
                                if (cacheItem.downloaded) {
                                    if (!removeUnused ||
                                        !activity.isCachedFileOnDisk(uriString))
                                    {
                                        activity.audioCacheService.setDownloaded(uriString, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed because the task uses raw Object types; onPostExecute casts it
            // back.
            return new Boolean(dataChanged);
        }

        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean)result;

            // The list redraws only when the task was not cancelled and at least one cache entry
            // changed.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // matchCurrent is computed before playlist is replaced, because afterwards matches
            // would compare against the new list.
            if ("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                boolean matchCurrent =
                    (audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                Playlist loadedPlaylist =
                    Radio192199_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    savePlaylistToService();
                    if (matchCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActiveForPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean matchCurrent =
                    (audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                Playlist loadedPlaylist =
                    Radio192199_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    if (matchCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinning();
            } else if ("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // No action.
            } else if ("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status name is parsed with valueOf, so a name that is not a PlaylistStatus
                // constant throws. Only ERROR_EXPANDING stops the spinner.
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinning();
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
            String intentAction = intent.getAction();

            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // No action.
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(intentAction)) {
                // No action.
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        // AudioService broadcasts these intents when its state changes.
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String stringValue;
            int seekPosition;
            String stateString;
            AudioService.PlaybackState state;

            if (isPlaybackActiveForPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(intentAction)) {
                    stateString =
                        intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                    // Preparing shows the Pause button early and stops any blinking so the time
                    // text stays visible while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the one-second progress poll for the new
                        // playing state.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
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
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // When stopped, the title is cleared unless it already shows the "no
                        // track" text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra is read as 0, which shows the start time.
                        seekPosition =
                            intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekPosition =
                            intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String now_playing_text =
                        intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" string. Text that arrives while the
                    // service is Stopped and a real title is showing blanks the title instead.
                    if (now_playing_text == null ||
                        now_playing_text.length() == 0)
                    {
                        now_playing_text = getString(R.string.no_track);
                    } else if (audioService != null &&
                        audioService.getState()
                            == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        now_playing_text = "";
                    }
                    setTrackTitle(now_playing_text);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    // No action.
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(intentAction)) {
                    stringValue =
                        intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    // The error message replaces the title; a broadcast without a message changes
                    // nothing.
                    if (stringValue != null) {
                        setTrackTitle(stringValue);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Has an empty onReceive, so any broadcast delivered to it is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ////////////////////////////////////////////////////////////////
    // Blinky timer
    ////////////////////////////////////////////////////////////////

    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible. The code that stops the
        // timer sets the view visible again, so it is not left hidden.
        public void run() {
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

    ////////////////////////////////////////////////////////////////
    // Audio service and cache service connection objects
    ////////////////////////////////////////////////////////////////

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // After storing the service, refreshes the UI and resumes blinking if paused. A non-empty
        // service playlist that matches is adopted, so both sides share one cursor and state; a
        // null or empty one receives this screen's list instead. A non-matching, non-empty service
        // playlist is left alone. A pending start plays track 0.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the AudioService
            // instance. A binder of any other type fails the cast here.
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (isPlaybackActiveForPlaylist() && audioService != null &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                            playlistAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }
        // Clears only serviceBound; audioService and serviceBindRequested keep their values.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connect, stores the cache service and opens its data file "Radio192199_cache.dat"; on
        // disconnect, clears the bound flag and the listener.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.openFile("Radio192199_cache.dat");
        }
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Sends LOAD with the JSON file name and the max age in milliseconds. The list arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent playlistManagerIntent;

        playlistManagerIntent =
            new Intent("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.action.LOAD",
                null, this, Radio192199_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
            "Radio192199_playlist.json");
        playlistManagerIntent.
            putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(playlistManagerIntent);
    }

    /**
     * Registers a freshly built base playlist as the manager's current list, then sends EXPAND
     * with the four resource-array ids and SAVE_AFTER_EXPANDING. The spinner runs until an
     * EXPANDED broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent;
        Playlist.PlaylistExpander expander;

        playlistManagerIntent = new Intent("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio192199_PlaylistManager.class);

        expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio192199/radio_playlist_687175_236164_192199";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio192199_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio192199_track_files);
        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio192199_track_titles);
        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio192199_track_descriptions);
        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio192199_track_types);
        playlistManagerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
            "Radio192199_playlist.json");
        playlistManagerIntent.
            putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistManagerIntent);

        setRefreshSpinning();
    }

    private void setupTrackList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio192199));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start plays index 0 when the service is stopped, or paused on a different
            // playlist. The flag is cleared whenever a playlist and a service exist, even if
            // nothing was started.
            if (startPlaybackPending && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    ((audioService.isPaused() && !isCurrentPlaylist)))
                {
                    // There is no player or it is paused but
                    // the playlist changed, so play whatever
                    // is now at index 0 in the playlist.
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    private void playTrack(int playlistIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ?
            adapter.getItem(playlistIndex) : null);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playerIntent =
                new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playerIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                playlistIndex);
            startService(playerIntent);

            // A null title view makes updatePlaybackUi write the new track's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        // Precedence is the playlist's mode, then the service's mode, then SEQUENTIAL.
        Playlist.ShuffleMode playbackMode = null;

        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackMode = audioService.getShuffleMode();
            } else {
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playbackMode;
    }

    private void savePlaylistToService() {
        // The intent carries only the file name; the list itself goes to the manager through the
        // static setter just before the service starts.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.action.SAVE",
            null, this, Radio192199_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192199_playlist.json");
        Radio192199_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private String typeLabel(int ringtoneType) {
        // Maps the three RingtoneManager types to their label strings and throws
        // IllegalArgumentException for any other value.
        String label = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    private boolean canWriteSettings() {
        // Below API 23 (M), settings count as writable; from API 23 on, the system decides.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            android.provider.Settings.System.canWrite(this) : true);
    }

    private void requestWriteStorage(int requestCode, int playlistIndex) {
        // Records the pending action first so the dialog callbacks and onRequestPermissionsResult
        // can find it. If permission is already granted, the sound is set at once (1 ringtone, 2
        // notification, 3 alarm) and the pending fields are cleared.
        pendingRequestCode = requestCode;
        pendingTrackIndex = playlistIndex;
        if (ContextCompat.checkSelfPermission(Radio192199.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio192199.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // A rationale dialog comes first. OK requests the permission with the pending
                // code, while Cancel or dismissing clears the pending action.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                ActivityCompat.
                                    requestPermissions(Radio192199.this,
                                        new
                                            String[]
                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed. Request the permission.
                ActivityCompat.
                    requestPermissions(Radio192199.this,
                        new
                            String[]
                            {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // The result arrives in onRequestPermissionsResult.
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_ALARM:
                setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_ALARM);
                break;
            case MENU_GROUP_NOTIFICATION:
                setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(final int requestCode, final int playlistIndex) {
        // Shows a confirmation. OK opens the system write-settings screen for this package with
        // request code 50, and onActivityResult continues from there; Cancel or dismissing clears
        // the pending action.
        pendingRequestCode = requestCode;
        pendingTrackIndex = playlistIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void setRefreshSpinning() {
        // Expands the refresh action view; before the menu exists, the request is only recorded
        // for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshSpinning() {
        // Collapses the refresh action when it exists and always clears the deferred request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private void updatePlaybackUi() {
        // Acts only while the service plays this playlist. The title is rewritten only when
        // trackTitleView is null. A position of -1 shows "0:00". The progress poll is removed and
        // reposted one second later, so only one chain runs.
        if (audioService != null && isPlaybackActiveForPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTime(TimeFormatter.format(seekPosition));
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

    private boolean isPhoneStateAllowed() {
        // True when there is no TelephonyManager or the device reports a phone type other than
        // NONE.
        TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isPlaybackActiveForPlaylist() {
        // False when the service or the playlist is missing, or when the service's playlist does
        // not match this screen's playlist.
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    private void showToast(String text) {
        // Null or empty text is ignored; otherwise the shared Toast is given the text and shown.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the button id passed to
        // onClick.
        new AlertDialog.Builder(Radio192199.this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create()
            .show();
    }

    /**
     * Sets the mode on both the local and the service playlist and stores its name under
     * PLAYLIST_MODE in the shared AudioActivity preferences. Menu items pass null text, so they
     * show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int bodyTextColor) {
        // A swatch of -1 leaves the controls background unchanged; the text colours are applied in
        // either case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout music_controls =
               (LinearLayout) findViewById(R.id.music_controls);
           if (music_controls != null) {
               music_controls.setBackgroundColor(toolbarColor);
           }
        }

        Radio192199.this.applyToolbarColors(bodyTextColor);
    }

    private void applyToolbarColors(int bodyTextColor) {
        // A bodyTextColor of -1 takes the theme's text colour when the toolbar theme attribute
        // resolves, and otherwise keeps the current textColor. toolbarTextColor gets the theme's
        // accent colour, but only textColor is applied here: SRC_IN tints the play, pause and stop
        // icons, and the title and time text use the same colour.
        TextView titleView;
        TextView currentTimeView;

        if (bodyTextColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = bodyTextColor;
        }
        toolbarTextColor = textColor;
        int theme;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
