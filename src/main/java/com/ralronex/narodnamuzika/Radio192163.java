/*
 * Shows one station's playlist in a RecyclerView and controls playback by sending play, pause,
 * stop, previous and next intents to a bound AudioService, whose broadcasts then update the title,
 * elapsed time, seek bar and play/pause buttons. Without expansion the playlist is built at once
 * from string-array resources; an expandable playlist is loaded, expanded and saved through
 * Radio192163_PlaylistManager, which answers with broadcasts that replace the activity's playlist
 * and pass it to the service. onStart binds the service and registers three receivers, and onStop
 * unbinds, unregisters them and stops the progress and blink callbacks, so the two methods must
 * stay paired. A long press on a row opens a context menu whose group id picks the action and
 * whose item id carries the track index. Track details are fetched in the background behind a
 * progress dialog and shown in a managed dialog whose text survives recreation through the saved
 * instance state.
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

public class Radio192163
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    // Static constants
    private static final int SAVE_PERMISSION_REQUEST = 1;
    /**
     * Because this code equals SAVE_PERMISSION_REQUEST, the SAVE_RINGTONE case in
     * prepareSaveWithPermission and the SAVE_PERMISSION case in onRequestPermissionsResult handle
     * the same request, and both map it to RingtoneManager.TYPE_RINGTONE. Codes 1, 2 and 3 are
     * passed to ActivityCompat.requestPermissions and read back to choose the sound type.
     */
    private static final int SAVE_RINGTONE_PERMISSION_REQUEST = 1; // same as SAVE_PERMISSION_REQUEST
    private static final int SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int SAVE_ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches it and resumes the pending save. It differs from the runtime
     * permission codes 1 to 3, so the two result paths never mix.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog; showing the
     * progress dialog starts the lookup, and the info dialog displays the trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Context menu group ids. onCreateTrackContextMenu puts the action in the group id and the
     * track index in the item id, and onContextItemSelected switches on the group, so the values
     * must stay distinct from each other.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_IN_BACKGROUND = 14;
    private static final int CONTEXT_MENU_PLAY_IN_FOREGROUND = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_UNPLAY = 18;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_DELETE_CACHE = 19;
    /**
     * Position value returned by AudioService.getPosition when no time has elapsed; the UI shows
     * 0:00 for it instead of formatting it.
     */
    private static final int NO_TIME_ELAPSED = -1;
    /**
     * File name sent with the LOAD, EXPAND and SAVE requests, so all three work on the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio192163_playlist.json";
    /**
     * The cache service opens this file as soon as it connects.
     */
    private static final String CACHE_FILENAME = "Radio192163_cache.dat";

    // Private fields
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
    private static boolean sAutoplayEnabled = true;
    /**
     * The station index, looked up from StationInfo once in onCreate; share text uses its name
     * when a track gives no text of its own.
     */
    int themeIndex = -1; // -1 means not set yet
    /**
     * Last toolbar swatch color that was not -1; onToolbarSwatchReady paints it behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Copy of the text last given to setTrackTitle. It is saved in the instance state, and it is
     * compared with R.string.no_track to decide whether a stop or a new now-playing text clears
     * the title.
     */
    private String statusText;
    /**
     * A save that is waiting on a permission: request code 1 to 3 and track index, both -1 when
     * nothing is waiting. prepareSaveWithPermission and requestWriteSettingsPermission set them,
     * and they go back to -1 once the request is resolved, declined or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, which only replaces its text before each show.
     */
    private Toast toast = null;
    /**
     * Starting tint for the player controls until applyToolbarColors sets textColor and
     * controlColor from the theme or the toolbar swatch.
     */
    private int textColor = -536870913;
    private int controlColor = -536870913;

    // Audio service
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Service instance taken from the binder's serviceReference; it is null before the first
     * connection and after onDestroy, so callers guard it with a null check or with
     * isPlayingThisPlaylist, which checks it.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Keeps onStart from binding a second time while a bind is still pending; onStop clears it
     * together with the unbind, and playTrack sets it when it binds.
     */
    private boolean serviceStartRequested = false;
    private boolean pendingPlaylistSync; // playlist needs to be synced with audioService in
//                                           serviceConnection
    private boolean retainingInstance;

    // Audio Cache Service related
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop so no pass keeps running after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog related
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState saves it, a posted scrollTo in
     * onPrepareDialog restores it, and each new track resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog; onPrepareDialog hides the heading, rule line and text
     * of any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // track info task state retention fields
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup and, in pendingTrackInfoItem, the item being looked up. The item is
     * parcelled into the saved state so that a recreated progress dialog starts the lookup again.
     * Every result path, a cancel of the progress dialog and onDestroy set the task back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text kept from a stream lookup that failed with ERROR_HTTP or ERROR_NO_STATUS. isNewHtml
     * compares a stream URI with it, and on a match onPrepareDialog shows an empty result instead
     * of starting another lookup.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; OK and cancel clear it. It is saved in the instance state,
     * and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Set when the track resources mark the playlist as expandable. Such a playlist is loaded,
     * expanded and saved through Radio192163_PlaylistManager and gets the refresh action in the
     * toolbar.
     */
    private boolean playlistExpandable;

    // Playlist fields
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose action view is expanded to show progress; it is null before the options
     * menu is built and when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh indicator that came before the menu existed;
     * onCreateOptionsMenu acts on it later, and it is saved across recreation.
     */
    private boolean refreshProgressVisible;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Playlist shown in the list. When it matches the service's playlist it may be replaced by the
     * service's own instance, so that the list and the player share one current index.
     */
    private Playlist playlist;

    // audioplayer fields
    private CacheListener cacheListener;
    /**
     * Views found on first use. onStop sets seekBar and trackTitleView to null, so they are looked
     * up again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // settings fields
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    // time remaining / Now Playing field
    private boolean blinkVisible = false;

    // other fields
    private final Handler mainHandler = new Handler();

    // tracks if device was rotated
    private int lastRotation = -1;

    // Audio Player
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Keeps the service from the binder, refreshes the controls and reconciles the playlists.
        // A service with no playlist or an empty one receives this playlist with autoplay switched
        // off. A service whose playlist matches passes its own instance to the activity and the
        // adapter, so both follow one current index. A service playing some other playlist is left
        // as it is, and the activity keeps its own copy.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // blink if this playlist is paused in the service
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Restarts the blink for a playback that was already paused when this bind
                // happened.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // sync playlist with audio service
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // The service has nothing queued, so this playlist is handed over with player type
                // 3 and autoplay off.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the service's instance, instead of pushing ours, keeps the
                    // service's current index and playback state.
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.setPlaylist(
                                    audioServicePlaylist
                            );
                        }
                    }
                }
                // A playlist waiting to be synced starts from its first track once the service is
                // available.
                if (pendingPlaylistSync) {
                    playTrack(0);
                    pendingPlaylistSync = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    // Caching
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Takes the cache service from the binder and opens CACHE_FILENAME at once; a disconnect
        // clears the flag and drops cacheListener.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };
    /**
     * Each tick flips the elapsed-time label between shown and hidden; at Paused it blinks, and at
     * Preparing, Playing and Stopped it stops.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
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
            }
    );
    /**
     * Polls the service once a second while it plays. It moves the seek bar when there is one,
     * otherwise only the time text, and reposts itself on whichever view exists. It stops
     * rescheduling as soon as isPlaying() returns false, so updatePlaybackUi posts it again when
     * playback resumes.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of NO_TIME_ELAPSED shows as 0:00 instead of being formatted.
                    if (position != NO_TIME_ELAPSED) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar only the label changes. setCurrentTimeText looks up
                    // currentTimeView first, so the repost below runs on the view that was found.
                    int position = audioService.getPosition();
                    if (position != NO_TIME_ELAPSED) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Row taps arrive here with the track index; negative indexes are ignored and any other index
     * plays that track.
     */
    @Override
    public void onTrackSelected(int itemIndex) {
        if (itemIndex >= 0) {
            playTrack(itemIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry stores its action as the group id and the
     * track index as the item id, and onContextItemSelected reads both back. A missing playlist or
     * an invalid index leaves the menu empty. Track info is added only when the item exists, and
     * ringtone also needs hasPhoneService().
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem audioItem = playlist.getItem(itemIndex);

                if (audioItem != null) {
                    // header
                    menu.setHeaderTitle(audioItem.title);

                    // track info
                    menu.add(
                            CONTEXT_MENU_TRACK_INFO,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_track_info
                    );
                } else {
                    // With no item at this index the menu gets a generic title and no track info
                    // entry, but the sound and share entries are still added.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // set as ringtone
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    // Ringtone needs both the switch and a phone radio, because hasPhoneService
                    // reports false for PHONE_TYPE_NONE.
                    menu.add(
                            CONTEXT_MENU_SET_RINGTONE,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_ringtone
                    );
                }

                // set as notification sound
                if (notificationMenuEnabled) {
                    menu.add(
                            CONTEXT_MENU_SET_NOTIFICATION_SOUND,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_notification_sound
                    );
                }

                // set as alarm sound
                if (alarmMenuEnabled) {
                    menu.add(
                            CONTEXT_MENU_SET_ALARM_SOUND,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_alarm_sound
                    );
                }

                // share
                if (shareMenuEnabled) {
                    menu.add(
                            CONTEXT_MENU_SHARE,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_share
                    );
                }

            }
        }
    }

    /**
     * Title and type reported to analytics by the base activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192163_activity_title);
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
     * The parent screen is reachable when sParentHelper finds it for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Runs on return from the system write-settings screen. If the permission now holds and a save
     * is waiting, the flow moves on to the storage permission step; otherwise the waiting save is
     * dropped. Every result, this code included, is then passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if we were granted the WRITE_SETTINGS permission, handle the pending save
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    prepareSaveWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                // reset temporary fields
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        // call super for handing other activity results to the default method
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls by view id. Play hands this playlist to the service and sends a
     * play intent with the playlist's current index, or 0 without a playlist. Previous and next go
     * to the service only when it is playing this playlist; otherwise they just move the local
     * current index and redraw the rows. The shuffle and repeat indicators cycle the modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Commands go out through startService, not direct calls, so the service is
                    // started as well as bound and the unbind in onStop does not tear it down.
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    intent.putExtra(
                            "com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0
                    );
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else {
                    // Nothing from this playlist is playing, so only the highlighted track moves;
                    // the next Play starts from it through TRACK_INDEX.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any value other than SEQUENTIAL, null
                // included, switches to SEQUENTIAL.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or a null mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                }
            }
        }
    }

    /**
     * Reads the action from the group id and the track index from the item id, both set in
     * onCreateTrackContextMenu; an item id of -1 goes straight to super. Every recognised group
     * returns true even when its guards skip the action, so the base class never receives these
     * ids.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int contextMenuSelection = item.getGroupId();
            switch (contextMenuSelection) {
                // Stores the item and shows the progress dialog. The lookup starts in
                // onPrepareDialog, which runs each time that dialog is shown.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    return true;
                // Writing a system sound needs the write-settings grant first. With it the flow
                // goes on to the storage permission; without it the user is sent to the settings
                // screen and onActivityResult resumes the save.
                case CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            prepareSaveWithPermission(SAVE_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(SAVE_PERMISSION_REQUEST, itemId);
                        }
                    }
                    return true;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            prepareSaveWithPermission(SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
                        }
                    }
                    return true;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            prepareSaveWithPermission(SAVE_ALARM_SOUND_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(SAVE_ALARM_SOUND_PERMISSION_REQUEST, itemId);
                        }
                    }
                    return true;
                // The text comes from describeItem; if it is empty the station name from
                // StationInfo is used inside listening_to. A missing playlist or item shows an
                // error toast and nothing is shared.
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareString = describeItem(audioItem);
                                if (shareString.length() == 0) {
                                    String theme = StationInfo.getName(this, themeIndex);
                                    shareString = getString(R.string.listening_to, theme);
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    return true;
                // Foreground and background play both go through playTrack; no other difference
                // follows from the group.
                case CONTEXT_MENU_PLAY_IN_FOREGROUND:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXT_MENU_PLAY_IN_BACKGROUND:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the service holds a matching playlist and the index
                // is playable, so they cannot touch another playlist's playback.
                case CONTEXT_MENU_PAUSE:
                    if (
                            audioService != null
                                    && playlist != null
                                    && playlist.matches(audioService.getPlaylist())
                                    && playlist.isPlayable(itemId)
                            ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                )
                        );
                    }
                    return true;
                case CONTEXT_MENU_STOP:
                    if (
                            audioService != null
                                    && playlist != null
                                    && playlist.matches(audioService.getPlaylist())
                                    && playlist.isPlayable(itemId)
                            ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                )
                        );
                    }
                    return true;
                // When the service is on this playlist, its playback is reset and the item's cache
                // progress set to 0; for any other playlist only the cache progress is cleared,
                // and only if the cache service is connected. Rows are redrawn only after one of
                // these changes.
                case CONTEXT_MENU_UNPLAY:
                    if (audioService != null && playlist != null) {
                        boolean updateUi = false;
                        if (
                                playlist.matches(audioService.getPlaylist())
                                        && playlist.isPlayable(itemId)
                                ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updateUi = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                updateUi = true;
                            }
                        }
                        if (updateUi) {
                            RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                            if (rvAdapter != null) {
                                rvAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Only downloadable items that are not streams are queued. With a connected cache
                // service the request goes to it directly; otherwise a DOWNLOAD intent starts the
                // service with the URI and AUTOPLAY set to true.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.kind.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(item2.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    return true;
                // Same as download and play, except that the intent path sends AUTOPLAY false and
                // no analytics names are read.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.kind.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(item2.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                // Needs a connected cache service; unlike download and delete there is no intent
                // to fall back on.
                case CONTEXT_MENU_CANCEL_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Deletes through the connected service, or through a DELETE intent carrying the
                // URI when it is not connected.
                case CONTEXT_MENU_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons, sets up the list and restores
     * the track info and refresh state. It then either asks the playlist manager for a stored
     * playlist (expandable case) or builds the playlist from the string-array resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192163_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            // The stub is hidden when inflating it yields no view.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // play button
        if (playButton == null) {
            // Each button is looked up only if not yet known and gets this activity as its click
            // listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // set the recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not change
        // the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // look up the theme index once
        if (themeIndex == -1) {
            // -1 means not yet looked up, so StationInfo is asked only once per instance.
            themeIndex = StationInfo.getIndex(this);
        }

        // restore state related to the track info dialog and the playlist
        boolean needToRecreateDialog = false;
        // Restores the values written in onSaveInstanceState; the key names here must match the
        // ones used there.
        if (savedInstanceState != null) {
            // track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog marks the dialog for recreation, which also
            // changes the playlist age passed below.
            if (pendingTrackInfoItem != null || showingTrackInfo) {
                needToRecreateDialog = true;
            }

            // track info fields
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // scroll position for track info dialog
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // status text
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on the control strip right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refresh action in toolbar
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // With refreshProgressVisible restored, a refresh still running across recreation
            // shows its indicator once the menu is rebuilt.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // handle the case where playlist was not loaded by service and needs to be loaded
        pendingPlaylistSync = false;
        // While the manager is loading, its broadcast will deliver the playlist, so no new request
        // is made here.
        if (!Radio192163_PlaylistManager.isLoading(this)) {
            // check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio192163_track_types,
                    R.array.Radio192163_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // A stored playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms old is requested
                // normally; while a track info dialog is being recreated, 0 is sent instead.
                long maxAge = 0;
                if (
                        !needToRecreateDialog
                                && !showingTrackInfo
                ) {
                    maxAge = 24 * 60 * 60 * 1000; // 24 hours
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the playlist is built at once from the resources. On a
                // fresh instance both playlist and audioService are still null here, so
                // getPlaylistMode returns SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192163/radio_playlist_687175_236164_192163";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Radio192163_track_files,
                        R.array.Radio192163_track_titles,
                        R.array.Radio192163_track_descriptions,
                        R.array.Radio192163_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start expandability is worked out again; after recreation the restored
            // flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio192163_track_types,
                        R.array.Radio192163_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is already running shows the refresh indicator, which is recorded
            // for later if the menu does not exist yet.
            if (Radio192163_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // handle volume buttons independent of whether media is currently playing on this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ad banner
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // set lastRotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The default display's rotation is kept in lastRotation when a display is available.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // set the toolbar color initially
        applyToolbarColors(-1);
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills it each time it is shown. The info
     * dialog keeps trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its
     * views, and both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(Radio192163.this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null
                );
                dialog = new android.support.v7.app.AlertDialog.Builder(Radio192163.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(Radio192163.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next show creates and prepares it again. With no task, nothing is
                // done here.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is either kept as an always-shown toolbar icon or removed. Refresh stays only when
     * needRefreshAction is set, and a refresh indicator requested earlier is shown now that the
     * item exists. Without refresh, refreshMenuItem is set to null so the indicator calls do
     * nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu. This adds items to the action bar if it is present.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // setup the refresh action view
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference.
     */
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

    /**
     * Handles the toolbar and overflow items; share, refresh, goto, stop and the repeat items with
     * a playlist return true here, and everything else falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:

                // get text to share
                String shareString = "";
                // With a track in the service, the share text is listening_to with the now-playing
                // text (skipped when empty or equal to no_track), followed by the item URI when
                // showsUri() holds.
                if (audioService != null && audioService.hasTrack()) {
                    // build share string for current track
                    String trackTitle = audioService.getNowPlayingText();
                    if (
                            trackTitle != null
                                    && trackTitle.length() > 0
                                    && !trackTitle.equals(getString(R.string.no_track))
                            ) {
                        shareString = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.showsUri()) {
                            if (shareString.length() > 0) {
                                shareString = shareString + " ";
                            }
                            shareString = shareString + audioItem.uri;
                        }
                    }
                } else {
                    // use currently selected list entry to build share string
                    if (playlist != null) {
                        // Without a service track, the playlist's current entry is described,
                        // unless no entry is current (-1).
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            shareString = describeItem(audioItem);
                        }
                    }
                }
                // An empty text falls back to listening_to with the station name.
                if (shareString.length() == 0) {
                    String theme = StationInfo.getName(Radio192163.this, themeIndex);
                    shareString = getString(R.string.listening_to, theme);
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(share);

                return true;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList can scroll back to it when
                // the expanded playlist arrives.
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items return true only when a playlist exists; without one they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            // Only a toast is shown for this item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // Returns true whether or not a service is available to stop.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                    return true;
                }
                return true;
        }

        // fall back onto the implementation of the base class
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state on each pause and marks the instance as not being
     * retained.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // save scroll position
        savePosition();

        retainingInstance = false;
    }

    /**
     * For TRACK_INFO_DIALOG, fills each section from the trackInfo fields and hides the heading,
     * rule and text of a value that is null or empty. For TRACK_INFO_PROGRESS_DIALOG, starts the
     * lookup for pendingTrackInfoItem: streams go to StreamInfoTask unless the URI matches
     * lastBadHtml, local assets to AssetInfoTask through an asset file descriptor, and other files
     * to RemoteInfoTask. This runs on every show, so a managed progress dialog shown again after
     * recreation starts the lookup once more.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows track_has_no_title instead of an empty line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // set the artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, stream status and description all follow the same rule: a
                // non-empty value shows heading, rule line and text, and otherwise all three are
                // GONE.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                // set the album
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

                // set the year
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

                // set the shoutcast info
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

                // set the extra description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // scroll to previous scroll position after dialog is shown
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // trackInfoScrollY is 0 for a new track and the saved offset after
                            // recreation.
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
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Copied into a final local so the callbacks keep the item after pendingTrackInfoItem
            // is cleared.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.kind.isStream()) {
                    // A stream URI that matches the last failure skips the network lookup and
                    // shows an empty result at once.
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        // look up live stream track title
                        StreamInfoTask.ResultListener trackInfoListener = new StreamInfoTask.ResultListener() {
                            // On success the task and pending item are cleared, the progress
                            // dialog is removed, and showTrackInfo builds the fields from the
                            // result and opens the info dialog.
                            @Override
                            public void onResult(final TrackResult result) {
                                // remove progress dialog
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                                // show track info dialog
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only failure codes -3 and -1 keep the returned text as the last
                                // bad HTML; all others are ignored.
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                                // remove progress dialog
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // The removal and the toast are posted to mainHandler, so they run
                                // on the main thread whichever thread delivers the error.
                                if (mainHandler != null) {
                                    mainHandler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                                    Toast.makeText(Radio192163.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                    );
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        // A stream whose URI matches the stored failure shows only its title and
                        // description.
                        showTrackInfo(
                                audioItem,
                                TrackResult.empty()
                        );
                    }
                } else {
                    // look up track info from the file's tags
                    pendingTrackInfoItem = audioItem;
                    // Tag lookup: the listener fills the fields from the file tags and opens the
                    // info dialog itself.
                    final AudioItem finalAudioItem = audioItem;
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // remove progress dialog
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                            // show track info dialog; with no track info the artist, album and
                            // year fields are cleared, so values from an earlier track never show
                            trackInfoTitle = finalAudioItem.title;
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
                            trackInfoDescription = finalAudioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    String assetPath;
                    // The asset path is the item URI, prefixed by the playlist folder when one is
                    // set; for example, folder "music" and URI "track.mp3" open "music/track.mp3".
                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask inTrackInfoTask =
                                new AssetInfoTask(trackInfoListener);
                        trackInfoTask = inTrackInfoTask;
                        try {
                            assetPath = audioItem.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            inTrackInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(
                                                        finalAudioItem,
                                                        TrackResult.empty()
                                                );
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        // Anything that is neither a stream nor a local asset is looked up by URI
                        // in the background.
                        RemoteInfoTask remoteInfoTask =
                                new RemoteInfoTask(trackInfoListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed in a posted runnable
                // instead of inside this callback.
                if (mainHandler != null) {
                    mainHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                }
                            }
                    );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps codes 1, 2 and 3 to ringtone, notification and alarm and calls setAsSound for
     * pendingItemId only when the first result is granted. The pending state is cleared in every
     * case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SAVE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SAVE_ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset pending state
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * For an expandable playlist, syncs again with the manager: status EXPANDED starts a new
     * expansion, and status SAVED loads the stored copy if it is at most 24 hours old. The ad
     * banner is resumed only in this branch.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // refresh the list if needed
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status =
                    Radio192163_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(maxAge);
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

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's live scroll offset is copied
     * into trackInfoScrollY first, so the dialog reopens where it was left.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save the state
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read only while the dialog is showing; otherwise the stored field value is
        // kept and written with the other fields.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // track info fields
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // refresh progress
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // playlist is expandable
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // status text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start cycle and registers receivers for service state,
     * ringtone results and playlist manager events. Each receiver is created only if the previous
     * one was released in onStop, and the controls are refreshed at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // reset mode when resuming
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding uses BIND_AUTO_CREATE with a START action, and onServiceConnected finishes the
        // setup; serviceStartRequested blocks a second bind while this one is pending.
        if (!serviceBound) {
            if (!serviceStartRequested) {
                serviceStartRequested = true;
                Intent intent = new Intent(
                        "com.ralronex.narodnamuzika.audio.action.START",
                        null,
                        this,
                        AudioService.class
                );
                // The same player type 3 is given to the service on every bind and play command.
                intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // register audioservice receiver if needed
        if (audioReceiver == null) {
            // The actions here must match the ones tested in AudioServiceReceiver, which ignores
            // TRACK_CHANGED.
            IntentFilter iFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            iFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, iFilter);
            }
        }

        // register ringtone receiver if needed
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        // register Radio192163_PlaylistManager receiver if needed
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // set appearance of the player controls
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds and clears serviceStartRequested so the next onStart binds again,
     * unregisters all three receivers, and stops the progress and blink callbacks.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save playlist
        if (playlistExpandable) {
            // Saving here keeps the stored copy current for the load done on the next start or
            // restart.
            if (!Radio192163_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bind flag and the request flag are cleared together, otherwise the next onStart
        // would skip binding.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // unregister the broadcast receiver if needed
        if (audioReceiver != null) {
            this.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // unregister the RingtoneReceiver if needed
        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister the Radio192163_PlaylistManager receiver if needed
        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // clear references
        trackTitleView = null;
        // With trackTitleView set to null, the next updatePlaybackUi after reconnecting writes the
        // title again from the service.
        seekBar = null;

        // hide the refresh indicator
        hideRefreshIndicator();
    }

    /**
     * Paints the control strip with the toolbar color unless it is -1, then tints the controls
     * with the toolbar text color through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // apply color to the player controls
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles playlist manager broadcasts. LOADED and EXPANDED both take the manager's current
     * playlist, set repeat to OFF, keep the current shuffle mode, carry the service's position
     * over and redraw the list; LOADED also saves the playlist and restarts the paused blink, and
     * EXPANDED hides the refresh indicator. NOT_LOADED falls back to expanding, and an ERROR whose
     * status is ERROR_EXPANDING hides the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // compare to audio service playlist if any
                boolean syncWithService = false;
                // Decided before playlist is replaced: sync when the service has no playlist or
                // when its playlist matches the old one. For example, a service with a null
                // playlist gives true, a service on another station gives false, and no service
                // gives false.
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null && !audioServicePlaylist.matches(playlist)) {
                        syncWithService = false;
                    } else {
                        syncWithService = true;
                    }
                }

                // get shuffle and repeat mode information
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still reads the old playlist here, so the shuffle mode survives
                // the reload.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // get the loaded playlist from the singleton
                Playlist loadPlaylist = Radio192163_PlaylistManager.getCurrentPlaylist();
                if (loadPlaylist != null) {
                    // The manager's static current playlist is the one just loaded; a null one
                    // leaves the screen unchanged.
                    playlist = loadPlaylist;

                    // set the repeat mode
                    playlist.repeatMode = repeatMode;

                    // set shuffle mode
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and state into the new playlist and
                    // hands it to the service.
                    syncAudioServicePlaylist(playlist);

                    // update the list
                    refreshList();

                    // save the received playlist
                    savePlaylist();

                    // Handing over again with player type 3 applies only when the earlier check
                    // allowed it.
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action
            )) {
                // ask service to expand the playlist
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // compare to audio service playlist if any
                boolean syncWithService = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null && !audioServicePlaylist.matches(playlist)) {
                        syncWithService = false;
                    } else {
                        syncWithService = true;
                    }
                }

                // get shuffle and repeat mode information
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // get the loaded playlist from the singleton
                Playlist loadPlaylist = Radio192163_PlaylistManager.getCurrentPlaylist();
                if (loadPlaylist != null) {
                    playlist = loadPlaylist;

                    // set the repeat mode
                    playlist.repeatMode = repeatMode;

                    // set shuffle mode
                    playlist.shuffleMode = shuffleMode;

                    syncAudioServicePlaylist(playlist);

                    // update the list
                    refreshList();

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator is hidden even when no playlist came back.
                hideRefreshIndicator();
            } else if (!"com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra(
                                "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS"
                        );
                // The STATUS extra must hold an exact PlaylistStatus name, since Enum.valueOf
                // throws IllegalArgumentException for any other.
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(
                                    statusString
                            );
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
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

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED sets the
     * buttons, the blink and the time for each state and then redraws the rows; POSITION_CHANGED
     * moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateStr =
                            intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold an exact PlaybackState name for valueOf to
                    // succeed.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(playbackStateStr);
                    switch (state) {
                        // Preparing shows the service's title, the pause button, a steady label
                        // and a reset position of 0:00.
                        case Preparing:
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
                        // Playing goes through updatePlaybackUi, which reposts the once-a-second
                        // progress polling.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and starts the blink; the label keeps the
                        // paused position.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped looks the seek bar up again, since onStop sets it to null,
                        // resets it and the time to 0, and stops the blink with the label left
                        // visible.
                        case Stopped:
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
                            // The title is cleared unless it already reads no_track or was never
                            // set.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their playing markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position comes from the SEEK_POSITION extra, with 0 when it is missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.ralronex.narodnamuzika.extra.SEEK_POSITION",
                                0
                        );

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra(
                                "com.ralronex.narodnamuzika.extra.SEEK_POSITION",
                                0
                        );
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text shows no_track. While the service is stopped, new text
                    // becomes empty unless the title is null or already reads no_track; for
                    // example, a stopped player showing a track name clears it, but one showing
                    // no_track takes the new text.
                    if (newText != null && newText.length() != 0) {
                        if (
                                audioService != null
                                        && audioService.getState()
                                        == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))
                                ) {
                            newText = "";
                        }
                    } else {
                        newText = getString(R.string.no_track);
                    }
                    setTrackTitle(newText);
                } else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast shows its message as the title when one is present;
                    // TRACK_CHANGED changes nothing here.
                    String errorMessage =
                            intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the disk and the
     * player, stopping early when cancelled; onPostExecute redraws the rows if anything changed.
     * The activity field must be set before execute, because doInBackground reads everything
     * through it.
     */
    final class CacheSyncTask extends
            AsyncTask<Void, Void, Boolean> {
        Radio192163 activity;

        @Override
        protected Boolean doInBackground(Void... parameters) {
            boolean updated;
            // Nothing is checked without both a playlist and a cache service, and the result is
            // then false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // When the service's playlist matches, its current item is compared with each row;
                // otherwise an empty item is used so no row counts as current.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist()
                    );
                    AudioItem currentItem = null;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentMatch = item.isSameAs(currentItem);

                            // if item exists in cache but file was deleted, update item to
                            // downloaded = false
                            if (activity.audioCacheService.hasItem(uri)) {
                                // A downloaded record's file is checked only when autoDelete is
                                // on; otherwise fileExists stays false, and a false value clears
                                // the downloaded flag.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (autoDelete && activity.audioCacheService != null) {
                                        // get the cached file
                                        if (uri != null && uri.length() > 0) {
                                            File file = new File(
                                                    activity.audioCacheService.getPath(uri)
                                            );
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED items are requested again when auto-download is on and
                                // the item is downloadable and not a stream. A PLAYING or
                                // STREAMING record that is not the service's current item is set
                                // to STOPPED, and other states are left alone.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(
                                                item.uri,
                                                false, false);
                                    }
                                } else if (
                                        (status != CacheItem.CacheState.PLAYING)
                                                && (status != CacheItem.CacheState.STREAMING)
                                        ) {
                                    // item is not playing or streaming: skip update
                                } else if (!playingThisPlaylist || !currentMatch) {
                                    activity.audioCacheService.setStatus(
                                            uri,
                                            CacheItem.CacheState.STOPPED
                                    );
                                    updated = true;
                                }
                            }

                            // update playback status if currently playing this playlist
                            if (playingThisPlaylist && currentMatch) {
                                // The current item becomes STREAMING or PLAYING while the service
                                // plays and PAUSED while it is paused; a stopped service leaves
                                // its status as it is.
                                boolean isPlaying = activity.audioService.isPlaying();
                                if (isPlaying) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        activity.audioCacheService.setStatus(
                                                uri,
                                                CacheItem.CacheState.STREAMING
                                        );
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                uri,
                                                CacheItem.CacheState.PLAYING
                                        );
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            uri,
                                            CacheItem.CacheState.PAUSED
                                    );
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked; playback states are
                    // not touched.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // if item exists in cache but file was deleted, update item to
                            // downloaded = false
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (autoDelete && activity.audioCacheService != null) {
                                        // get the cached file
                                        if (uri != null && uri.length() > 0) {
                                            File file = new File(
                                                    activity.audioCacheService.getPath(uri)
                                            );
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // With either side missing nothing is checked and the result is false.
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                updated = false;
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only for a pass that changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated) {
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
     * A newColor of -1 reads the text color from the theme that R.attr.toolbar_theme points to,
     * and leaves it as it is when that attribute does not resolve; any other value is used
     * directly. controlColor starts as that text color and becomes the theme's accent color when
     * the theme resolves. The play, pause and stop buttons get a SRC_IN tint of the text color,
     * and the title and time texts take it as their color.
     */
    private void applyToolbarColors(int newColor) {
        if (newColor == -1) {
            int dummyResId = ThemeUtils.resolveAttr(
                    this,
                    R.attr.toolbar_theme
            );
            if (dummyResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
                        this,
                        dummyResId
                ));
            }
        } else {
            textColor = newColor;
        }

        // text color is given, apply to buttons
        controlColor = textColor;
        // The attribute is resolved again here, so controlColor is still set from the theme when
        // newColor was given directly.
        int dummyResId = ThemeUtils.resolveAttr(
                this,
                R.attr.toolbar_theme
        );
        if (dummyResId != 0) {

            controlColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(
                            this,
                            dummyResId
                    ),
                    textColor
            );
        }

        // apply colors
        ImageView lSkipButton = (ImageView) findViewById(
                R.id.play
        );
        // Despite the variable names, these views are the play, pause and stop buttons, looked up
        // by id.
        if (lSkipButton != null) {
            lSkipButton.setColorFilter(
                    textColor,
                    android.graphics.PorterDuff.Mode.SRC_IN
            );
        }
        ImageView rSkipButton = (ImageView) findViewById(
                R.id.pause
        );
        if (rSkipButton != null) {
            rSkipButton.setColorFilter(
                    textColor,
                    android.graphics.PorterDuff.Mode.SRC_IN
            );
        }
        TextView titleView = (TextView) findViewById(
                R.id.track_title
        );
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(
                R.id.time_current
        );
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(textColor);
        }
        ImageView pauseButton = (ImageView) findViewById(
                R.id.stop
        );
        if (pauseButton != null) {
            pauseButton.setColorFilter(
                    textColor,
                    android.graphics.PorterDuff.Mode.SRC_IN
            );
        }
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so the result is true; from M
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return retval;
    }

    /**
     * True for any non-null value that differs from lastBadHtml; null always counts as not new.
     */
    private boolean isNewHtml(String newHtml) {
        boolean newValue = false;
        if ((newHtml != null) && (!newHtml.equals(lastBadHtml))) {
            newValue = true;
        }
        return newValue;
    }

    /**
     * False when the service or the playlist is missing; otherwise Playlist.matches decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * "Radio" in lower case followed by "_event" gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Names the sound type for toasts; any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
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
     * Puts a playlist built from the path, source, modes and class name into the manager's static
     * slot, then starts EXPAND with the resource array ids and the file name. SAVE_AFTER_EXPANDING
     * asks the manager to store the result, and the answer comes back as PLAYLIST_EXPANDED or
     * ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {

        // start the Radio192163_PlaylistManager
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192163.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio192163_PlaylistManager.class
        );

        // add the playlist to determine what to expand
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same path and settings as the non-expandable build in onCreate.
        expander.path = "Radio192163/radio_playlist_687175_236164_192163";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        // This playlist travels through the manager's static current playlist, not through the
        // intent.
        Radio192163_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192163_track_files
        );
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192163_track_titles
        );
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192163_track_descriptions
        );
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192163_track_types
        );
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );
        // Shows the refresh indicator right away, or records it for when the menu is built.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIndicator();
    }

    /**
     * Builds the title, then the artist, album and year that are present inside parentheses joined
     * by ", ", then the URI when showsUri() holds; an item with no title gives just its URI. For
     * example, title "Song", artist "A" and year "1990" give "Song (A, 1990)". The result always
     * goes through R.string.listening_to, even when it is empty, and a null item gives
     * listening_to with an empty text.
     */
    private String describeItem(AudioItem audioItem) {
        String shareString = "";
        if (audioItem != null) {
            shareString = audioItem.title;
            if (shareString != null && shareString.length() > 0) {
                // add info
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean addArtist = (artist != null && artist.length() > 0);
                boolean addAlbum = (album != null && album.length() > 0);
                boolean addYear = (year != null && year.length() > 0);
                if (addArtist || addAlbum || addYear) {
                    shareString = shareString + " (";
                    if (addArtist) {
                        shareString = shareString + artist;
                        if (addAlbum) {
                            shareString = shareString + ", " + album;
                        }
                        if (addYear) {
                            shareString = shareString + ", " + year;
                        }
                    } else if (addAlbum) {
                        shareString = shareString + album;
                        if (addYear) {
                            shareString = shareString + ", " + year;
                        }
                    } else if (addYear) {
                        shareString = shareString + year;
                    }
                    shareString = shareString + ")";
                }

                // append uri for stream type
                if (audioItem.showsUri()) {
                    // A space separates the URI from any text before it.
                    if (shareString.length() > 0) {
                        shareString = shareString + " ";
                    }
                    shareString = shareString + audioItem.uri;
                }
            } else {
                // use uri
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareString = audioItem.uri;
                } else {
                    shareString = "";
                }
            }
        }
        // The empty-text fallbacks of the callers check this formatted string.
        return getString(R.string.listening_to, shareString);
    }

    /**
     * The mode comes from the playlist first, then from the service, then SEQUENTIAL. A playlist
     * whose mode is null returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                // use playlist mode
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // use audio service playlist mode
                shuffleMode = audioService.getShuffleMode();
            } else {
                // fall back to default playlist mode
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as having no phone; a missing
     * manager counts as having one.
     */
    private boolean hasPhoneService() {
        boolean retval = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            retval = false;
        }
        return retval;
    }

    /**
     * Collapses the refresh action view when it exists and always clears the indicator request
     * that is waiting.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressVisible = false;
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192163.PlaylistManager.action.LOAD",
                null,
                this,
                Radio192163_PlaylistManager.class
        );
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );
        this.startService(intent);
    }

    /**
     * Moves the playlist's current index and takes the item from the adapter. When both the item
     * and the service exist, the service gets this playlist and a play intent for that index;
     * otherwise nothing plays. If the service is not bound, it is bound with the same intent;
     * otherwise the controls refresh now.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        // The item is taken from the adapter, so no adapter means no item and nothing plays.
        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (recyclerViewAdapter != null) {
            audioItem = recyclerViewAdapter.getItem(itemIndex);
        }

        // play the item if audioService is available
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent audioIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            audioIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", itemIndex);
            startService(audioIntent);
            // Setting trackTitleView to null makes the next updatePlaybackUi write the new title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(
                        audioIntent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE
                );
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Second permission step, after write-settings: WRITE_EXTERNAL_STORAGE. Without it, a
     * rationale dialog is shown first when the platform asks for one, otherwise the permission is
     * requested directly, and the answer arrives in onRequestPermissionsResult. With it,
     * setAsSound runs at once and the waiting state is cleared.
     */
    private void prepareSaveWithPermission(int requestCode, int itemId) {

        // set pending request information
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read when the button is clicked, so
                                        // a cleared value of -1 would be sent as is.
                                        ActivityCompat.requestPermissions(
                                                Radio192163.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // Code 1 covers both ringtone constants, since they are equal.
            switch (requestCode) {
                case SAVE_RINGTONE_PERMISSION_REQUEST:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SAVE_ALARM_SOUND_PERMISSION_REQUEST:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, then scrolls to the listIndex saved
     * by savePosition, or 0 when nothing is saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio192163
                    ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex =
                        sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A waiting sync plays the first track when the service is preparing, or when it is
            // paused on a different playlist, and the flag is then cleared.
            if (pendingPlaylistSync && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (
                        audioService.isPreparing()
                                || audioService.isPaused()
                                && !playingThisPlaylist
                        ) {
                    // play first item
                    playTrack(0);
                }
                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * Records the waiting save, then after confirmation opens ACTION_MANAGE_WRITE_SETTINGS for
     * this package; the result comes back to onActivityResult under code 50. Negative, any other
     * button and cancel all clear the waiting state.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemId) {
        // set pending request information
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI tells the settings screen which app to show.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * The playlist goes through the manager's static slot, and only the file name travels in the
     * intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192163.PlaylistManager.action.SAVE",
                null,
                this,
                Radio192163_PlaylistManager.class
        );
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio192163_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, in this activity's preferences,
     * plus the playback state name and current index when a playlist exists. commit writes
     * synchronously before returning.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name()
                        );
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setAsSound(int itemId, int ringtoneType) {
        // make sure external storage is available
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Without mounted external storage nothing is set and a toast names the sound type.
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(itemId)) {
                audioItem = playlist.getItem(itemId);

            }
            if (audioItem != null) {
                // notify user if the sound cannot be set
                if (audioItem.kind.isStream()) {
                    // Live streams cannot become sounds, and the ringtone also needs a phone
                    // radio; each case ends with a toast.
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)
                            ),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }


                // SetRingtoneService gets the item, the playlist folder and the sound type; its
                // outcome comes back as a RINGTONE_SET or ERROR broadcast.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra(
                        "com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder
                );
                intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();

            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up on first use, and skips the update when the view is not found.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Sets the shuffle mode on both the activity's and the service's playlist and stores its name
     * as PLAYLIST_MODE. shuffleMode must not be null, since its name() is stored. The toast shows
     * only for a non-empty message, so menu callers pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String displayMessage) {
        // set playlist mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // set audioService playlist mode
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        // save shuffle mode to shared preferences
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        // The preferences file name is shared with the repeat mode below.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                String value = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", value);
                editor.commit();
            }
        }

        // show toast for selected shuffle mode if needed
        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    /**
     * Sets the repeat mode in the service and in the playlist and stores its name as REPEAT_MODE;
     * repeatMode must not be null for name().
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayMessage) {
        // notify service, if any
        if (audioService != null) {
            // set the new repeat mode in audio service
            audioService.setRepeatMode(repeatMode);
        }

        // set the new repeat mode
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // save repeat mode in shared preferences
        SharedPreferences preferences =
                getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String value = repeatMode.name();
                editor.putString("REPEAT_MODE", value);
                editor.commit();
            }
        }

        // show toast for selected repeat mode if needed
        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    /**
     * Always updates statusText, even when the title view cannot be found.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancel goes
     * to its own listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Expands the action view now if the item exists; otherwise it records refreshProgressVisible,
     * which onCreateOptionsMenu replays.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressVisible = false;
        } else {
            refreshProgressVisible = true;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    // show toast
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service and carries the service's current track over to it. If the
     * service holds a playlist that is neither the activity's current object nor a match for
     * newPlaylist, it returns without changes. Otherwise the service's index is reused while it
     * still points at the service's current item; else the item is searched in newPlaylist by
     * item, then by URI. A valid result becomes newPlaylist's index, and newPlaylist takes the
     * service's playback state.
     */
    private void syncAudioServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.isSameObject(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // For example, service index 4 that still holds the current item keeps 4; if
                    // that item now sits at 6 in the new list, indexOf finds 6; if it cannot be
                    // found, the index stays -1 and newPlaylist keeps its own.
                    if (
                            currentIndex == -1
                                    || !AudioItem.sameTrack(
                                    audioServicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem()
                            )
                            ) {
                        // find current item in newPlaylist by item and uri
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // set the final playback state for playlist
                newPlaylist.playbackState = audioService.getState();
            }

            // sync playlist with audioService
            audioService.setPlaylist(newPlaylist);
            // Reached also when the service had no playlist, so the new one is handed over without
            // any carry-over.
            audioService.playerType = 3;
        }
    }

    /**
     * Shows pause and hides play only when the player is playing and the service is on this
     * playlist; otherwise the reverse. For example, while another station plays, the play button
     * stays visible here.
     */
    private void updatePlayPauseButtons(boolean playersIsPlaying) {
        boolean playing = playersIsPlaying && isPlayingThisPlaylist();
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

    /**
     * Acts only while the service is on this playlist. It writes the title only when
     * trackTitleView is null, sets the time from the service position or 0:00, and while playing
     * reposts the progress polling after removing any earlier post, so one copy runs at a time.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != NO_TIME_ELAPSED) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Removing before posting keeps repeated calls from stacking several polling
                    // loops.
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Clears the lookup state, then on the main thread removes the progress dialog, builds the
     * title and stream status from a result other than the empty one, clears artist, album and
     * year, and opens the info dialog at scroll 0. For example, item "Radio X" with song title
     * "Song" gives "Radio X", a blank line, then "Song".
     */
    void showTrackInfo(
            final AudioItem item,
            final TrackResult result
    ) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // remove progress dialog
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                            if (result != null && result != TrackResult.empty()) {
                                String newLine = System.getProperty("line.separator");
                                if (result.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + newLine
                                            + newLine + result.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // A nonzero status reads as online and 0 as offline; current and
                                // unique listeners, peak, maximum and bitrate follow, one per
                                // line.
                                trackInfoShoutcast = (result.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)
                                )
                                        + newLine + getString(
                                        R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners
                                )
                                        + newLine + getString(
                                        R.string.metadata_peak_listeners,
                                        result.peakListeners
                                )
                                        + newLine + getString(
                                        R.string.metadata_max_listeners,
                                        result.maxListeners
                                )
                                        + newLine + getString(
                                        R.string.metadata_bitrate,
                                        result.bitrate
                                );
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            // reset scroll position to top
                            trackInfoScrollY = 0;

                            // show the dialog
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);

                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

}
