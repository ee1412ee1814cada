/*
 * Shows one radio screen's playlist in a RecyclerView and drives playback through a bound
 * AudioService, which it commands with action intents and hears back from through broadcasts. The
 * playlist is built at once from resource arrays, or, when those arrays need expanding, by
 * Radio192225_PlaylistManager, which loads, expands and saves a JSON file in the background and
 * reports each step by broadcast. The playlist field, the audioService reference, the
 * pending-permission pair and the track-info fields are shared by the lifecycle callbacks, the
 * click and menu handlers, the three registered receivers and the dialog code. Receivers and the
 * service binding are set up in onStart and torn down in onStop. Track context menu entries lead
 * to ringtone setting behind a write-settings then storage permission chain, to sharing, to cache
 * downloads, and to a track-info dialog filled by background lookups.
 */
package com.ralronex.narodnamuzika;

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
 * The activity is its own click listener for the player buttons and its own track click and
 * context-menu listener for the PlaylistAdapter rows, so row taps arrive in onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Radio192225 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this screen; only isParentReachable reads
     * it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * True when the track resource arrays must be expanded by the playlist manager service; set in
     * onCreate, kept across recreation in the saved bundle, and it decides whether onRestart
     * reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * The list the screen shows; manager broadcasts replace it, and onServiceConnected swaps in
     * the service's own object when the two match, so that changes made by either side are seen by
     * both.
     */
    private Playlist playlist;
    /**
     * One-shot request to start track 0: whichever of refreshTrackList or onServiceConnected sees
     * it true acts on it and clears it.
     */
    private boolean pendingTrackStart;
    private boolean cacheServiceBoundFlag;
    private CacheListener cacheSession;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
     * shows the spinner once the item is there.
     */
    private boolean refreshInProgress;
    /**
     * Null until onCreateOptionsMenu runs or when the refresh item is removed; showRefreshAction
     * and hideRefreshAction check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;

    /**
     * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState, which reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These six strings are filled by fillTrackInfo (the file listener then overwrites artist,
     * album and year) and saved to the bundle so the info dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is up; cleared by its OK button or cancel, and it keeps
     * onCreate from passing a day-long maximum age to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and applied after layout
     * in onPrepareDialog; set to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The lookup now running; cancelled by the progress dialog's cancel or in onDestroy, and
     * nulled once a result or error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; set before showDialog(3) is called, read by
     * onPrepareDialog, parcelled into the bundle so a recreated activity restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URL of the last stream whose lookup failed; written in the stream error callback, and
     * volatile so that write is visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;

    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing, so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    private TextView currentTimeView;
    /**
     * Null until onServiceConnected runs and again after onDestroy; nearly every handler checks it
     * before sending commands.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound is true once connected; serviceBinding marks a bind already requested, so
     * onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SeekBar seekBar;
    private PlayerMode streamMode = PlayerMode.STREAM;

    /**
     * These flags both choose the entries that onCreateTrackContextMenu adds and gate their
     * handling in onContextItemSelected; only sharing starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate fills it from StationInfo, and the share paths use it to
     * get the station name when there is no track text.
     */
    int accentColorIndex = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * rationale dialog, the system settings screen and the permission result; -1 in both means
     * nothing pending, and every exit path resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * One Toast is kept and reused so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Default color used until applyThemeColors resolves one from the toolbar theme or the swatch.
     */
    private int textColor = -536870913;
    private int accentTextColor = -536870913;

    private boolean shareOptionEnabled = true;
    /**
     * Current phase of the paused-time blink: the next tick makes the time visible when true,
     * invisible when false.
     */
    private boolean timeVisible = false;
    private int lastRotation = -1;

    /**
     * Lower-cases the fixed type and adds a suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        String type = "Radio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Looks the view up lazily because onStop and playTrack drop cached views; if the layout has
     * no such view, the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the text before touching the view so statusText stays current even while
     * trackTitleView is null, such as after onStop.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Refreshes title, time and buttons only when the service is bound and playing this playlist;
     * otherwise it leaves the controls as they are.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is pulled from the service only when the cached view was dropped (by
                // playTrack or onStop), and setTrackTitle then caches it again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 means the service has none; the time then shows "0:00" rather
                // than a formatted -1.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Removing before posting keeps repeated calls from stacking several one-second
                // update loops on the same view.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * holds this playlist.
     */
    private void updatePlaybackButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the bar and the time to zero after a stop; the bar is looked up again because onStop
     * set it to null.
     */
    private void resetSeekAndTime() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Stopping the blink can leave the time INVISIBLE mid-cycle, so it is forced visible here.
     */
    private void blinkTimerStopOrReset() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the playlist cursor, hands the whole playlist to the service and asks it to play the
     * given index; the adapter item is fetched only to check that the index holds a track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // With no service yet, nothing is sent and the cursor change made above is all that
        // remains.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlayerUi load the new track's
            // title from the service.
            trackTitleView = null;
            // If not yet bound, the same play intent is used for the bind and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Second step of the ringtone chain: it records what is pending, then either asks for storage
     * permission or, if already granted, carries out the request at once.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        // Runtime checks against WRITE_EXTERNAL_STORAGE; below API 23 the permission is granted at
        // install, so this branch is skipped there.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first and OK asks for permission
            // with the stored code; the result comes to onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Radio192225.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                        } else {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale is needed, so the request goes out at once;
                // onRequestPermissionsResult finishes it with the stored track index.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Already granted: codes map to ringtone types, for example code 2 to
            // TYPE_NOTIFICATION; other codes do nothing.
            switch (requestCode) {
                case 1:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no permission result will come to clear them.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * First step of the ringtone chain on API 23 and up: after confirmation it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the chain.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // startActivityForResult is used so that returning from the settings screen
                    // calls onActivityResult with code 50.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                    startActivityForResult(intent, 50);
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * The same listener serves OK and Cancel, so it must tell them apart by the button constant;
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Settings.System.canWrite exists from API 23; before that, writing system settings needs no
     * runtime grant, so the method returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-stream item
     * and, for ringtones, a telephone radio, showing a specific toast for each failure; only when
     * all pass does SetRingtoneService get the item, folder and type.
     */
    private void setTrackAsRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused with a
                    // message naming the sound type.
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The service runs the work away from the screen; the outcome is broadcast
                        // to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                // Reached when the index is out of range or the slot holds null.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; the shown callers pass
     * only those three, and any other value throws.
     */
    private String getRingtoneTypeName(int i) {
        if (i == RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        } else if (i == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        } else if (i == RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        } else {
            // Thrown for any type other than the three above.
            throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    // True when the device has a telephone radio (or its type cannot be determined).
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu already exists the refresh item's action view is expanded now; otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Also clears any request not yet shown, so a later menu rebuild does not show a stale
     * spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Creates the adapter on first use, with this activity as both row listeners, or gives the
     * existing adapter the current playlist; then restores the saved scroll position.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            PlaylistAdapter adapter;
            if (trackList.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192225);
                trackList.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Reads the first fully visible row written by saveListState; 0 when nothing was
            // saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (listLayoutManager != null) {
                    listLayoutManager.scrollToPosition(i);
                }
            }
            // A pending start is honoured once the playlist and the service both exist, and the
            // flag is cleared either way.
            if (pendingTrackStart && playlist != null && audioService != null) {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                // Track 0 is started only if the service is preparing, or paused on another
                // playlist; otherwise what the service is already doing is left alone.
                if (audioService.isPreparing() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
                pendingTrackStart = false;
            }
        }
    }

    /**
     * Shuffle mode comes from the screen's playlist first, then from the service, and falls back
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getCurrentPlaylistMode() {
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
     * Saves the scroll row and, when a playlist exists, its playback state name and current index,
     * into this activity's private preferences; called from onPause and before a refresh.
     */
    private void saveListState() {
        if (listLayoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0.
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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

    /**
     * Uses playlist.matches rather than identity, so an equal list loaded again still counts as
     * the one the service is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the cache path for it
     * exists as a file.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast's text is replaced and it is shown
     * again.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // The toast is created with empty text only once and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, which the background lookup callbacks rely on.
     */
    private final Handler mainHandler = new Handler();

    // Toggles the elapsed time view to make it blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The phase flips after each tick so the view alternates; blinkTimerStopOrReset
                // makes the view visible but leaves this flag unchanged.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reads the service position once a second and reposts itself only while the service is
     * playing, so the loop ends by itself on pause or stop; onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // The seek bar is the poster when present, otherwise the time view; a position of
                // -1 is passed to the bar as is and shows "0:00".
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Posted on the seek bar, which is where onStop removes it.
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

    /**
     * Builds the share text from title, artist, album and year; for example title "Song", artist
     * "A", no album and year "1990" give "Song (A, 1990)", and the URI is appended when the item
     * shows it.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            string = audioItem.title;
            if (string != null && string.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean isArtist = artist != null && artist.length() > 0;
                boolean isAlbum = album != null && album.length() > 0;
                boolean isYear = year != null && year.length() > 0;

                // The bracket is added only when at least one of artist, album or year is
                // non-empty, and those present are joined with ", " in that order.
                if (isArtist || isAlbum || isYear) {
                    string += " (";
                    if (isArtist) {
                        string += artist;
                        if (isAlbum) {
                            string += ", " + album;
                        }
                        if (isYear) {
                            string += ", " + year;
                        }
                    } else if (isAlbum) {
                        string += album;
                        if (isYear) {
                            string += ", " + year;
                        }
                    } else if (isYear) {
                        string += year;
                    }
                    string += ")";
                }
                // A space separates the bracketed part from the URI only when there is text before
                // it.
                if (audioItem.showsUri()) {
                    if (string.length() > 0) {
                        string += " ";
                    }
                    string += audioItem.uri;
                }
            } else {
                // With no title the URI stands in for the whole text, or an empty string when the
                // URI is null or empty.
                string = audioItem.uri;
                if (string == null || string.length() <= 0) {
                    string = "";
                } else {
                    string = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{string});
    }

    /**
     * Builds the controls and list, restores saved state, then starts a playlist load through the
     * manager or builds the playlist at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192225_activity_title);
        // The stub is swapped for the radio controls layout; with NO_ID as inflated id, the
        // inflated root keeps the id given in its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // If inflation returns null the stub is hidden so no empty space is reserved.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The player buttons route clicks to onClick on this activity.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // setHasFixedSize lets the RecyclerView skip a full layout pass when the adapter's
        // contents change.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);
        // Resolved only once per instance; later calls keep the first value.
        if (accentColorIndex == -1) {
            accentColorIndex = StationInfo.getIndex(this);
        }
        boolean restoringTrackInfo;
        // Reads back the keys written by onSaveInstanceState; the key names must match on both
        // sides.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored if a lookup was pending or the dialog was open; either
            // case changes the maximum age passed to loadPlaylist below.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is shown again at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Cleared on every create, so no track starts automatically after a restart.
        pendingTrackStart = false;
        // If the manager is already loading or expanding, no second request is made; its result
        // arrives through the receiver registered in onStart.
        if (!Radio192225_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable means the type and file arrays need the manager to build the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192225_track_types, R.array.Radio192225_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally the saved playlist file may be up to one day old (86,400,000 ms); while
                // track info is restored the age passed is 0.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the playlist is built at once from the four resource arrays,
                // with repeat off and the current shuffle mode, and shown right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192225/radio_playlist_687175_236164_192225";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio192225_track_files, R.array.Radio192225_track_titles, R.array.Radio192225_track_descriptions, R.array.Radio192225_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // getCurrentPlaylistMode still returns SEQUENTIAL here because neither the
                // playlist nor the service exists yet.
                tracksBuilder.shuffleMode = getCurrentPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start while the manager is busy, the flags come from the resource arrays;
            // on recreation they were read from the bundle above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192225_track_types, R.array.Radio192225_track_files);
            }
            // While expanding, the refresh spinner is requested so the running refresh is visible;
            // it is shown once the menu exists.
            if (Radio192225_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation is recorded when the screen is created.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch color yet, so text colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Runs when the screen comes back from stopped; for an expandable playlist it resumes ads and
     * acts on the manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio192225_PlaylistManager.getStatus(this);
            // EXPANDED means a refresh finished while away, so the list is expanded again; SAVED
            // means a file exists, so it is loaded with a one-day maximum age; other statuses do
            // nothing.
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only if neither bound nor already binding; the START intent carries the player
        // type extra, and the UI is updated in onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceStartIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            serviceStartIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(serviceStartIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which matches onStop
        // unregistering it and nulling the field.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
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

        // Listens for every playlist manager outcome: loaded, not loaded, saved, expanded and
        // error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192225.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Does nothing until the service is bound, since updatePlayerUi checks audioService.
        updatePlayerUi();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 means no swatch, so the control bar keeps its background; the contrasting
     * color is still passed on for the text and icons.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contrastingColor) {
        // The control bar takes the toolbar color so it matches the toolbar.
        if (color != -1) {
            toolbarBarColor = color;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarBarColor);
            }
        }
        applyThemeColors(contrastingColor);
    }

    private int toolbarBarColor;

    /**
     * Picks the text color from the argument, or from the toolbar theme when the argument is -1,
     * then tints the play, pause and stop icons and colors the title and time.
     */
    private void applyThemeColors(int i) {
        int resolveThemeId;
        ImageView imageView;
        ImageView imageView2;
        TextView textView;
        TextView textView2;
        // With no argument and no toolbar theme attribute, the earlier textColor is kept.
        if (i != -1) {
            textColor = i;
        } else {
            resolveThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resolveThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolveThemeId));
            }
        }
        // The accent color starts as the text color and is replaced by the theme accent when a
        // toolbar theme exists.
        accentTextColor = textColor;
        resolveThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resolveThemeId != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resolveThemeId), textColor);
        }
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN draws the icon's shape filled with the text color.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView2 = findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView2 = findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(textColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192225_activity_title);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission; canWrite is checked directly rather than trusting
        // resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Granted: the chain goes on to the storage step with the stored request and
                // track; refused: the pending pair is dropped.
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are this screen's storage requests; on a grant the stored track gets the
     * matching sound type, and any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grant array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the code, so a later request starts fresh.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Writes every key that onCreate reads back, so a recreated activity can restore the info
     * dialog, the refresh state and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle saveData) {
        super.onSaveInstanceState(saveData);
        // A pending lookup item is stored only if one exists; onCreate treats its presence as
        // restoring track info.
        if (pendingTrackInfoItem != null) {
            saveData.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        saveData.putString("LastBad7Html", lastBadHtml);
        saveData.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog is showing; otherwise the stored
        // value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveData.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveData.putString("TrackInfoTitle", trackInfoTitle);
        saveData.putString("TrackInfoAlbum", trackInfoAlbum);
        saveData.putString("TrackInfoArtist", trackInfoArtist);
        saveData.putString("TrackInfoYear", trackInfoYear);
        saveData.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveData.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so a refresh spinner asked for before the menu existed is still shown after
        // recreation.
        saveData.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        saveData.putBoolean("NeedRefreshAction", needRefreshAction);
        saveData.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveData.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the menu, then keeps or removes the share and refresh items according to the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share stays on the toolbar as an always-visible icon; otherwise it is removed from the
        // menu.
        if (shareOptionEnabled) {
            shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only for an expandable playlist.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the item is available.
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            // Nulling the field keeps the show and hide helpers from touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when this screen consumed the item; otherwise the superclass gets a turn, which
     * the shuffle items always fall through to.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text;
        boolean success = true;
        switch (item.getItemId()) {

            // The scroll position is saved before the list is rebuilt by the refresh.
            case R.id.refresh:
                saveListState();
                refreshPlaylist();
                text = getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            // Share text comes from the service's now-playing text and URI when it has a track,
            // else from the playlist's current item, else from the station name.
            case R.id.share:
                text = "";
                // The no_track placeholder is not shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null) {
                        if (name.length() > 0) {
                            if (!name.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, new Object[]{name});
                            }
                        }
                    }
                    // The URI is appended only for items that show it.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist cursor's item supplies the text.
                    AudioItem currenttrack = playlist.getCurrentItem();
                    text = buildNowPlayingText(currenttrack);

                }
                // An empty text falls back to "listening to" plus the station name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{StationInfo.getName(this, accentColorIndex)});
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                break;

            // The shuffle items change the mode but report false, so the superclass also sees
            // them.
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            // With a playlist the inner break keeps success true; without one the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                success = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                success = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }
                break;
            default:
                success = false;
                break;
        }
        // Short-circuits: the superclass is asked only when this screen did not handle the item.
        return success || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marked true when a configuration change retains the instance; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reverses onStart: saves the expandable playlist, cancels the cache task, unbinds,
     * unregisters receivers and stops the timers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, since it already owns the
        // playlist file.
        if (playlistExpandable && !Radio192225_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) may interrupt the background pass; the null field means no task is running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // After unbinding, audioService is kept, but serviceBound and serviceBinding let the next
        // onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver field is nulled so onStart registers a fresh one.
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Cached views are dropped so the next lookups find the current views.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running track-info lookup and drops the service reference so callbacks after
     * destruction find nothing to act on.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Row context items carry the track index as item id and the action as group id, matching the
     * groups added in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 cannot be a track index, so it goes to the superclass.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 start the ringtone chain: write settings first if needed, then storage,
        // then setTrackAsRingtone.
        switch (item.getGroupId()) {
            // Ringtone group; returns true even when the feature is off, so the superclass never
            // handles these items.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(1, item.getItemId());
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(2, item.getItemId());
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(3, item.getItemId());
                    }
                }
                return true;
            // Share a single track; its text comes from buildNowPlayingText, with the station name
            // as the fallback.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, new Object[]{StationInfo.getName(this, accentColorIndex)});
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Track info: the item is stored and the progress dialog shown; onPrepareDialog for
            // dialog 3 starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        audioItem.kind.isStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                        return true;
                    }
                }
                return true;


            // Group 11 downloads and plays when done, group 12 below only downloads; streams and
            // non-downloadable items are ignored.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.kind.isStream()) {
                            Intent intent;
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it with the URI and autoplay flag.
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String eventName = getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        return true;
                    }
                }
                return true;

            // Download-only version of group 11, with autoplay false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.kind.isStream()) {
                            Intent intent;
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                        return true;
                    }
                }
                return true;
            // Cancelling a download needs the bound cache service; without it the item does
            // nothing.
            case 13:
                if (!(playlist == null || cacheService == null)) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the chosen track.
            case 14:
                playTrack(item.getItemId());
                String eventName = getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playTrack(item.getItemId());
                eventName = getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause only if the service is playing this playlist and the chosen row is its current
            // track.
            case 16:
                if (audioService != null && playlist != null) {
                    // matches compares the lists and isCurrent compares the row index with the
                    // cursor, so pausing from a row that is not current does nothing.
                    boolean thisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(item.getItemId());
                    if (thisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    if ((playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(item.getItemId()))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // Resets the stored position of a track to 0; for the current track the service is
            // also reset, and rows are redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(item.getItemId());
                    boolean itemChanged = false;
                    // The current track's playback is reset in the service and its cached progress
                    // set to 0.
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                        }
                        itemChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                        itemChanged = true;
                    }
                    // Redrawn so rows show the reset progress.
                    if (itemChanged) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, directly through the bound service or with a DELETE intent.
            case 19:
                AudioItem audioItem;
                if (playlist != null) {
                    audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        Intent intent;
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Asks the manager to expand the resource arrays into a new playlist and save it afterwards;
     * the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192225_PlaylistManager.class);
        // A shell playlist with the path, source, shuffle and repeat settings is built for the
        // manager to fill.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Radio192225/radio_playlist_687175_236164_192225";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getCurrentPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.className = getClass().getName();
        // The shell is passed through the manager's static slot, so it must be set before the
        // service starts.
        Radio192225_PlaylistManager.setPlaylist(playlistBuilder.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192225_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192225_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192225_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192225_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192225_playlist.json");
        // The manager saves the expanded list to the JSON file itself, so the EXPANDED handler
        // does not save again.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until the EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    /**
     * Asks the manager to read the JSON file; maxAge limits how old it may be, and the result
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192225.PlaylistManager.action.LOAD", null, this, Radio192225_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192225_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Saves the current playlist to the JSON file through the manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192225.PlaylistManager.action.SAVE", null, this, Radio192225_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192225_playlist.json");
        // The playlist travels through the static slot, so it is set before the service starts.
        Radio192225_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; with a service that has no playlist,
        // the new one is handed over at once.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the new list to the playlist field first, so this is true when
                // the service holds a different object.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service playing another list is left alone and the new list is not handed
                    // over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its slot still holds the track being
                    // played; for example index 4 holding the current track gives index 4 in the
                    // new list.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current track is looked up in the new list, first by item and
                    // then by URI; when both fail, the index is -1 and the new list's cursor is
                    // not moved.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // Only an index valid in the new list is applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service switches to the new list object, which is the same object the screen
            // shows.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            String eventName = getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem audioItem;
        if (playlist != null && playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a telephone radio, matching the check in
            // setTrackAsRingtone.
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            String eventName;
            Intent intent;
            // Play hands the service this playlist and plays its current index, or 0 when there is
            // no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A cursor of -1 is passed to the service as the track index.
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName = getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this list it moves the track itself.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Otherwise only the local cursor moves and the rows are redrawn; nothing
                    // starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                // Same split as previous; a local advance is marked as a manual move.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }  else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                if (getCurrentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Applies the shuffle mode to the screen's playlist and to the service's, stores it under
     * PLAYLIST_MODE in a shared preferences file and shows the optional message.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String str) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // Both lists are set because they can be different objects when the service plays another
        // list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // A named preferences file is used, not this activity's private one.
        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the screen's playlist, is stored
     * under REPEAT_MODE and is announced by the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        // The service is set first so its own logic applies the mode.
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
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {

            // The info view is inflated each time this dialog is built; onPrepareDialog fills it
            // before every showing.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so the dialog is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the progress dialog stops the running lookup; with no task it does
            // nothing.
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed, not dismissed, so a later lookup gets a fresh
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the "no title" text.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, line and text when its value is empty and shows
                // all three otherwise; the same rule repeats for album, year, stream data and
                // description.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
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
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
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
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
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
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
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
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable so it runs after the
                        // new text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Placed in the description branch, so the scroll is restored only
                            // when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The item is captured in a final local for use by the callbacks.
            final AudioItem trackInfoItem = this.pendingTrackInfoItem;
            if (trackInfoItem != null) {
                // Streams are looked up by URL with StreamInfoTask; files by reading tags, from
                // assets or remotely.
                if (trackInfoItem.kind.isStream()) {
                    // A stream whose URL equals lastBadHtml skips the lookup and opens the dialog
                    // with an empty result.
                    if (!isNewBadHtml(trackInfoItem.uri)) {
                        // The dialog then shows just the item's title and description.
                        showTrackInfoDialog(trackInfoItem, TrackResult.empty());
                    } else {
                        this.pendingTrackInfoItem = trackInfoItem;
                        // Errors record the URL and post the toast; results go to
                        // showTrackInfoDialog, which moves to the main thread itself.
                        StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onError(String html, int errorCode) {
                                // A failed stream lookup stores its URL so the next request
                                // for the same stream skips the lookup; a toast tells of the
                                // failure (as in Radio192225$18).
                                lastBadHtml = trackInfoItem.uri;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio192225.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onResult(TrackResult info) {
                                showTrackInfoDialog(trackInfoItem, info);
                            }
                        };
                        // The task is kept so a cancel or onDestroy can stop it.
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackInfoItem.uri});
                    }
                } else {
                    this.pendingTrackInfoItem = trackInfoItem;
                    // One listener serves both the asset and the remote lookup.
                    TrackInfoListener fileListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // File tracks show info only on success, with the tags read (as in
                            // Radio192225$16); on failure the progress dialog is removed and a
                            // toast names the URL.
                            if (info != null) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                // fillTrackInfo blanks artist, album and year, so the tags read
                                // are written after it.
                                fillTrackInfo(trackInfoItem, TrackResult.empty());
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                return;
                            }
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String url = trackInfoItem.uri;
                                        removeDialog(3);
                                        String message = getString(R.string.could_not_retrieve_track_info, new Object[]{url});
                                        Toast.makeText(Radio192225.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened through the asset manager; others are fetched by
                    // URI.
                    if (trackInfoItem.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        trackInfoTask = assetTask;
                        try {
                            String url = trackInfoItem.uri;
                            // A non-empty playlist folder is prefixed; for example folder "music"
                            // and URI "a.mp3" open "music/a.mp3".
                            if (!(playlist == null || playlist.folder == null || "".equals(playlist.folder))) {
                                url = playlist.folder + "/" + url;
                            }
                            // The file descriptor is opened here on the calling thread; a missing
                            // asset fails at once.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});

                        } catch (IOException ex) {
                            // The lookup is dropped and the progress dialog swapped for a toast
                            // naming the URI.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        String url = trackInfoItem.uri;
                                        removeDialog(3);
                                        String message = getString(R.string.could_not_retrieve_track_info, new Object[]{url});
                                        Toast.makeText(Radio192225.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote tracks pass the URI to the task, which reads their tags from it.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
                return;
            }
            // Reached when there is no pending item, as when dialog 3 is prepared after the item
            // was cleared.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Radio192225.this, R.string.no_track_info_available, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the main thread swaps the progress dialog for the
     * info dialog filled with the item and stream data.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackResult shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            // Posted because result callbacks may arrive off the UI thread, and dialogs must be
            // changed on it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the dialog fields from the item and, when present, the stream result; artist, album and
     * year are always reset to empty here.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackResult shoutcastInfo) {
        // The shared empty result is compared by identity and means no stream data.
        if (shoutcastInfo != null && shoutcastInfo != TrackResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            // A song title from the stream is placed after the item title, separated by two line
            // separators.
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Stream block: online when status is non-zero, then current and unique listeners,
            // peak, maximum and bitrate, one line each.
            trackInfoShoutcast = new StringBuilder()
                    .append(shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSep)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSep)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSep)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Empty fields hide their sections in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True when the URL differs from the last failed one; a null URL gives false, which skips the
     * stream lookup.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null) {
            return !url.equals(lastBadHtml);

        }
        return false;
    }

    /**
     * Running cache pass; onStop cancels it and sets this to null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that brings the cache records into line with the playlist and the service,
     * and returns whether any record changed so the rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the pass reads; these are read on the worker
         * thread.
         */
        Radio192225 host;

        @Override
        protected final Object doInBackground(Object[] aParamArrayOfObject) {
            boolean valueOf;
            // Without a playlist or a bound cache service the pass changes nothing and returns
            // false.
            if (host.playlist != null && host.cacheService != null) {

                // The downloaded flag is kept only when the cache is enabled and the file exists;
                // queued downloads are resumed only when auto-download is on.
                boolean deleteUnused = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {

                    // The track counts as current only if the service plays a list that matches
                    // this one.
                    boolean sameAsCurrentPlaylist = host.playlist.matches(host.audioService.getPlaylist());
                    // With another list playing, an empty item stands in, so no row matches as
                    // current.
                    AudioItem currentItem = sameAsCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int tracksCount = host.playlist.size();
                    valueOf = false;
                    // Cancellation is checked before each track, so a cancelled pass stops early.
                    for (int i = 0; i < tracksCount && !isCancelled(); i++) {

                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean trackIsCurrent = audioItem.isSameAs(currentItem);
                            if (host.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = host.cacheService.getItem(uri);
                                // A record marked downloaded whose file is not kept loses the
                                // flag; for example with caching off every downloaded record is
                                // reset.
                                if (cacheItem.downloaded && !(deleteUnused && host.hasCachedFile(uri))) {
                                    host.cacheService.setDownloaded(uri, false);
                                    valueOf = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are requested again only for downloadable
                                // non-stream items.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                        host.cacheService.requestDownload(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsCurrentPlaylist || !trackIsCurrent)) {
                                    // A record left as playing or streaming for a track that is
                                    // not current is set to stopped.
                                    host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    valueOf = true;
                                }
                            }
                            // The current track's record follows the service: streaming or playing
                            // while playing, paused while paused.
                            if (sameAsCurrentPlaylist && trackIsCurrent) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        valueOf = true;
                                    } else {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        valueOf = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    valueOf = true;
                                }
                            }
                        }
                    }

                } else {

                    // With no service, only the downloaded flags are checked.
                    int tracksCount = host.playlist.size();
                    valueOf = false;
                    int i = 0;
                    while (i < tracksCount && !isCancelled()) {

                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Same rule as above: the flag is cleared unless the cache is enabled
                            // and the file exists.
                            if (host.cacheService.hasItem(uri) && host.cacheService.getItem(uri).downloaded && !(deleteUnused && host.hasCachedFile(uri))) {
                                host.cacheService.setDownloaded(uri, false);
                                valueOf = true;
                            }
                        }
                        i++;

                    }
                }
            } else {
                if (host.playlist != null) {
                    AudioCacheService cacheService = host.cacheService;
                }
                valueOf = false;
            }

            // Boxed as the result that onPostExecute reads.
            return new Boolean(valueOf);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object valueChanged) {
            Boolean changed = (Boolean) valueChanged;
            // The track list is checked because it may be missing when the result arrives.
            if (!isCancelled() && changed && host.trackList != null) {
                RecyclerView.Adapter adapter = host.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binding callbacks for the audio service: on connect it keeps the reference, refreshes the
     * controls and makes the screen and the service share one playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder gives access to the service object through its serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // If the service is paused on this list, the time starts blinking at once.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this screen's playlist, without autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // When the lists match, the screen adopts the service's object and the adapter
                    // is pointed at it, so both show one cursor.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending start plays track 0 now that the service is connected.
                if (pendingTrackStart) {
                    playTrack(0);
                    pendingTrackStart = false;
                }
            }
        }

        // Only the bound flag is cleared; the stale reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service: on connect it opens this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBoundFlag = true;
            // The file name is specific to this screen, so each radio screen keeps its own cache
            // records.
            cacheService.openFile("Radio192225_cache.dat");
        }

        // Clears the bound flag and the cache session when the service goes away.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBoundFlag = false;
            cacheSession = null;
        }
    };

    /**
     * Reacts to playlist manager broadcasts by adopting the new playlist, starting an expand when
     * loading failed, or hiding the refresh spinner on an expand error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the current one; repeat is reset to OFF and shuffle is
            // kept.
            if ("com.ralronex.narodnamuzika.Radio192225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field changes: the service gets the new list if it has none
                // or plays a list matching the old one.
                int playlistExpanded = 0;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        playlistExpanded = 1;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();
                // The manager hands the result through its static slot; a null result leaves the
                // screen as it is.
                Playlist newPlaylist = Radio192225_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Maps the service's current track into the new list before the rows are
                    // rebuilt.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // The loaded list is written back to the file so the saved copy matches what
                    // is shown.
                    savePlaylist();
                    // The flag is set only when audioService was non-null, so it is not null here.
                    if (playlistExpanded != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the arrays are expanded again; that flow ends in
                // PLAYLIST_EXPANDED.
                refreshPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                int playlistExpanded = 0;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        playlistExpanded = 1;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();
                Playlist newPlaylist = Radio192225_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (playlistExpanded != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshAction();
            } else if (!("com.ralronex.narodnamuzika.Radio192225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) || !"com.ralronex.narodnamuzika.Radio192225.PlaylistManager.broadcast.ERROR".equals(action))) {
                // Reached only for the ERROR broadcast: the negated condition is false for SAVED
                // and for every other action.
                String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus; only ERROR_EXPANDING
                    // acts, by hiding the spinner.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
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
     * Updates the controls from audio service broadcasts, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so another screen's playback leaves
            // these controls untouched.
            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name; valueOf maps it back to PlaybackState.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title, shows the pause button, stops the blink
                        // and resets the bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlaybackButtons(true);
                            blinkTimerStopOrReset();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar and time, shows play, stops the blink and clears
                        // the title unless it already shows no_track.
                        case Stopped:
                            resetSeekAndTime();
                            updatePlaybackButtons(false);
                            blinkTimerStopOrReset();
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing does a full refresh, which also restarts the one-second position
                        // loop.
                        case Playing:
                            updatePlayerUi();
                            updatePlaybackButtons(true);
                            blinkTimerStopOrReset();
                            break;
                        // Paused shows play and starts the time blinking.
                        case Paused:
                            updatePlaybackButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change so they show the current track's
                    // state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (seekBar != null) {
                        // The position extra defaults to 0; the seek bar is moved only if it
                        // exists.
                        position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track; a non-empty text while stopped blanks the
                    // title unless it is already no_track.
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title; a missing message leaves it as
                    // it is.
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

}
