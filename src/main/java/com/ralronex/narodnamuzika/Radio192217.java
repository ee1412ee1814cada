/*
 * Shows a radio station's track list with play, pause and stop controls and drives a bound
 * AudioService, sending actions as startService intents and mirroring its broadcasts through
 * AudioServiceReceiver. An expandable playlist is loaded or expanded by
 * Radio192217_PlaylistManager and adopted by PlaylistManagerReceiver, which passes it on through
 * syncServicePlaylist; a fixed one is built straight from resource arrays. onStart binds the
 * service and registers the receivers, and onStop saves the playlist and undoes both.
 * Sound-setting actions carry pendingRequestType and pendingTrackIndex through the settings screen
 * and the storage permission, and track info flows from pendingTrackItem through a lookup task to
 * showTrackInfo.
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
 * The activity is the click listener for the control buttons and is passed to PlaylistAdapter in
 * refreshList as both track-click and context-menu listener, so a single instance receives every
 * button and list event.
 */
public class Radio192217 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;

    /**
     * One checker is shared by every instance; isParentReachable returns its answer for this
     * activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour of the music controls. It stays unchanged when onToolbarSwatchReady
     * reports -1.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It survives
     * recreation through SAVED_STATUS_TEXT and lets the Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers tell whether the no_track text is already shown.
     */
    private String statusText;

    /**
     * Set by audioConnection once the binder connects and cleared in onDestroy. Every use checks
     * for null, because clicks and broadcasts can arrive before the connection does.
     */
    private AudioService audioService;
    /**
     * Each receiver reference is non-null exactly while it is registered: onStart creates and
     * registers it only when null, and onStop unregisters and clears it, so a second onStart never
     * registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Toggled only by cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service taken from cacheConnection. While it is null, download and delete requests
     * fall back to startService intents addressed to AudioCacheService, and cancel and progress
     * reset are skipped.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background cache reconciliation task; onStop cancels and drops it so it does not outlive the
     * visible screen.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved while the dialog shows and reapplied after layout
     * by onPrepareDialog; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the info dialog, written by showTrackInfo and kept in instance state so a
     * recreated activity can show the same dialog; a null or empty section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a lookup is pending. It is parcelled into
     * instance state, and onCreate then reloads the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Stream address checked by isNewBadHtml: a stream whose uri equals it gets an empty result
     * instead of a new StreamInfoTask. Being volatile, a write from any thread is visible to
     * readers on other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * whether onRestart reloads or re-expands and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean playFirstOnConnect;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * The list's adapter is always a PlaylistAdapter, which playTrack and audioConnection cast to
     * directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, non-null only while the inflated menu keeps it; showRefreshAction
     * expands its action view and hideRefreshAction collapses it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * shows it then. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is on screen. Both ways of closing it clear the flag, so a
     * recreated activity does not reopen it.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. It is replaced by the manager's list on load or expand, and by
     * the service's own instance when the two match on connect.
     */
    private Playlist playlist;
    private CacheListener pendingLoad;
    /**
     * Lazily looked-up views. onStop clears trackTitleView and seekBar, so their next use looks
     * them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource index for the station name used in share text; -1 means not yet resolved, and
     * onCreate fills it from StationInfo.getIndex.
     */
    int fallbackNameRes = -1;
    /**
     * Pending sound request kept across the permission dialogs and the settings screen: type 1
     * ringtone, 2 notification, 3 alarm, with the playlist index. A value of -1 in either means
     * nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in each onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Colours for the control icons and texts; applyToolbarTheme overwrites both, so these initial
     * values last only until onCreate finishes.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBound is set by the connection callback; serviceBinding marks a bind in flight so
     * onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context menu: a false value keeps the matching item out of the menu and
     * makes onContextItemSelected ignore that group.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the toolbar share action is pinned to the toolbar or removed from the menu.
     */
    private boolean shareVisible = true;
    /**
     * Phase of the paused-time blink; the blink runnable flips it on every tick.
     */
    private boolean blinkOn = false;

    /**
     * Handler bound to the looper of the thread that constructs the activity; dialog changes and
     * the error toast are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int screenRotation = -1;

    /**
     * Negative positions are ignored; any other position goes to playTrack, which makes it current
     * and asks the service to play it.
     */
    @Override
    public void onTrackSelected(int position) {
        if ( position < 0 ) return;
        playTrack(position);
        Radio192217.eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's group id names the action and its item id carries the list position, which
     * onContextItemSelected reads back as the index: group 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position or missing playlist leaves the menu empty; the info item is added
        // only when the position holds an item.
        if ( playlist == null || !playlist.isValidIndex(position) ) return;
        AudioItem item = playlist.getItem(position);
        if ( item != null ) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a telephone-capable device, checked through
        // isCellularPhone.
        if ( ringtoneAllowed && isCellularPhone() ) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if ( notificationAllowed ) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if ( alarmAllowed ) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if ( shareAllowed ) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192217_activity_title);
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
        // Parent class names come from the activity_000_classes array resource.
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

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, the chain continues with the storage
     * permission; otherwise the pending request is dropped. The super call runs in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( pendingRequestType != -1 && pendingTrackIndex != -1 ) {
                    requestStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play pushes the shown playlist into the service and plays its current index, or 0 without a
     * playlist; pause and stop only send the matching action. Those three need a connected
     * service, while prev and next also work on the local list when the service is not on this
     * playlist.
     */
    @Override
    public void onClick(View v) {
        if ( v == null ) return;
        int id = v.getId();
        if ( id == R.id.play ) {
            if ( audioService == null ) return;
            audioService.setPlaylist(playlist);
            // Player type 3 is set on the service and also sent as the PLAYER_TYPE extra; every
            // service intent in this class uses that same value.
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            startService(intent);
            Radio192217.eventName();
            getActivityTitleForAnalytics();
        }
        else if ( id == R.id.pause ) {
            if ( audioService == null ) return;
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if ( id == R.id.stop ) {
            if ( audioService == null ) return;
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if ( id == R.id.prev ) {
            // With the service on this playlist the move goes through the service; otherwise only
            // the local current index moves and the list redraws to mark it.
            if ( isPlaybackActive() ) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if ( playlist != null ) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if ( id == R.id.next ) {
            if ( isPlaybackActive() ) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if ( playlist != null ) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if ( id == R.id.indicator_shuffle ) {
            // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a toast
            // naming the new state.
            Playlist.ShuffleMode currentMode = currentShuffleMode();
            if ( currentMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if ( id == R.id.indicator_repeat ) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. A missing playlist or mode
            // counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * The item id is the list position stored by onCreateTrackContextMenu and the group id selects
     * the action; an id of -1 or an unknown group goes to the super method. Groups 1 to 3 start
     * the sound-setting chain, 4 shares, 6 fetches info, 11 to 13 download or cancel through the
     * cache service, 14 to 18 control playback and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled=false;
        int index = item.getItemId();
        if ( index != -1 ) {
            handled = true;
            switch (item.getGroupId()) {
                case 1: {
                    if ( ringtoneAllowed ) {
                        // Writing system settings is checked first: when already allowed the
                        // storage permission step follows, otherwise the settings screen is
                        // requested and onActivityResult resumes the chain.
                        if ( canWriteSettings() ) {
                            requestStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                }
                    break;
                case 2: {
                    if ( notificationAllowed ) {
                        if ( canWriteSettings() ) {
                            requestStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                }
                    break;
                case 3: {
                    if ( alarmAllowed ) {
                        if ( canWriteSettings() ) {
                            requestStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                }
                    break;
                case 4: {
                    Intent sendIntent = null;
                    if ( shareAllowed ) {
                        // Share text comes from describeItem, with the station name as fallback; a
                        // missing playlist or item only shows a toast and sends nothing.
                        if ( playlist != null ) {
                            AudioItem audioItem = playlist.getItem(index);
                            if ( audioItem != null ) {
                                String text = describeItem(audioItem);
                                if ( text.length() == 0 ) {
                                    String appName = StationInfo.getName(this, fallbackNameRes);
                                    text = getString(R.string.listening_to, appName);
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
                        if ( sendIntent != null ) {
                            startActivity(sendIntent);
                        }
                    }
                }
                    break;
                case 6: {
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            // The item is parked in pendingTrackItem and the progress dialog
                            // shown; onPrepareDialog for that dialog starts the actual lookup.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                    break;
                case 11: {
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-stream items are queued. The third argument asks
                        // for playback once downloaded: true here, false for group 12. Without a
                        // bound cache service the request travels as a DOWNLOAD intent carrying
                        // the same uri and autoplay flag.
                        if ( audioItem != null && audioItem.isDownloadable() ) {
                            if ( !audioItem.kind.isStream() ) {
                                if ( audioCacheService != null ) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                Radio192217.eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                    break;
                case 12: {
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null && audioItem.isDownloadable() ) {
                            if ( !audioItem.kind.isStream() ) {
                                if ( audioCacheService != null ) {
                                    audioCacheService.requestDownload(audioItem.uri, false, false);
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
                }
                    break;
                case 13: {
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if ( playlist != null && audioCacheService != null ) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null ) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                    break;
                case 14: {
                    playTrack(index);
                    Radio192217.eventName();
                    getActivityTitleForAnalytics();
                }
                    break;
                case 15: {
                    playTrack(index);
                    Radio192217.eventName();
                    getActivityTitleForAnalytics();
                }
                    break;
                case 16: {
                    // Pause acts only when the service holds a list matching this one and the
                    // chosen index is its current track, so a menu opened on another row does not
                    // pause the playing track.
                    if ( audioService != null ) {
                        boolean currentTrack = false;
                        if ( playlist != null ) {
                            Playlist serviceList = audioService.getPlaylist();
                            if ( playlist.matches(serviceList) ) {
                                currentTrack = playlist.isCurrent(index);
                            }
                        }
                        if ( currentTrack ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                    break;
                case 17: {
                    if ( audioService != null ) {
                        boolean currentTrack = false;
                        if ( playlist != null ) {
                            Playlist serviceList = audioService.getPlaylist();
                            if ( playlist.matches(serviceList) ) {
                                currentTrack = playlist.isCurrent(index);
                            }
                        }
                        if ( currentTrack ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                    break;
                case 18: {
                    // For the service's current track, playback is reset and the cached progress
                    // set to 0; for any other track only the cached progress resets, and only with
                    // a bound cache service. The list redraws whenever something was reset.
                    if ( audioService != null && playlist != null ) {
                        boolean currentTrack = false;
                        Playlist serviceList = audioService.getPlaylist();
                        if ( playlist.matches(serviceList) ) {
                            currentTrack = playlist.isCurrent(index);
                        }
                        boolean refresh = false;
                        if ( currentTrack ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if ( audioCacheService != null ) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        }
                        else if ( audioCacheService != null ) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if ( refresh ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) adapter.notifyDataSetChanged();
                        }
                    }
                }
                    break;
                case 19: {
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes straight to the bound cache service, or as a DELETE
                            // intent with the uri when it is not bound.
                            if ( audioCacheService != null ) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                    break;
                default: {
                    handled = super.onContextItemSelected(item);
                }
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the control bar and list, restores saved state, then obtains a playlist: an
     * expandable one is requested from the manager with a staleness limit, a fixed one is built
     * from resource arrays at once, and while the manager is busy the result is left to
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192217_activity_title);
        // The stub receives the radio controls layout; with NO_ID the inflated view keeps the id
        // from its own layout. If inflation returns nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if ( stub.inflate() == null ) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not yet cached and gets this activity as click
        // listener, so onClick sees play, pause and stop.
        if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null ) playButton.setOnClickListener(this);
        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
        if ( pauseButton != null ) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean getTrackInfo = false;
        if ( fallbackNameRes == -1 ) {
            fallbackNameRes = StationInfo.getIndex(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            // A showing info dialog or a pending lookup both set getTrackInfo, which makes the
            // playlist request below use a maximum age of 0.
            getTrackInfo = showingTrackInfo;
            pendingTrackItem = savedInstanceState.getParcelable(SAVED_PENDING_TRACK_ITEM);
            if ( pendingTrackItem != null ) getTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // The restored title goes back to the view through setTrackTitle, which writes
            // statusText again.
            if ( statusText != null ) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }
        playFirstOnConnect = false;
        // Only when the manager is not already loading. An expandable playlist asks for the saved
        // copy no older than the limit: 0 when track info must be restored, else
        // DateUtils.DAY_IN_MILLIS, 86,400,000 ms. A fixed one is built from the four resource
        // arrays with repeat OFF and the current shuffle mode, then shown.
        if ( !Radio192217_PlaylistManager.isBusyLoading(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192217_track_types, R.array.Radio192217_track_files);
            if ( playlistExpandable ) {
                needRefreshAction = true;
                loadPlaylistIfStale(getTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                String folder = "Radio192217/radio_playlist_687175_236164_192217";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = folder;
                expander = expander.withResources(this, R.array.Radio192217_track_files, R.array.Radio192217_track_titles, R.array.Radio192217_track_descriptions, R.array.Radio192217_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // A load is in flight: on a fresh start the expandable flags are computed here because
            // no saved state holds them, and the spinner is shown when the manager is expanding.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192217_track_types, R.array.Radio192217_track_files);
                needRefreshAction = playlistExpandable;
            }
            if ( Radio192217_PlaylistManager.isExpanding(this) ) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ad = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ad);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if ( d != null ) {
            screenRotation = d.getRotation();
        }
        // -1 makes applyToolbarTheme take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * DIALOG_TRACK_INFO shows the info view with OK, and both OK and cancel clear
     * showingTrackInfo. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel
     * stops a running lookup, clears pendingTrackItem and removes the dialog so it is built afresh
     * next time. Other ids go to the super method.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch ( id ) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = null;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    /**
     * Share is pinned to the toolbar when shareVisible, else removed. The refresh item is kept
     * only when needRefreshAction, and a spinner requested before the menu existed
     * (progressPending) is shown now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if ( shareVisible ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( progressPending ) {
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
     * Cancelling the lookup and dropping pendingTrackItem and the service reference keeps late
     * callbacks from acting on a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the list position and playback state before re-expanding. Share text prefers
     * the service's now-playing text unless it equals no_track, plus the item uri when the item
     * shows uris; otherwise the local current item; otherwise the station name. Shuffle items
     * leave handled false, so the super method also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                Radio192217.eventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
                break;
            case R.id.share:
                String text = "";
                if ( audioService != null && audioService.hasTrack() ) {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.showsUri() ) {
                        if ( text.length() > 0 ) text += " ";
                        text += audioItem.uri;
                    }
                }
                else {
                    if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = describeItem(audioItem);
                    }
                }
                if ( text.length() == 0 ) {
                    String appName = StationInfo.getName(this, fallbackNameRes);
                    text = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * List position and playback state go to preferences on every pause, so refreshList can scroll
     * back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs each time a dialog is shown: fills the info dialog, or starts the lookup for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ( id == DIALOG_TRACK_INFO ) {
            if ( showingTrackInfo ) {
                // The title falls back to track_has_no_title. Each optional section, artist,
                // album, year, trackInfoShoutcast and description, shows heading, divider and text
                // only when its string is non-empty and hides all three otherwise.
                if ( trackInfoView != null ) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View viewLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if ( viewHeading != null ) viewHeading.setVisibility(View.VISIBLE);
                        if ( viewLine != null ) viewLine.setVisibility(View.VISIBLE);
                        if ( textView != null ) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( viewHeading != null ) viewHeading.setVisibility(View.GONE);
                        if ( viewLine != null ) viewLine.setVisibility(View.GONE);
                        if ( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewHeading = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if ( viewHeading != null ) viewHeading.setVisibility(View.VISIBLE);
                        if ( viewLine != null ) viewLine.setVisibility(View.VISIBLE);
                        if ( textView != null ) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( viewHeading != null ) viewHeading.setVisibility(View.GONE);
                        if ( viewLine != null ) viewLine.setVisibility(View.GONE);
                        if ( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewHeading = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if ( viewHeading != null ) viewHeading.setVisibility(View.VISIBLE);
                        if ( viewLine != null ) viewLine.setVisibility(View.VISIBLE);
                        if ( textView != null ) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( viewHeading != null ) viewHeading.setVisibility(View.GONE);
                        if ( viewLine != null ) viewLine.setVisibility(View.GONE);
                        if ( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if ( viewHeading != null ) viewHeading.setVisibility(View.VISIBLE);
                        if ( viewLine != null ) viewLine.setVisibility(View.VISIBLE);
                        if ( textView != null ) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( viewHeading != null ) viewHeading.setVisibility(View.GONE);
                        if ( viewLine != null ) viewLine.setVisibility(View.GONE);
                        if ( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewHeading = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if ( viewHeading != null ) viewHeading.setVisibility(View.VISIBLE);
                        if ( viewLine != null ) viewLine.setVisibility(View.VISIBLE);
                        if ( textView != null ) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs once the scroll view has laid
                                // out the new text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if ( viewHeading != null ) viewHeading.setVisibility(View.GONE);
                        if ( viewLine != null ) viewLine.setVisibility(View.GONE);
                        if ( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if ( id == DIALOG_GETTING_TRACK_INFO ) {
            // A stream uses StreamInfoTask unless its uri equals lastBadHtml, in which case an
            // empty result is shown at once; a local asset is opened from the APK assets; anything
            // else uses RemoteInfoTask. With no pending item an error runnable removes the dialog
            // and shows a toast.
            AudioItem pendingTrackItem = this.pendingTrackItem;
            if ( pendingTrackItem != null ) {
                if (pendingTrackItem.kind.isStream()) {
                    if ( isNewBadHtml(pendingTrackItem.uri) ) {
                        this.pendingTrackItem = pendingTrackItem;
                        PlaybackListener callback = new PlaybackListener(this, pendingTrackItem);
                        trackInfoTask = new StreamInfoTask(callback);
                        ((StreamInfoTask) trackInfoTask).execute(pendingTrackItem.uri);
                    }
                    else {
                        showTrackInfo(pendingTrackItem, TrackResult.empty());
                    }
                }
                else {
                    this.pendingTrackItem = pendingTrackItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, pendingTrackItem);
                    if ( pendingTrackItem.isLocalAsset() ) {
                        trackInfoTask = new AssetInfoTask(callback);
                        AssetFileDescriptor afd;
                        try {
                            String filename = pendingTrackItem.uri;
                            // An empty or missing folder leaves the uri as the asset path;
                            // otherwise it is joined under the folder, so folder "music" and uri
                            // "a.mp3" give "music/a.mp3".
                            if (playlist == null || playlist.folder == null || "".equals(playlist.folder)) {
                                // path to root of APK assets
                            } else {
                                filename = playlist.folder + "/" + filename;
                            }
                            afd = this.getAssets().openFd(filename);
                            ((AssetInfoTask) trackInfoTask).execute(afd);
                        } catch (IOException ex) {
                            // On failure the field is cleared, but the local variable still names
                            // the item for TrackInfoLoadedRunnable, posted through the handler.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if ( handler != null ) {
                                handler.post(new TrackInfoLoadedRunnable(this, pendingTrackItem));
                            }
                        }
                    }
                    else {
                        trackInfoTask = new RemoteInfoTask(callback);
                        ((RemoteInfoTask) trackInfoTask).execute(pendingTrackItem.uri);
                    }
                }
            }
            else {
                if ( handler != null ) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * The request code is the sound type passed to requestPermissions, 1 to 3, and the index comes
     * from pendingTrackIndex. Whatever the outcome, the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status from the manager triggers a fresh
     * expansion, and a SAVED one a reload of the saved copy if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Radio192217_PlaylistManager.readStatus(this);
            if ( playlistStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( playlistStatus == PlaylistStatus.SAVED ) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called so that we can set a flag telling whether we are retaining the configuration or not.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Cleared again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The dialog's scroll offset is read only while it shows;
     * otherwise no offset is written and restore falls back to 0. pendingTrackItem is written only
     * when present, so a missing key restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( pendingTrackItem != null ) outState.putParcelable(SAVED_PENDING_TRACK_ITEM, pendingTrackItem);
        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null ) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if ( view != null ) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS, progressPending);
        outState.putBoolean(SAVED_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * The bind is guarded by both flags so repeated starts or a bind in flight do not bind twice;
     * BIND_AUTO_CREATE creates the service when needed. Receivers are registered only when absent.
     * refreshPlaybackUi does nothing until the connection has set audioService.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if ( audioServiceReceiver == null ) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) registerReceiver(audioServiceReceiver, statusIntentFilter);
        }
        if ( ringtoneReceiver == null ) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) registerReceiver(ringtoneReceiver, statusIntentFilter);
        }
        if ( playlistReceiver == null ) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) registerReceiver(playlistReceiver, statusIntentFilter);
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving one.
        if ( playlistExpandable && !Radio192217_PlaylistManager.isBusySaving(this) ) {
            savePlaylist();
        }
        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if ( serviceBound ) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if ( audioServiceReceiver != null ) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if ( currentTimeView != null ) {
            currentTimeView.removeCallbacks(timeUpdater);
        }
        if ( seekBar != null ) {
            seekBar.removeCallbacks(timeUpdater);
        }
        if ( blinkTimer != null ) {
            blinkTimer.stop();
        }
        // Clearing trackTitleView makes the next refreshPlaybackUi rewrite the title, and seekBar
        // is looked up again when a Stopped broadcast needs it. Hiding the spinner also sets
        // progressPending to false.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no swatch colour: the controls keep their background and only the text colour
        // is reapplied.
        if ( toolbarColor != -1 ) {
            this.toolbarColor = toolbarColor;
            LinearLayout llControl = (LinearLayout) findViewById(R.id.music_controls);
            if ( llControl != null ) llControl.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The mode goes to both the activity's and the service's playlist, since they may be separate
     * instances, and is stored by its enum name under PLAYLIST_MODE, written synchronously by
     * commit. Menu callers pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if ( playlist != null ) playlist.shuffleMode = mode;
        Playlist serviceList = null;
        if ( audioService != null ) serviceList = audioService.getPlaylist();
        if ( serviceList != null ) serviceList.shuffleMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service takes the mode through setRepeatMode and
     * the key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if ( audioService != null ) audioService.setRepeatMode(mode);
        if ( playlist != null ) playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Builds "title (artist, album, year)" from only the non-empty parts, appends the uri when the
     * item shows uris, and uses the bare uri without a title. Title "Song", artist "A", no album
     * and year "1999" give "Song (A, 1999)". The text is always wrapped in listening_to, so a null
     * item yields that string around an empty text.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if ( audioItem != null ) {
            String title = audioItem.title;
            if ( title != null && title.length() > 0 ) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean needArtist = artist != null && artist.length() > 0;
                boolean needAlbum = album != null && album.length() > 0;
                boolean needYear = year != null && year.length() > 0;
                if ( needArtist || needAlbum || needYear ) {
                    String details = "(";
                    if ( needArtist ) {
                        details += artist;
                        if ( needAlbum ) {
                            details += ", " + album;
                        }
                        if ( needYear ) {
                            details += ", " + year;
                        }
                    }
                    else if ( needAlbum ) {
                        details += album;
                        if ( needYear ) {
                            details += ", " + year;
                        }
                    }
                    else if ( needYear ) {
                        details += year;
                    }
                    details += ")";
                    title += " " + details;
                }
                if ( audioItem.showsUri() ) {
                    if ( title.length() > 0 ) title += " ";
                    title += audioItem.uri;
                }
                text = title;
            }
            else {
                String address = audioItem.uri;
                if ( address != null && address.length() > 0 ) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    /**
     * Always yields "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * With -1 the text colour comes from the toolbar theme when that attribute resolves, else it
     * stays -1. tintColor is the theme's accent colour with the text colour as fallback. Play,
     * pause and stop icons are tinted with SRC_IN and the title and time texts recoloured.
     */
    private void applyToolbarTheme(int textColor) {
        if ( textColor == -1 ) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        this.textColor = textColor;
        this.tintColor = this.textColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if ( theme != 0 ) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if ( imageView != null ) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if ( imageView != null ) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if ( textView != null ) textView.setTextColor(this.textColor);
        textView = (TextView) findViewById(R.id.time_current);
        if ( textView != null ) textView.setTextColor(this.textColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if ( imageView != null ) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Registers a playlist built from the path and modes, without resource arrays, as the
     * manager's current list, then sends EXPAND with the four array ids and the JSON file name and
     * asks for a save afterwards. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        String pathname = "Radio192217/radio_playlist_687175_236164_192217";
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio192217_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = pathname;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass().getName();
        Radio192217_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192217_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192217_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192217_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192217_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192217_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.action.LOAD", null, this, Radio192217_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192217_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Only a phone type of NONE counts as non-phone; a missing TelephonyManager is treated as a
     * phone.
     */
    private boolean isCellularPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if ( manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
            result = false;
        }
        return result;
    }

    /**
     * Without the menu item the request is recorded in progressPending and carried out later by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Acts only when the service is on this playlist. The position, -1 when unknown, shows as
     * formatted time or "0:00". While playing, the timeUpdater chain restarts one second later;
     * removing it first keeps a single chain. The title is written only when trackTitleView was
     * cleared, as playTrack and onStop do.
     */
    private void refreshPlaybackUi() {
        if ( audioService != null ) {
            if ( isPlaybackActive() ) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(timeUpdater);
                        currentTimeView.postDelayed(timeUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service's playlist
     * matches it; most control updates depend on this.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Marks the index current, then, if the adapter has an item there and the service is
     * connected, pushes the playlist and sends PLAY with the index. Without a binding it binds
     * again with the same intent; with one it refreshes the controls at once.
     */
    private void playTrack(int trackIndex) {
        if ( playlist != null ) playlist.setCurrentIndex(trackIndex);
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ( adapter != null ) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    /**
     * The first call creates the PlaylistAdapter; later calls swap the playlist in. The list
     * scrolls to the listIndex saved by savePlaybackState, or 0. With playFirstOnConnect, track 0
     * starts only if the service is stopped, or paused on a different list, so an ongoing session
     * is not interrupted.
     */
    private void refreshList() {
        if ( recyclerView != null ) {
            if ( recyclerView.getAdapter() == null ) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192217));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if ( adapter != null ) adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                int index = prefs.getInt("listIndex", 0);
                if ( layoutManager != null ) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if ( playFirstOnConnect && playlist != null && audioService != null ) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !sameList) ) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    private void savePlaylist() {
        // The playlist reaches the manager through its static current playlist, set before SAVE is
        // sent; the intent carries only the file name.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.action.SAVE", null, this,Radio192217_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192217_playlist.json");
        Radio192217_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track and state
    private void syncServicePlaylist(Playlist newList) {
        // When the service already holds the activity's own playlist object, only the playback
        // state is copied. A non-matching service list returns early and keeps its list. For a
        // match the service index is kept if its item is the playing one; otherwise the playing
        // item is searched in newList by identity, then by uri. Example: service index 3 holds
        // another item and the playing one sits at 5 in newList, so 5 becomes current.
        if ( audioService != null && newList != null ) {
            Playlist serviceList = audioService.getPlaylist();
            if ( serviceList != null ) {
                Playlist.prepare();
                if ( !serviceList.isSameObject(playlist) ) {
                    if ( !serviceList.matches(newList) ) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if ( index == -1 || !AudioItem.sameTrack(serviceList.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if ( currentTrack != null ) {
                            index = newList.indexOf(currentTrack);
                            if ( index == -1 ) {
                                index = newList.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if ( newList.isValidIndex(index) ) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before being set on the
                // service.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Priority: the shown playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none, under listIndex, plus the playback state
     * name and current index when a playlist exists, in this activity's own preferences.
     */
    private void savePlaybackState() {
        if ( layoutManager != null ) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", itemIndex);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The type doubles as permission request code, which onRequestPermissionsResult switches on.
     * If storage writing is not granted, a rationale dialog comes first when the platform asks for
     * one; OK requests the permission, while cancel, back or another button clears the pending
     * request. If already granted the sound is set at once and the request cleared.
     */
    private void requestStoragePermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch ( id ) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192217.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request, then on OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult handles. Cancel, back or another button clear the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent;
                switch ( id ) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package scheme tells the settings screen which app's permission to
                        // show.
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * statusText is updated even when the view is absent, so saved state can restore the text
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }
    /**
     * Exactly one of play and pause is visible; pause shows only when playing is requested and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean showPlaying) {
        boolean playing = showPlaying && isPlaybackActive();
        if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null ) {
            if ( playing ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
        if ( pauseButton != null ) {
            if ( playing ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, in which case the stream gets an empty
     * result instead of a new lookup.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the pending lookup at once, then on the handler removes the progress dialog and
     * builds the info fields. A null or empty result keeps the plain title and blanks the stream
     * section; otherwise the song title follows after two line breaks and the stream section lists
     * status, listener counts and bitrate, one per line. Artist, album and year are blanked so
     * those sections hide, and the dialog opens at scroll 0.
     */
    void showTrackInfo(final AudioItem track, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A nonzero status reads as online, zero as offline.
                        trackInfoShoutcast = ((result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator) +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Both buttons share confirmListener, which tells them apart by the button id; dismissing
     * without a button calls cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * so is a ringtone on a device that is not a phone; each refusal toasts the sound type's name.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtoneType(int index, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            if ( playlist != null ) {
                AudioItem audioItem = null;
                if ( playlist.isValidIndex(index) ) {
                    audioItem = playlist.getItem(index);
                }
                if ( audioItem != null ) {
                    boolean shouldExit = false;
                    if ( audioItem.kind.isStream() ) {
                        shouldExit = true;
                        String typeName = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if ( !isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                        shouldExit = true;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    if ( !shouldExit ) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            String typeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone);
                break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Reusing one Toast means quick mode changes replace the shown text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; the two must stay
     * distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys used by onSaveInstanceState and onCreate; both sides must read and write through
     * the same constant.
     */
    private static final String SAVED_PENDING_TRACK_ITEM = "GettingTrackInfo";

    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";

    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String SAVED_START_PROGRESS = "StartProgressWhenActionReady";

    private static final String SAVED_NEED_REFRESH = "NeedRefreshAction";

    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Each tick flips the time view between visible and invisible so a paused position blinks. It
     * starts on pause, and play, prepare and stop each stop it and force the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if ( currentTimeView != null ) {
                if ( blinkOn ) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    }
    );

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Records the binding and refreshes the controls, starting the blink when the service is
        // paused on this playlist. A non-empty matching service list replaces the activity's own
        // so both share current index and state; an empty or missing one receives the activity's
        // playlist. A non-empty list for another playlist is left alone.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ( audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( blinkTimer != null ) blinkTimer.start();
            }
            if ( playlist != null && audioService != null ) {
                Playlist serviceList = audioService.getPlaylist();
                if ( serviceList != null && serviceList.size() != 0 ) {
                    boolean sameList = playlist.matches(serviceList);
                    if ( sameList ) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending first-track request is served once the service is known.
                if ( playFirstOnConnect ) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing serviceBound makes the next playTrack bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service opens this screen's data file, and context-menu
            // requests go to it directly from then on.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile("Radio192217_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Shows the service position every second while it plays and stops re-posting once it does
     * not, ending the chain. The seek bar, when present, carries the chain and the progress;
     * otherwise the time view does.
     */
    private Runnable timeUpdater = new Runnable() {
        public void run() {
            if ( audioService != null ) {
                if (seekBar != null) {
                    int duration = audioService.getPosition();
                    if ( duration != -1 ) {
                        seekBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        seekBar.setProgress(duration);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(timeUpdater, 1000);
                    }
                } else {
                    int duration = audioService.getPosition();
                    if ( duration != -1 ) {
                        setTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) currentTimeView.postDelayed(timeUpdater, 1000);
                }
            }
        }
    };


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is on this playlist. STATE_CHANGED
            // switches the controls by state and redraws the list; POSITION_CHANGED shows the sent
            // position; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message as
            // title.
            if ( isPlaybackActive() ) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    RecyclerView.Adapter adapter;
                    switch (state) {
                        // Paused shows the play button and blinks the time; Playing and Preparing
                        // show pause and stop the blink, Preparing also resetting time to "0:00"
                        // and retitling.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                        }
                        break;
                        case Playing: {
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                        case Preparing: {
                            if ( audioService != null ) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ( seekBar != null ) seekBar.setProgress(0);
                            setTimeText("0:00");
                        }
                        break;
                        // Stopped resets progress and time, shows play, stops the blink and clears
                        // the title unless it already reads no_track.
                        case Stopped: {
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // The list redraws after every state change so rows reflect the new playback
                    // state.
                    adapter = recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if ( seekBar != null ) {
                        int duration = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        int duration = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(duration));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped any other text is blanked unless
                    // no_track is already showing.
                    if ( nowPlaying == null || nowPlaying.length() == 0 ) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    // A missing error message leaves the title unchanged.
                    if ( errorMessage != null ) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            }
            else if ( "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // sameList is computed before the playlist is replaced and is true when the
                // service has no playlist or one matching the old list. The manager's list is
                // adopted with repeat OFF and the current shuffle mode, synced to the service,
                // shown, saved back and handed to the service if sameList; controls refresh and
                // blinking resumes when paused.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist tempList = Radio192217_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else if ( "com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // With no saved copy, the playlist is expanded from the resource arrays.
                expandPlaylist();
            }
            else if ( "com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same adoption as PLAYLIST_LOADED, without the save or blink; the spinner is
                // hidden whether or not a list arrived.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist tempList = Radio192217_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ( "com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            }
            else if ( "com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // Of the error statuses only ERROR_EXPANDING hides the spinner.
                String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with files and playback,
     * returning whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio192217 activity;

        protected void onCancelled() {
        }

        protected Object doInBackground(Object... params) {
            boolean changed = false;
            if ( activity.playlist != null && activity.audioCacheService != null ) {
                // With caching enabled, a downloaded entry whose file is missing is marked not
                // downloaded; with it disabled the flag is left as is.
                boolean notInLibrary = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i=0; i<count; i++) {
                        if ( isCancelled() ) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean exists = cacheItem.downloaded;
                                if ( exists ) {
                                    File file = null;
                                    if (notInLibrary && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        file = new File(activity.audioCacheService.getPath(uri));
                                    }
                                    if (!notInLibrary || (file != null && file.exists())) {
                                    }
                                    else {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on, skipping
                                // streams and undownloadable items; PLAYING or STREAMING entries
                                // that are not the service's current track are reset to STOPPED.
                                if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isDownloadable() && !item.kind.isStream() ) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the service's list gets STREAMING or PLAYING
                            // while playing and PAUSED while paused; a stopped service changes
                            // nothing here.
                            if ( sameList && isCurrent ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if ( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i=0; i<count; i++) {
                        if ( isCancelled() ) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean exists = cacheItem.downloaded;
                                if ( exists ) {
                                    File file = null;
                                    if (notInLibrary && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        file = new File(activity.audioCacheService.getPath(uri));
                                    }
                                    if (!notInLibrary || (file != null && file.exists())) {
                                    }
                                    else {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if ( activity.playlist != null ) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return new Boolean(changed);
        }

        /**
         * Redraws only when the task was not cancelled and something changed.
         */
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ( !isCancelled() && changed ) {
                if ( activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Posted when the lookup dialog is prepared without a pending item; it removes the progress
     * dialog and toasts unable_to_get_track_info, holding the activity until it runs.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio192217 radio;

        TrackInfoErrorRunnable(final Radio192217 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(this.radio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
