/*
 * Shows a radio playlist in a RecyclerView and controls playback by binding to AudioService and
 * sending it play, pause, stop, previous and next intents. onStart binds the service and registers
 * three broadcast receivers, and onStop unbinds and unregisters them; until onServiceConnected
 * runs, audioService is null and the play, pause and stop buttons do nothing. When the track
 * resources mark the playlist as expandable, Radio192074_PlaylistManager loads, expands and saves
 * it, and its broadcasts swap the result into the screen and the service. Long-pressing a row
 * offers track info (fetched in the background behind a progress dialog), sharing, and setting a
 * ringtone, notification or alarm sound after the write-settings and storage-permission steps.
 * Shuffle and repeat choices go to both the screen's playlist and the service's, and are written
 * to shared preferences.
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
 * Registered as the click listener of the play, pause and stop buttons, and passed as the first
 * three arguments of PlaylistAdapter in refreshAdapter, so row taps arrive in onTrackSelected and
 * row long-presses in onCreateTrackContextMenu.
 */
public class Radio192074 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * IDs for showDialog and removeDialog. 3 is the indeterminate progress dialog shown while
     * track info is fetched. It is removed and replaced by 2, the info dialog, once the fetch
     * returns.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A value of -1 means not chosen yet. onCreate then replaces it with
     * StationInfo.getIndex.
     */
    int stationIndex = -1;
    /**
     * The layout manager also reports the first fully visible row, which savePlaybackState stores
     * under "listIndex" and refreshAdapter scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily by resetProgress and set to null in onStop. While it is null, the progress
     * code only updates the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Also serves as a flag: updateNowPlaying writes the service's title only while this is null.
     * That is why playTrackAt and onStop reset it to null, forcing a fresh lookup and title on the
     * next update.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The list on screen. onServiceConnected can replace it with the service's matching playlist
     * object, and the PlaylistManager receiver with a loaded or expanded one, so code reads the
     * field each time instead of keeping a copy.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Uses are guarded by null
     * checks or by isPlayingPlaylist, because taps and broadcasts can arrive before the connection
     * completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Together these keep onStart from binding twice. serviceStarting is set when a bind is
     * requested and serviceBound when the connection arrives; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    private CacheListener backgroundLoader;
    /**
     * Hold the context-menu choice across the permission dialogs and the system settings screen,
     * so the later callbacks know which action and row to finish. -1 means nothing is pending.
     * Codes 1, 2 and 3 stand for ringtone, notification and alarm.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerMode streamType = PlayerMode.STREAM;
    /**
     * A single Toast reused by showToastMessage, so a new message replaces the text of the
     * previous one instead of queueing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for the transport icons, track title and time. applyThemeColor replaces these defaults
     * from the toolbar theme or from the palette swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;
    /**
     * These flags gate both the entries added in onCreateTrackContextMenu and their handling in
     * onContextItemSelected. With the values set here, sharing is offered but ringtone,
     * notification and alarm are not.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is pinned to the toolbar with its icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick; the next tick shows the time when it is true and hides it when
     * false.
     */
    private boolean blinkOn = false;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers it
     * only when the field is null, and onStop unregisters it and sets it to null, so it is never
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so it does not run after the screen is hidden.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentResolver
            = new AndromoActivity.ParentChecker();

    /**
     * Inflated once in onCreateDialog and kept so onPrepareDialog can fill its sections, and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved across recreation and restored after layout;
     * it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Text for the info dialog's sections. Each is filled just before
     * showDialog(DIALOG_TRACK_INFO) and saved in the instance state. A null or empty value hides
     * that section's heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The row whose info is being fetched. Non-null while the progress dialog should be running.
     * It is saved as a Parcelable, so after recreation onPrepareDialog starts the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * Held so the progress dialog's cancel listener and onDestroy can cancel the lookup. It is
     * cleared once a result, error or cancel has been handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set in the stream lookup's error callback for ERROR_NO_STATUS and ERROR_HTTP, and read on
     * the UI thread by isNewHtml. When it equals a stream's URI, the lookup is skipped and the
     * dialog opens with an empty result.
     */
    volatile String lastHtml;

    /**
     * Computed from the track resources by Playlist.isExpandable. It decides whether onStop saves
     * the list, onRestart reloads it and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as the service and the playlist are both ready;
     * onServiceConnected or refreshAdapter then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh item when the menu keeps it, else null. showRefreshing and hideRefreshing expand
     * or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh that was requested before the menu existed, so onCreateOptionsMenu can
     * start the indicator once the item is available. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel; onPrepareDialog
     * fills the dialog only while this is set.
     */
    boolean showingTrackInfo;

    /**
     * Last text passed to setTrackTitle. It is saved and restored, so the title survives rotation
     * before the service reconnects.
     */
    private String statusText;
    /**
     * Created with the activity on the UI thread; lookup callbacks post dialog changes through it
     * so they run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when the screen was created; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Static, so it keeps one value for every instance of this screen within the process.
     */
    private static boolean sFirstRun = true;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service. audioService may still be null after
            // this, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Brings the title, time and play/pause buttons in line with a service that may
            // already be playing.
            updateNowPlaying();

            // A service left paused on this playlist starts the time blinking at once, without
            // waiting for a STATE_CHANGED broadcast.
            if(audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // A service with no playlist, or an empty one, is given this screen's list but is told
            // not to auto-play.
            if(playlist != null && audioService != null) {
                Playlist apServicePlaylist = audioService.getPlaylist();
                if(apServicePlaylist == null || apServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays an equal list, the screen adopts the
                    // service's object so both share one current index and playback state. The
                    // adapter is pointed at it so row highlights follow playback.
                    if(playlist.matches(apServicePlaylist)) {
                        playlist = apServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(apServicePlaylist);
                        }
                    }
                }

                // Deferred auto-play runs here, because playTrackAt needs audioService, which only
                // now exists.
                if(autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service opens this screen's own cache file, "Radio192074_cache.dat".
     * On disconnect, both cacheBound and backgroundLoader are reset.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.openFile("Radio192074_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            backgroundLoader = null;
        }
    };

    /**
     * Each tick toggles the time view between visible and invisible, so a paused track shows a
     * flashing time. Callers that stop it set the view back to VISIBLE, because it may stop while
     * hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service reports isPlaying, and stops on its own
     * once playback ends or pauses. It posts on the seek bar when one exists, else on the time
     * view. A position of -1 means the service has none, and the time shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Scheduling continues only while playing; updateNowPlaying starts a new chain
                    // when playback resumes.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onTrackSelected(int i) {
        // Negative indexes are ignored. Any other index plays that row through playTrackAt.
        if(i >= 0) {
            playTrackAt(i);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Stores the action and row in the pending fields first, because the permission dialog and its
     * result arrive later. There are three paths: if the permission is granted, the action runs
     * now; if the system asks for a rationale, a confirm dialog comes before the request;
     * otherwise the request is made directly. Requests use requestCode, and
     * onRequestPermissionsResult finishes them.
     */
    private void saveWithStoragePermission(int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals requestCode here, so the
                                        // result callback maps it back to ringtone, notification
                                        // or alarm.
                                        ActivityCompat.requestPermissions(Radio192074.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale drops the pending action, so a
                                        // later callback cannot act on a stale row.
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: 1, 2 and 3 map to the RingtoneManager types. Any other
            // code does nothing but clear the pending fields.
            switch(requestCode) {
                case 1:
                    startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int i) {
        // Out-of-range indexes get no menu. The group id of each entry encodes the action and the
        // item id carries the row index, and onContextItemSelected decodes both.
        if(playlist != null && playlist.isValidIndex(i)) {
            AudioItem track = playlist.getItem(i);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                // Track info (group 6) is offered only when the row resolves to an item, and that
                // item's title becomes the menu header.
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, because setting a ringtone on a device
            // without telephony is refused.
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type reported for analytics. They come from the string resource and the
        // constant "Radio".
        return getString(R.string.Radio192074_activity_title);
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
        // Class names of possible parent screens, read from the string-array resource
        // R.array.activity_000_classes.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), writing system settings needs no runtime grant, so older
        // devices always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending action and asks for confirmation. OK opens the system screen where the
     * user can let this app modify settings; onActivityResult continues when that screen returns
     * with request code 50.
     */
    private void requestWriteSettingsThenSet(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen show this app's own
                                // toggle.
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                // Ignores resultCode and checks the permission itself. Only if it is now granted,
                // and both pending values are still set, does the flow continue to the
                // storage-permission step with the same action and row.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        saveWithStoragePermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    // Permission still denied: the pending action is dropped.
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int controlId = v.getId();
            if(controlId == R.id.play) {
                // Hands the service this screen's playlist and starts playback at its current
                // index, or at 0 without a playlist. It uses startService rather than a direct
                // call, so the service runs as a started service and is not tied to the binding.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if(controlId == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if(controlId == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if(controlId == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist.
                // Otherwise they only move the local cursor and redraw the rows, and nothing
                // starts playing.
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio192074.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(controlId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio192074.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(controlId == R.id.indicator_shuffle) {
                // Shuffle is a two-state toggle. Each press flips it, updates both playlists and
                // the stored preference, and shows a toast with the new state.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(controlId == R.id.indicator_repeat) {
                // Each press moves from the playlist's current mode to the next one, in the order
                // OFF, ONE_TRACK, ALL_TRACKS.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 means no row and goes to the superclass. Otherwise the group id picks the
        // action. For example, long-pressing row 4 and choosing the alarm entry gives group 3 and
        // item 4: with write-settings access this calls saveWithStoragePermission(3, 4), which
        // ends in startSetRingtone(4, TYPE_ALARM).
        boolean handled = false;

        int itemId = item.getItemId();
        if(itemId != -1) {
            handled = true;
            switch(item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 re-check their enable flag and then pass through the
                    // write-settings step before the storage step. Each step stores the pending
                    // action, so the flow can resume from its callback.
                    if(ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if(notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if(alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if(shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Shares "listening to" text built from the row's metadata. If
                                // that text is empty, it falls back to the station name for
                                // stationIndex.
                                String msg = getNowPlayingText(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, StationInfo.getName(this, stationIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(Radio192074.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio192074.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if(track != null) {
                            track.kind.isStream();
                            // Only stores the row and shows the progress dialog; onPrepareDialog
                            // for that dialog picks the lookup and starts it.
                            pendingTrack = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Groups 11 and 12 download a row, with auto-play on and off. Only
                    // downloadable, non-stream items qualify. With the cache service bound the
                    // request is direct; otherwise a DOWNLOAD intent starts the cache service with
                    // the URI and the auto-play flag.
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, false);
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
                case 13:
                    // Cancelling needs the bound cache service; without it the choice is consumed
                    // and nothing happens.
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both just play the chosen row.
                    playTrackAt(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when this playlist is the service's and
                    // the chosen row is its current track, so they cannot stop a different list's
                    // playback.
                    if(audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if(audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Group 18 resets the stored progress of the row to 0. For the service's
                    // current row, playback is also reset. The rows are redrawn only if something
                    // changed; for another row this needs the cache service.
                    if(audioService != null && playlist != null) {
                        boolean shouldUpdate = false;
                        if(playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            shouldUpdate = true;
                        } else {
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                shouldUpdate = true;
                            }
                        }

                        if(shouldUpdate) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the row's cached file, directly through the bound cache service or
                    // by starting it with a DELETE intent.
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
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
                    // Unknown groups, and the -1 item id below, go to the superclass, so its own
                    // context entries keep working.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private void showTrackInfo(AudioItem audioItem, TrackResult result) {
        // Clears the task and pending row first, so a late cancel of the progress dialog finds
        // nothing to cancel. The dialog work is posted to the UI handler, because the lookup
        // listener calls this method.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            final TrackResult finalResult = result;
            final AudioItem finalItem = audioItem;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The result is compared by reference with TrackResult.empty(), which the
                    // caller passes when the lookup was skipped; in that case only the item's own
                    // title is shown.
                    if (finalResult != null &&
                            finalResult != TrackResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // The song title from the stream follows the item title after a blank
                        // line. For example, an item "Station" playing "Song" gives "Station", an
                        // empty line, then "Song".
                        if (finalResult.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + newline + newline +
                                    finalResult.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }

                        // Builds the status section line by line: online or offline (any non-zero
                        // status counts as online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast = (finalResult.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        finalResult.currentListeners,
                                        finalResult.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                        finalResult.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, finalResult.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate,
                                        finalResult.bitrate);
                    } else {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Only stream lookups reach this method, so artist, album and year are blanked
                    // and their sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;

                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(finalItem.uri);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the controls are inflated and the buttons found before the playlist
        // is built, and the recycler and its layout manager exist before refreshAdapter or the
        // PlaylistManager broadcasts use them.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192074_activity_title);

        // The stub in the base layout is replaced by the radio controls. View.NO_ID leaves the
        // inflated root with the id from its own layout file. If nothing is inflated, the stub is
        // hidden.
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if(musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because later code calls recyclerView without
        // null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(stationIndex == -1) {
            stationIndex = StationInfo.getIndex(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the info dialog state, the refresh state and the title. restoringTrackInfo is
        // true when a lookup or the info dialog was open, and it changes the load age used below.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // If the PlaylistManager is idle, an expandable list is loaded from its saved JSON file
        // and arrives later by broadcast. A plain list is built right away from the track resource
        // arrays and shown.
        if(!Radio192074_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192074_track_types, R.array.Radio192074_track_files);
            if(playlistExpandable) {
                needRefresh = true;

                // The maximum age is one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) normally,
                // and 0 while the info dialog is being restored.
                long errorThreshold = 0;
                if(!showingTrackInfo && !restoringTrackInfo) {
                    errorThreshold = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(errorThreshold);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192074/radio_playlist_687175_236164_192074";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio192074_track_files, R.array.Radio192074_track_titles,
                        R.array.Radio192074_track_descriptions,
                        R.array.Radio192074_track_types);
                // The same settings as expandPlaylist: automatic source, the current shuffle
                // order, repeat off, and this class's name.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        } else {
            // The manager is busy loading or expanding. On a fresh start, only the flags are
            // computed, and the result comes through PlaylistManagerReceiver once onStart
            // registers it. While it is expanding, the refresh indicator is shown.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192074_track_types, R.array.Radio192074_track_files);
                needRefresh = playlistExpandable;
            }

            if(Radio192074_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take colours from the toolbar theme, until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColor(-1);
    }

    private boolean isNewHtml(String html) {
        // False for null, so a missing URI never starts a lookup. It is also false when the URI
        // matches lastHtml.
        return html != null && !html.equals(lastHtml);
    }

    private void applyThemeColor(int themeColor) {
        // -1 takes the icon colour from the toolbar theme's text colour, and keeps the current
        // value when the theme attribute is missing. Any other value is used as the colour
        // directly.
        if(themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        toolbarTheme));
            }
        } else {
            iconColor = themeColor;
        }
        // textColor starts as the icon colour and becomes the theme's accent colour when a toolbar
        // theme exists.
        textColor = iconColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the single tint.
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if(stopIcon != null) {
            stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_GETTING_TRACK_INFO:
                // Managed dialogs are created once per id. The progress dialog is always discarded
                // with removeDialog, so each lookup gets a fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the running lookup and
                        // forgets the pending row, so no info dialog appears afterwards.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Both OK and cancel clear the flag, so onSaveInstanceState and
                                // onPrepareDialog stop treating the dialog as open.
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
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the running lookup with interruption, and drops the row and service references
        // as the activity goes away.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service if
        // it is not running. The connection callback fills audioService.
        if(!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            // Listens for state, now-playing text, position, track change and error broadcasts
            // from the audio service, which AudioServiceReceiver handles.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            // Results from SetRingtoneService are received while the screen is started.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from this screen's
            // PlaylistManager drive the playlist swaps in PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Has an effect only when the service is already connected, for example when returning
        // from the background without a new bind.
        updateNowPlaying();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here must match the ones read in onCreate. The pending row is written
        // only while a lookup is running, and its presence makes onCreate restore the lookup.
        super.onSaveInstanceState(savedInstanceState);

        if(pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Shown as an always-visible action with the share icon, or removed from the menu.
        if(showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. If a refresh started before the
        // menu existed, showRefreshing now runs the indicator on it.
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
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

        switch(item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";

                // Builds the share text from the service when it holds a track: "listening to"
                // plus the now-playing title (unless it is the no-track text), followed by the
                // item's URI when the item shows it. For example, title T with a visible URI U
                // gives the listening-to text for T, a space, then U.
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.showsUri()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else {
                    // Without a service track, the share text comes from this screen's current
                    // row, if it has one.
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // If both sources are empty, the station name is shared.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationInfo.getName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Stores the scroll position and track before the list is rebuilt by expansion.
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, playback state and current track are written on every pause, so
        // refreshAdapter can scroll back after recreation.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                // Runs on every show, so restored or new text replaces what the reused view held.
                // Each section (heading, divider and text) is visible only when its string is
                // non-empty.
                if(showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView
                                .findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView
                                .findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView
                                .findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView
                                .findViewById(R.id.artist_text);
                        if (trackInfoArtist != null &&
                                trackInfoArtist.length() > 0) {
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

                        View albumHeading = trackInfoView
                                .findViewById(R.id.album_heading);
                        View albumLine = trackInfoView
                                .findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView
                                .findViewById(R.id.album_text);
                        if (trackInfoAlbum != null &&
                                trackInfoAlbum.length() > 0) {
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

                        View yearHeading = trackInfoView
                                .findViewById(R.id.year_heading);
                        View yearLine = trackInfoView
                                .findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView
                                .findViewById(R.id.year_text);
                        if (trackInfoYear != null &&
                                trackInfoYear.length() > 0) {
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

                        View shoutcastHeading = trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView
                                .findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null &&
                                trackInfoShoutcast.length() > 0) {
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

                        View descriptionHeading = trackInfoView
                                .findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView
                                .findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView
                                .findViewById(R.id.description_text);
                        if (trackInfoDescription != null &&
                                trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The saved scroll is applied after the dialog has laid out,
                                // because scrolling before layout has no content height to move
                                // within. This happens only when a description is shown.
                                final ScrollView scrollView =
                                        (ScrollView)trackInfoView
                                                .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0,
                                                    trackInfoScrollY);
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
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the lookup that matches the pending row. Streams use StreamInfoTask
                // unless their URI matches lastHtml; local assets use AssetInfoTask on the opened
                // asset; other items use RemoteInfoTask on the URI.
                if(pendingTrack != null) {
                    final AudioItem finalTrack = pendingTrack;
                    if (finalTrack.kind.isStream()) {
                        if (isNewHtml(finalTrack.uri)) {
                            pendingTrack = finalTrack;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(final TrackResult result) {
                                    showTrackInfo(finalTrack, result);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                    // Only these two error codes record lastHtml, so the same
                                    // stream is not queried again. Other errors leave it
                                    // unchanged, so a later attempt queries again.
                                    switch(errorCode) {
                                        case StreamInfoTask.ERROR_NO_STATUS:
                                        case StreamInfoTask.ERROR_HTTP:
                                            lastHtml = html;
                                            break;
                                    }
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Dialog 3 is dismissed and the failure reported
                                                // in a toast.
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                Toast.makeText(Radio192074.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(finalTrack.uri);
                        } else {
                            // A stream recorded by a failed lookup skips the network and shows its
                            // stored title and description, with no status section.
                            showTrackInfo(finalTrack, TrackResult.empty());
                        }
                    } else {
                        pendingTrack = finalTrack;
                        // The non-stream listener fills artist, album and year from the result, or
                        // blanks them when the result is null, then replaces the progress dialog
                        // with the info dialog.
                        final TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTask = null;
                                pendingTrack = null;
                                trackInfoTitle = finalTrack.title;
                                if(info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = finalTrack.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (finalTrack.isLocalAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = finalTrack.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Local assets are looked up under the playlist's folder. For
                                // example, folder "music" and URI "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String path = folder != null && !"".equals(folder) ?
                                        folder + "/" + uri : uri;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException exc) {
                                exc.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showToastMessage(finalTrack.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(finalTrack.uri);
                        }
                    }
                } else {
                    // With no pending row, for example after a restore that kept no row, the
                    // dialog is removed through a post so the removal runs after this prepare call
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request codes match those passed by saveWithStoragePermission. The row comes from
        // pendingItemId, stored before the request. A denial or an empty result array leaves the
        // action undone.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared whatever the outcome, so one permission result never
        // triggers two actions.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Because the PlaylistManager receiver is unregistered while stopped, the manager's saved
        // status is checked here. An expanded list is expanded again, and a saved one is loaded
        // with a one-day maximum age.
        if(playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status =
                    Radio192074_PlaylistManager.loadStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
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
        // Marks that the screen is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding it.
        if(playlistExpandable) {
            if(!Radio192074_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding clears both binding flags, so the next onStart binds again.
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if(blinkTimer != null) {
            blinkTimer.stop();
        }
        if(currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if(seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing the title view makes updateNowPlaying refresh the title after the restart.
        // Clearing seekBar makes resetProgress look it up again.
        trackTitleView = null;
        seekBar = null;

        // Any refresh indicator is collapsed, since the expanded broadcast cannot arrive while the
        // receivers are unregistered.
        hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyTextColor) {
        // A title colour of -1 means no swatch colour, and the control bar keeps its background.
        // The body text colour then tints the icons and text, and -1 there falls back to the
        // toolbar theme.
        if(swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void playTrackAt(int index) {
        // The local current index changes even without a service, so the rows show the choice. The
        // track itself is looked up through the adapter, so nothing plays until the adapter is set
        // and the service connected.
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if(track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces updateNowPlaying to fetch the new track's title rather than keep the old one.
            trackTitleView = null;
            // If not yet bound, this binds with the play intent, and onServiceConnected then
            // refreshes the display. If bound, the display is refreshed now.
            if(!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private String getNowPlayingText(AudioItem currentTrack) {
        String title = "";
        // Format: title, then in brackets whichever of album, artist and year are present,
        // comma-separated, then the URI when the item shows it. For example, title T with artist A
        // and year Y gives "T (A, Y)". With no title, the URI alone is used. The result is always
        // wrapped in the listening-to string.
        if(currentTrack != null && currentTrack.title != null && currentTrack.title.length() > 0) {
            title = currentTrack.title;
            String album = currentTrack.album;
            String artist = currentTrack.artist;
            String year = currentTrack.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasAlbum || hasArtist || hasYear) {
                title = title + " (";
                if(hasAlbum) {
                    title = title + album;
                    if(hasArtist) {
                        title = title + ", " + artist;
                    }
                    if(hasYear) {
                        title = title + ", " + year;
                    }
                } else if(hasArtist) {
                    title = title + artist;
                    if(hasYear) {
                        title = title + ", " + year;
                    }
                } else if (hasYear) {
                    title = title + year;
                }
                title = title + ")";
            }

            if(currentTrack.showsUri()) {
                if(title.length() > 0) {
                    title = title + " ";
                }
                title = title + currentTrack.uri;
            }
        } else {
            if(currentTrack != null && currentTrack.uri != null && currentTrack.uri.length() > 0) {
                title = currentTrack.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    private void loadPlaylist(long errorThreshold) {
        // Asks the PlaylistManager to read "Radio192074_playlist.json" if it is no older than
        // errorThreshold. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter triggers expansion.
        Intent svcIntent = new Intent("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.action.LOAD", null,
                this, com.ralronex.narodnamuzika.Radio192074_PlaylistManager.class);
        svcIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192074_playlist.json");
        svcIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", errorThreshold);
        startService(svcIntent);
    }

    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel, which tell the buttons apart by the which
        // argument. The cancel listener covers back and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void setPlayPauseVisibility(boolean playing) {
        // Pause replaces play only when the service is playing this screen's playlist. Any other
        // playback leaves play visible here.
        boolean playingPlaylist = playing && isPlayingPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setPlaylistOrder(Playlist.ShuffleMode mode, String status) {
        // Applies the order to both the screen's playlist and the service's, and stores its name
        // under "PLAYLIST_MODE". commit writes synchronously. A null or empty status (the menu
        // passes null) shows no toast.
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(status != null && status.length() > 0) {
            showToastMessage(status);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        // Same pattern as shuffle: the service, the local playlist and "REPEAT_MODE" in the shared
        // preferences are all updated, and a toast appears only for a non-empty status.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(status != null && status.length() > 0) {
            showToastMessage(status);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the title can be saved and
        // restored.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToastMessage(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startSetRingtone(int commandPosition, int ringtoneType) {
        // Checks in order: external storage must be mounted, the row must exist, it must not be a
        // live stream, and a ringtone needs telephony while notification and alarm sounds do not.
        // Each failure shows its own toast. Otherwise SetRingtoneService gets the item, the
        // playlist folder and the type.
        boolean extErrorToast = false;
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            extErrorToast = true;
        }

        if(!extErrorToast) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(commandPosition)) {
                    item = playlist.getItem(commandPosition);
                }
                if (item != null) {
                    if(item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent svcIntent = new Intent(this, SetRingtoneService.class);
                            svcIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            svcIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svcIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(svcIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static String getEventKey() {
        // Evaluates to "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    private void savePlaylist() {
        // The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
        // intent starts it; the intent carries only the file name.
        Intent svcIntent = new Intent("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.action.SAVE", null,
                this, com.ralronex.narodnamuzika.Radio192074_PlaylistManager.class);
        svcIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192074_playlist.json");
        Radio192074_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    private void expandPlaylist() {
        // Gives the manager an expander playlist with this screen's settings, the IDs of the four
        // track resource arrays and the file name. The manager saves after expanding, and
        // PLAYLIST_EXPANDED or ERROR hides the refresh indicator that starts here.
        Intent svcIntent = new Intent("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), com.ralronex.narodnamuzika.Radio192074_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192074/radio_playlist_687175_236164_192074";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        com.ralronex.narodnamuzika.Radio192074_PlaylistManager.setCurrentPlaylist(expander.build());
        svcIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192074_track_files);
        svcIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192074_track_titles);
        svcIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192074_track_descriptions);
        svcIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192074_track_types);
        svcIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192074_playlist.json");
        svcIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);

        showRefreshing();
    }

    private void refreshAdapter() {
        // The adapter is created on the first call and reused afterwards with the new playlist, so
        // row state and listeners stay attached.
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio192074));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the row stored by savePlaybackState, or to the top when none was stored.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // With a service that holds a track, or one that is paused on a different list,
            // deferred auto-play starts the first row. The flag is cleared only once both the
            // playlist and the service exist.
            if(autoPlayPending) {
                if(playlist != null && audioService != null) {
                    boolean updatePlaylist =
                            playlist.matches(audioService.getPlaylist());

                    if(audioService.hasTrack()) {
                        playTrackAt(0);
                    } else {
                        if(audioService.isPaused()) {
                            if(!updatePlaylist) {
                                playTrackAt(0);
                            }
                        }
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    // Hands the new playlist to the service, carrying over the currently playing track's position.
    private void updatePlaylistPosition(Playlist newPlaylist) {
        // Only when the service already holds a different list object with the same content is its
        // position carried over. A service with no playlist simply receives the new one.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.isSameObject(playlist)) {
                    // If the content differs, the service keeps its own list and the method
                    // returns without handing anything over.
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by URI. For example, a current item that moved from row 2 to
                    // row 5 is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied, so the new list reports what the service is really
                // doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The mode is taken from this screen's playlist, then from the service, and falls back to
     * SEQUENTIAL when neither is available.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode mode = null;
        //noinspection ConstantConditions
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is (RecyclerView.NO_POSITION is -1).
        // Playback state and current index are stored too when a playlist exists.
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // The main guard for service-driven UI. It compares contents with matches, not identity,
        // so an equal list loaded or expanded later still counts.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String uri) {
        // True only with the cache service bound, a non-empty URI, and a file at the cache path
        // for that URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is returned; otherwise a phone type of
        // PHONE_TYPE_NONE means no phone radio.
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephony != null) {
            hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    private void showRefreshing() {
        // Expanding the refresh item's action view shows progress. Before the menu exists, the
        // request is kept in startProgressWhenReady for onCreateOptionsMenu.
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void resetProgress() {
        // Zeroes the seek bar and shows "0:00"; used when playback stops.
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void updateNowPlaying() {
        // Does nothing unless the service is playing this playlist, so another screen's playback
        // never changes these controls.
        if(audioService != null && isPlayingPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if(position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if(audioService.isPlaying() && currentTimeView != null) {
                    // Any scheduled updater is removed before posting, so repeated calls leave a
                    // single 1000 ms chain rather than several.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * A broadcast receiver that runs on the UI thread to receive messages from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no list or plays one equal to the old list, and only then is the new list handed
                // to the service below.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Loaded lists always start with repeat off and the current shuffle order.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode order = getPlaylistOrder();

                Playlist loadedPlaylist = com.ralronex.narodnamuzika.Radio192074_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    updatePlaylistPosition(playlist);

                    // The list is shown and then saved again right away through the manager.
                    refreshAdapter();
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused service restarts the blinking time, as onServiceConnected does.
                    if(audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: the list is rebuilt from the resources, and the result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, without saving, since expandPlaylist asks the
                // manager to save after expanding.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode order = getPlaylistOrder();

                Playlist expandedPlaylist = com.ralronex.narodnamuzika.Radio192074_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    updatePlaylistPosition(playlist);

                    refreshAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The indicator collapses after an expansion even when no playlist was delivered.
                hideRefreshing();
            } else if("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant, since valueOf
                // throws for any other text. Only ERROR_EXPANDING changes the screen, by
                // collapsing the refresh indicator.
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A broadcast receiver that runs on the UI thread to receive messages from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if(isPlayingPlaylist()) {
                if("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The state extra is parsed by enum name, so it must match an
                    // AudioService.PlaybackState constant.
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(state);
                    switch(playbackState) {
                        // Preparing shows the new title and the pause button, stops any blinking
                        // with the time left visible, and zeroes the progress.
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisibility(true);
                            if(blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Stopped resets the progress and shows play. The title is blanked unless
                        // it already reads "no track".
                        case Stopped:
                            resetProgress();
                            setPlayPauseVisibility(false);
                            if(blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateNowPlaying();
                            setPlayPauseVisibility(true);
                            if(blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blinking time, which Preparing, Stopped
                        // or Playing stop again.
                        case Paused:
                            setPlayPauseVisibility(false);
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after each state change so their playing indicators
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position updates the time text, and the seek bar too when it
                    // exists.
                    if(seekBar != null) {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track string. While the service is stopped,
                    // non-empty text is blanked unless the title currently reads "no track".
                    if(nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if(audioService != null &&
                                audioService.getState() ==
                                        AudioService.PlaybackState.Stopped) {
                            if(statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    // Error text from the service replaces the track title.
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * A broadcast receiver for messages from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A broadcast receiver for the results of the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist row with the files on disk and the service's
     * state, then redraws the rows if anything changed. activity must be assigned before execute,
     * because the background work dereferences it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio192074 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsUpdate = false;

            if(activity.playlist != null && activity.audioCacheService != null) {
                // Read once per run, so a settings change during the loop applies on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean playingPlaylist =
                            activity.playlist
                                    .matches(activity.audioService.getPlaylist());
                    // When the service plays another list, no row is the current one. The checks
                    // below also require playingPlaylist.
                    AudioItem currentItem = playingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int pos = 0; pos < trackCount && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded is cleared when caching is off or its
                                // file is gone. For example, with caching on and the file deleted,
                                // cachedFileExists is false and the flag is reset.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    needsUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued rows that are downloadable and not
                                // streams are requested. Otherwise a row still marked playing or
                                // streaming is set to STOPPED unless it is the current row of the
                                // playing list.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable()) {
                                        if (!item.kind.isStream()) {
                                            activity.audioCacheService.requestDownload(item.uri,
                                                    false, false);
                                        }
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!playingPlaylist || !isCurrent) {
                                            activity.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            needsUpdate = true;
                                        }
                                    }
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if(playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the files.
                    int trackCount = activity.playlist.size();
                    for (int pos = 0; pos < trackCount && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String uri = item.uri;
                            if(activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(needsUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread after the background work. The rows are redrawn only if a
            // record changed and the task was not cancelled.
            boolean needUpdate = (Boolean)result;
            if(!isCancelled() && needUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
