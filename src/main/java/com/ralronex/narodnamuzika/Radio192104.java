/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls. The controls work a
 * bound AudioService by sending it intents through startService. The playlist is either built
 * straight from resource arrays or loaded and expanded by Radio192104_PlaylistManager. The manager
 * reports back by broadcast to PlaylistManagerReceiver, while AudioServiceReceiver updates the
 * title, time, seek bar and buttons, but only while the shown playlist matches the service's. A
 * track's context menu offers sharing, track info dialogs filled by background tasks, cache
 * actions, and setting the track as ringtone, notification or alarm sound through a permission
 * flow that keeps pendingPermissionType and pendingTrackIndex across dialogs and results.
 * Receivers and the service binding are set up in onStart and released in onStop.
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
import android.content.res.Resources;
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
 * Activity that serves as the adapter's track click and context-menu listener and as the click
 * listener for the control buttons. Most of its state lives in fields that onSaveInstanceState
 * writes to the bundle and onCreate reads back.
 */
public class Radio192104 extends AndromoActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener, View.OnClickListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recycler;

    /**
     * The last text passed to setTrackTitleText, kept even when the title view is missing. It is
     * saved and restored with the instance, and the receiver compares it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;

    /**
     * True when Playlist.isExpandable says the track arrays need expanding. In that case the
     * playlist comes from the playlist manager service, onStop saves it, and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. When true, onServiceConnected and refreshPlaylistView start track 0 and
     * then reset it to false, so autoplay happens at most once.
     */
    private boolean autoPlayOnConnect;

    private Playlist playlist;
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound turns true in onServiceConnected. serviceStarting marks a bind request in
     * flight, so onStart does not bind twice; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    private AudioServiceReceiver audioServiceReceiver;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Toggled on each BlinkTimer run, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    final Handler handler = new Handler();
    /**
     * The runnable does nothing until currentTimeView has been looked up by setCurrentTimeText.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
    });

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheListener cacheSession;

    /**
     * -1 means not yet chosen; onCreate fills it from StationInfo.getIndex. The share code uses it
     * to get the station name when no other share text is available.
     */
    int themeIndex = -1;

    private View trackInfoView;
    /**
     * showingTrackInfo is true while dialog 2 is up and is cleared by its OK button or by
     * cancelling. trackInfoScrollY is the description scroll offset, carried across recreation
     * through the bundle.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Texts shown by dialog 2. They are filled by fillTrackInfo or by the metadata listener in
     * onPrepareDialog, and saved to the bundle so a recreated dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before showDialog(3), read in
     * onPrepareDialog, and cleared when the result arrives or the progress dialog is cancelled. It
     * is saved as a parcelable so that a restore knows a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * isNewSource treats a stream uri equal to this value as already seen; onPrepareDialog then
     * shows the dialog with an empty result instead of starting a StreamInfoTask. It is kept in
     * the bundle under LAST_HTML.
     */
    volatile String lastBad7Html;

    /**
     * refreshItem is the toolbar refresh item and stays null until the menu exists.
     * refreshInProgress records a spin request made before then, which onCreateOptionsMenu
     * replays. needRefresh decides whether the refresh item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean needRefresh;

    /**
     * Overwritten in onStart with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    protected LinearLayoutManager layoutManager;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * These flags gate both the context-menu entries and their handlers: with ringtone,
     * notification and alarm false, only share and track info appear. shareActionEnabled also
     * decides whether the toolbar share item is kept.
     */
    private boolean notificationMenuEnabled = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means no save is pending. requestPermissionAndSave and requestWriteSettingsAndSave set
     * these values, and every end of the flow (granted, denied, cancelled) puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private CacheCleanupTask cacheTask;

    private Toast toast = null;

    private static boolean firstLaunch = true;

    /**
     * Both start at DEFAULT_COLOR until applyToolbarTheme resolves them from the toolbar theme or
     * from the swatch colour.
     */
    private int defaultTextColor = DEFAULT_COLOR;
    private int themeTextColor = DEFAULT_COLOR;
    private int toolbarColor;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * A negative index, such as a click with no adapter position, is ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id encodes the track index;
     * onContextItemSelected decodes both. Invalid indexes get no menu, the track info entry needs
     * a non-null item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as the track
     * index. An id of -1 and unknown groups go to the base class; every listed group reports the
     * item as handled even when its flag blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int index = item.getItemId();

        if (index != -1) {
            boolean canWriteSettings;
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // On Android 6.0 and later, the system-settings write permission must come
                        // first. Without it, requestWriteSettingsAndSave opens the settings
                        // screen, and onActivityResult resumes with the storage permission step.
                        canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestPermissionAndSave(Permission.RINGTONE, index);
                        } else {
                            requestWriteSettingsAndSave(Permission.RINGTONE, index);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestPermissionAndSave(Permission.NOTIFICATION, index);
                        } else {
                            requestWriteSettingsAndSave(Permission.NOTIFICATION, index);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestPermissionAndSave(Permission.ALARM, index);
                        } else {
                            requestWriteSettingsAndSave(Permission.ALARM, index);
                        }
                    }
                    break;

                case 4: // share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // If the built text is empty, the share falls back to the station
                                // name for themeIndex.
                                String intentText = buildNowPlayingText(audioItem);
                                if (intentText.length() == 0) {
                                    intentText = getString(R.string.listening_to, StationInfo.getName(this, themeIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, intentText);
                            } else {
                                Toast.makeText(Radio192104.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio192104.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // pendingItem carries the item into onPrepareDialog(3), which starts
                            // the background fetch; the progress dialog stays up until a result
                            // posts dialog 2.
                            audioItem.kind.isStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Streams and items that are not downloadable are skipped. When the cache
                        // service is not bound, the same request goes out as a DOWNLOAD intent
                        // with AUTOPLAY true, the counterpart of the third requestDownload
                        // argument.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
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

                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same as download-and-play, except that autoplay is false on both paths.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // play
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // replay
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Pause only acts when this screen's playlist is the one in the service
                        // and the index is playable. Autoplay is turned off before the pause is
                        // sent.
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        if (samePlaylist && playlist.isPlayable(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        if (samePlaylist && playlist.isPlayable(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // mark as not played
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        // When the service plays this playlist, its playback is reset too;
                        // otherwise only the cached progress is zeroed. In both cases the list is
                        // redrawn so the row shows the cleared position.
                        if (samePlaylist && playlist.isPlayable(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // When the cache service is not bound, a DELETE intent carrying the
                            // item's uri reaches the same cache service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Request code 50 is the one requestWriteSettingsAndSave uses for the system settings screen,
     * so the result code is ignored and the permission is checked again. If writing is now allowed
     * and a save is pending, the flow goes on to the storage permission step; otherwise the
     * pending save is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSave(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop always go through the service as intents. Previous and next go to the
     * service only when it plays this playlist; otherwise they just move this playlist's current
     * index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before the play intent, and the intent
                    // carries the current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. A toast confirms the new state.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's current repeat mode.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and
                // ALL_TRACKS goes back to OFF, each with its own toast.
                switch (mode) {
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
     * Background pass that brings each playlist item's cache record into line with the files on
     * disk and the service's state. doInBackground returns a Boolean telling whether anything
     * changed, and onPostExecute redraws the list on the UI thread unless the task was cancelled,
     * for example by onStop. radio is the activity whose fields are read.
     */
    final class CacheCleanupTask extends AsyncTask<Object, Void, Object> {
        Radio192104 radio;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean refresh = false;

            // Without both a playlist and a cache service nothing is checked, and the result is
            // false.
            if (radio.playlist != null && radio.cacheService != null) {

                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's item, and the samePlaylist guard
                    // further down keeps status updates off this playlist.
                    AudioItem currentItem = samePlaylist ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = radio.playlist.size();
                    // Checking isCancelled on each iteration lets onStop stop a long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean same = item.isSameAs(currentItem);

                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                // The downloaded flag is cleared when caching is off or the file
                                // is gone. For example, with caching off, keepCache is false, so
                                // every downloaded record is reset whether or not its file exists.
                                if (cacheItem.downloaded && !(keepCache && radio.cachedFileExists(uri))) {
                                    // the item is marked as downloaded but its file is gone
                                    radio.cacheService.setDownloaded(uri, false);
                                    refresh = true;
                                }

                                CacheItem.CacheState phaseNeeded = cacheItem.state;
                                // QUEUED items are requested again only when auto-download is on.
                                // A PLAYING or STREAMING record belongs only to the service's
                                // current track, so for any other item it becomes STOPPED.
                                if (queueDownloads && phaseNeeded == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        radio.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (phaseNeeded == CacheItem.CacheState.PLAYING || phaseNeeded == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !same) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service. A stopped service leaves the record as the previous
                            // checks set it.
                            if (samePlaylist && same) {
                                // it's the same track
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service, only the downloaded-flag check runs; playback
                    // states are left alone.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(keepCache && radio.cachedFileExists(uri))) {
                                    // the item is marked as downloaded but its file is gone
                                    radio.cacheService.setDownloaded(uri, false);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean refresh = (Boolean)result;

            if (!isCancelled()) {
                if (refresh.booleanValue()) {
                    if (radio.recycler != null) {
                        RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, and then picks how to get the playlist:
     * build it from resources, ask the manager to load or expand it, or wait for a load or expand
     * already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192104_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);

            // With NO_ID the inflated layout keeps its own root id instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StationInfo.getIndex(this);
        }

        boolean deep = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(LAST_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // deep is true when a track info fetch or dialog is being restored; that changes the
            // max age passed to loadPlaylist.
            deep = pendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        autoPlayOnConnect = false;

        // check whether any playlist is being loaded or expanded
        boolean isWorking = Radio192104_PlaylistManager.isLoadingOrExpanding(this);
        if (!isWorking) {
            // Asked only when the manager is idle, so a running load or expand is not started a
            // second time.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192104_track_types, R.array.Radio192104_track_files);

            if(playlistExpandable) {
                needRefresh = true;

                // load the playlist in the background, expanding it if necessary
                boolean forceExpand = !showingTrackInfo && !deep;
                // Normally the playlist file may be up to one day old (86,400,000 ms). While a
                // track info dialog is being restored, 0 is passed instead.
                long maxAgeMilliseconds = forceExpand ? DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Arrays that need no expansion are built in place with repeat OFF and the current
                // shuffle mode, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192104/radio_playlist_687175_236164_192104";
                builder = builder.withResources(this, R.array.Radio192104_track_files, R.array.Radio192104_track_titles, R.array.Radio192104_track_descriptions, R.array.Radio192104_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, restored flags are kept. On a fresh start they are
            // recomputed, and the spinner shows when an expand is running; its broadcast ends the
            // spin.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192104_track_types, R.array.Radio192104_track_files);
                needRefresh = playlistExpandable;
            }

            boolean isExpanding = Radio192104_PlaylistManager.isExpanding(this);

            if (isExpanding) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the text colour from the toolbar theme instead of a
        // swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView so that onPrepareDialog and
     * onSaveInstanceState can reach its views. Dialog 3 is an indeterminate progress dialog;
     * cancelling it stops the running task and removes the dialog, so the next showDialog(3)
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3: // progress while the track info is being loaded
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Share is forced into the toolbar or removed. Refresh is kept only when needRefresh is set,
     * and a spin requested before the menu existed is replayed once refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The info task is cancelled and the references are dropped so that no late result touches
     * this destroyed instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * The share text prefers the service's now-playing text, then the local current item, then the
     * station name. For example, if the now-playing text equals the no_track string and the item
     * hides its uri, the text stays empty and falls back to the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        if (id == R.id.share) {
            String intentText = "";

            if (audioService != null && audioService.hasTrack()) {
                String currentTitle = audioService.getNowPlayingText();
                if (currentTitle != null && currentTitle.length() > 0) {
                    String noTrack = getString(R.string.no_track);
                    if (!currentTitle.equals(noTrack)) {
                        intentText = getString(R.string.listening_to, currentTitle);
                    }
                }

                AudioItem mediaItem = audioService.getCurrentItem();
                if (mediaItem != null) {
                    if (mediaItem.showsUri()) {
                        if (intentText.length() > 0) {
                            intentText += " ";
                        }
                        intentText += mediaItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem mediaItem = playlist.getCurrentItem();
                intentText = buildNowPlayingText(mediaItem);
            }

            if (intentText.length() == 0) {
                intentText = getString(R.string.listening_to, StationInfo.getName(this, themeIndex));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, intentText);
            startActivity(intent);

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.refresh) {
            // The list position and playback state are saved before the manager re-expands the
            // playlist.
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.shuffle_mode_on) {
            // Shuffle items set the mode silently and still report unhandled, so the base class
            // also sees them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.goto_current_track) {
            // This item only shows a toast.
            Toast.makeText(Radio192104.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row and the playback state so that refreshPlaylistView can
     * scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For dialog 2, each optional field shows or hides its heading, line and text together, so an
     * empty artist leaves no empty row. For dialog 3, the fetch starts here, by item kind:
     * streams, local assets, or remote files. With no pending item, the progress dialog is
     * removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0) {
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

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's layout; scrolling
                            // earlier would have no content height to move in.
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
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    // A stream uri equal to lastBad7Html skips the network fetch and shows the
                    // dialog with TrackResult.empty().
                    if (isNewSource(item.uri)) {
                        pendingItem = item;
                        Radio192104TrackListener resultListener = new Radio192104TrackListener(this, item);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(resultListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingItem = item;
                    // The listener only posts its work to handler. The handler was created on the
                    // activity's thread, so removeDialog and showDialog run there whatever thread
                    // delivers the result.
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // An empty title from the metadata falls back to the
                                        // playlist item's title; without tags (null) artist,
                                        // album and year are empty.
                                        trackInfoTitle = trackInfo != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
                                        // With no tag data, artist, album and year are empty
                                        // strings, and the description always comes from the
                                        // playlist item.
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
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty
                            // folder leaves "a.mp3".
                            String fullPathInAssets = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPathInAssets) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                if (handler != null) {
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

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the Permission constant passed to requestPermissions. On a grant, the
     * sound is saved for pendingTrackIndex; the pending values are cleared afterwards whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Permission.RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case Permission.NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case Permission.ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. The manager's last status decides between
        // expanding again and reloading the saved file with a one-day age limit.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio192104_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read live from the dialog's scroll view, so a restored dialog reopens
     * where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_HTML, lastBad7Html);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                trackInfoScrollY = child.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS, refreshInProgress);
        outState.putBoolean(NEED_REFRESH, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio service once, registers the three receivers, each only if not yet
     * registered, and shows the current playback state. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            // onServiceConnected receives the service through this connection; until then
            // audioService may still be null.
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache pass, unbinds, unregisters the receivers, and stops every timer that updates the
     * controls.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean working = Radio192104_PlaylistManager.isSavingOrExpanding(this);

            if (!working) {
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing these makes setTrackTitleText, resetProgress and updateNowPlaying look the
        // views up again; updateNowPlaying only rewrites the title when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * A body colour of -1 means no swatch colour: the control bar keeps its background, and only
     * the text colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBodyColor, int swatchBodyTextColor) {
        if (swatchBodyColor != -1) {
            toolbarColor = swatchBodyColor;

            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands the manager a fresh base playlist through its static setter, then sends EXPAND with
     * the resource array ids and the file to save to afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192104_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192104/radio_playlist_687175_236164_192104";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        Radio192104_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192104_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192104_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192104_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192104_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192104_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
    }

    /**
     * Formats "title (artist, album, year)", leaving out empty parts, then appends the uri when
     * the item shows it, and wraps the result in the listening_to string. Example: title "T",
     * artist "A", year "Y" gives "T (A, Y)". With no title the uri is used, and a null item gives
     * an empty title.
     */
    private String buildNowPlayingText(AudioItem mediaItem) {
        String title = "";
        if (mediaItem != null) {
            if (mediaItem.title != null && mediaItem.title.length() > 0) {
                title = mediaItem.title;

                String artist = mediaItem.artist;
                String album = mediaItem.album;
                String year = mediaItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (mediaItem.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += mediaItem.uri;
                }

            } else {
                String uri = mediaItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = mediaItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    private static String getAnalyticsEventName() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192104_activity_title);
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
        Resources resources = getResources();
        // Parent class names come from a string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Bundle keys used by onSaveInstanceState and onCreate; changing one breaks the restore of
     * state saved under the old key.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Starting value for both text colour fields until applyToolbarTheme runs.
     */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    /**
     * These values serve both as requestPermissions request codes and as pendingPermissionType, so
     * onRequestPermissionsResult can map the code back to a sound type.
     */
    class Permission {
        public static final int RINGTONE = 1;
        public static final int NOTIFICATION = 2;
        public static final int ALARM = 3;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's playlist. STATE_CHANGED
     * updates the buttons, blinking and time; POSITION_CHANGED updates the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws for a name that is not a PlaybackState constant, so the
                    // state extra must be an exact constant name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            // A track being prepared starts at zero, shown as "0:00".
                            setCurrentTimeText("0:00");

                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();

                            // Once stopped, the title is blanked unless it already shows the
                            // no_track text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitleText("");
                                }
                            }

                            break;

                        case Playing:
                            updateNowPlaying();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayButtons(false);
                            // Paused is the only state that blinks the time; every other state
                            // stops the blinking and leaves the time visible.
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. When the service is stopped and the
                    // status does not already read no_track, the title is blanked instead.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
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
                    setTrackTitleText(title);
                } else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both replace the shown playlist with the manager's current one,
     * resetting repeat to OFF, and align it with the service. LOADED also saves it again and
     * refreshes the now-playing state. NOT_LOADED falls back to expanding, and ERROR stops the
     * spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean replacePlaylist = true;

            if ("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so matches compares against the
                // playlist that was shown. The new playlist goes to the service only when the
                // service has none or had the old one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    replacePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode still reads the old playlist here, so the user's shuffle choice
                // carries over to the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio192104_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshPlaylistView();

                    // The loaded playlist is saved right away, with whatever index and state
                    // syncWithService copied into it.
                    savePlaylistFile();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    replacePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio192104_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshPlaylistView();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpin();
            } else if (!"com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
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
     * The playlist goes to the manager through the static setter before the SAVE intent, because
     * the intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.action.SAVE", null, this, Radio192104_PlaylistManager.class);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192104_playlist.json");

        Radio192104_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxCacheAge) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.action.LOAD", null, this, Radio192104_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192104_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * When the service has no tracks it receives this playlist. When it already holds a matching
     * playlist, the activity adopts that object so both share its index and state. A non-matching
     * playlist in the service is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference rather than the service itself; if it is already empty,
            // audioService stays null and every check below is skipped.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // set the paused blink state
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(oldPlaylist);
                    }
                }

                if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service opens this screen's cache file; onServiceDisconnected
     * clears the bound flag and cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            cacheService.openFile("Radio192104_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    private boolean isNewSource(String uri) {
        // A null uri is never new.
        boolean isNew = uri != null && !uri.equals(lastBad7Html);
        return isNew;
    }

    private boolean cachedFileExists(String uri) {
        // True only with a bound cache service, a non-empty uri, and a file at the service's path
        // for it.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Expanding the refresh item's action view shows the progress. When the menu isn't built yet,
     * the request is remembered in refreshInProgress for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshInProgress = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Making the view visible again means stopping mid-blink never leaves the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again after onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    // carries the current track and playback state of the service's playlist over to the new one
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // If the service still holds the shown playlist object, only its state is copied.
                // A service playlist that doesn't match the new one ends the method without
                // handing it over. Otherwise the old index is kept when it still points at the
                // service's item; if not, the item is searched for by value, then by uri. Example:
                // with the current item found at 4 in the new list, index 4 is set.
                if (!oldPlaylist.isSameObject(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.sameTrack(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem mediaItem = audioService.getCurrentItem();
                        if (mediaItem != null) {
                            trackIndex = newPlaylist.indexOf(mediaItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(mediaItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * With stream data, the title becomes the item title, two line breaks, then the song title,
     * and trackInfoShoutcast lists status, listeners and bitrate; a status of 0 reads as offline.
     * Without it, only the item title is used. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem mediaItem, TrackResult shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != TrackResult.empty()) {
            String newline = System.getProperty("line.separator");

            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = mediaItem.title + newline + newline + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = mediaItem.title;
            }

            String onlineStatus = shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

            String shoutcastInfoString = "";
            shoutcastInfoString += onlineStatus + newline;
            shoutcastInfoString += getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            shoutcastInfoString += newline;
            shoutcastInfoString += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            shoutcastInfoString += newline;
            shoutcastInfoString += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            shoutcastInfoString += newline;
            shoutcastInfoString += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

            trackInfoShoutcast = shoutcastInfoString;
        } else {
            trackInfoTitle = mediaItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = mediaItem.description;
    }

    /**
     * Clears the fetch state at once, but changes the dialogs through the handler so that a call
     * from a background thread only touches them on the activity's thread.
     */
    void showTrackInfo(final AudioItem mediaItem, final TrackResult shoutcastInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(mediaItem, shoutcastInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewSource(mediaItem.uri);
                }
            });
        }
    }

    private boolean isPlayingPlaylist() {
        // This shown playlist matches the one in the bound service; most receiver and control
        // updates depend on this.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // When no row is fully visible, NO_POSITION is stored as 0, so the list restores to
            // the top.
            int positionToStore = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (positionToStore == RecyclerView.NO_POSITION) {
                positionToStore = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", positionToStore);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 this permission is granted at install time, so true is returned.
        boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;

        return canWrite;
    }

    /**
     * Records the pending save, then takes one of three paths. If storage access is granted, the
     * sound is saved at once and the pending values cleared. If the user denied it before, a
     * rationale dialog comes first. Otherwise the system is asked directly, with the permission
     * type as request code.
     */
    private void requestPermissionAndSave(final int permissionType, final int index) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = index;

        // if we don't already have permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // if the user has already been asked
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                int messageId = R.string.file_save_permission_request;
                String message = getString(messageId);

                DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves OK and Cancel, so the button is told apart by
                        // which.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192104.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, positiveClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio192104.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {

            switch (permissionType) {
                case Permission.RINGTONE:
                    saveAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case Permission.NOTIFICATION:
                    saveAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case Permission.ALARM:
                    saveAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a rationale dialog; OK opens this app's system-settings write screen for request 50,
     * which onActivityResult handles. Cancel or dismissal drops the pending save.
     */
    private void requestWriteSettingsAndSave(int permissionType, int index) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // ask the user to allow modifying system settings; the answer arrives in onActivityResult
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Refuses with a toast when external storage isn't mounted, when the index has no item, when
     * the item is a live stream, or when a ringtone is asked for on a device without telephony.
     * Otherwise SetRingtoneService gets the item, its folder and the sound type.
     */
    private void saveAsSound(int index, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            int messageId = R.string.unable_to_set_no_external_storage;
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(messageId, soundTypeName), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (audioItem != null) {
                    // TODO: if the file isn't local, ask the user whether they would like to download it first
                    if (audioItem.kind.isStream()) {
                        int messageId = R.string.unable_to_set_live_stream;
                        String soundTypeName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(messageId, soundTypeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            int messageId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Radio192104.this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio192104.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates the adapter once, then only swaps its playlist. It also scrolls to the row saved in
     * "listIndex", and autoplays the first track when the service is stopped or is paused on
     * another playlist.
     */
    private void refreshPlaylistView() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192104));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (autoPlayOnConnect) {
                if (playlist != null && audioService != null) {
                    boolean same = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrack(0);
                    }
                    autoPlayOnConnect = false;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // This local shadows the field: the mode is set on the shown playlist above and on the
        // service's playlist here, which may be different objects.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Kept in a shared preferences file, unlike the list position, which uses this
                // activity's private preferences.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu items pass null, so only the tap toggle shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // Taken from the playlist, else from the service, else SEQUENTIAL.
        if (mode == null) {
            // The shown playlist's mode wins, then the service's; with neither, the mode is
            // SEQUENTIAL.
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

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The mode goes to the service, to the shown playlist and to preferences, so the two
            // playlists may briefly differ only when they are different objects.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // returns false.
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    private String getSoundTypeName(int soundType) {
        String soundTypeName = null;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                // Any type other than ringtone, notification or alarm throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is written only while
     * trackTitleView is null, as after onStop or playTrack. The time is set, and the one-second
     * updater is started when playing; removing it first keeps repeated calls from stacking runs
     * on the time view.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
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

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);
            }
        }
    }

    /**
     * Refreshes the seek bar, when there is one, and the time from the service's position, then
     * reposts itself every 1000 ms while the service is playing. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updatePlayButtons(boolean isPlaying) {
        // Pause replaces play only when the service is playing this screen's playlist; for any
        // other playlist, play stays visible.
        final boolean showPause = isPlaying ? isPlayingPlaylist() : false;

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index, then, with a bound service, hands it this playlist and sends
     * play for the index. trackTitleView is cleared so updateNowPlaying writes the new title.
     * Without an adapter item nothing is sent, and without a service only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem mediaItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (mediaItem != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    // When the binding was lost, the play intent is reused to bind again, and
                    // onServiceConnected refreshes the display.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    private void setTrackTitleText(String text) {
        // Stored before the view lookup so the text survives in the bundle even without a title
        // view.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queueing separate
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener is given for OK and Cancel, so it must switch on the button it
        // receives.
        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, positiveClickListener)
                .setNegativeButton(android.R.string.cancel, positiveClickListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * -1 takes the text colour from the toolbar theme, or keeps the current one if the theme
     * attribute doesn't resolve; any other value is used directly. The accent colour is computed
     * into themeTextColor. The play, pause and stop icons are tinted with SRC_IN, which recolours
     * their opaque pixels.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            defaultTextColor = color;
        }
        themeTextColor = defaultTextColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), defaultTextColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTextColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

}
