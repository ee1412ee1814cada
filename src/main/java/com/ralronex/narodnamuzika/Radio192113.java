/*
 * Runs a radio screen that shows a playlist in a RecyclerView, with play, pause and stop controls
 * driven by a bound AudioService. onCreate either builds the playlist at once from resource arrays
 * or asks Radio192113_PlaylistManager to load or expand it, and that service answers through
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and registers the
 * receivers. onServiceConnected then either gives the service this playlist or adopts the
 * service's matching one, so both work on one object. Commands travel to the service as
 * startService intents built from the service's own action strings, and state comes back through
 * AudioServiceReceiver. Track context menus open a two-step track info lookup, a permission chain
 * for setting system sounds, sharing, and cache actions, and onStop saves the playlist and undoes
 * what onStart set up.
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
 * An activity that plays audio streams from a playlist.
 */
public class Radio192113 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Managed dialog ids for showDialog. onCreateDialog builds each dialog, and onPrepareDialog
     * fills DIALOG_TRACK_INFO from the trackInfo fields. For DIALOG_GETTING_TRACK_INFO,
     * onPrepareDialog starts the metadata lookup itself, so showing that dialog is what begins the
     * lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes 1 to 3 do two jobs: they go to ActivityCompat.requestPermissions, and they are
     * stored in pendingPermRequest to pick the sound type later. Code 50 is kept apart from them
     * so onActivityResult can tell a return from the write-settings screen.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Group ids for track context menu items. Each item added to the menu uses the playlist
     * position as its item id, so onContextItemSelected switches on the group and reads the
     * position back from getItemId.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_MISC = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 11;
    private static final int MENU_GROUP_CACHE_QUEUE = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_CACHE_STREAM = 14;
    private static final int MENU_GROUP_CACHE_PLAY = 15;
    private static final int MENU_GROUP_CACHE_PAUSE = 16;
    private static final int MENU_GROUP_CACHE_STOP = 17;
    private static final int MENU_GROUP_CACHE_RESET = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    private static boolean isFirstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Background color of the music controls, set from the toolbar swatch when it is not -1.
     */
    private int toolbarColor;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy, so most methods check
     * it for null before use.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * These fields are non-null while the receivers are registered, from onStart to onStop; the
     * null checks in onStart keep a second onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop so a background cache scan does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Remembers that refresh progress should be shown while refreshMenuItem is still null;
     * onCreateOptionsMenu replays it once the menu exists, and it survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshProgressVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * when that value is computed.
     */
    private boolean refreshAvailable;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * goes through the manager service for loading, saving and expanding instead of being built
     * directly.
     */
    private boolean playlistExpandable;

    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;

    /**
     * Refresh item of the options menu, or null when the menu is not built yet or the item was
     * removed.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * May be swapped for the service's instance in onServiceConnected or showFromPlaylist, so the
     * activity and service share current index and playback state.
     */
    private Playlist playlist;

    private TextView currentTimeView;

    /**
     * When true, the first track is played once both a playlist and the service are available;
     * onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether to clear the display.
     */
    private String statusText;

    /**
     * The track info dialog's content view, inflated once in onCreateDialog and searched by
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Track info strings filled by the lookup callbacks and read by onPrepareDialog; they are
     * saved in instance state so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to show its data; both dialog buttons and cancel
     * set it false.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata lookup, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so after recreation onCreate
     * sees a pending lookup and the progress dialog's prepare step starts it again.
     */
    AudioItem trackInfoItem;
    /**
     * Written by the stream lookup's error callback and read by isNewHtml; volatile makes a write
     * from another thread visible to the reader. When isNewHtml finds a URL equal to it, the
     * network lookup is skipped.
     */
    volatile String lastBadHtml;

    private CacheListener trackDisplay;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * -1 means not yet set; onCreate fills it from StationInfo.getIndex, and it is later passed to
     * StationInfo.getName for the share fallback text.
     */
    int accentColor = -1;

    /**
     * Request code and playlist position waiting on a permission step, or -1 for none. They carry
     * the choice across the write-settings screen and the runtime permission dialog and are reset
     * once the chain ends.
     */
    private int pendingPermRequest = -1;
    private int pendingPermIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode streamType = PlayerMode.STREAM;

    /**
     * A single Toast reused by showToast, so a new mode message replaces the text of the visible
     * one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colors; applyThemeColors overwrites both during onCreate.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * serviceBound is set by the connection callback; serviceStarting is set when bindService is
     * called, so onStart does not bind again while a connection is still on its way. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Flags that gate context menu entries and the share action: ringtone, notification and alarm
     * start false, so their entries are not added, while share starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Connection to AudioService. On connect it pairs the service with this playlist: an empty
     * service gets ours, a service holding a matching playlist has its instance adopted, and any
     * other service playlist is left alone, so isPlayingThisPlaylist stays false for it.
     */
    private ServiceConnection playerConnection= new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            // Run first, so the time and play/pause state appear as soon as the service is
            // reachable.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // The service has no tracks yet, so this playlist is handed over with player type
                // 3 and auto-play off, so the hand-over does not start playback by itself.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Same tracks as the service: use the service's object so the current index
                    // and playback state are shared, and point the adapter at it so the rows
                    // highlight what the service plays.
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // Cleared after one use, so a later reconnection does not restart the first track.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioService keeps its last value here; only the bound flag is cleared.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection= new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Opens the cache data file named after this activity once the cache service is
            // reachable.
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile("Radio192113_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Drops the display listener along with the binding.
            trackDisplay = null;
        }
    };

    /**
     * Toggled on each blinker tick to alternate the time view's visibility.
     */
    private boolean blinkVisible = false;
    /** Makes the current time text blink while playback is paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Alternates the current time view: a tick with blinkVisible false hides it and sets the
        // flag true, the next tick shows it and sets it false, which makes the time blink while
        // paused.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Progress ticker that reposts itself every 1000 ms while the service reports playing and
     * stops rescheduling once playback ends. It posts on the seek bar when one is cached,
     * otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means no position; the time then reads 0:00, and the seek
                    // bar, which clamps its progress to its range, shows its minimum.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;

    /**
     * Repeat mode given to playlists that arrive from the playlist manager.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track context menu. Every entry uses the track position as its item id, which
     * onContextItemSelected reads back. Invalid positions produce an empty menu, and an index with
     * no item still gets the generic title plus the enabled sound and share entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_MISC, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone can be set only on a device with telephony, as hasTelephony decides.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192113_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes this activity and the "material" key to the shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. The result code is not used; canWriteSettings
     * is checked again instead. If writing is now allowed and a request is pending, the chain
     * continues with the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermIndex != -1) {
                    ensureStoragePermission(pendingPermRequest, pendingPermIndex);
                }
            }
            else {
                pendingPermRequest = -1;
                pendingPermIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop send the service's own action intents;
     * previous and next go to the service only when it plays this playlist, and otherwise just
     * move this playlist's cursor. The shuffle and repeat indicators cycle the modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Hands the playlist over before starting, so the TRACK_INDEX extra indexes
                    // the playlist the service will play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The service is started as well as bound, so playback keeps running after
                    // onStop unbinds.
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes at the playlist's current index, or index 0 when there is no
                    // playlist.
                    svcIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // MANUAL tells the playlist the move came from the user rather than the end of
                    // a track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // A playlist without a repeat mode counts as OFF, so the cycle OFF to ONE_TRACK to
                // ALL_TRACKS to OFF starts from the first step.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
     * Handles the track context menu. The item id carries the playlist position, and -1 or an
     * unknown group goes to the base class. Known groups report the item as handled even when a
     * null check makes them do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_MISC:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null) {
                            selectedItem.kind.isStream();
                            // Records the item before showing the progress dialog, because
                            // onPrepareDialog reads trackInfoItem to start the lookup.
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    // Sound setting is a two-step chain: on Android 6 and later the write-settings
                    // grant comes first through the settings screen, then the storage permission.
                    // The position rides along in pendingPermIndex until setAsSound runs.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, pos);
                        }
                        else {
                            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, pos);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, pos);
                        }
                        else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, pos);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, pos);
                        }
                        else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, pos);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        // Share text comes from buildNowPlayingText; the station-name text covers
                        // an empty result. A missing playlist or item only shows a toast and
                        // starts nothing.
                        String shareText = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2share = playlist.getItem(pos);
                            if (item2share != null) {
                                shareText = buildNowPlayingText(item2share);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, StationInfo.getName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_DOWNLOAD:
                    // Downloads only downloadable items that are not streams. A bound cache
                    // service is called directly; otherwise AudioCacheService is started with a
                    // DOWNLOAD intent carrying AUTOPLAY true.
                    if (playlist != null) {
                        AudioItem item2cache = playlist.getItem(pos);
                        if (item2cache != null) {
                            if (item2cache.isDownloadable()) {
                                if (!item2cache.kind.isStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(item2cache.uri, false, true);
                                    }
                                    else {
                                        Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2cache.uri);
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
                case MENU_GROUP_CACHE_QUEUE:
                    // Same checks and paths as the download case, but with false as the last
                    // argument and AUTOPLAY false in the intent.
                    if (playlist != null) {
                        AudioItem item2queue = playlist.getItem(pos);
                        if (item2queue != null) {
                            if (item2queue.isDownloadable()) {
                                if (!item2queue.kind.isStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(item2queue.uri, false, false);
                                    }
                                    else {
                                        Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2queue.uri);
                                        intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_DELETE:
                    // Deletes the cached copy through the bound service, or through a DELETE
                    // intent when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem item2cacheDelete = playlist.getItem(pos);
                        if (item2cacheDelete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2cacheDelete.uri);
                            }
                            else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2cacheDelete.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_CANCEL:
                    // Cancel works only through a bound cache service; there is no intent path for
                    // it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2cacheCancel = playlist.getItem(pos);
                        if (item2cacheCancel != null) {
                            audioCacheService.cancelDownload(item2cacheCancel.uri);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_RESET:
                    // When the position is the current track of the playlist the service holds,
                    // playback is reset before the cached progress is set to 0; for other tracks
                    // only the progress is zeroed, which needs the cache service. The list is
                    // redrawn when something changed.
                    boolean needRefresh = false;
                    if (playlist != null && audioService != null) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());
                        if (isPlaying && playlist.isCurrent(pos)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            needRefresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_STOP:
                    // Stop and pause apply only when the position is the current track of the
                    // playlist the service holds, so a long-press on another row does not
                    // interrupt playback.
                    if (playlist != null) {
                        if (audioService != null) {
                            boolean isPlaying = playlist.matches(audioService.getPlaylist());
                            if (isPlaying && playlist.isCurrent(pos)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlaying = playlist.matches(audioService.getPlaylist());
                            if (isPlaying && playlist.isCurrent(pos)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_STREAM:
                    // Streaming and playing from the cache both go through playTrack; the service
                    // decides how to play the item.
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_CACHE_PLAY:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen: controls, list and colors, then restores saved state and either
        // builds the playlist or asks the manager service for it.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192113_activity_title);

        // Inflate the radio controls and listen to their buttons.
        ViewStub stub = (ViewStub)findViewById(com.ralronex.narodnamuzika.R.id.music_controls);
        if (stub != null) {
            // Inflates the radio controls into the stub; with NO_ID as inflated id, the inflated
            // root keeps the id given in its own layout file.
            stub.setLayoutResource(com.ralronex.narodnamuzika.R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up with null checks, so a controls layout missing one of them is
        // tolerated.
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

        // Not null-checked: the content layout must contain the recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept when already set, so only the default -1 is replaced.
        if (accentColor == -1) {
            accentColor = StationInfo.getIndex(this);
        }

        boolean needTrackInfo = false;
        // Restores state from a recreation. needTrackInfo becomes true when a lookup was in
        // progress, and a saved title is shown again at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = trackInfoItem != null;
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
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;
        // The manager is idle. An expandable playlist is loaded from its saved file, with a
        // maximum age of 0 ms while track info is shown or pending and one day otherwise. A
        // non-expandable playlist is built here from the resource arrays and shown without waiting
        // for a service.
        if (!Radio192113_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192113_track_types, R.array.Radio192113_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                loadPlaylist(showingTrackInfo || needTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192113/radio_playlist_687175_236164_192113";
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Radio192113_track_files, R.array.Radio192113_track_titles, R.array.Radio192113_track_descriptions, R.array.Radio192113_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.className = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy with an earlier request, so its broadcast will deliver the
            // playlist. A fresh start computes the flags here, a restored one keeps the saved
            // flags, and an expansion in progress shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192113_track_types, R.array.Radio192113_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Radio192113_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Let the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the share text from an item. A title gets a parenthesised part from the non-empty
     * artist, album and year, and the URI follows when the item shows it. Examples: title "Song",
     * artist "A", year "1999" gives "Song (A, 1999)"; album "B" only gives "Song (B)"; no title
     * gives the URI alone, or an empty string. The result is wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistOk = artist != null && artist.length() > 0;
                boolean albumOk = album != null && album.length() > 0;
                boolean yearOk = year != null && year.length() > 0;
                if (artistOk || albumOk || yearOk) {
                    nowPlaying += " (";
                    if (artistOk) {
                        nowPlaying += artist;
                        if (albumOk) {
                            nowPlaying += ", " + album;
                        }
                        if (yearOk) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else {
                        if (albumOk) {
                            nowPlaying += album;
                            if (yearOk) {
                                nowPlaying += ", " + year;
                            }
                        }
                        else {
                            if (yearOk) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                if (item.showsUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Builds the managed dialogs. Filling them is left to onPrepareDialog, which runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog and onSaveInstanceState search this view
                // for the text fields and the scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears showingTrackInfo, so the saved state
                                // records it as closed and onPrepareDialog stops filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate spinner shown while metadata is fetched.
                final ProgressDialog acd = new ProgressDialog(this);
                dialog = acd;

                acd.setMessage(this.getString(R.string.getting_track_info));
                acd.setIndeterminate(true);
                acd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the lookup and forgets the item so it is not saved and
                        // restarted. removeDialog discards this dialog, so the next showDialog
                        // builds and prepares a new one. Nothing happens if no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the radio options menu. Share is placed on the toolbar or removed according to
     * shareVisible. The refresh item is kept only when a refresh is available; then the field
     * keeps it, and progress asked for before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the references held for the dialogs and the service.
     */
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

    /**
     * Handles the options menu. Stop sends the service's stop action, share builds a now-playing
     * text, refresh saves the list state and expands the playlist again, and the mode items set
     * shuffle or repeat. Items not marked as handled fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.share: {
                String shareText = "";
                Intent intent = null;
                // Prefers the service's own now-playing text, skipped when empty or equal to
                // no_track, and appends the current item's URI when it shows one. Without a
                // service track, the playlist's current item is used; without either, the station
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String displayTitle = audioService.getNowPlayingText();
                    if (displayTitle != null && displayTitle.length() > 0 && !displayTitle.equals(this.getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, displayTitle);
                    }
                    AudioItem item2share = audioService.getCurrentItem();
                    if (item2share != null && item2share.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2share.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, StationInfo.getName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                result = true;
                break;
            }
            case R.id.refresh:
                // Stores the list position first so refreshPlaylistView can scroll back after the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The shuffle cases leave result false, so the base class also receives these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                // Answers with a toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the scroll position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before they show. For track info, the title falls back to
     * track_has_no_title, and each optional field shows its heading, line and text when non-empty
     * or hides all three. For the progress dialog, this is where the metadata lookup starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(com.ralronex.narodnamuzika.R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Posted to the scroll view so the scroll runs later on the UI thread,
                            // after the new description has been laid out, restoring the saved
                            // offset.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item2getinfo = trackInfoItem;
            if (item2getinfo != null) {
                if (item2getinfo.kind.isStream()) {
                    // This should be an Internet Radio stream.
                    final String urlString = item2getinfo.uri;
                    // A stream URL matching lastBadHtml skips the network lookup and opens the
                    // dialog with empty stream data.
                    if (isNewHtml(urlString)) {
                        trackInfoItem = item2getinfo;

                        // Fetches stream status; the result opens the info dialog through
                        // showTrackInfo.
                        StreamInfoTask metadataTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(item2getinfo, result);
                            }

                            @Override
                            public void onError(String htmlSource, int errorNum) {
                                // Only HTTP and missing-status errors record the returned source
                                // in lastBadHtml; every error then closes the spinner and shows a
                                // toast on the UI thread.
                                switch (errorNum) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = htmlSource;
                                        break;
                                }
                                // The lookup failed: the progress dialog closes with a toast.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio192113.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{urlString});
                    }
                    else {
                        showTrackInfo(item2getinfo, TrackResult.empty());
                    }
                }
                else {
                    trackInfoItem = item2getinfo;

                    // Shared callback for file lookups: it closes the spinner, copies the tag
                    // fields or empty strings when none were found, keeps the item's title and
                    // description, and opens the info dialog at scroll 0.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTask = null;

                            trackInfoTitle = item2getinfo.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            }
                            else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item2getinfo.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoItem = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Bundled assets are opened through the asset manager; the playlist folder,
                    // when non-empty, is prefixed, so folder "music" and URI "a.mp3" open
                    // "music/a.mp3".
                    if (item2getinfo.isLocalAsset()) {
                        AssetInfoTask metadataTask = new AssetInfoTask(listener);
                        trackInfoTask = metadataTask;
                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item2getinfo.uri : item2getinfo.uri;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException ex) {
                            // An asset that cannot be opened still opens the info dialog, with
                            // empty stream data.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item2getinfo, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other files are read from their URI by RemoteInfoTask.
                        RemoteInfoTask metadataTask = new RemoteInfoTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item2getinfo.uri});
                    }
                }
            }
            else {
                // No track was designated.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio192113.this, R.string.no_track, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of a storage permission request from the sound chain. A grant runs setAsSound with
     * the stored position. The pending fields are reset afterwards for every request code,
     * including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermRequest = -1;
        pendingPermIndex = -1;
    }

    /**
     * Returning from the background, an expandable playlist is reconciled with the manager: an
     * expanded status triggers a new expansion, a saved status a load. Ads are reset in either
     * case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio192113_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is at least one day old.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping an instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state and the playlist flags that onCreate reads back. The pending item is
     * saved only while a lookup runs, and the scroll offset only while the info dialog is showing,
     * so otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key name must stay as it is, because onCreate reads the same string.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the three receivers. onStop undoes each step, so the
     * pairs must stay matched.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reloaded on each start, so a preference changed elsewhere is picked up.
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // This intent is used for binding, so the service receives it in onBind rather than
            // onStartCommand; BIND_AUTO_CREATE creates the service if needed.
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts from the audio service, handled by AudioServiceReceiver.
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
        if (setRingtoneReceiver == null) {
            // Results of setting a system sound, sent by SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Replies from the playlist manager to load, save and expand requests.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Updates the controls when the service is already connected; after a fresh bind,
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved first unless the manager is already saving
     * or expanding, which keeps two writes from racing.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio192113_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only after a completed connection; serviceStarting is cleared here so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping the cached views makes them be looked up again; with trackTitleView null,
        // updatePlaybackUi reloads the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Colors the control icons and texts. -1 takes the text color of the toolbar theme attribute,
     * when it resolves to a non-zero id, as icon color; other values are used as given. The text
     * color field starts from the icon color and takes the theme's accent when the theme resolves.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                this.toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        }
        else {
            this.toolbarIconColor = iconColor;
        }
        this.toolbarTextColor = toolbarIconColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), toolbarIconColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN draws the color wherever the icon has pixels, giving a solid tint in the
            // icon's shape.
            play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarIconColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarIconColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit as
     * MAX_AGE_MILLISECS. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.action.LOAD", null, this, Radio192113_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192113_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with the toolbar's colors; -1 for the body color leaves the controls background
     * unchanged, while the icon color goes to applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int iconColor) {
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.ralronex.narodnamuzika.R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service plays this activity's playlist, so
     * another playlist's events do not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcaster = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(broadcaster)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for null
                    // or an unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            // Preparing: show the new title and the pause button, and reset the
                            // time to 0:00 before the first position arrives.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updatePlaybackUi restarts the one-second progress ticker for the new
                            // playback.
                            updatePlaybackUi();
                            updateControlVisibility(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updateControlVisibility(false);
                            // Paused: show the play button and blink the frozen time.
                            startBlinking();
                            break;
                        case Stopped:
                            // Stopped: zero the progress and show play.
                            resetProgress();
                            updateControlVisibility(false);
                            stopBlinking();

                            // Clear the track display unless it already shows "no track".
                            if (statusText != null && !statusText.equals(Radio192113.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Redraws the rows so their play state icons follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(broadcaster)) {
                    if (seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0 when absent.
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcaster)) {
                    String displayTitle = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A text that arrives while the service is
                    // stopped clears the display instead, unless no_track is already shown.
                    if (displayTitle == null || displayTitle.length() == 0) {
                        displayTitle = Radio192113.this.getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(Radio192113.this.getString(R.string.no_track))) {
                        // Clear the track display.
                        displayTitle = "";
                    }
                    setTrackTitle(displayTitle);
                }
                else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(broadcaster)) {
                }
                else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(broadcaster)) {
                    // A service error message replaces the track title; a broadcast without a
                    // message changes nothing.
                    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Applies playlists delivered by the manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcaster = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcaster)) {
                // Computed before the playlist is replaced, against the old one. It is false when
                // there is no service or the service holds a different playlist, and true when the
                // service holds none.
                boolean alreadyPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    alreadyPlaying = false;
                }
                // The loaded playlist takes the default repeat mode and the current shuffle mode,
                // then goes to the service through showFromPlaylist, to the list, and back to the
                // manager to be saved.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio192113_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    showFromPlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Resumes the blink when the adopted playlist is the one the service has
                    // paused.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcaster)) {
                // No usable saved playlist, so one is built by expansion.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcaster)) {
                // Same steps as a load, minus the save, since the expansion request already asks
                // the manager to save; the refresh progress is then hidden.
                boolean alreadyPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    alreadyPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio192113_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    showFromPlaylist(playlist);

                    refreshPlaylistView();

                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcaster)) {
                // Do nothing.
            } else if ("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.ERROR".equals(broadcaster)) {
                // The STATUS extra must name a PlaylistStatus constant; a failed expansion hides
                // the refresh progress so it does not spin on.
                String statusCode = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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
            String broadcaster = intent.getAction();
            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(broadcaster)) {
                "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(broadcaster);
            }
        }
    }

    /**
     * Finds the time view on first use and ignores the call when the layout has none.
     */
    private void setCurrentTimeText(String display) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(display);
        }
    }

    /**
     * statusText is stored even when the view is missing, so saved state still keeps the text.
     */
    private void setTrackTitle(String displayTitle) {
        statusText = displayTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(displayTitle);
        }
    }

    /**
     * Plays a playlist position. The playlist's index is set first, then the adapter must have an
     * item there and the service must be connected. The service receives the playlist and the
     * index. Clearing trackTitleView makes updatePlaybackUi take the title from the service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem selected = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selected = adapter.getItem(position);
        }
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(svcIntent);
            trackTitleView = null;
            // Not bound yet: bind with the same play intent, and onServiceConnected updates the
            // controls once connected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Second step of the sound chain. The request and position are stored first, because the
     * rationale dialog and the permission result both read them later. Without the permission, the
     * user sees the rationale or the system request; with it, setAsSound runs at once and the
     * pending state is reset.
     */
    private void ensureStoragePermission(int permissionRequest, int index) {
        pendingPermRequest = permissionRequest;
        pendingPermIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; request the permission if the user agrees.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, so
                                        // onRequestPermissionsResult can choose the sound type.
                                        ActivityCompat.requestPermissions(Radio192113.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        }
        else {
            // Permission has already been granted.
            switch (permissionRequest) {
                // Maps the request code to a RingtoneManager sound type; unknown codes set
                // nothing.
                case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; dismissing by
     * cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Syncs the title, time and buttons with the service, and does nothing while the service plays
     * another playlist. The title is set only when the view reference was cleared, so a title
     * shown by the receiver is not overwritten.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps one ticker pending, so repeated calls do not
                    // speed up the updates.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * Swaps play and pause: pause shows only when playing is reported and the service plays this
     * playlist, and play shows otherwise.
     */
    private void updateControlVisibility(boolean playing) {
        final boolean visible = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service is connected, there is a playlist, and it matches the service's
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Picks the shuffle mode from the playlist first, then from the service, and falls back to
     * SEQUENTIAL; a playlist's own mode may still be null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Sets the mode on both playlist objects, which may be the same one, and stores its name under
     * PLAYLIST_MODE; commit writes synchronously. A null or empty toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the playlist field, and is
     * stored under REPEAT_MODE in the same preference file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reuses the single Toast, creating it on first use.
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
     * The intent names only the file; the playlist itself reaches the manager through the static
     * setLoadedPlaylist call, which must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.action.SAVE", null, this, Radio192113_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192113_playlist.json");
        Radio192113_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /** Refreshes the playlist by starting the playlist manager service to expand it. See {@link Radio192113_PlaylistManager}. */
    private void expandPlaylist() {
        // The expander's settings become the template playlist stored in the manager. The resource
        // ids of the track arrays travel in the intent, and SAVE_AFTER_EXPANDING makes the manager
        // write the file, which is why the receiver does not save again.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192113_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192113/radio_playlist_687175_236164_192113";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192113_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192113_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192113_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192113_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192113_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192113_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the playlist to the list: the first call creates the adapter, later calls swap its
     * playlist. The list then scrolls back to the saved listIndex from savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192113));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
            // A pending auto-play starts the first track when the service is preparing, or paused
            // on another playlist. It is cleared only once both the playlist and the service
            // exist, so it can fire later from onServiceConnected.
            if (pendingAutoPlay) {
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /** Hands the given playlist to the audio service, keeping the current track where possible. */
    private void showFromPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service holds another object than this playlist, the new playlist is
                // handed over only if it matches the service's tracks; otherwise the method
                // returns and the service keeps its own.
                if (!svcPlaylist.isSameObject(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the current track across the swap. The service's index is used when
                    // its item is still the playing one; otherwise the playing item is searched in
                    // the new playlist, first as an item and then by URI. Example: the playing
                    // item moved from index 4 to 6, so indexOf returns 6.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows show the right icon.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Opens the info dialog for a stream. The task and item are cleared at once, so a save before
     * the posted runnable runs does not restart the lookup. The dialog work is posted to the main
     * thread handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Null or the TrackResult.empty() instance shows the item's title alone with
                    // no stream block.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineBreak = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // The current song goes under the station title after a blank line,
                            // e.g. "Station", empty line, "Song".
                            trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Stream block: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Streams carry no tags here, so the tag fields are emptied and the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml; with lastBadHtml null, every non-null URL
     * gives true.
     */
    private boolean isNewHtml(String urlString) {
        boolean result = urlString != null;
        if (result) {
            String html = lastBadHtml;
            result = !urlString.equals(html);
        }
        return result;
    }

    /**
     * True when the cache service is bound, the URL is non-empty, and a file exists at the cache
     * service's path for it.
     */
    private boolean isCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getPath(url)).exists();
    }

    /** Request permission to write to the device's Settings. Android allows the user to refuse this. */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        // The pending request is stored before the dialog, because onActivityResult needs it after
        // the settings screen returns.
        pendingPermRequest = requestCode;
        pendingPermIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens this package's write-settings page; the return lands in
                                // onActivityResult under code 50, which continues the chain.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Label for a RingtoneManager sound type, used in error toasts; other values throw
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String label;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    /**
     * Treats a missing TelephonyManager as telephony being present; only a phone type of NONE,
     * such as on a Wi-Fi-only tablet, returns false.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Last step of the sound chain. It checks, in order, mounted external storage, a playlist, a
     * valid index with an item, a non-stream item, and telephony for ringtones, with a toast for
     * each failure. It then passes the item, folder and type to SetRingtoneService, whose result
     * comes back as a broadcast.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.kind.isStream()) {
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh item's action view, or records the request when the menu is not built
     * yet so onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressVisible = false;
        }
        else {
            refreshProgressVisible = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not show
     * the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressVisible = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Makes the time visible again so a stop mid-blink does not leave it hidden; nothing changes
     * while the time view is not yet found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeros the seek bar, looking it up first, and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** Saves the first entirely visible list index and the playlist's playback state. */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, so the top of the list is stored instead.
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == -1) {
                visiblePosition = 0;
            }
            // getPreferences is this activity's private preference file; listIndex is read back by
            // refreshPlaylistView.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and the player: it marks
     * entries whose file is no longer usable as not downloaded, resumes queued downloads, stops
     * stale play states and marks the current track's state. owner must be set before execute,
     * since the task has no constructor, and onPostExecute redraws the list when something
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192113 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // deleteCache holds the cache-enabled setting: a downloaded record is kept only
                // while caching is on and its file exists.
                boolean deleteCache = CacheSettings.isCacheEnabled();
                boolean resumeQueue = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    // Without this playlist in the service there is no current item, so every row
                    // is treated as not playing.
                    AudioItem currentItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();

                    // Examine each item.
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
                                if (cacheItem.downloaded && !(deleteCache && owner.isCachedFile(itemUrl))) {
                                    owner.audioCacheService.setDownloaded(itemUrl, false);
                                    needRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are requested again when auto-download is on,
                                // with the same downloadable and non-stream checks as the menu.
                                if (resumeQueue && state == CacheItem.CacheState.QUEUED) {
                                    // Resume the queued item.
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        owner.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentItem)) {
                                    owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlaying && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are checked.
                    int playlistSize = owner.playlist.size();

                    // Examine each item.
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (owner.audioCacheService.hasItem(itemUrl) && owner.audioCacheService.getItem(itemUrl).downloaded
                                    && !(deleteCache && owner.isCachedFile(itemUrl))) {
                                owner.audioCacheService.setDownloaded(itemUrl, false);
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean)result;
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if (!this.isCancelled() && needRefresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
