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
import android.content.res.AssetManager;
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
 * Radio screen.
 * Displays the list of stations and playback controls.
 * Handles permissions, UI updates, and communication with services.
 */
public class Radio192111 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each track menu entry uses one of these as its group id and the track's playlist position as
     * its item id, so onContextItemSelected recovers both the action and the track from the
     * selected MenuItem; onCreateTrackContextMenu adds the info, ringtone, notification, alarm and
     * share groups, and the cache and player groups are dispatched in onContextItemSelected as
     * well.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_CACHE_ADD = 11;
    private static final int GROUP_CACHE_ADD_AS_QUEUED = 12;
    private static final int GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_NOW = 14;
    private static final int GROUP_PLAYER_PLAY_NEXT = 15;
    private static final int GROUP_PLAYER_PAUSE_PLAYING = 16;
    private static final int GROUP_PLAYER_STOP_PLAYING = 17;
    private static final int GROUP_CACHE_REMOVE_FROM_CACHE = 18;
    private static final int GROUP_CACHE_DELETE_FILE = 19;

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog;
     * DIALOG_GETTING_TRACK_INFO is shown first, its preparation starts the fetch, and the fetch
     * result removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, kept apart from the sound request codes 1
     * to 3 so onActivityResult can tell that screen's return from other results it passes to the
     * superclass.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();  // Checks parent activity availability
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; it is saved in the instance state and compared against the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;                                      // Current status text displayed
    private AudioService audioService;              // Audio playback service
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;                     // Whether cache service is bound
    private AudioCacheService audioCacheService;    // Audio caching service
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so no cache sync outlives the visible screen.
     */
    private Radio192111.CacheSyncTask cacheTask;                    // Background task for cache synchronization
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position, both skipping the work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog; saved in onSaveInstanceState only
     * while the dialog is showing, and reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the values the info dialog displays; showTrackInfo or
     * TrackInfoCallback sets them before showDialog, and onSaveInstanceState stores them so a
     * recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is non-null from the context menu selection until a
     * result, failure or cancel clears it, and a restored non-null value makes onCreate reload the
     * playlist with no age limit.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the value StreamResultListener.onError received for HTTP and no-status failures;
     * isNewHtml compares a stream's uri with it, and an equal uri skips the network request and
     * shows the basic info at once.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resources must be expanded; in that case
     * the playlist comes from the manager service, is saved in onStop and is reloaded or expanded
     * again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Reset in onCreate; when true, whichever of refreshList or onServiceConnected first finds
     * both a playlist and a service plays track 0 and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the menu exists or when the refresh item was removed; startRefreshAnimation and
     * stopRefreshAnimation test it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * replays the request once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be visible; the dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the fields only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * May be replaced by the manager's freshly loaded list or by the service's copy when that copy
     * matches, so code that holds on to a playlist should read this field again.
     */
    private Playlist playlist;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet looked up; onCreate fills it from StationInfo.getIndex, and the share paths
     * pass it to StationInfo.getName for their fallback text.
     */
    int themeColor = -1;
    /**
     * The -1 values in pendingRequestCode and pendingTrackIndex mean no sound request is pending;
     * both are set when a request starts and cleared on cancel, refusal or completion, because the
     * permission and settings answers arrive in separate callbacks.
     */
    private int pendingRequestCode = -1;            // Pending permission request code
    private int pendingTrackIndex = -1;             // Pending track index for sound operations
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode streamType = PlayerMode.STREAM;              // Stream type preference
    /**
     * Created once by showToast and reused, so a new message replaces the text of the previous
     * toast instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Alpha 0xDF is 223 of 255, so the default is white at about 87 percent opacity;
     * applyThemeColor overwrites it with the toolbar text color.
     */
    private int textColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;           // Active/tinted color for UI elements
    private boolean audioServiceBound = false;      // Whether audio service is bound
    private boolean bindRequested = false;          // Whether audio service bind was requested
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; results from the background tasks are posted
     * through it so dialogs and views are touched on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;               // The current screen rotation


    /**
     * Builds a "listening to" string for a track.
     * Includes the track title, its details in parentheses, and the URI for shareable items.
     * @param item The audio item, or null for the default message
     * @return A formatted string describing what's being played
     */
    private String describeTrack(AudioItem item) {
        // The string starts empty, so a null item or one with neither title nor uri still yields
        // the listening_to message with an empty track part.
        String track = "";
        if (item != null) {
            track = item.title;
            if (track != null && track.length() > 0) {
                // Get track details for display
                String artist = item.artist;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                String yearStr = item.year;
                boolean haveYear = (yearStr != null) && (yearStr.length() > 0);
                String album = item.album;
                boolean haveAlbum = (album != null) && (album.length() > 0);

                // Build extra info: (artist, year, album)
                if ((haveArtist) || (haveYear) || (haveAlbum)) {
                    track += " (";

                    if (haveArtist) {
                        track += artist;
                        if (haveYear) {
                            track += ", " + yearStr;
                        }
                        if (haveAlbum) {
                            track += ", " + album;
                        }
                    } else {
                        if (haveYear) {
                            track += yearStr;
                            if (haveAlbum) {
                                track += ", " + album;
                            }
                        } else {
                            if (haveAlbum) {
                                track += album;
                            }
                        }
                    }

                    track += ")";
                }

                // Append the URI for shareable items
                if (item.showsUri()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            } else {
                // Fallback to the URI if no title
                String file;
                file = item.uri;
                if (file != null && file.length() > 0) {
                    track = item.uri;
                } else {
                    track = "";
                }
            }
        }

        String msg;
        msg = getString(R.string.listening_to, track);
        return msg;
    }

    /**
     * Requests permission to save sound files, showing a rationale dialog if needed.
     * @param requestCode Request code to identify the operation (1 ringtone, 2 notification, 3 alarm)
     * @param trackIndex Track position in playlist to apply sound to
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Store request info for async permission handling
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted - need to request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled, abort operation
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // User agreed, request permission
                                ActivityCompat.requestPermissions(Radio192111.this,
                                    new String[] { permission },
                                    pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    dialogOnClickListener,
                    cancelListener);
            } else {
                // Without a rationale the request goes straight to the system, and
                // onRequestPermissionsResult performs the sound change for codes 1 to 3.
                ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
            }

        } else {
            // Permission already granted
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources
     * and save it afterwards.
     */
    private void expandPlaylist() {
        // The action string names this screen's own playlist manager, and the same component
        // receives the LOAD and SAVE intents built elsewhere.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192111.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
                Radio192111_PlaylistManager.class);

        // The template playlist is handed to the manager through its static setter before the
        // service starts, so the service finds path, shuffle mode, repeat OFF and class name
        // already set when it expands the resource arrays.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio192111/radio_playlist_687175_236164_192111";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.className = getClass().getName();
        Radio192111_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // The resource array ids let the service read the files, titles, descriptions and types
        // itself; SAVE_AFTER_EXPANDING makes it write the result to Radio192111_playlist.json, the
        // file loadPlaylist reads.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192111_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192111_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192111_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192111_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192111_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation is stopped by PlaylistManagerReceiver on PLAYLIST_EXPANDED, or on an ERROR
        // broadcast with status ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Sets up or refreshes the track list adapter and restores the last list position.
     * Starts playback if auto-play is pending.
     */
    private void refreshList() {
        // Only proceed if RecyclerView is available
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as both click and context-menu
            // listener; later calls keep that adapter and only swap its playlist, so the list view
            // is not rebuilt.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio192111));

            } else {
                PlaylistAdapter adapter;
                adapter = (PlaylistAdapter)recyclerView.getAdapter();

                // Ensure we have a valid adapter
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }

            }

            // Restore last list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // Auto-play check
            if ( (autoPlayPending) && (playlist != null) && (audioService != null) ) {
                boolean currentPlaylist;

                currentPlaylist = playlist.matches(audioService.getPlaylist());

                // Auto-play if service is stopped, or paused on a different playlist
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!currentPlaylist))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }


    /**
     * Callback when user selects an audio track from the list.
     * Initiates playback of the selected track.
     * @param position Track position in list (0-based); negative values ignored
     */
    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Populates the context menu with options for a track.
     * @param menu The context menu to populate
     * @param position Track position in list
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // Invalid positions get no header and no entries, so no menu items are added for them.
            if (playlist.isValidIndex(position)) {
                // Retrieve the selected track item
                AudioItem item = playlist.getItem(position);
                // A null item at a valid index gets the generic header and no info entry, but the
                // sound and share entries can still be added.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add ringtone option if allowed and phone available
                if ((ringtoneAllowed) && (isPhoneAvailable())) {
                    menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                // Add notification sound option if allowed
                if (notificationAllowed) {
                    menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                // Add alarm sound option if allowed
                if (alarmAllowed) {
                    menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                // Add share option if allowed
                if (shareAllowed) {
                    menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }

    }

    /**
     * Returns the localized activity title for analytics/event tracking.
     * @return Activity title string
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192111_activity_title);
    }

    /**
     * Returns the activity type identifier for analytics.
     * @return "Radio" identifier
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * This activity uses standard window colors.
     * @return false to use default colors
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns class names in the parent hierarchy.
     * @return Array of parent activity class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This activity is not a detail view.
     * @return false
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks if the parent activity is reachable.
     * @return true if parent is reachable; false otherwise
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * This activity uses a toolbar.
     * @return true to show toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the result of the MANAGE_WRITE_SETTINGS settings screen.
     * @param requestCode Request identifier
     * @param resultCode Result status
     * @param data Optional result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // User returned from write settings permission screen
                if (canWriteSettings()) {
                    // Permission granted, retry the pending operation
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        int requestCode2;
                        int trackIndex;

                        requestCode2 = pendingRequestCode;
                        trackIndex = pendingTrackIndex;

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        requestSoundPermission(requestCode2, trackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        // The superclass also receives this result, including for REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles hardware back button press.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles button clicks for playback controls.
     * Manages: Play, Pause, Stop, Prev, Next, Shuffle, Repeat.
     */
    @Override
    public void onClick(View v) {
        PlaylistAdapter adapter;

        if (v != null) {
            int id = v.getId();

            // Play sends the playlist's current index, or 0 without a playlist, to the service
            // together with player type 3, the value this screen uses in every intent and service
            // call.
            if (id == R.id.play) {
                // Start playback
                if (audioService != null) {
                    Intent intent;

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // The target class is taken from the bound service instance, so the intent
                    // reaches that same service class.
                    intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause playback
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Skip to previous track
                if (isPlayingThisPlaylist()) {
                    Intent intent;

                    intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // recyclerView is set in onCreate, so this cast reads the adapter created
                        // by refreshList.
                        adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Skip to next track
                if ( (isPlayingThisPlaylist()) ) {
                    Intent intent;

                    intent = new Intent(audioService.getNextAction(),null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode;
                // Cycle through repeat modes
                mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Handles context menu item selection.
     * @param item The selected menu item
     * @return true if handled; false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the track position set by onCreateTrackContextMenu; -1 means the item did
        // not come from a track entry and goes to the superclass.
        int position = item.getItemId();

        if (position != -1) {
            // Use group ID to determine which action to perform
            switch (item.getGroupId()) {
                case GROUP_RINGTONE:
                    // Set track as ringtone
                    if (ringtoneAllowed) {
                        // Write-settings access is needed first; with it the storage permission
                        // flow runs, and without it the settings screen is offered and
                        // onActivityResult resumes the same request.
                        if (canWriteSettings()) {
                            requestSoundPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:
                    // Set track as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case GROUP_ALARM:
                    // Set track as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    // Share track with other apps
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                // The text comes from describeTrack; if it is empty the station
                                // name from StationInfo fills the listening_to message.
                                String text = describeTrack(track);

                                if (text.length() == 0) {
                                    String id = StationInfo.getName(this, themeColor);
                                    text = getString(R.string.listening_to, id);
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case GROUP_INFO:
                    // Show track detailed information
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.kind.isStream();

                            // Storing the item before showDialog matters: onPrepareDialog for
                            // DIALOG_GETTING_TRACK_INFO reads trackInfoItem to choose and start
                            // the fetch.
                            this.trackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_CACHE_ADD:
                    // Download and cache track, then play it
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Only downloadable tracks that are not streams are cached; a bound cache
                        // service takes the request directly, otherwise a DOWNLOAD intent starts
                        // the service with the same uri.
                        if ( (track != null) && (track.isDownloadable()) ) {
                            if (!track.kind.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(track.uri,
                                        false, true);
                                } else {
                                    Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case GROUP_CACHE_ADD_AS_QUEUED:
                    // Download track without auto-play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ( (track != null) && (track.isDownloadable()) ) {
                            if (!track.kind.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(track.uri,
                                        false, false);
                                } else {
                                    Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case GROUP_CACHE_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    if ( (playlist != null) && (audioCacheService != null) ) {
                        AudioItem track = playlist.getItem(position);
                        if ( track != null ) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case GROUP_PLAY_NOW:
                    // Start playing this track immediately
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_PLAYER_PLAY_NEXT:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_PLAYER_PAUSE_PLAYING:
                    // Pause the track if it's currently playing
                    if ( (audioService != null) && (playlist != null)
                            && (playlist.matches(audioService.getPlaylist())) ) {
                        // Pause and stop act only on the track the service is currently playing
                        // from this playlist, and they switch auto-play off first.
                        if (playlist.isCurrent(position)) {
                            Intent intent;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }

                    }
                    break;

                case GROUP_PLAYER_STOP_PLAYING:
                    // Stop the track if it's currently playing
                    if ( (audioService != null) && (playlist != null)
                            && (playlist.matches(audioService.getPlaylist())) ) {
                        if (playlist.isCurrent(position)) {
                            Intent intent;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }

                    }
                    break;

                case GROUP_CACHE_REMOVE_FROM_CACHE:
                    // Remove cache entry, releasing the player if the track is current
                    if ( (audioService != null) && (playlist != null)) {
                        boolean removed = false;
                        // For the current track playback is reset before its cache progress is
                        // zeroed; for other tracks only the progress is zeroed; either way the
                        // list redraws to show the new state.
                        if ( (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(position)) ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            removed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            removed = true;
                        }
                        if (removed) {
                            PlaylistAdapter adapter;

                            adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_CACHE_DELETE_FILE:
                    // Delete the cached file from storage
                    if ( (playlist != null) ) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if ( audioCacheService != null ) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Let parent handle unknown options
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates the activity and initializes UI components.
     * Restores track info dialog and playlist state if recreated.
     * @param savedInstanceState Previous instance state if recreating
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192111_activity_title);
        // The controls stub is inflated with the radio_controls layout; if inflation yields
        // nothing the stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id of the inflated root from its own layout instead of replacing it
            // with a stub id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, so views in the inflated controls
        // can be found.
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

        // Initialize RecyclerView for track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationInfo.getIndex(this);
        }

        // Becomes true when the restored state shows an interrupted track info fetch; it forces
        // loadPlaylist to accept no stored copy.
        boolean stopService = false;

        // Restore state from previous instance
        if (savedInstanceState != null) {
            // Restore track info dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                stopService = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also puts it back in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // If the manager is already loading, another load is not started; otherwise the resources
        // decide between the manager and a direct build.
        if (!Radio192111_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio192111_track_types, R.array.Radio192111_track_files);

            if (playlistExpandable) {
                // Load the stored playlist; force a reload while track info is involved
                needRefresh = true;
                // The argument is the maximum age of the stored file: 0 while track info is
                // involved, else DateUtils.DAY_IN_MILLIS, 86,400,000 ms, so a file saved 25 hours
                // ago is too old.
                loadPlaylist(showingTrackInfo ||  stopService ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Build the playlist directly from resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio192111/radio_playlist_687175_236164_192111";

                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                    R.array.Radio192111_track_files, R.array.Radio192111_track_titles,
                            R.array.Radio192111_track_descriptions, R.array.Radio192111_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {

            // On a fresh start the expandable flag is computed; after recreation the restored
            // flags are kept, and the refresh animation resumes if an expansion is still running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192111_track_types, R.array.Radio192111_track_files);

                needRefresh = playlistExpandable;
            }
            if (Radio192111_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Redirect hardware volume keys to music stream (not ringtone)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show advertisements if appropriate
        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        // getDefaultDisplay can return null, in which case displayRotation keeps -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColor(-1);
    }

    /**
     * Creates dialogs for track information.
     * Shows either detailed track info or a progress dialog while fetching it.
     * @param id Dialog ID (DIALOG_TRACK_INFO, DIALOG_GETTING_TRACK_INFO)
     * @return Created dialog, or super's dialog if not handled
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The info view is stored in trackInfoView so onPrepareDialog can fill it each time
            // the dialog is shown.
            case DIALOG_TRACK_INFO:
                // Create track info display dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, which stops
                            // onPrepareDialog from filling fields and onSaveInstanceState from
                            // saving the scroll position.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Create progress dialog while fetching track info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // item, so a late result finds no pending item.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing the dialog drops the managed instance, so the next
                            // showDialog creates it afresh and onPrepareDialog starts a new fetch.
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
     * Creates the options menu from the radio list options menu resource.
     * @param menu The menu to populate
     * @return true if menu was created successfully
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);


        MenuItem item;
        // Show sharing as a toolbar action, or remove it
        if (shareAsAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and a refresh animation requested
        // earlier is started now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cleans up resources when activity is destroyed.
     * Cancels the track info task and clears references.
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
     * Handles options menu item selection.
     * Handles: Share, Stop, Refresh, Shuffle modes, Repeat modes, Current Track.
     * @param item The selected menu item
     * @return true if handled; false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // Share the currently playing or selected track
                String text = "";

                // Get currently playing track text
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlayingString;
                    AudioItem trackItem;

                    nowPlayingString = audioService.getNowPlayingText();
                    if ( (nowPlayingString != null) && (nowPlayingString.length() > 0) &&
                            (!nowPlayingString.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, nowPlayingString);
                    }

                    trackItem = audioService.getCurrentItem();
                    if ( (trackItem != null) && (trackItem.showsUri()) ) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackItem.uri;
                    }
                } else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                    // Otherwise share the currently selected track
                    AudioItem track = playlist.getCurrentItem();
                    text = describeTrack(track);
                }

                // An empty text falls back to the station name from StationInfo, so the share
                // intent always carries some listening_to message.
                if (text.length() == 0) {
                    String id = StationInfo.getName(this, themeColor);
                    text = getString(R.string.listening_to, id);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                    android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Re-expand the playlist
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the superclass is also asked about the
            // item after the mode has changed.
            case R.id.shuffle_mode_on:
                // Enable shuffle mode
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,null);
                break;

            case R.id.shuffle_mode_off:
                // Disable shuffle mode
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;

            case R.id.repeat_mode_off:
                // Disable repeat
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat current track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Repeat all tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    handled = true;
                }
                break;

            // This entry only shows the no_current_track message and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return (handled) || (super.onOptionsItemSelected(item));
    }

    /**
     * Called when activity is paused.
     * Saves current list position.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list scroll position for restoration later
        saveListState();
        retainingInstance = false;
    }

    /**
     * Updates dialogs before showing them.
     * Fills the track info fields, or starts fetching the track info.
     * @param id Dialog ID
     * @param dialog The dialog to update
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Managed dialogs are prepared on every show, so the fields are rewritten from the
        // trackInfo* values each time, including after recreation.
        if (id == DIALOG_TRACK_INFO) {
            // Update track info dialog field values
            if ( (showingTrackInfo) && (trackInfoView != null) ) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the track_has_no_title text instead of an empty
                    // field.
                    if ( (trackInfoTitle == null) || (trackInfoTitle.length() == 0) ) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(trackInfoTitle);
                    }
                }

                // Show/hide artist field based on presence
                View vartistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View vartistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                    if (vartistHeading != null) {
                        vartistHeading.setVisibility(View.VISIBLE);
                    }
                    if (vartistLine != null) {
                        vartistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vartistHeading != null) {
                        vartistHeading.setVisibility(View.GONE);
                    }
                    if (vartistLine != null) {
                        vartistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Show/hide album field based on presence
                View valbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View valbumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                    if (valbumHeading != null) {
                        valbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (valbumLine != null) {
                        valbumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (valbumHeading != null) {
                        valbumHeading.setVisibility(View.GONE);
                    }
                    if (valbumLine != null) {
                        valbumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Show/hide year field based on presence
                View vyearHeading = trackInfoView.findViewById(R.id.year_heading);
                View vyearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                    if (vyearHeading != null) {
                        vyearHeading.setVisibility(View.VISIBLE);
                    }
                    if (vyearLine != null) {
                        vyearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vyearHeading != null) {
                        vyearHeading.setVisibility(View.GONE);
                    }
                    if (vyearLine != null) {
                        vyearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Show/hide Shoutcast info based on presence
                View vshoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View vshoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                    if (vshoutcastHeading != null) {
                        vshoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (vshoutcastLine != null) {
                        vshoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vshoutcastHeading != null) {
                        vshoutcastHeading.setVisibility(View.GONE);
                    }
                    if (vshoutcastLine != null) {
                        vshoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Show/hide description based on presence
                View vdescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View vdescriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                    if (vdescriptionHeading != null) {
                        vdescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (vdescriptionLine != null) {
                        vdescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (vdescriptionHeading != null) {
                        vdescriptionHeading.setVisibility(View.GONE);
                    }
                    if (vdescriptionLine != null) {
                        vdescriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A local copy is taken because the item field is cleared when a result arrives or the
            // dialog is cancelled.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Streams get server metadata through StreamInfoTask; file tracks get their tags
                // from the asset or the remote uri.
                if (item.kind.isStream()) {
                    // For streams, fetch Shoutcast metadata
                    if ( (isNewHtml(item.uri)) ) {
                        trackInfoItem = item;
                        StreamResultListener listener = new StreamResultListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[] { item.uri });
                    } else {
                        // Page already failed before - show basic track info immediately
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // For files, read the track tags from the asset or the URI
                    TrackInfoCallback callback;

                    trackInfoItem = item;
                    callback = new TrackInfoCallback(this, item);
                    // Assets are opened relative to the playlist folder when it is set, so folder
                    // "music" and file "a.mp3" open "music/a.mp3"; an empty or null folder opens
                    // "a.mp3".
                    if (item.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String file = item.uri;
                            AssetFileDescriptor afd;
                            AssetManager assets;
                            String path = playlist != null ? playlist.folder : null;

                            if ((path != null) && (!"".equals(path))) {
                                file = path + "/" + file;
                            }
                            assets = getAssets();
                            afd = assets.openFd(file);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetFailedRunnable(this, item));
                            }
                        }

                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item the progress dialog is closed through a posted runnable rather
                // than here, while the dialog is still being prepared.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Updates the options menu before it's displayed.
     * @param menu The menu to update
     * @return true if menu should be displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles permission request results.
     * Sets the requested sound (ringtone/notification/alarm) if permission granted.
     * @param requestCode Request identifier
     * @param permissions Requested permissions
     * @param grantResults Permission grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 match those chosen in onContextItemSelected; pendingTrackIndex still
            // holds the track because it was set before the request.
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted, set as ringtone
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted, set as notification sound
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted, set as alarm sound
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending permission requests
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called when activity is restarted after being stopped.
     * Refreshes the playlist if expandable.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here; playlists built from resources do not
        // change.
        if (playlistExpandable) {
            PlaylistStatus status;

            AdManager.refresh();

            status = Radio192111_PlaylistManager.getStoredStatus(this);

            // EXPANDED means a fresh expansion is wanted, SAVED reloads the stored file if it is
            // under a day old, and any other status leaves the list unchanged.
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

    /**
     * Marks that the instance is being retained across a configuration change.
     * @return Instance that can be retained
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves activity state before recreation.
     * Preserves track info dialog state and playlist flags.
     * @param outState The bundle to save state into
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info state for restoration
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read only while the dialog shows; otherwise the key is left out and
        // onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view;

                view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Called when activity becomes visible.
     * Binds the audio service and registers receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Update stream type from preferences
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        // bindRequested stops a second bind while the first connection is still pending; onStop
        // clears both flags after unbinding.
        if ( (!audioServiceBound) && (!bindRequested) ) {
            // Create audio service and bind to it
            bindRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE starts the service if needed; the connection callback sets
            // audioService and audioServiceBound.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receivers for various events
        if (audioServiceReceiver == null) {
            final IntentFilter filters = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");

            filters.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filters.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filters.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filters.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filters);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filters = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");

            filters.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filters);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filters = new IntentFilter("com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filters.addAction("com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filters.addAction("com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filters.addAction("com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filters.addAction("com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filters);
            }
        }

        // Initialize UI with current playback state
        updatePlaybackUi();
    }

    /**
     * Called when activity becomes hidden.
     * Saves the playlist, releases resources, and unregisters receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen hides unless a save is already running.
        if (playlistExpandable) {
            if (!Radio192111_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel any pending background task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding does not stop the service, which was also started by the play intents, so
        // playback continues while the screen is hidden.
        if (audioServiceBound) {
            // Unbind from audio service (keep it running)
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The cached views are cleared so setTrackTitle and the receivers look them up again after
        // the next start.
        trackTitleView = null;
        seekBar = null;           // Clear UI references
        stopRefreshAnimation();
    }

    /**
     * Called when toolbar color scheme is available.
     * @param primaryColor Primary color from palette, or -1
     * @param textColor Text color for contrast
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no palette color; the controls background then keeps its color and only the
        // text color is applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply theme colors with palette information
        applyThemeColor(textColor);
    }

    /**
     * Called when user leaves activity.
     * No-op; the service keeps playing.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view layout for the main activity.
     */
    @Override
    protected void setContentView() {
        // Supplies the base layout; onCreate then inflates the radio controls into its
        // music_controls stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for ringtone setting results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast receiver for playlist manager service events.
     * Handles playlist loading, saving, and expansion.
     * Synchronizes service playlist with UI and updates playback state.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED installs the manager's playlist, resyncs the service, refreshes the list and
            // saves it; NOT_LOADED starts an expansion; EXPANDED installs without saving; ERROR
            // with ERROR_EXPANDING stops the refresh animation.
            if ("com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded from file, update UI
                Playlist p;
                boolean updateService = true;

                // Whether the service gets the new list is decided against the old playlist,
                // before it is replaced; a service holding a different playlist keeps it.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                p = Radio192111_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    // Repeat is reset to OFF and shuffle taken from the saved preference, so the
                    // loaded copy follows the current settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track onto the new list
                    // before the adapter and the saved file see it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update playback UI
                    updatePlaybackUi();

                    // If the service is paused on this playlist the time display starts blinking
                    // again, as after a fresh bind.
                    if ( (audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused) ) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not found, request expansion
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded successfully, update UI
                Playlist p;
                boolean updateService = true;

                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                p = Radio192111_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved, no UI action needed
            } else if ("com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Expansion error, stop refresh animation
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Broadcast receiver for cache service events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Broadcast receiver for audio service playback events.
     * Handles state changes, position updates, now playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the bound service is playing this screen's playlist,
            // so another screen's playback never changes these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name, so the service must send
                    // a PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

                    switch (state) {
                        // Preparing shows the now-playing text, Pause, a steady time display and
                        // 0:00 with an empty seek bar.
                        case Preparing:
                            // Audio service is connecting to stream
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            // Stop blinking the time display
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped resets time and seek bar, shows Play and a steady time, and
                        // blanks the title unless it already reads no_track.
                        case Stopped:
                            // Playback stopped, reset UI
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            // Stop blinking the time display
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear track title unless it shows "no track"
                            if ((statusText != null)
                                    && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing refreshes the title and time through updatePlaybackUi, which
                        // also restarts the one-second time updates.
                        case Playing:
                            // Playback started; update time and stop blinking
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows Play and starts the blink timer, which toggles the time
                        // display.
                        case Paused:
                            // Playback paused, blink the time display
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Update track list to show play/pause indicators
                    PlaylistAdapter adapter;

                    // Every state change redraws the list so the row indicators follow the
                    // service.
                    adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update playback position
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when missing; TimeFormatter turns it into
                        // the text shown next to the seek bar.
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // Only update time
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update currently playing text (stream artist/title)
                    String string = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track; while stopped, a non-empty text is
                    // replaced by an empty title unless the title already reads no_track.
                    if ((string == null) || (string.length() == 0)) {
                        string = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState()
                        == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                            string = "";
                        }
                    }
                    setTrackTitle(string);

                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changed, nothing to do
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // Show the error as status text
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist's items with the files
     * and the playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before the task runs; doInBackground reads the playlist and both services
         * through it.
         */
        Radio192111 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            String cacheKey;
            AudioItem currentItem;
            int count;
            boolean modifyCache = false;

            // The work needs both a playlist and a bound cache service.
            if ( ( (activity.playlist != null) &&
                    ((activity.audioCacheService != null)) ) )
            {
                boolean cachingEnabled;
                boolean downloadFiles;

                // Both settings are read once, so a change during the pass takes effect on the
                // next run.
                cachingEnabled = CacheSettings.isCacheEnabled();
                downloadFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty stands in for the
                    // current item, so no row counts as the current track.
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());

                    currentItem = (playing) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);

                        if ((item == null)) {
                            continue;
                        }
                        cacheKey = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(cacheKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                            // Forget cached files when caching is off or the file is gone
                            if (cacheItem.downloaded
                                    && !(cachingEnabled && activity.isCachedFileAvailable(cacheKey))) {
                                activity.audioCacheService.setDownloaded(cacheKey, false);
                                modifyCache = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;

                            // With auto download on, queued entries of downloadable non-stream
                            // tracks are requested for download; rows marked playing or streaming
                            // that are not the current track are set to STOPPED.
                            if ((downloadFiles) && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable()) {
                                    if (!item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(item.uri,
                                            false, false);
                                    }
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                if ( (!playing) || (!currentTrack) ) {
                                    activity.audioCacheService.setStatus(cacheKey,
                                        CacheItem.CacheState.STOPPED);
                                    modifyCache = true;
                                }
                            }
                        }

                        // Set play/pause indicator for current track being played
                        if ( (playing) && (currentTrack) ) {
                            if (activity.audioService.isPlaying()) {
                                if ( (activity.audioService.isStreaming()) ) {
                                    activity.audioCacheService.setStatus(cacheKey,
                                        CacheItem.CacheState.STREAMING);
                                    modifyCache = true;
                                } else {
                                    activity.audioCacheService.setStatus(cacheKey,
                                        CacheItem.CacheState.PLAYING);
                                    modifyCache = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(cacheKey,
                                    CacheItem.CacheState.PAUSED);
                                modifyCache = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are checked against the
                    // files.
                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);

                        if ((item == null)) {
                            continue;
                        }
                        cacheKey = item.uri;
                        if (activity.audioCacheService.hasItem(cacheKey)
                                && activity.audioCacheService.getItem(cacheKey).downloaded
                                && !(cachingEnabled && activity.isCachedFileAvailable(cacheKey))) {
                            activity.audioCacheService.setDownloaded(cacheKey, false);
                            modifyCache = true;
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            // The flag is boxed because the raw AsyncTask passes an Object to onPostExecute, which
            // unboxes it.
            return (new Boolean(modifyCache));
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean modifyCache = ((Boolean)result).booleanValue();

            // The list redraws only when the task was not cancelled and some cache entry changed.
            if (!isCancelled()) {
                if (modifyCache) {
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

    /**
     * Stores the pending request and offers the system write-settings screen; on return,
     * onActivityResult resumes with requestSoundPermission, and cancel or back clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Open system settings to allow write access
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app directly.
                        intent.setData(Uri.parse("package:" + "com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            dialogOnClickListener,
            cancelListener);
    }

    /**
     * Null or empty messages are ignored, and the toast is created once and reused.
     */
    private void showToast(String message) {
        if ( (message != null) && (message.length() > 0) ) {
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
     * Tints the playback controls and texts.
     * @param color Color to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColor(int color) {
        int theme;

        // -1 takes the text color from the toolbar theme; if that attribute cannot be resolved the
        // previous textColor stays.
        if (color == -1) {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = color;
        }

        // The active color starts as the text color and becomes the theme's accent when the
        // toolbar theme resolves.
        activeColor = textColor;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        // Play, pause and stop are tinted with SRC_IN, so only their shapes take the text color;
        // the title and time texts get the same color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, as in the two
     * permission dialogs that use this helper.
     */
    private void showConfirmDialog(String message,
                DialogInterface.OnClickListener clickListener,
                DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).
            setPositiveButton(android.R.string.ok, clickListener).
            setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Gives the display name used in the refusal messages of setTrackAsSound.
     */
    private String getSoundTypeName(int type) {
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
                // Types other than ringtone, notification and alarm throw, so callers must pass
                // one of those three RingtoneManager constants.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (name);
    }

    /**
     * Asks the ringtone service to set a track as ringtone (1), notification sound (2) or alarm sound (4).
     */
    private void setTrackAsSound(int index, final int type) {
        AudioItem item;

        // Without mounted external storage nothing is changed and the refusal message names the
        // sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if ( (playlist != null) ) {
                item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot be set as a sound, and a ringtone is refused on devices
                    // without a phone radio.
                    if (item.kind.isStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();

                    } else if ((!isPhoneAvailable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent;

                        // The service gets the item, the playlist folder for resolving assets and
                        // the RingtoneManager type; it answers with the broadcasts
                        // SetRingtoneReceiver listens for.
                        intent = new Intent(this,
                            SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the current playback time display.
     * Uses cached TextView reference; initializes if needed.
     * @param text New text to display
     */
    private void setCurrentTime(String text) {
        // The view is looked up once and reused.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts playback of the specified track.
     * Sets playlist on service, sends play intent, and binds to service if needed.
     * @param position Track position in playlist to play
     */
    private void playTrack(int position) {
        AudioItem item;

        // The playlist's current index is moved even when nothing is then played, so the list
        // highlight follows the tap.
        if (playlist != null) {
            // Update playlist current position
            playlist.setCurrentIndex(position);
        }

        // Retrieve the track item
        PlaylistAdapter adapter;

        // The item is read through the adapter; without an adapter or item nothing is sent to the
        // service.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                Intent intent;

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Auto-play is switched off before the explicit play request for this track.
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing trackTitleView makes updatePlaybackUi fetch the now-playing text again,
                // since it sets the title only when that view is null.
                trackTitleView = null;
                // If not yet bound, the same play intent is used to bind, and onServiceConnected
                // updates the UI when the binding completes.
                if (!audioServiceBound) {
                    // Bind to service if not already bound
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Updates the track title display and remembers it as status text.
     * Uses cached TextView reference; initializes if needed.
     * @param text Track title text to display
     */
    private void setTrackTitle(String text) {
        // The text is kept even when the view is missing, so it can still be saved and compared
        // later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Shows Play if not playing; shows Pause if playing this playlist.
     * Initializes button references if needed.
     * @param playing Whether currently playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrent;

        // Pause shows only when playing and the service plays this playlist; playing another
        // screen's playlist still shows Play here.
        isCurrent = ( (playing) && isPlayingThisPlaylist() );

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String displayMessage) {
        // Update playlist sequence and persist setting
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's playlist gets the same mode, so a different playlist held by the service
        // changes too.
        Playlist p = ((audioService != null) ?
            audioService.getPlaylist() : null);
        if (p != null) {
            p.shuffleMode = mode;
        }
        // The preference file and the PLAYLIST_MODE key are the ones getPlaylistMode reads, so the
        // choice applies to later builds of the playlist.
        SharedPreferences prefs = getSharedPreferences(
            "com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the toast shows.
                e.commit();
            }
        }

        if ( (displayMessage != null) && (displayMessage.length() > 0) ) {
            showToast(displayMessage);
        }
    }


    /**
     * The service, the local playlist and the REPEAT_MODE preference all receive the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayMessage) {
        // Update repeat mode and persist setting
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
            "com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if ( (displayMessage != null) && (displayMessage.length() > 0) ) {
            showToast(displayMessage);
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192111.PlaylistManager.action.SAVE", null,
            this,
                Radio192111_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192111_playlist.json");
        // The current playlist is handed over through the static setter before the SAVE intent
        // starts, as the manager reads it from there.
        Radio192111_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to load the stored playlist.
     * @param maxAge Maximum age of the stored playlist in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192111.PlaylistManager.action.LOAD", null,
            this,
                Radio192111_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192111_playlist.json");

        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is
        // missing or older than maxAge.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Fills the track info fields for a stream and shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {

        // The task and item are cleared at once so a cancel or save after this point no longer
        // refers to the finished fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The comparison with TrackResult.empty is by reference; only that instance or
                    // null counts as having no server data.
                    if ( (result == null) || (result == TrackResult.empty()) ) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song; for example "Radio", blank line, "Artist - Song".
                        String ln = System.getProperty("line.separator");

                        String value = result.getSongTitle();
                        if (value.length() > 0) {
                            trackInfoTitle = item.title+ln+ln+value;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Server data becomes one line each: online or offline status from a
                        // non-zero status, current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = ((result.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                ln +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)+
                                ln +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + ln +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + ln +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Streams have no tags, clear them and show Shoutcast data
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The dialog is shown after the fields are set because onPrepareDialog copies
                    // them into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri that differs from the last failing value; a null uri counts as
     * already failed.
     */
    private boolean isNewHtml(String html) {
        return ( (html != null) && (!html.equals(lastBadHtml)) );
    }

    /**
     * Checks whether the cached file for a URI exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        // Requires the cache service and a non-empty uri; the service maps the uri to a file path,
        // which is then checked for existence.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track
     * if the service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; with a service but no service playlist
        // the new list is handed over as it is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service still holds this screen's own playlist object, the new list is
                // handed over without moving its index.
                if (!current.isSameObject(playlist)) {
                    // A service playing some other playlist keeps it, and the method returns
                    // without handing over.
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The index is trusted only when its item is the service's current track;
                    // otherwise the current item is searched first by identity and then by uri.
                    int index = current.getCurrentIndex();
                    if ((index == -1)
                            || (!AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the row indicators match.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Determines the playlist shuffle mode.
     * Falls back to the current playlist or the service preference if no mode is set.
     * @return The shuffle mode that should be used
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        // A stored name wins; valueOf throws if the stored text is not a ShuffleMode constant.
        String name = prefs.getString("PLAYLIST_MODE", null);
        if (name != null) {
            result = Playlist.ShuffleMode.valueOf(name);
        }

        // Without a stored mode the current playlist, then the service, then SEQUENTIAL decides.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                // Fall back to service-stored mode
                result = audioService.getShuffleMode();
            } else {
                // Last resort: use default
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (result);
    }

    /**
     * Saves the list scroll position and the playlist state to preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos;
            SharedPreferences prefs;

            // Get first fully visible item position
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            // Save position to preferences
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();

                if (e != null) {
                    e.putInt("listIndex", pos);

                    // Also save playlist state for restoration
                    if (playlist != null) {
                        // The playback state name and the current track index are stored beside
                        // the scroll position.
                        e.putString("playerState",
                            playlist.playbackState.name());
                        e.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Checks if the audio service playlist matches this activity's playlist.
     * @return true if playlists are the same; false otherwise
     */
    private boolean isPlayingThisPlaylist() {
        // matches compares this playlist with the service's, so separate objects can still count
        // as the same playlist.
        return ( (audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())) );
    }

    /**
     * Checks if the app has permission to write to system settings.
     * On API < 23, permission is auto-granted.
     * @return true if app has WRITE_SETTINGS permission; false otherwise
     */
    private boolean canWriteSettings() {
        // On API levels before 23 writing settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneAvailable() {
        boolean available = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Only a reported PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is
        // treated as available.
        if ( (tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ) {
            available = false;
        }

        return (available);
    }

    /**
     * Starts the refresh button animation in the toolbar.
     * If the button is not yet available, defers it until the menu is created.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh action view shows its progress; without the menu item the request
        // waits in progressPending.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Stops the refresh button animation in the toolbar.
     */
    private void stopRefreshAnimation() {
        // progressPending is cleared even when there is no menu item, so a later menu creation
        // does not restart the animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Updates the playback UI if this playlist is the one in the service:
     * track title, time display and play/pause buttons.
     * Starts the periodic time updates while playing.
     */
    private void updatePlaybackUi() {
        // Only update UI if playback state matches this playlist
        if ( (audioService != null) && (isPlayingThisPlaylist()) ) {
            // Only a service holding a track updates title and time; otherwise the time shows
            // 0:00.
            if (audioService.hasTrack()) {
                // The title is taken from the service only when the view is not cached, which
                // playTrack and onStop force by clearing it.
                if (trackTitleView == null) {
                    String title;

                    title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                // A position of -1 means none is known and shows as 0:00.
                int currentPosition = audioService.getPosition();

                // Update current time display
                if (currentPosition != -1) {
                    final String timeText = TimeFormatter.format(currentPosition);
                    setCurrentTime(timeText);
                } else {
                    final String timeText = "0:00";
                    setCurrentTime(timeText);
                }

                // Start time updates if playing
                if (audioService.isPlaying()) {
                    // Any earlier callback is removed before posting, so only one update loop
                    // runs, one second apart.
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                final String timeText = "0:00";
                setCurrentTime(timeText);
            }

            // Update button states
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Periodic task that updates the seek bar and time display.
     * Re-posts itself every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates stop once the service is no longer playing, since nothing is posted again.
            if (audioService != null) {
                // Update seek bar progress
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        final String timeText = TimeFormatter.format(currentPosition);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(currentPosition);
                        final String timeText = "0:00";
                        setCurrentTime(timeText);
                    }

                    // Schedule next update if still playing
                    if (audioService.isPlaying()) {
                        // Reposting on the seek bar keeps the loop on the view that onStop clears
                        // callbacks from.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        final String timeText = TimeFormatter.format(currentPosition);
                        setCurrentTime(timeText);
                    } else {
                        final String timeText = "0:00";
                        setCurrentTime(timeText);
                    }

                    // Schedule next update if still playing
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }

                }
            }
        }
    };

    /**
     * Blinks the time display while paused by toggling its visibility.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility, so with blinkVisible false the first tick hides the time
            // and the next shows it.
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

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder obj) {
            // The binder holds a reference to the service; audioServiceBound is set here and
            // cleared in onStop or on disconnect.
            audioService = (AudioService) ((ServiceBinder)obj).serviceReference.get();
            audioServiceBound = true;

            // The UI is updated first, then a pause on this playlist restarts the blink timer
            // stopped in onStop.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Sync playlist with the service
            if ( (playlist != null) && (audioService != null) ) {
                Playlist p;

                p = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, takes this screen's list
                // with auto-play off.
                if (p == null) {
                    // Service has no playlist, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // Take over the service's copy of the same playlist
                        if (playlist.matches(p)) {
                            playlist = p;

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    }

                }
                // A pending auto-play starts track 0 once a playlist and the service are both
                // present.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Service connection for the caching service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder obj) {
            // Binding opens the cache file named for this screen.
            audioCacheService = (AudioCacheService) ((ServiceBinder)obj).serviceReference.get();
            cacheBound = true;
            audioCacheService.openFile("Radio192111_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Receives the Shoutcast metadata of a stream and shows it.
     */
    private static final class StreamResultListener implements StreamInfoTask.ResultListener {
        private final Radio192111 activity;
        private final AudioItem item;

        StreamResultListener(Radio192111 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(TrackResult result) {
            // The listener keeps the activity and item it was made for, so the result is shown for
            // the track that was asked about.
            activity.showTrackInfo(item, result);
        }

        @Override
        public void onError(String html, int connectionStatus) {
            // Only statuses -3 and -1 keep the returned HTML in lastBadHtml (Radio192111$15). The
            // failure closes the progress dialog with a toast (Radio192111$18).
            switch (connectionStatus) {
                case StreamInfoTask.ERROR_HTTP:
                case StreamInfoTask.ERROR_NO_STATUS:
                    activity.lastBadHtml = html;
                    break;

                default:
                    break;
            }
            // The progress dialog is removed and a message shown for every failure, whatever the
            // status.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the tags of a file track and shows them.
     */
    private static final class TrackInfoCallback implements TrackInfoListener {
        private final Radio192111 activity;
        private final AudioItem item;

        TrackInfoCallback(Radio192111 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // A file without tags (null) shows the playlist title with empty artist, album and
            // year (Radio192111$16).
            if (info != null) {
                // Missing tags arrive as empty strings, so the dialog hides artist, album and
                // year, and the title falls back to the playlist title.
                onResult(info.title, info.album, info.artist, info.year);
            } else {
                onResult("", "", "", "");
            }
        }

        public void onResult(final String title, final String album, final String artist, final String year) {
            // The pending task and item are cleared at once, before the dialog work that is posted
            // to the main thread.
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // An empty tag title falls back to the item's title; the trackInfoShoutcast
                    // text stays empty for files.
                    activity.trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                    activity.trackInfoAlbum = album;
                    activity.trackInfoArtist = artist;
                    activity.trackInfoYear = year;
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = item.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Closes the progress dialog when the asset of a track could not be opened.
     */
    private static final class AssetFailedRunnable implements Runnable {
        private final Radio192111 activity;
        private final AudioItem item;

        AssetFailedRunnable(Radio192111 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Closes the progress dialog and reports that the selected item could not be read.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity,
                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the progress dialog when there is no track to show.
     */
    private static final class NoTrackRunnable implements Runnable {
        private final Radio192111 activity;

        NoTrackRunnable(Radio192111 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Only closes the progress dialog, without a message.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }
}
