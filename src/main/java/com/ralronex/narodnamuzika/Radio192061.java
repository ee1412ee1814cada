/*
 * Shows one radio station's track list with play, pause and stop controls, and drives playback
 * through a bound AudioService whose broadcasts keep the title, elapsed time and buttons current.
 * The list is built either straight from resource arrays or by Radio192061_PlaylistManager, which
 * loads a saved JSON copy or expands the list in the background and reports back through
 * broadcasts handled by PlaylistManagerReceiver. Every handler shares the playlist field and the
 * audioService reference, and when the two lists match the activity adopts the service's object so
 * both see one current index. A per-track context menu covers track info dialogs, sharing, cache
 * downloads, playback actions and, where flags allow, setting system sounds after write-settings
 * and storage permission steps. onStart binds the service and registers receivers, and onStop
 * saves the list, unbinds and unregisters, so each pair stays balanced.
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
import android.graphics.Color;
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

import com.ralronex.narodnamuzika.CacheItem.CacheState;
import com.ralronex.narodnamuzika.Playlist.AdvanceReason;
import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistSource;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the control-button click listener and the adapter's track-click and context-menu
 * listeners itself, so row taps, long presses and button presses all route back into this one
 * instance and its shared playlist and service fields.
 */
public class Radio192061 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Station index from StationInfo, looked up in onCreate only while still -1; the share
     * handlers pass it to StationInfo.getName to name the station when there is no track text.
     */
    int genreCode = -1;
    private int pendingSoundType = -1; // permission request code: 1 ringtone, 2 notification, 3 alarm
    /**
     * Playlist index the pending sound request targets. It travels with pendingSoundType across
     * the explanation dialog, the system write-settings screen and the runtime permission prompt,
     * and both are reset to -1 together once the request completes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * These three flags gate both the context menu entries and their handlers in
     * onContextItemSelected; while a flag is false its entry is neither shown nor acted upon.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * True while the track info dialog (id 2) is up. Its OK and cancel handlers clear it,
     * onPrepareDialog fills the dialog only while it is set, and it is saved across recreation so
     * onCreate can choose the age limit for the saved playlist.
     */
    boolean showingTrackInfo;
    /**
     * Written from the stream lookup's error callback and read by isNewUrl before a new stream
     * lookup starts; volatile because the callback may run on another thread than the one that
     * reads it.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads it to
     * start the lookup, onSaveInstanceState parcels it, and it is cleared when the lookup ends,
     * fails, is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * the result paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState,
     * reapplied when dialog 2 is prepared, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings feed dialog 2. onPrepareDialog hides the heading, divider and text
     * of any row whose value is null or empty, and all six are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its child views
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Controls the Share entry of each track's context menu and its handler (group 4).
     */
    private boolean shareMenuEnabled = true;
    /**
     * When true the toolbar share item is always shown as an action with a share icon; when false
     * it is removed from the options menu.
     */
    private boolean shareActionEnabled = true;

    private boolean pendingAutoPlay; // whether it is time to auto start playback of the default track in the list

    /**
     * Service taken from the binder in onServiceConnected and cleared only in onDestroy; almost
     * every control checks it for null and does nothing without it.
     */
    private AudioService audioService;

    /**
     * Set only through cacheConnection. When null, download and delete requests are sent as
     * intents to AudioCacheService instead of direct calls, and cancel or reset requests that need
     * it are skipped.
     */
    private AudioCacheService cacheService;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Each receiver is created and registered in onStart only when null, then unregistered and
     * nulled in onStop, which keeps registration balanced across repeated start and stop cycles.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation; cancelled and dropped in onStop so its result does not
     * reach a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection;
     * serviceBindRequested keeps onStart from issuing a second bindService while the first is
     * still pending, and both are reset together in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Last toolbar text color from onToolbarSwatchReady that was not white; also used as the
     * background of the music controls.
     */
    private int toolbarColor;
    private static boolean autoPlayOnStart = true;

    /**
     * The list shown in the recycler. It is replaced by lists the playlist manager delivers and by
     * the service's own copy when the two match, so its identity can change after onCreate;
     * handlers must reread the field rather than keep an old reference.
     */
    private Playlist playlist;

    /**
     * Assigned in onCreate; several handlers call getAdapter on it without a null check, so they
     * rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Reloaded from PodcastPreferences at every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener statusPoller;

    /**
     * Toolbar refresh item, kept only when refreshNeeded was true while the menu was built; when
     * null, a requested spinner is remembered only through refreshInProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Pending-spinner flag: set when a refresh starts before the menu item exists, consumed by
     * onCreateOptionsMenu, and saved across recreation so the spinner returns after rotation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item belongs in the options menu; set in onCreate when the playlist can
     * be expanded.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist manager builds the list from resources rather than onCreate building
     * it directly; decides loading or expanding in onCreate and onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queueing another
     * toast behind it.
     */
    private Toast toast = null;
    /**
     * Last text put in the track title view; saved across recreation and compared with the
     * no_track string by the stopped-state handlers before blanking the title.
     */
    private String statusText;

    /**
     * Recomputed by applyThemeColors, which runs at the end of onCreate and again when the toolbar
     * swatch arrives.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Phase of the blinking time display: each tick shows the view when true, hides it when false,
     * then flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Blinks the elapsed time while playback is paused. It is started on the Paused state and when
     * a paused session is found on connection or after a list loads, and stopped on Playing,
     * Preparing, Stopped and in onStop.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The tick does nothing until setCurrentTime has looked the time view up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * removeDialog, toasts and showDialog on that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // Updates the position display once per second while playing
    private Runnable progressRunnable = new Runnable() {
        // Re-posts itself every 1000 ms only while the service reports playing, so the loop ends
        // by itself on pause or stop. It posts through the seek bar when there is one and through
        // the time view otherwise, which is why onStop removes callbacks from both views.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar then gets -1 and the
                    // time reads 0:00, while any other value is formatted by TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    // Without a seek bar only the elapsed time text is updated and the next tick
                    // is posted on the time view.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Runs when the bindService from onStart or playTrack completes: it takes the service from the
     * binder, refreshes the controls, restarts the blink for a paused session on this list, then
     * reconciles the activity's list with the service's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1)
        {
            // The binder holds the service behind a reference; later steps still check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) arg1).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service playing this list makes the time blink again, because onStop
            // stopped the blinker while the screen was hidden.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            // Three cases: the service has no list or an empty one, so it takes this one; it holds
            // a matching list, so the activity adopts the service's object to share its current
            // index and state; or it holds another list, which keeps playing untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Update the playlist on the service to match the one in this activity
                    audioService.setPlaylist(playlist);
                    // Type 3 is the same player type this activity sends as the PLAYER_TYPE extra
                    // when it binds and plays.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // The service holds the same playlist; use its copy and
                    // tell the track adapter about it.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play waits for the connection because playTrack needs the service; the flag
                // is cleared so a later reconnection does not start track 0 again.
                if (pendingAutoPlay) {
                    // Start playback of the default track
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service opens a cache file named for this station, and the bound
     * flag lets the rest of the activity prefer direct calls over intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) arg1).serviceReference.get();
            cacheServiceBound = true;
            cacheService.openFile("Radio192061_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // The poller belongs to the cache service session and is dropped with it.
            statusPoller = null;
        }
    };

    /**
     * Lowercases the fixed prefix and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called by the adapter when a row is tapped; a negative position is ignored, any other goes
     * to playTrack.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                // Track info is offered only for an existing item; otherwise the header falls back
                // to the generic menu title.
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    // The ringtone entry also needs telephony; hasPhone is false only when the
                    // device reports PHONE_TYPE_NONE.
                    if (hasPhone()) {
                        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // This is the full title of the activity
        return getString(R.string.Radio192061_activity_title);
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
        // Parent activity class names are read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettings. On return
        // with the grant in place and a request still pending, sound setting resumes with the
        // saved type and index; if the grant is still missing, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1) {
                    if (pendingTrackIndex != -1) {
                        requestSetSound(pendingSoundType, pendingTrackIndex);
                    }
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass still receives every result, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id;
        if (v != null) {
            id = v.getId();
        }
        else {
            id = -1;
        }

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service first, so the TRACK_INDEX extra refers to
                // this list; with no playlist the index defaults to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is not playing this list, previous only moves the highlighted track
            // here and redraws the rows; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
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
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // MANUAL tells the playlist the advance came from the user rather than from a
                    // track ending.
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles from the stored or derived current mode to the other one and confirms with a
            // short toast.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves on from the list's current mode: off, one track, all tracks, off.
            RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : RepeatMode.OFF;

            // A playlist without a repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Writing system sounds needs the WRITE_SETTINGS grant on API 23 and
                        // later; without it the user is first sent to the settings screen and the
                        // request resumes in onActivityResult.
                        if (canWriteSettings()) {
                            requestSetSound(1, id);
                        }
                        else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, id);
                        }
                        else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, id);
                        }
                        else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        // Shares the track's text as plain text through a chooser-free
                        // ACTION_SEND; the station-name fallback applies only if
                        // buildNowPlayingText returned an empty string.
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text;

                                text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationInfo.getName(this, genreCode));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    // Stores the item and opens progress dialog 3; onPrepareDialog then starts the
                    // actual lookup from pendingTrackInfoItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Queues a download only for a downloadable track that is not a stream:
                    // directly through the bound cache service, or as a DOWNLOAD intent carrying
                    // the URI, with the third argument and the AUTOPLAY extra both true.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    // Same download path as group 11, but with autoplay false in both the direct
                    // call and the intent extra.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both simply play the track at the item's position.
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause (16) and stop (17) act only when the service holds a list matching
                    // this one and the position is playable; the intent carries no track index, so
                    // it acts on the service's current track.
                    if ((audioService != null) && (playlist != null)) {
                        boolean ok = playlist.matches(audioService.getPlaylist());
                        if (ok) {
                            ok = playlist.isPlayable(id);
                            if (ok) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean ok = playlist.matches(audioService.getPlaylist());
                        if (ok) {
                            ok = playlist.isPlayable(id);
                            if (ok) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        // Reset the track through the service if it is playing this list,
                        // otherwise just reset the cached position
                        boolean ok = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            ok = playlist.isPlayable(id);
                            if (ok) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                }
                            }
                        }

                        // If the service path did not apply, only the cache's saved position for
                        // the track is reset to 0; with no cache service either, ok stays false
                        // and the rows are not redrawn.
                        if (!ok) {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                ok = true;
                            }
                        }

                        if (ok) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly through the bound cache service, or sends a
                // DELETE intent with the track URI when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    // Unknown groups return the superclass result directly, skipping the handled
                    // flag below.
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
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192061_activity_title);

        // Inflate musicControls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID); // Override id so we won't end up with duplicates
            // If inflating yields no view the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each null check keeps a button already found; every button found gets this activity as
        // its click listener.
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
        // Adapter changes do not resize the recycler itself, letting it skip a full relayout on
        // row updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only a still-unset station index is looked up, so a value assigned earlier is kept.
        if (genreCode == -1) {
            genreCode = StationInfo.getIndex(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restore saved instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a lookup was in flight or dialog 2 was open;
            // either case changes the age limit used when loading the saved playlist.
            restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the controls' title text; setTrackTitle also stores it back into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        pendingAutoPlay = false;

        // When the playlist manager is idle the activity decides itself: an expandable playlist is
        // loaded from its saved JSON, and expanded later if that load fails, while any other
        // playlist is built synchronously from the resource arrays.
        if (!Radio192061_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager is not busy
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192061_track_types, R.array.Radio192061_track_files);
            if (playlistExpandable) {
                // Example: normally the age limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms; with
                // dialog 2 open or being restored, 0 is passed instead.
                refreshNeeded = true;

                // Load the saved playlist; accept any age while track info is being shown
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The path, source, repeat mode and class name set here are the same values
                // expandPlaylist gives its expander.
                expander.path = "Radio192061/radio_playlist_687175_236164_192061";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Radio192061_track_files,
                        R.array.Radio192061_track_titles,
                        R.array.Radio192061_track_descriptions,
                        R.array.Radio192061_track_types
                );

                // The remaining settings go on the expander returned by withResources, which is
                // the one that builds the list.
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();

                // Shows the freshly built list and scrolls to the saved position.
                refreshList();
            }
        }
        else {
            // The playlist manager is busy; wait for its broadcast
            if (savedInstanceState == null) {
                // Only a fresh start computes these flags; a recreated activity keeps the values
                // restored from the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192061_track_types, R.array.Radio192061_track_files);
            }

            // The spinner is shown only while the manager is expanding; a plain load runs without
            // it.
            if (Radio192061_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume control setup
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Color.WHITE makes applyThemeColors take the toolbar theme's text color until
        // onToolbarSwatchReady supplies a swatch color.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                ProgressDialog progressDialog =  new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, clears the pending
                // item and removes the dialog so the next request creates a fresh one; all of this
                // happens only when a task is set.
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

            case 2:
                // Inflated without a parent because the dialog supplies the container; kept in
                // trackInfoView for onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag stops onPrepareDialog, onSaveInstanceState and
                                // onCreate from treating the dialog as open.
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshInProgress was set while refreshMenuItem was null; startRefreshAnimation now
            // expands the item and clears the flag.
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean value = super.onCreateOptionsMenu(menuInflater, menu, false);

        return value;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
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

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, so refreshList can scroll back to it when the
                // expanded list arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // Prefers the service's now-playing text and the current item's URI when it has a
                // track, then this list's current item, then the station name. Example:
                // now-playing text "Song" with a URI-showing item gives the listening_to text for
                // "Song", a space, then the URI.
                String text = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not a real title and is not shared.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.showsUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationInfo.getName(this, genreCode));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position and playback index whenever the screen leaves the foreground.
        savePosition();

        // Reset here and set again only if the framework retains the instance for a configuration
        // change.
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills only while flagged as showing; each optional row's heading, divider and
                // text are shown or hidden together, hidden when the value is null or empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading;
                    View line;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    }
                    else {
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
                    }
                    else {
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
                    }
                    else {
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
                    }
                    else {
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
                            // Scroll restoring is posted so it runs after the new description text
                            // is laid out; scrolling at once would be clamped against the previous
                            // content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
                break;

            case 3: {
                AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // A stream URL equal to lastBadHtml is not looked up again; showTrackInfo is
                    // handed TrackResult.empty() instead.
                    if (audioItem.kind.isStream()) {
                        if (isNewUrl(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(TrackResult trackResult) {
                                    showTrackInfo(audioItem, trackResult);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Codes -3 and -1 keep the error string in lastBadHtml; every
                                    // failure closes dialog 3 with a toast (the station's pieces
                                    // Radio192061$15 and $18).
                                    switch (code) {
                                        case StreamInfoTask.ERROR_HTTP:
                                        case StreamInfoTask.ERROR_NO_STATUS:
                                            lastBadHtml = html;
                                            break;
                                    }
                                    // removeDialog and the toast go through mainHandler so they
                                    // run on the main thread whichever thread reports the error.
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(Radio192061.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            // Shows dialog 2 with the file's tags (the station's piece
                            // Radio192061$16); when the lookup found nothing, artist, album and
                            // year are emptied instead of keeping the previous track's values.
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = audioItem.title;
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
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Local assets are opened as file descriptors, under the playlist folder
                        // when it is set and non-empty. Example: folder "music" and uri "a.mp3"
                        // open "music/a.mp3".
                        if (audioItem.isLocalAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String url = audioItem.uri;

                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                task.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                // A missing asset clears the pending state and removes the
                                // progress dialog with an error toast instead of starting the
                                // task.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(Radio192061.this, R.string.error_file_metadata_loading_error, Toast.LENGTH_LONG).show();
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else if (mainHandler != null) {
                    // With no pending item the dialog is removed again with an error toast.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(Radio192061.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound type passed by requestSetSound, so 1, 2 and 3 map to
        // ringtone, notification and alarm; a granted storage permission then sets the sound for
        // pendingTrackIndex. The pending pair is cleared afterwards on every path, including
        // denial and other request codes.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from the stopped state: EXPANDED status expands the list again, SAVED loads
        // the saved file with a one-day limit, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.resume();

            // See why we are here so that we can reload or expand the playlist as needed
            boolean expand = false;

            PlaylistStatus status = Radio192061_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expand = true;
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }

            if (expand) {
                expandPlaylist();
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
        // Marks that the instance survives a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves every value onCreate restores, under the same key strings, so a key renamed in one
        // place must be renamed in both. When dialog 2 is not showing no scroll offset is written
        // and onCreate reads the default 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds to the audio service once per start cycle and registers the three receivers.
        // updatePlaybackUi at the end works with any reference kept from an earlier connection;
        // onServiceConnected refreshes again once the new binding completes.
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Listens for state, now-playing text, position, track and error broadcasts, each with
            // the default category.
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
            // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts
            // for this station.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // cancels the cache task, unbinds, unregisters the receivers and stops the timers.
        super.onStop();

        if (playlistExpandable && !Radio192061_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (blinkController != null) {
            blinkController.stop();
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Forgetting the title view makes updatePlaybackUi set the title afresh on the next start,
        // and the seek bar is looked up again when needed.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears the pending flag so a stopped screen shows no
        // spinner.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolBarTxtColor, int statusBarColor) {
        // White from the swatch means no usable color; the controls' background changes only for
        // other colors, while applyThemeColors always runs with the status bar color.
        if (toolBarTxtColor != Color.WHITE) {
            toolbarColor = toolBarTxtColor;

            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonLayout != null) {
                buttonLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)" with missing parts skipped, appends the URI when the
     * item shows it, and falls back to the bare URI when there is no title. Example: title "Song",
     * empty artist, album "Live", year "1999" gives "Song (Live, 1999)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        String title;
        String artist;
        String album;
        String year;

        if ((audioItem != null) && ((audioItem.title != null) && (audioItem.title.length() > 0))) {
            title = audioItem.title;
            artist = audioItem.artist;
            album = audioItem.album;
            year = audioItem.year;

            boolean meta1 = ((artist != null) && (artist.length() > 0));
            boolean meta2 = ((album != null) && (album.length() > 0));
            boolean meta3 = ((year != null) && (year.length() > 0));
            if (meta1 || meta2 || meta3) {
                title += " (";
                if (meta1) {
                    title += artist;
                    if (meta2) {
                        title += ", " + album;
                    }
                    if (meta3) {
                        title += ", " + year;
                    }
                }
                else if (meta2) {
                    title += album;
                    if (meta3) {
                        title += ", " + year;
                    }
                }
                else if (meta3) {
                    title += year;
                }

                title += ")";
            }

            text = title;

            if (audioItem.showsUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.uri;
            }
        }
        else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)){
            text = audioItem.uri;
        }

        // Always wrapped in the listening_to template, even when text stayed empty.
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Update the playlist mode and display a message, if applicable, to show
     * what the new mode is
     *
     * @param newMode the new mode
     * @param message message to display or null to skip the display
     */
    private void setPlaylistMode(ShuffleMode newMode, String message) {
        Playlist list;

        // The mode goes to this list, to the service's list when bound, and to preferences, so
        // getPlaylistMode returns it on the next read even before any list exists.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        else {
            list = null;
        }

        if (list != null) {
            list.shuffleMode = newMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // appears.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Update the repeat mode and display a message, if applicable, to show the new mode
     *
     * @param newMode the new mode
     * @param message message to display or null to skip the display
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
        // Unlike shuffle, the service is told through setRepeatMode rather than by editing its
        // list; lists delivered later by the playlist manager get RepeatMode.OFF in
        // PlaylistManagerReceiver.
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

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; back or an
        // outside touch goes to the cancel listener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows exactly one of play or pause, with pause only while the service is playing this
        // list. Example: the service playing another list gives playing false, so play stays
        // visible.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = playing ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = playing ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    private boolean isNewUrl(String url) {
        // True when the URL is non-null and differs from the text in lastBadHtml; a null URL never
        // starts a lookup.
        boolean newUrl = ((url != null) && !url.equals(lastBadHtml));
        return newUrl;
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the playlist manager to load the saved JSON file with the given age limit; the
        // outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192061.PlaylistManager.action.LOAD", null, this, Radio192061_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192061_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored choice comes first; the fallback checks below run only when none was saved.
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        String name = prefs.getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
        // name.
        ShuffleMode mode = (name != null) ? ShuffleMode.valueOf(name) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void expandPlaylist() {
        // Publishes a playlist built with the same settings onCreate uses through
        // setCurrentPlaylist, then sends EXPAND with the resource array ids and
        // SAVE_AFTER_EXPANDING, so the manager fills and saves it in the background;
        // PLAYLIST_EXPANDED later delivers the result.
        Intent intent;
        Context context = getApplicationContext();

        intent = new Intent("com.ralronex.narodnamuzika.Radio192061.PlaylistManager.action.EXPAND", null, context, Radio192061_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio192061/radio_playlist_687175_236164_192061";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.className = this.getClass().getName();

        Radio192061_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192061_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192061_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192061_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192061_track_types);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192061_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private boolean canWriteSettings() {
        boolean available;

        // Before API 23 there is no runtime grant for system settings, so writing them counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            available = Settings.System.canWrite(this);
        }
        else {
            available = true;
        }

        return available;
    }

    private boolean hasPhone() {
        // Defaults to true when no telephony manager is available; only an explicit
        // PHONE_TYPE_NONE counts as no phone.
        boolean ok = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                ok = false;
            }
        }

        return ok;
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service's list matches this one by Playlist.matches; it says nothing about
        // whether playback is running.
        boolean playing = (audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));
        return playing;
    }

    private boolean cachedFileExists(String uri) {
        // Checks the file path the cache service maps the URI to; false without a cache service or
        // with a null or empty URI.
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getPath(uri)).exists();
    }

    private void refreshList() {
        // Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
        // first-visible index saved by savePosition (0 when never saved), then performs a pending
        // auto-play.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192061));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
                boolean same = playlist.matches(audioService.getPlaylist());
                // Auto-play starts track 0 when the service is stopped, or when it is paused on a
                // different list, since && binds tighter than ||.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private void playTrack(int position) {
        // Sets the list's current index first, then plays only when the adapter has an item there
        // and the service is set; the service gets this list and a play intent with the index. If
        // not bound, the same intent binds it and onServiceConnected refreshes the UI.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? adapter.getItem(position) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view lets updatePlaybackUi write the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void requestSetSound(int soundType, int id) {
        // Records the request, then needs WRITE_EXTERNAL_STORAGE: without it the permission is
        // requested, after an explanation dialog when the system suggests one, with the sound type
        // as request code; with it the sound is set at once. Example: soundType 2 calls setSound
        // with RingtoneManager.TYPE_NOTIFICATION.
        pendingSoundType = soundType;
        pendingTrackIndex = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSoundType is used as the request code because the
                                        // dialog callback runs later; onRequestPermissionsResult
                                        // maps it back to a sound type.
                                        ActivityCompat.requestPermissions(
                                                Radio192061.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType
                                        );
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
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {
            switch (soundType) {
                case 1:
                    setSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(id, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(int soundType, int id) {
        // Explains the need, then opens the system write-settings screen for this package with
        // request code 50; the pending pair waits for onActivityResult, while the negative button
        // or a cancel drops it.
        pendingSoundType = soundType;
        pendingTrackIndex = id;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the list itself is handed to the manager
        // through its static slot before the SAVE request is sent.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192061.PlaylistManager.action.SAVE", null, this, Radio192061_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192061_playlist.json");
        Radio192061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePosition() {
        // Saves the first fully visible row, or 0 when none is fully visible, plus the list's
        // playback state name and current index, to this activity's private preferences;
        // refreshList reads listIndex back.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setSound(int id, int type) {
        // Requires mounted external storage, a playlist and a valid index; live streams are
        // refused, and so are ringtones on devices without telephony. Otherwise SetRingtoneService
        // receives the item, the playlist folder and the RingtoneManager type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        // getSoundTypeName throws for unknown types, and only the three
                        // RingtoneManager constants reach this method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the text is still saved
        // with the instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        // Looks the view up lazily, so the ticker and the blink task can call this before the view
        // was cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showTrackInfo(AudioItem trackItem, TrackResult result) {
        // Called from the stream lookup's result and with TrackResult.empty(); the pending state
        // is cleared at once and all dialog work is posted through mainHandler.
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // Server statistics appear only for a real result. Example: item title
                    // "Station" and song "Tune" give "Station", two line separators, then "Tune";
                    // without a song title only the item title is kept.
                    if ((result != null) && (result != TrackResult.empty())) {
                        String lineend = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineend + lineend + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }

                        // A nonzero status counts as online.
                        String toStatus = result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = toStatus + lineend +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineend +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineend +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineend +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no file tags, so artist, album and year are always emptied
                    // here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(trackItem.uri);
                }
            });
        }
    }

    private void showToast(String message) {
        // Empty or null messages show nothing; the single toast is created once with empty text
        // and then retargeted.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startRefreshAnimation() {
        // If the refresh item exists its action view is expanded now and the pending flag cleared;
        // otherwise the flag asks onCreateOptionsMenu to start the spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void updatePlaybackUi() {
        // Acts only when the service plays this list: sets the title if the title view is not yet
        // cached, shows the elapsed time, restarts the one-second ticker while playing, and
        // toggles play and pause.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Removing before posting keeps a single ticker even when this method runs
                    // repeatedly.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name for error toasts; any other value throws
        // IllegalArgumentException.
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

    private void applyThemeColors(int statusBarColor) {
        // White means no swatch color: the primary color then comes from the toolbar theme's text
        // color when that theme attribute resolves, otherwise the previous primary stays. The
        // accent is derived from the primary, and only the primary tints the play, pause and stop
        // icons and the title and time text.
        if (statusBarColor == Color.WHITE) {
            // Fall back to the color of the toolbar theme
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                Context context = ThemeUtils.getThemedContext(this, attrId);
                primaryColor = ThemeUtils.getTextColor(context);
            }
        }
        else {
            primaryColor = statusBarColor;
        }

        accentColor = primaryColor;

        int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            Context context = ThemeUtils.getThemedContext(this, attrId);
            accentColor = ThemeUtils.getAccentColor(context, primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ignores every broadcast unless the service plays this list, so playback of another list
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Paused shows the play button and makes the elapsed time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        case Playing:
                            // Playing refreshes the UI and restarts the ticker, then stops the
                            // blink and forces the time visible in case a blink tick left it
                            // hidden.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Preparing:
                            // Preparing shows the new track's text and the pause button, and
                            // resets the bar and time to zero before the position broadcasts
                            // begin.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // Stopped looks up the seek bar if needed, resets time and buttons,
                            // and blanks the title unless it already reads no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                    }

                    // Every state change redraws all rows so their per-track state follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0 when absent.
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track string; a text arriving after playback
                    // stopped blanks the title instead, unless it already reads no_track.
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.no_track);
                    }
                    else {
                        // Clear the title once playback has stopped
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        title = "";
                                    }
                                }
                            }
                        }
                    }

                    setTrackTitle(title);
                }
                else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a missing message leaves it unchanged.
                    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // Registered in onStart for the two outcomes SetRingtoneService reports.
                if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                }
                else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }
    /**
     * Reacts to the manager's broadcasts: loaded and expanded lists replace this one and are
     * synced with the service, a failed load falls back to expanding, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                updatePlaylist: {
                    // playNow is computed before the swap, against the old list: true when the
                    // service has no list or one matching the old list.
                    boolean playNow = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                    Playlist tempPlaylist;

                    // The delivered list always gets RepeatMode.OFF and the stored shuffle mode.
                    RepeatMode mode = RepeatMode.OFF;
                    ShuffleMode shuffleMode = getPlaylistMode();
                    tempPlaylist = Radio192061_PlaylistManager.getCurrentPlaylist();
                    if (tempPlaylist != null) {
                        playlist = tempPlaylist;
                        playlist.repeatMode = mode;
                        playlist.shuffleMode = shuffleMode;
                    }
                    else {
                        // Without a list from the manager the labelled block is left and nothing
                        // changes.
                        break updatePlaylist;
                    }

                    // Bring the service's playlist in line with the loaded one
                    syncPlaylist:
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.prepare();

                                // A different but matching service list passes on its current
                                // track: its index is kept while it still points at the service's
                                // current item, otherwise that item is searched in the new list by
                                // identity, then by URI. Example: service index 4 no longer
                                // holding the current item, found at 2 here, gives index 2.
                                if (!servicePlaylist.isSameObject(playlist)) {
                                    if (!servicePlaylist.matches(playlist)) {
                                        // A non-matching service list is left alone: the break
                                        // leaves the whole block, so the service keeps its own
                                        // list.
                                        break syncPlaylist;
                                    }

                                    // Carry over the service's current track index
                                    int index = servicePlaylist.getCurrentIndex();
                                    if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            index = playlist.indexOf(currentItem);
                                            if (index == -1) {
                                                index = playlist.indexOfUri(currentItem.uri);
                                            }
                                        }
                                        else {
                                            index = -1;
                                        }
                                    }
                                    // An invalid index, including -1 when the item was not found,
                                    // leaves the new list's index as it came.
                                    if (playlist.isValidIndex(index)) {
                                        playlist.setCurrentIndex(index);
                                    }
                                }

                                // The list takes over the service's playback state so rows and
                                // saved state reflect it.
                                playlist.playbackState = audioService.getState();
                            }

                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    // Shows the loaded list, saves it again and, when playNow, hands it to the
                    // service before the controls refresh.
                    refreshList();

                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A paused session on this list resumes blinking after the swap.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the list from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updatePlaylist: {
                    // Same steps as the loaded case, except that the list is not saved here, since
                    // the EXPAND request asked the manager to save after expanding, and the
                    // spinner stops whether or not a list arrived.
                    boolean playNow = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                    Playlist tempPlaylist;

                    RepeatMode mode = RepeatMode.OFF;
                    ShuffleMode shuffleMode = getPlaylistMode();
                    tempPlaylist = Radio192061_PlaylistManager.getCurrentPlaylist();
                    if (tempPlaylist != null) {
                        playlist = tempPlaylist;
                        playlist.repeatMode = mode;
                        playlist.shuffleMode = shuffleMode;
                    }
                    else {
                        break updatePlaylist;
                    }

                    // Bring the service's playlist in line with the expanded one
                    syncPlaylist:
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.prepare();

                                if (!servicePlaylist.isSameObject(playlist)) {
                                    if (!servicePlaylist.matches(playlist)) {
                                        break syncPlaylist;
                                    }

                                    // Carry over the service's current track index
                                    int index = servicePlaylist.getCurrentIndex();
                                    if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            index = playlist.indexOf(currentItem);
                                            if (index == -1) {
                                                index = playlist.indexOfUri(currentItem.uri);
                                            }
                                        }
                                        else {
                                            index = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(index)) {
                                        playlist.setCurrentIndex(index);
                                    }
                                }

                                playlist.playbackState = audioService.getState();
                            }

                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    refreshList();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus and valueOf throws on an unknown name;
                // only ERROR_EXPANDING affects the UI.
                String text = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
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
     * Background pass over the playlist that reconciles the cache service's per-track records with
     * the files on disk and with the service's playback, returning whether any record changed so
     * onPostExecute can redraw the rows. It reads the activity's fields from the worker thread
     * through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192061 activity;

        @Override
        protected final Object doInBackground(Object[] arg) {
            boolean updateUI;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean deleteCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean theCurrentTrack = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no item of this list counts as current.
                    AudioItem currentlyPlaying = theCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int num = activity.playlist.size();
                    updateUI = false;

                    // Each loop also checks isCancelled, so a cancel from onStop ends the pass
                    // early.
                    for (int i = 0; (i < num) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isTheCurrentTrack = audioItem.isSameAs(currentlyPlaying);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Unmark a download whose file can't be confirmed on disk
                                if (cacheItem.downloaded && !(deleteCachedFiles && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updateUI = true;
                                }

                                CacheState itemStatus = cacheItem.state;

                                // With auto-download on, queued downloadable non-stream tracks are
                                // requested again without autoplay.
                                if (autoDownload && (itemStatus == CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                        activity.cacheService.requestDownload(audioItem.uri, false, false);
                                    }
                                }
                                else if (((itemStatus == CacheState.PLAYING) || (itemStatus == CacheState.STREAMING))
                                        && (!theCurrentTrack || !isTheCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (theCurrentTrack && isTheCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                        updateUI = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                        updateUI = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the downloaded marks are checked against the disk.
                    int num = activity.playlist.size();
                    updateUI = false;

                    for (int i = 0; (i < num) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(deleteCachedFiles && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                updateUI = true;
                            }
                        }
                    }
                }
            }
            else {
                updateUI = false;
            }

            return new Boolean(updateUI);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            boolean updateUI = ((Boolean) obj).booleanValue();

            // A cancelled task leaves the rows alone.
            if (!isCancelled()) {
                if (updateUI) {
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
}
