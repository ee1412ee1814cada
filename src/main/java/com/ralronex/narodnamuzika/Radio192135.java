/*
 * Drives a radio and playlist screen: it shows a list of tracks, binds to AudioService to play
 * them, and mirrors the service's state in the play, pause, stop, title and time controls. The
 * track list is either built at once from resource arrays or, when it holds expandable entries,
 * loaded, expanded and saved by Radio192135_PlaylistManager in the background, with results
 * returning as broadcasts to PlaylistManagerReceiver. The activity and the service may each hold a
 * Playlist, so the code hands the activity's list to the service or adopts the service's copy when
 * the two match. Many actions talk to the service only when isPlayingThisPlaylist holds. Service
 * state arrives through AudioServiceReceiver, and context-menu actions share text, show a track
 * info dialog fed by background tasks, drive AudioCacheService, or set a track as a system sound
 * after WRITE_SETTINGS and storage permission steps. Binding and receiver registration happen in
 * onStart and are undone in onStop.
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
 * Receives its own button clicks and, through the PlaylistAdapter listener interfaces, row taps
 * and row context-menu requests; updateList hands this activity to the adapter for those roles. A
 * row position is the key through every path: onCreateTrackContextMenu stores it as the menu item
 * id, and onContextItemSelected reads it back as the track index.
 */
public class Radio192135
        extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    /// Static variables
    private static boolean sFirstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

    /// Data members
    protected RecyclerView recyclerView;
    /**
     * Kept so savePreferences can read the first fully visible row and updateList can scroll back
     * to the saved one.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted onto the music controls'
     * background.
     */
    private int toolbarColor;
    /**
     * Last text given to the title label. setTrackTitle stores it, it is saved and restored with
     * the instance state, and the Stopped and now-playing handlers compare it with the no-track
     * string.
     */
    private String statusText;
    /**
     * The activity's track list, null until one is built or loaded. It is replaced by the
     * service's copy when the service connects with a matching list, and by the manager's list
     * when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * Taken from the binder when the connection succeeds and cleared in onDestroy; most code tests
     * it for null because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * True from a successful connection until onStop or a disconnect; onStop unbinds only when it
     * is set.
     */
    private boolean serviceBound;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop when present.
     */
    private CacheSyncTask cacheTask;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved with the instance state, applied
     * after layout when dialog 2 is prepared, and reset to 0 whenever a fresh result is shown.
     */
    int trackInfoScrollY;
    /**
     * Values last shown in the track info dialog, saved with the instance state so a dialog
     * rebuilt after recreation shows the same text. A null or empty value hides that field's
     * heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the wait dialog (id 3) is up. It is parcelled
     * into the saved state so the fetch can start again after recreation, and cleared when a
     * result, an error or a cancel ends the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so cancelling the wait dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Written from the stream info error callback and read by isNotLastBadUrl; volatile makes a
     * write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onCreate uses it to load the playlist with no age limit.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not yet known; onCreate then asks StationInfo for the index, which the share
     * fallbacks pass to StationInfo.getName.
     */
    int stationId = -1;

    /**
     * True when the track resources hold entries that the manager must expand. It decides whether
     * the list is loaded and saved through the manager and whether onRestart refreshes it.
     */
    private boolean playlistExpandable;

    /** A flag indicating that the first track should be played once the data is ready. */
    private boolean pendingAutoPlay;

    /** Set while the activity is retaining its instance for a configuration change. */
    private boolean retainingInstance;

    /// Private data members
    private MenuItem refreshMenuItem;
    /**
     * progressShowing records a request to show refresh progress made while the refresh menu item
     * did not exist yet, so onCreateOptionsMenu can apply it once the item is inflated.
     * needRefreshAction decides whether the refresh item stays in the menu at all. Both survive
     * recreation through the saved state.
     */
    private boolean progressShowing, needRefreshAction;

    // Pending permissions data
    private int pendingPermissionType = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * answer; -1 in either means nothing is pending. They are set before any permission dialog
     * opens and cleared once the answer is handled, refused or cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from the app-wide preference in each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheListener;

    /**
     * Only resetPlaybackPosition looks this view up, and onStop drops the reference, so every use
     * checks it for null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast statusToast = null;
    /**
     * Starting colours; applyColorTheme replaces them in onCreate and again when the toolbar
     * swatch is ready.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;

    /**
     * Set when a bind is requested and cleared in onStop after unbinding. Together with
     * serviceBound it stops onStart from binding a second time while a connection is still
     * pending.
     */
    private boolean serviceStarted = false;
    /**
     * Switches for context-menu entries and the actions behind them. With the values set here,
     * only the share and track info entries are added, and the ringtone, notification and alarm
     * cases of onContextItemSelected do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /** Whether to show Share action in action bar. */
    private boolean showShareAction = true;

    /** A flag to support the blinking in PAUSED state */
    private boolean handlerFlag = false;

    /** A handler to post messages to the main thread */
    private final Handler handler = new Handler();

    /** Orientation value */
    private int lastRotation = -1;

    /** audio cache service binder */
    private boolean cacheServiceBound = false;
    /**
     * Set when the cache connection succeeds. The download, cancel, progress-reset and delete menu
     * actions call it directly when present; download and delete otherwise send an intent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * On bind: takes the service from the binder, refreshes the controls, restarts the blink if
     * this list is paused, then reconciles the two playlists before honouring a pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference whose get() can yield null, which is why the later
            // steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            //update UI
            updatePlayerUi();

            // A paused service blinks the time label. The blink is started here again because
            // onStop stops the blink timer.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // Three outcomes. If the service holds a non-empty list that matches ours, the
                // activity adopts the service's copy along with its current index. If the
                // service's non-empty list does not match, both lists are left alone. If the
                // service has no list or an empty one, it receives ours.
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.matches(serviceList))
                    {
                        // Use the service's copy of this playlist
                        playlist = serviceList;

                        // Player type 3 is the value this screen sends to the service everywhere.
                        // Auto-play is turned off so that handing over a list does not start
                        // playback.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter listAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if (listAdapter != null)
                        {
                            // The adapter must point at the same object, or rows would show the
                            // stale activity list.
                            listAdapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play waits for the connection because playTrackAt needs the service. The
                // flag is cleared so it fires only once.
                if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // either it crashed, or we unbinded
            serviceBound = false;
        }
    };

    /** audio cache service connection listener */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Opens the cache file named for this screen as soon as the service is available.
            audioCacheService.openFile("Radio192135_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible, which gives the paused blink.
     * The label may be null when the controls were not inflated.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run()
                {
                    if (timeCurrentView != null)
                    {
                        if (handlerFlag)
                        {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }

                        handlerFlag = !handlerFlag;  // switch flag to the other val
                    }
                }   // end of run()
            });

    /** Position updater */
    private Runnable positionUpdater = new Runnable()
    {
        // Reads the service position once and shows it, with -1 shown as 0:00. While the service
        // is playing, it schedules itself again one second later on whichever view exists, so the
        // updates stop by themselves once playback stops. updatePlayerUi removes any earlier
        // posting before adding one, which keeps a single chain running.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000);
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
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Event name used for analytics.
     *
     * @return an event name.
     */
    private static String getEventName()
    {
        // Produces "radio_event"; the result is the same for every call.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192135_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the WRITE_SETTINGS page
        if (requestCode == 50)
        {
            // Request code 50 is the one requestSettingsPermissionAndSet uses to open the
            // write-settings page. If the user granted the permission there, a pending sound
            // request moves on to the storage permission step. Otherwise the pending type and
            // index are cleared, so a later answer cannot act on them.
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        // Buttons are told apart by view id; a null view was rejected above.
        int id = view.getId();

        if (id == R.id.play)
        {
            // Play first hands the activity's list to the service, so the index in the intent
            // refers to that list. With no list, the intent asks for index 0.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent service = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(service);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent service = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(service);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go through the service only when it is playing this list.
            // Otherwise they move the list's own cursor and redraw the rows, changing the
            // highlighted track without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes. getPlayOrder supplies the current mode from
            // the list, else the service, else SEQUENTIAL.
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing
            // list or mode counts as OFF, so the first tap in that case selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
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

    @Override
    public final void onTrackSelected(int trackIndex)
    {
        // Negative indexes are ignored. Any other index goes to playTrackAt, which starts playback
        // only when the adapter returns an item for it.
        if (trackIndex < 0)
        {
            return;
        }

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid index. Each entry's group id names the action, and
        // its item id is the row position that onContextItemSelected reads back. The track info
        // entry (group 6) is added only when the item exists.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone type, because setAsSound refuses a ringtone
            // on a device without one.
            if (ringtoneMenuEnabled && isPhoneTypeKnown())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // Items with no id go to the superclass; every other item id is a track position in the
        // list.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. If WRITE_SETTINGS is
            // already allowed, the flow goes straight to the storage permission. Otherwise the
            // user is first sent to the settings page, and onActivityResult resumes the flow.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(1, itemId);
                    }
                    else
                    {
                        requestSettingsPermissionAndSet(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(2, itemId);
                    }
                    else
                    {
                        requestSettingsPermissionAndSet(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(3, itemId);
                    }
                    else
                    {
                        requestSettingsPermissionAndSet(3, itemId);
                    }
                }
                break;

            // Share builds the listening text for the chosen item and falls back to the station
            // name when that text is empty. A missing list or item shows a toast and starts
            // nothing.
            case 4:
                if (shareMenuEnabled)
                {
                    Intent intent;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = getListeningText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, StationInfo.getName(this, stationId))
                                    : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Track info stores the item and opens the wait dialog; onPrepareDialog for id 3 then
            // starts the fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.kind.isStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 and 12 download a downloadable, non-stream track, asking for auto-play
            // with 11 but not with 12. When the cache service is not bound, the same request goes
            // to AudioCacheService as a DOWNLOAD intent carrying the track URI and the auto-play
            // flag.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioItem.uri, false, false);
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

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) act only when the service holds this list and the chosen
            // row is its current track; choosing any other row does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    // Left false only when the chosen track is not the playing one and no cache
                    // service is bound; in that case nothing is reset and the rows are not
                    // redrawn.
                    boolean changed;
                    // If the item is the track being played, playback is rewound before its saved
                    // progress is reset to 0.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the cached file, either directly through the bound service or, when
            // unbound, through a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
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

            // Unknown groups go to the superclass, and its answer is returned. Each handled group
            // returns true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // For the toolbar to have the proper title
        setToolbarTitle(R.string.Radio192135_activity_title);

        // before using the views, install the music controls layout
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout before any control is looked up. With
        // NO_ID, the inflated view keeps the id set in its own layout. A failed inflate hides the
        // stub.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already known, then wired to onClick. Any of them may
        // be missing from the layout.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is used here and in several handlers without a null check, so the
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationInfo.getIndex(this);
        }

        boolean readTrackInfo = false;

        // On restore, a saved pending item or a showing dialog sets readTrackInfo, which later
        // makes the playlist load with no age limit. A restored title is pushed to the label at
        // once.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            readTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressShowing = savedInstanceState.getBoolean
                ("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean
                ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean
                ("PlaylistIsExpandable");
        }

        // Cleared on every creation, so neither updateList nor the service connection starts
        // playback on its own.
        pendingAutoPlay = false;

        // There are three start paths. If the manager is already loading or expanding, the
        // activity waits for its broadcast and shows refresh progress while it expands. If the
        // list is expandable, the manager is asked to load the saved file. Otherwise the list is
        // built at once from the resource arrays and shown.
        if (Radio192135_PlaylistManager.isLoadingOrExpanding(this))
        {
            // With no saved state, the expandable flag must be worked out here, because no earlier
            // instance stored it.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192135_track_types, R.array.Radio192135_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio192135_PlaylistManager.isExpanding(this))
            {
                // The manager is currently processing the playlist
                showRefreshAction();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192135_track_types, R.array.Radio192135_track_files);

            if (playlistExpandable)
            {
                // Expandable lists keep the refresh menu item. 24*60*60*1000 is 86,400,000 ms.
                needRefreshAction = true;

                // Reload at once when track info is being shown, else accept a day-old list
                loadPlaylist(!showingTrackInfo && !readTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            }
            else
            {
                // A fixed list is built from the four resource arrays under the given path, with
                // repeat OFF. Shuffle comes from getPlayOrder, which returns SEQUENTIAL here
                // because no list exists yet and the service is not bound until onStart.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path =
                        "Radio192135/radio_playlist_687175_236164_192135";

                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this,
                        R.array.Radio192135_track_files,
                        R.array.Radio192135_track_titles,
                        R.array.Radio192135_track_descriptions,
                        R.array.Radio192135_track_types);

                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlayOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;

                // Assign the callback's class name
                trackExpander.className = getClass().getName();

                playlist = trackExpander.build();

                updateList();
            }
        }

        // Initialize the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show Ads in the banner provided
        AdManager.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take the colour from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Dialog 2 shows track info, and its view is kept in trackInfoView for
            // onPrepareDialog. Closing it with OK or by cancelling clears showingTrackInfo, so the
            // saved state no longer marks it as showing.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
            {
                // Dialog 3 is an indeterminate wait shown while info is fetched. Cancelling it
                // stops the running task and calls removeDialog, which discards the managed
                // instance so the next showDialog(3) builds and prepares a new one. Those steps
                // run only when a task is active.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        boolean homeItem = false;

        // When enabled, the share item is forced into the action bar with its own icon; otherwise
        // it is removed from the menu.
        if (showShareAction)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. Its reference lets
        // showRefreshAction and hideRefreshAction expand or collapse it, and a progress request
        // made before the menu existed (progressShowing) is applied now.
        if (needRefreshAction)
        {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);

            if (progressShowing)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // homeItem stays false; the superclass's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, homeItem);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running info fetch is cancelled and the service reference dropped; unbinding is
        // handled in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // The share text prefers the service's now-playing text, unless it equals the
                // no-track string, followed by a space and the current item's URI when the item
                // shows it. For example, now-playing "Song A" with URI u gives the listening_to
                // string filled with "Song A", then " u". With no service track, the list's
                // current item is used; with nothing at all, the station name.
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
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
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getListeningText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationInfo.getName(this, stationId))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Refresh saves the scroll position and player state, then asks the manager to expand
            // the list again.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shuffle items return false, so the superclass also sees them. Repeat items are
            // consumed only when a list exists.
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // This item only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items, and those marked not handled, fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and player state are written on every pause.
        savePreferences();
        // retainingInstance is cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields each time it is shown. Each optional
        // section (artist, album, year, stream status, description) shows its heading, rule and
        // text only when its value is non-empty, so an item with only a title shows just the
        // title.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or missing title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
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
                else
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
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
                else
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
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
                else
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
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
                else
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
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

                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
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
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch for pendingItem. Streams are queried with StreamInfoTask
            // unless their URL equals the stored lastBadHtml text, in which case the dialog is
            // filled with an empty result. Files read their tags from a packaged asset or a remote
            // URI. With no pending item, the dialog is removed on a later pass of the handler.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.kind.isStream())
                {
                    if (isNotLastBadUrl(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask.ResultListener metadataListener = new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(TrackResult metadata)
                            {
                                // A result closes the wait and opens dialog 2 through
                                // showTrackInfo.
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String html, int errorCode)
                            {
                                // Codes -3 and -1 store the text in lastBadHtml; every other code
                                // is ignored. Any failure closes the waiting dialog with a toast.
                                switch (errorCode)
                                {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                                // Posted to the handler, which was created on the main thread, so
                                // the dialog removal and the toast happen there.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Radio192135.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };
                        // Kept in infoTask so cancelling dialog 3 can stop it.
                        StreamInfoTask metadataTask = new StreamInfoTask(metadataListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    // Shared by the asset and remote tasks. It clears the pending state at once,
                    // then on the main thread swaps the wait dialog for dialog 2, filled with the
                    // item's title and description and the tags' album, artist and year. Stream
                    // status stays empty for files.
                    TrackInfoListener tagsListener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo)
                        {
                            infoTask = null;
                            pendingItem = null;
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    // A null result still shows the dialog, with the tag fields
                                    // left empty.
                                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };

                    // For assets, the list's folder is prefixed when non-empty: folder "music"
                    // with uri "a.mp3" opens "music/a.mp3", while a null or empty folder opens
                    // "a.mp3".
                    if (item.isLocalAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                        infoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the wait dialog removed without showing info.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other files are read by URI with RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(tagsListener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes are the sound types passed to requestPermissions: 1 ringtone, 2
        // notification, 3 alarm. A granted first result sets the pending track as that sound; a
        // denial or an empty result array does nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Other codes belong to the superclass, and the pending sound request is still cleared
            // afterwards.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending attributes
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists refresh on return. If the manager's last status was EXPANDED, the
        // list is expanded again; if it was SAVED, it is reloaded with the one-day age limit. Any
        // other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdManager.onActivityRestarted();
            PlaylistStatus status = Radio192135_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is in flight, so onCreate can tell whether
        // to start it again.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key "LastBad7Html" must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read from the live dialog only while it is showing. In every other case no
        // offset is saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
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
        // progressShowing goes under StartProgressWhenActionReady: show refresh progress once the
        // menu item exists.
        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Determine player mode by user's app-wide preference
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds once per visible period. serviceStarted stays true until onStop, so a second
        // onStart before the connection arrives does not bind again. The START intent also carries
        // player type 3.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;

            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

            // The service connection updates the UI after binding
        }

        // Register a broadcast receiver for audio service notifications
        if (audioServiceReceiver == null)
        {
            // A receiver is created and registered only when its field is null, which keeps each
            // registration paired with the unregistration in onStop.
            IntentFilter ifilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            ifilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            ifilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            ifilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, ifilter);
            }
        }

        // Register a broadcast receiver for setting ringtone from external storage
        if (setRingtoneReceiver == null)
        {
            IntentFilter ifilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ifilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, ifilter);
            }
        }

        // Register a broadcast receiver for playlist loading/saving events
        if (playlistManagerReceiver == null)
        {
            // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error, each
            // handled by PlaylistManagerReceiver.
            IntentFilter ifilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifilter.addAction("com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifilter.addAction("com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifilter.addAction("com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifilter.addAction("com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, ifilter);
            }
        }

        // updatePlayerUi does nothing while audioService is null, so this takes effect only when a
        // service from an earlier connection is still referenced.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is handed to the manager for saving, unless the manager is already
        // saving or expanding it.
        if (playlistExpandable)
        {
            if (!Radio192135_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service
        if (serviceBound)
        {
            // Resetting serviceStarted lets the next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregister the audio receiver - but do not stop the service
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone setting receiver
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(positionUpdater);
        }
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        // Invalidate references to views
        trackTitleView = null;
        // Dropping these references makes setTrackTitle look the title view up again, and makes
        // updatePlayerUi set the title after the next connection.
        seekBar = null;

        // Refresh progress is collapsed while the screen is hidden.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means no background colour was supplied. The foreground colour is passed on in every
        // case, and -1 there makes applyColorTheme use the toolbar theme instead.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(foregroundColor);
    }

    /**
     * Overridden with an empty body, so no superclass handling runs when the user leaves.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Update player UI depending on the state of the service.
     */
    private void updatePlayerUi()
    {
        // Nothing changes unless the service is playing this activity's list. The title is set
        // only when no title view is cached, which after playTrackAt or onStop forces a refresh.
        // The time label shows the position or 0:00, and while playing, a single positionUpdater
        // chain is restarted after a one-second delay.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(this.positionUpdater);
                    timeCurrentView.postDelayed(this.positionUpdater, 1000);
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
     * Update the state of the play/pause buttons depending on the playing status.
     *
     * @param playStatus playing status (true - playing, false - not playing)
     */
    private void updatePlayPauseButtons(boolean playStatus)
    {
        // Playing counts only for this list, so a service playing another list leaves Play
        // visible. When both buttons exist, exactly one of Play and Pause is visible.
        boolean localPlayStatus = playStatus && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (localPlayStatus)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (localPlayStatus)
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
     * Start UI blinking.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stop UI blinking.
     */
    private void stopBlink()
    {
        // The timer is stopped only when the time view exists, and the view is then made visible
        // so a blink cannot leave it hidden.
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);     // show it now
        }
    }

    /**
     * Reset time label and seek bar to zero.
     */
    private void resetPlaybackPosition()
    {
        if (seekBar == null)
        {
            // The seek bar is looked up lazily; layouts without one only get the time text reset.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Indicates whether the service is playing this activity's playlist.
     *
     * @return true, if this activity's playlist is playing
     */
    private boolean isPlayingThisPlaylist()
    {
        // False whenever the service or the list is missing.
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Set a new text for the track title label.
     *
     * @param titleText new text to display
     */
    private void setTrackTitle(String titleText)
    {
        // statusText is updated even when no title view exists, so the text still reaches the
        // saved state.
        statusText = titleText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Tell whether the app has permission to write settings.
     *
     * @return true if the app may write system settings; always true before Marshmallow.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Request WRITE_EXTERNAL_STORAGE permission from the user, then set the track as a sound.
     */
    private void requestStoragePermissionAndSet(int type, int trackIndex)
    {
        // Save the sound type and the track index to be used in callbacks below
        pendingPermissionType = type;
        // Storing the request first lets the dialog callbacks, onRequestPermissionsResult and
        // onActivityResult finish it later.
        pendingTrackIndex = trackIndex;

        // Check if we have the write external storage permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When Android says an explanation is due, a confirm dialog comes first; its OK asks
            // for the permission with the pending type as request code, while Cancel, any other
            // button or dismissing it clears the request. Otherwise the permission is requested at
            // once, with type as the code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192135.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Clear pending attributes
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // We have the permission already
            switch (type)
            {
                // The permission is already held, so the track is set at once; types other than 1
                // to 3 do nothing.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear pending attributes
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the user to grant the WRITE_SETTINGS permission in the system settings.
     */
    private void requestSettingsPermissionAndSet(int type, int trackIndex)
    {
        // Save the sound type and the track index to be used in callbacks below
        pendingPermissionType = type;
        // Confirming opens the write-settings page for this app's package with request code 50,
        // which onActivityResult watches for. Declining or dismissing the dialog clears the
        // request.
        pendingTrackIndex = trackIndex;

        // Show a confirmation dialog first
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the settings page where the user grants WRITE_SETTINGS
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear pending attributes
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Clear pending attributes
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a confirmation dialog.
     *
     * @param message Confirmation message
     * @param listener Listener handling button clicks
     * @param cancelListener Listener for other cancellations
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener receives both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Set the given track as ringtone, notification or alarm sound.
     *
     * @param trackIndex index of the track in the playlist
     * @param soundType 1 - ringtone, 2 - notification sound, 4 - alarm sound
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        // Guards run in order: external storage must be mounted, a list must exist, the index must
        // be valid, the item must not be a live stream, and a ringtone needs a phone type. Each
        // failure shows a toast. Only the last path starts SetRingtoneService with the item, the
        // list's folder and the sound type; SetRingtoneReceiver listens for its RINGTONE_SET and
        // ERROR broadcasts.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.kind.isStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneTypeKnown() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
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
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get a display name for a sound type.
     *
     * @param soundType 1 - ringtone, 2 - notification sound, 4 - alarm sound
     * @return the sound type's name
     */
    private String getSoundTypeName(int soundType)
    {
        String name;
        // Only the three RingtoneManager types are accepted and any other value throws, so callers
        // pass those constants.
        switch (soundType)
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Loads a playlist from the saved playlist file.
     *
     * @param maxAge - expiration
     */
    private void loadPlaylist(long maxAge)
    {
        // Now load the playlist from storage in another thread
        Intent service =
                new Intent(
                        "com.ralronex.narodnamuzika.Radio192135.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio192135_PlaylistManager.class);

        // The file name and maximum age go to the manager. Its answer arrives as a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand
        // the list instead.
        service.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192135_playlist.json");
        service.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(service);
    }

    private void expandPlaylist()
    {
        // Built on the application context.
        Intent service =
                new Intent(
                        "com.ralronex.narodnamuzika.Radio192135.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio192135_PlaylistManager.class);

        // Prepare to process the playlist
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.path =
                "Radio192135/radio_playlist_687175_236164_192135";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        // Assign the callback's class name
        expander.className = getClass().getName();

        // Create a static reference to the expanding playlist so the manager
        // can access it
        Radio192135_PlaylistManager.setCurrentPlaylist(expander.build());

        service.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192135_track_files);
        service.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192135_track_titles);
        service.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192135_track_descriptions);
        service.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192135_track_types);

        service.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192135_playlist.json");

        service.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the manager that will expand the list
        startService(service);

        // Progress shows until the expanded or error broadcast hides it, or onStop does.
        showRefreshAction();
    }

    private void savePlaylist()
    {
        Intent service =
                new Intent(
                        "com.ralronex.narodnamuzika.Radio192135.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio192135_PlaylistManager.class);

        // The manager reaches the list through the static reference set below, so it is set before
        // the service is started.
        service.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192135_playlist.json");

        // Create a static reference to the playlist so the manager can access it
        Radio192135_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the manager that will save the list
        startService(service);
    }

    /** Saves the current list position and player state. */
    private void savePreferences()
    {
        // Stores the first fully visible row as listIndex, using 0 when no row is fully visible
        // (NO_POSITION), together with the list's playback state name and current index. commit
        // writes synchronously, so the values are stored before the call returns.
        if (layoutManager != null)
        {
            int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedIndex == RecyclerView.NO_POSITION)
            {
                savedIndex = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor =
                        pref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", savedIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Update the list with newly read data.
     */
    private void updateList()
    {
        // The adapter is created once, with this activity as context and as both listeners, and
        // afterwards only given new lists. The list then scrolls back to the saved listIndex, or 0
        // if none was saved.
        if (recyclerView != null)
        {
            // Associate the data with the RecyclerView
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_radio192135));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null)
            {
                int savedIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            // A pending auto-play starts track 0 only when the service is stopped, or paused on a
            // different list, so a paused session of this list is not restarted. The flag is
            // cleared either way.
            if (pendingAutoPlay && playlist != null && audioService != null)
            {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused()
                        && ! playingThisPlaylist))
                {
                    playTrackAt(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Get the playlist's shuffle mode.
     *
     * @return The activity's play order, i.e. the playlist's shuffle mode.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        // Priority is the activity's list, then the service, then SEQUENTIAL; for example, with no
        // list and no service bound the answer is SEQUENTIAL.
        Playlist.ShuffleMode playOrder = null;

        if (playOrder == null)
        {
            if (playlist != null)
            {
                playOrder = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playOrder = audioService.getShuffleMode();
            }
            else
            {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playOrder;
    } // end getPlayOrder()

    /**
     * Stores the desired shuffle mode in the activity's and the service's playlists.
     *
     * @param newOrder - The new order
     * @param toast  - A toast to be displayed
     */
    private void setPlayOrder(Playlist.ShuffleMode newOrder,
                              String toast)
    {
        // Both the activity's list and the service's list get the mode, because they can be
        // separate objects. The mode name is also stored under PLAYLIST_MODE in the AudioActivity
        // preferences. A null or empty toast shows nothing.
        if (playlist != null)
        {
            playlist.shuffleMode = newOrder;
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newOrder;
        }

        SharedPreferences appPrefs =
                getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (appPrefs != null)
        {
            SharedPreferences.Editor appEditor =
                    appPrefs.edit();
            if (appEditor != null)
            {
                appEditor.putString("PLAYLIST_MODE", newOrder.name());
                appEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    } // end setPlayOrder(...)

    /**
     * Stores the desired repeat mode in the service and the activity's playlist.
     *
     * @param mode - A valid RepeatMode
     * @param toast  - A toast to be displayed
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toast)
    {
        // The service sets its own repeat mode, the activity's list is updated separately, and the
        // name goes to REPEAT_MODE. mode must be non-null because its name is stored.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences appPrefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (appPrefs != null)
        {
            SharedPreferences.Editor appEditor =
                    appPrefs.edit();
            if (appEditor != null)
            {
                appEditor.putString("REPEAT_MODE", mode.name());
                appEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    } // end setRepeatMode(...)

    /**
     * Show a message in the activity's single reusable toast.
     *
     * @param message text to show
     */
    private void showToast(String message)
    {
        // Creating the toast once and changing its text means rapid taps replace the message
        // instead of queueing several toasts.
        if (message != null && message.length() > 0)
        {
            if (statusToast == null)
            {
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
     * Hand the playlist over to the service, keeping the current track
     * if the service is already playing the same playlist.
     *
     * @param playlist - The activity's playlist
     */
    private void adoptServicePlaylist(Playlist playlist)
    {
        // Acts only when both the service and the list exist. When the service holds a different
        // but matching list, the new list takes over the current track. A non-matching service
        // list returns early and leaves the service untouched.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isSameObject(this.playlist))
                {
                    if (!servicePlaylist.matches(playlist))
                    {
                        return;
                    }

                    // The service list's index is reused when it still points at the track the
                    // service is playing; otherwise that track is searched in the new list, first
                    // as an item and then by URI. Example: index 4 still holding the playing track
                    // gives the new list index 4; a stale index with the track found at 7 gives 7;
                    // a track that is not found leaves the new list's index unchanged.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.sameTrack(servicePlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        // Try to locate the current track in the new playlist
                        AudioItem curTrack = audioService.getCurrentItem();
                        if (curTrack != null)
                        {
                            position = playlist.indexOf(curTrack);
                            if (position == -1)
                            {
                                position = playlist.indexOfUri(curTrack.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }

                    if (playlist.isValidIndex(position))
                    {
                        playlist.setCurrentIndex(position);
                    }
                }

                // Whenever the service had a list, the new list copies its playback state.
                playlist.playbackState = audioService.getState();
            }

            // Also reached when the service had no list, so the service receives the given list in
            // every case except the early return.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }   // end adoptServicePlaylist(...)

    /**
     * Build the share text for an AudioItem.
     *
     * @param item - The AudioItem in question
     * @return The "listening to" text for the item
     */
    private String getListeningText(AudioItem item)
    {
        // Builds title (artist, album, year), listing only non-empty parts with comma separators
        // and dropping the parentheses when none exist, then adds a space and the URI when the
        // item shows it. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
        // 1999)". A missing title falls back to the bare URI, then to an empty string, and every
        // result is passed through the listening_to string.
        String listeningText;
        if (item != null)
        {
            String name = item.title;
            if (name != null && name.length() > 0)
            {
                listeningText = name;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistIsValid = (artist != null && artist.length() > 0);
                boolean albumIsValid = (album != null && album.length() > 0);
                boolean yearIsValid = (year != null && year.length() > 0);

                if (artistIsValid || albumIsValid || yearIsValid)
                {
                    listeningText = name + " (";

                    if (artistIsValid)
                    {
                        listeningText += artist;

                        if (albumIsValid)
                        {
                            listeningText += ", " + album;
                        }

                        if (yearIsValid)
                        {
                            listeningText += ", " + year;
                        }
                    }
                    else if (albumIsValid)
                    {
                        listeningText += album;

                        if (yearIsValid)
                        {
                            listeningText += ", " + year;
                        }
                    }
                    else if (yearIsValid)
                    {
                        listeningText += year;
                    }

                    listeningText += ")";
                }

                if (item.showsUri())
                {
                    if (listeningText.length() > 0)
                    {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                listeningText = item.uri;
            }
            else
            {
                listeningText = "";
            }
        }
        else
        {
            listeningText = "";
        }

        return getString(R.string.listening_to, listeningText);
    }   // end getListeningText()

    /**
     * Show the track info dialog for the given item.
     *
     * @param item the item whose info is shown
     * @param metadata stream metadata, or null
     */
    private void showTrackInfo(final AudioItem item, final TrackResult metadata)
    {
        // Clears the pending state at once, then on the main thread replaces the wait dialog with
        // dialog 2, filled by fillTrackInfo and scrolled to the top.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fill the track info fields from the item and its stream metadata.
     */
    private void fillTrackInfo(AudioItem item, TrackResult metadata)
    {
        // Metadata is used unless it is null or the same object TrackResult.empty() returns. With
        // metadata, the song title goes under the item title after a blank line, and the stream
        // block lists online or offline status, current and unique listeners, peak, maximum and
        // bitrate on separate lines. Artist, album and year are cleared in both cases.
        if (metadata != null && metadata != TrackResult.empty())
        {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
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
    }

    /**
     * Tell whether the url differs from the last one that failed.
     */
    private boolean isNotLastBadUrl(String url)
    {
        // False for a null url or one equal to the stored lastBadHtml text; onPrepareDialog then
        // skips the network query and shows an empty result.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Tell whether a cached copy of the track exists on disk.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        // Needs the bound cache service to map the URI to a path, then checks that the file exists
        // on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Tell whether the device is a phone.
     *
     * @return true if the device has a phone type, or if there is no telephony service.
     */
    private boolean isPhoneTypeKnown()
    {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // With no telephony service, the device is treated as a phone, so ringtone options stay
        // available.
        if (telephony == null)
        {
            return true;
        }
        else
        {
            return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    } // end isPhoneTypeKnown()

    /**
     * Apply the theme colors to the player controls.
     *
     * @param primaryOrOther - The primary color, or -1 to take it from the toolbar theme.
     */
    private void applyColorTheme(int primaryOrOther)
    {
        // With -1, the primary colour becomes the text colour of the themed context named by the
        // toolbar_theme attribute, if that attribute resolves; otherwise the previous value stays.
        // The secondary colour starts as the primary and becomes the theme's accent when the
        // attribute resolves.
        if (primaryOrOther == -1)
        {
            int idx =
                    ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (idx != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, idx));
            }
        }
        else
        {
            primaryColor = primaryOrOther;
        }

        secondaryColor = primaryColor;
        int idx =
                ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (idx != 0)
        {
            secondaryColor =
                    ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, idx), primaryColor);
        }

        // Update UI
        ImageView view = (ImageView) findViewById(R.id.play);
        // The play, pause and stop icons are tinted with SRC_IN so only their shapes take the
        // colour; the title and time labels take it as text colour.
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tview =
                (TextView) findViewById(R.id.track_title);
        if (tview != null)
        {
            tview.setTextColor(primaryColor);
        }
        tview =
                (TextView) findViewById(R.id.time_current);
        if (tview != null)
        {
            tview.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    } // end applyColorTheme(...)

    /**
     * Display Refresh action progress in the ActionBar.
     */
    private void showRefreshAction()
    {
        // If the menu item is not inflated yet, progressShowing records the request and
        // onCreateOptionsMenu applies it later. Otherwise the action view is expanded now and the
        // request cleared.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressShowing = false;
        }
        else
        {
            progressShowing = true;
        }
    }

    /**
     * Hide the Refresh action progress from the Action Bar.
     */
    private void hideRefreshAction()
    {
        // Clears any deferred request as well, so a menu created later shows no progress.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressShowing = false;
    }

    /**
     * Set the current track's playback position text.
     *
     * @param posTextToDisplay - A time-formatted string
     */
    private void setCurrentTimeText(String posTextToDisplay)
    {
        // The label is looked up lazily and cached; unlike the title view and seek bar, onStop
        // keeps this reference.
        if (timeCurrentView == null)
        {
            timeCurrentView =
                    (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(posTextToDisplay);
        }
    }

    /**
     * Start playing the track at the given position of the activity's playlist.
     */
    private void playTrackAt(int position)
    {
        // The list's cursor moves first, even when playback cannot start. The item comes from the
        // adapter, and only when both an item and a service exist does the list go to the service,
        // with auto-play off and a play intent for that index.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter listAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (listAdapter != null)
        {
            item = listAdapter.getItem(position);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            // Request title setup, in case we're playing the exact same track
            trackTitleView = null;

            // If the service is not bound yet, the same intent binds it and onServiceConnected
            // then refreshes the UI; when already bound, the UI is refreshed right away.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(
                        intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Receives the RINGTONE_SET and ERROR broadcasts registered in onStart; it only
            // inspects the action.
            String action = intent.getAction();
            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // On PLAYLIST_LOADED, the service is marked for update when it has no list or its
                // list matches the current activity list. This test must come before the field is
                // replaced.
                boolean updateServicePlaylist = false;

                if (Radio192135.this.audioService != null)
                {
                    if (Radio192135.this.audioService.getPlaylist() == null
                            || Radio192135.this.audioService.getPlaylist().matches(Radio192135.this.playlist))
                    {
                        updateServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlayOrder runs before the swap, so the new list inherits the old list's
                // shuffle mode; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist dataPlaylist = Radio192135_PlaylistManager.getCurrentPlaylist();
                if (dataPlaylist != null)
                {
                    Radio192135.this.playlist = dataPlaylist;
                    Radio192135.this.playlist.repeatMode = repeatMode;
                    Radio192135.this.playlist.shuffleMode = shuffleMode;

                    // adoptServicePlaylist carries the playing track's index over, updateList
                    // shows the rows, and savePlaylist writes the loaded list back through the
                    // manager.
                    adoptServicePlaylist(playlist);

                    updateList();

                    savePlaylist();

                    if (updateServicePlaylist)
                    {
                        Radio192135.this.audioService.setPlaylist(playlist);
                        Radio192135.this.audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    // A paused service restarts the blink, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // A list that could not be loaded is expanded from the resources instead.
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // PLAYLIST_EXPANDED repeats the loaded steps without saving, since expandPlaylist
                // already asked the manager to save after expanding. It hides the refresh progress
                // whether or not a list was available.
                boolean updateServicePlaylist = false;
                if (Radio192135.this.audioService != null)
                {
                    if (Radio192135.this.audioService.getPlaylist() == null
                            || Radio192135.this.audioService.getPlaylist().matches(Radio192135.this.playlist))
                    {
                        updateServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist dataPlaylist = Radio192135_PlaylistManager.getCurrentPlaylist();
                if (dataPlaylist != null)
                {
                    Radio192135.this.playlist = dataPlaylist;
                    Radio192135.this.playlist.repeatMode = repeatMode;
                    Radio192135.this.playlist.shuffleMode = shuffleMode;

                    adoptServicePlaylist(playlist);

                    updateList();

                    if (updateServicePlaylist)
                    {
                        Radio192135.this.audioService.setPlaylist(playlist);
                        Radio192135.this.audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name, and valueOf throws on an unknown
                // name. Only ERROR_EXPANDING needs action: it hides the progress started by
                // expandPlaylist.
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's list, so
            // playback of another list does not change these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                // the state of the service changed
                String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing shows the new title, Pause and a zeroed time. Stopped zeroes the
                    // position, shows Play and blanks the title unless it already reads no-track.
                    // Playing refreshes the whole player. Paused shows Play and starts the blink.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetPlaybackPosition();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null  && ! statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = Radio192135.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position comes from SEEK_POSITION, 0 when absent; the seek bar moves
                    // only if it has been looked up.
                    int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty now-playing text shows the no-track string. A non-empty text is blanked
                // while the service is stopped and the label does not already read no-track,
                // matching the Stopped handling above.
                String trackTitle = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    if (Radio192135.this.audioService != null
                            && Radio192135.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio192135.this.statusText != null  &&
                            ! Radio192135.this.statusText.equals(
                                    getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the cache service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; the task reads the activity's fields from the background
         * thread.
         */
        Radio192135 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            // Needs both a list and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is not on this list, currentItem is AudioItem.empty(), and
                    // the loop compares each row against it.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so a cancel from onStop ends it
                    // between rows.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A row marked downloaded loses the mark when caching is off or
                                // its file is missing.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a queued row is requested if it is
                                // downloadable and not a stream. Otherwise, a row still marked
                                // PLAYING or STREAMING that is not the current track of this list
                                // is set to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.kind.isStream())
                                    {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (playingThis && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the downloaded marks are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && activity.isCachedFileAvailable(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // The flag is boxed because the task is an untyped AsyncTask.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn on the main thread only when something changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
