/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService. It
 * also runs the play, pause and stop controls, and a time display that updates every second while
 * playing and blinks while paused. The playlist is either built at once from resource arrays or
 * requested from Radio192151_PlaylistManager, whose result broadcasts PlaylistManagerReceiver
 * handles by taking the manager's cached playlist and syncing it with the service's playlist. The
 * service is bound and the three broadcast receivers are registered in onStart; onStop saves state
 * and unregisters and unbinds them. A per-track context menu leads to a track info flow (progress
 * dialog, background task, result dialog), ringtone, notification or alarm setting through a
 * WRITE_SETTINGS then storage permission chain, sharing, and cache downloads. Track info text,
 * refresh state and the status line are saved in the instance bundle so a recreated activity can
 * show them again.
 */
package com.ralronex.narodnamuzika;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The activity is its own click listener for the control buttons and its own track click and
 * context menu listener; updatePlaylistView passes this three times to the PlaylistAdapter
 * constructor when it first creates the adapter. Most UI work is gated on isPlayingThisPlaylist,
 * because the shared AudioService may be playing a playlist that belongs to another screen.
 */
public class Radio192151 extends AndromoActivity implements
        android.view.View.OnClickListener
        , PlaylistAdapter.TrackClickListener
        , PlaylistAdapter.TrackContextMenuListener {
    /**
     * Static, so it belongs to the class and keeps its value across activity instances for as long
     * as the process lives.
     */
    private static boolean sFirstLaunch = true;

    // Parent Checker
    private static AndromoActivity.ParentChecker sParentResolver = new AndromoActivity.ParentChecker();

    // Keys to get/set saved instance state
    public static final String KEY_PENDING_ITEM = "GettingTrackInfo";
    /**
     * Bundle key for lastBadHtml. onSaveInstanceState stores the value and onCreate reads it back,
     * so hasNewBadHtml compares against the same value after the activity is recreated.
     */
    public static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";

    // The playlist
    private Playlist playlist;

    // The playlist view
    protected RecyclerView playlistView;

    // The layout manager
    protected LinearLayoutManager layoutManager;

    /**
     * Computed in onCreate by Playlist.isExpandable from the Radio192151_track_types and
     * Radio192151_track_files arrays. When true, the playlist comes from the PlaylistManager
     * service instead of being built in place, onStop saves it, onRestart reloads or re-expands
     * it, and the refresh menu item is kept. The value is saved across recreation.
     */
    private boolean playlistExpandable; // If the playlist can be expanded by this activity
    /**
     * A request to start track 0 once both a playlist and the bound AudioService exist.
     * onServiceConnected and updatePlaylistView each honour it and reset it, so at most one of
     * them starts playback. onCreate sets it to false.
     */
    private boolean pendingAutoPlay;    // If the playlist should be automatically played when it is ready
    /**
     * Set true when the framework asks for a non-configuration instance, and reset to false in
     * onPause.
     */
    private boolean retainingInstance;  // Activity is retaining it's instance

    // The AudioService; it handles audio playback
    private AudioService audioService;
    /**
     * serviceBound reflects an established connection; serviceBindRequested marks a bindService
     * call already made. onStart binds only when both are false, playTrack binds whenever no
     * connection is live, and onStop resets both after unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;          // true if the AudioService is bound to this activity
    private boolean serviceBindRequested = false;  // true if the AudioService is requested to be bound to this activity

    // The audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared by cacheServiceConnection's callbacks. Cache work elsewhere checks
     * audioCacheService itself for null rather than this flag.
     */
    private boolean cacheServiceBound;             // true if the AudioCacheService is bound to this activity

    // AudioService BroadcastReceiver
    private AudioServiceReceiver audioServiceReceiver;

    // SetRingtoneService BroadcastReceiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // PlaylistManager BroadcastReceiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // The refresh item in the options menu
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress was requested while refreshMenuItem was still null,
     * because the options menu had not been created yet. onCreateOptionsMenu replays
     * startRefreshAnimation when this is set. It is saved in the bundle so a refresh started
     * before a rotation shows again afterwards.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists;
     * when it is false, onCreateOptionsMenu removes the item and leaves refreshMenuItem null, so
     * the refresh animation calls do nothing.
     */
    private boolean needRefreshAction;
    
    // Track info dialog / task
    boolean showingTrackInfo;
    /**
     * The view inflated for the track info dialog in onCreateDialog. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads its ScrollView position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info ScrollView. It is captured in onSaveInstanceState,
     * restored by onPrepareDialog through a posted scrollTo, and reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are filled by showTrackInfo or by the TrackInfoListener and displayed
     * by onPrepareDialog. A null or empty value hides that section, except the title, which falls
     * back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics text built by showTrackInfo. It is empty for non-stream tracks
     * and when a stream request returned no result.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. onContextItemSelected sets it before showing the
     * progress dialog, and onPrepareDialog reads it to start the fetch. It is cleared on a result,
     * on a cancel and in onDestroy, and it is parcelled into the bundle if still set.
     */
    AudioItem pendingItem;
    /**
     * The running info task, whether stream, asset or remote. It is cancelled with interruption
     * when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Written inside StreamInfoTask's onError and read on the main thread by hasNewBadHtml. Being
     * volatile, a write from any thread is visible to later reads.
     */
    volatile String lastBadHtml;
    
    // Colors
    private int toolbarColor;                    // The color of Toolbar/ActionBar
    /**
     * Both colors start at the same fixed value and are replaced by applyThemeColors, which
     * onCreate calls with -1 and onToolbarSwatchReady calls with the swatch's text color.
     */
    private int primaryColor = -536870913;       // Primary UI color
    private int secondaryColor = -536870913;     // Secondary UI color
    /**
     * The value -1 means the station index has not been resolved yet; onCreate fills it from
     * StationInfo.getIndex. The share paths pass it to StationInfo.getName to build the fallback
     * listening_to text.
     */
    int listeningColorRes = -1;
    
    // Status text
    private String statusText;

    // The audio cache task
    private AudioCacheSyncTask cacheTask;

    // Control views
    private TextView titleView;              // The view to show track title
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop. While it
     * is null, the progress loop and position broadcasts update only the time text.
     */
    private SeekBar seekBar;                 // The view to show progress as a seek bar
    /**
     * Looked up lazily by setCurrentTimeText. The progress loop posts itself on this view when
     * there is no seek bar, and the blinker toggles its visibility.
     */
    private TextView timeCurrentView;        // The view to show the progress is a text view
    /**
     * The play, pause and stop buttons are found in onCreate after the controls ViewStub is
     * inflated. updateControlVisibility looks play and pause up again if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    // Pending permission type
    private int pendingPermissionType = -1;     // Pending permission type (-1 if there is none)
    /**
     * Together with pendingPermissionType, this remembers which sound type (1 ringtone, 2
     * notification, 3 alarm) and which track a permission request is for. The type is also used as
     * the runtime permission request code, so onRequestPermissionsResult can map codes 1 to 3 back
     * to a RingtoneManager type. Both fields return to -1 when the flow completes, is declined or
     * is cancelled.
     */
    private int pendingPermissionTrack = -1;    // Track which triggered the request
        
    // The player type current Activity should use
    private PlayerMode playerType = PlayerMode.STREAM;
    
    // The toast for displaying short messages
    private Toast toast = null;
    
    // Physical device rotation
    private int rotation = -1;
    
    // Main Configuration
    private boolean ringtoneEnabled = false;        // Is "Set as ringtone" enabled
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on a chosen entry. The ringtone entry additionally requires
     * telephony.
     */
    private boolean notificationEnabled = false;    // Is "Set as notification sound" enabled
    private boolean alarmEnabled = false;           // Is "Set as alarm sound" enabled
    private boolean shareEnabled = true;            // Is "Share song" enabled
    /**
     * When true, the share item is pinned to the action bar with its icon; when false,
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean showShareAction = true;         // Is "Share" shown in ActionBar menu

    // Handler for posting UI work
    private final Handler handler = new Handler();

    // Keys for storing activity state
    public static final String KEY_TRACK_INFO_VISIBLE = "ShowingTrackInfo";
    /**
     * Bundle keys for the track info dialog, the refresh state, expandability and the status text.
     * onSaveInstanceState writes them and onCreate reads them back.
     */
    public static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    public static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    public static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    public static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    public static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    public static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    public static final String KEY_STATUS_TEXT = "StatusText";
    
    // Keys for storing channel state
    public static final String PLAYER_STATE = "playerState";
    /**
     * Keys under which savePlaybackPreferences stores the playlist's playback state name and
     * current index in the activity's private preferences, next to listIndex.
     */
    public static final String CURRENT_TRACK = "currentTrack";

    // Audio service connection / send commands
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrack completes. It refreshes the controls,
        // restarts the blinker for a paused session of this playlist, and reconciles playlists. If
        // the service holds a non-empty playlist that matches, the activity adopts the service's
        // object. If the service holds none or an empty one, it receives the activity's. A
        // non-empty playlist that does not match is left alone on both sides.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to this app's ServiceBinder and the service taken from its
            // serviceReference; each later use checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update UI
            updatePlaybackUi();
            
            // Start blinker if paused
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // onStop stops the blinker, so a paused session of this playlist resumes blinking
                // as soon as the activity reconnects.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            
            if (playlist != null && audioService != null) {
                // Use the playlist of the service if it is the same one
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist takes the else branch and receives this
                // activity's playlist. A non-empty one is adopted only when Playlist.matches
                // accepts it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) { 
                        // Adopting the service's object means index and state changes made through
                        // either reference are seen by both, because they are the same instance.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        // Update the playlist view
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the same instance, so the rows reflect the
                            // service's current index and state.
                            adapter.setPlaylist(servicePlaylist);
                        }                                
                    }
                } else {
                    // Set the playlist to the service (we are using the same one)
                    audioService.setPlaylist(playlist);
                    // playerType is set to 3 and auto play turned off together at every place
                    // where the activity hands its playlist to the service.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }          

                // Auto-play first track if needed
                if (pendingAutoPlay) {
                    // A deferred auto play starts track 0 here, once both the playlist and the
                    // service exist; the flag is cleared so updatePlaylistView does not start it a
                    // second time.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays set, and onDestroy nulls
            // it.
            serviceBound = false;                
        }
    };
    
    // Audio cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Once connected, the cache service opens this activity's own cache file,
            // Radio192151_cache.dat.
            audioCacheService.openFile("Radio192151_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The loader reference is dropped together with the cache connection.
            trackInfoLoaderRef = null;
        }
    };
    
    private CacheListener trackInfoLoaderRef;

    // Blinker timer
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {            
        // Each tick applies blinkOn and then flips it, so the time text alternates between visible
        // and invisible. The Paused broadcast starts the timer. Preparing, Playing and Stopped
        // stop it and force the text visible so it is not left hidden.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                
                // Toggle blinkOn
                blinkOn = !blinkOn;
            }
        }
    });
    
    // If timeCurrentView should be shown or hidden on the next blink
    private boolean blinkOn = false;
    
    // The progress runnable    
    private Runnable progressRunnable = new Runnable() {
        // One step of the progress loop. It reads the service position, writes it to the seek bar
        // (if found) and the time text, and reposts itself after 1000 ms while the service reports
        // playing. A position of -1 shows 0:00. The loop ends by itself on pause or stop, and
        // updatePlaybackUi or onStop restart or cancel it.
        @Override
        public void run() {        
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
                    
                    // Reposting only while playing is what ends the loop; a paused or stopped
                    // service leaves the last time shown.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        // Without a seek bar, the loop is carried by the time view instead; onStop
                        // removes the runnable from both views.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Builds the share text for a playlist row from its tags. A non-empty title gets a bracketed
     * list of the present tags, in the order artist, album, year, and then the URI when showsUri
     * is true. The whole string is then passed as the argument of the listening_to string
     * resource.
     */
    private String buildTrackLabel(AudioItem trackItem) {
        String listeningToText = "";
        String streamTitle;
        
        // Try to build the full track name
        if (trackItem != null) {
            streamTitle = trackItem.title; 
            if (streamTitle != null && streamTitle.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Worked example: the title Song with artist A and year 1999 gives "Song (A,
                // 1999)"; with only album B it gives "Song (B)"; with all three tags it gives
                // "Song (A, B, 1999)". With no tags, no brackets are added.
                if (hasArtist || hasAlbum || hasYear) { 
                    streamTitle += " (";
                    if (hasArtist) {
                        streamTitle += artist;
                        if (hasAlbum) {
                            streamTitle += ", " + album;
                        }
                        if (hasYear) {
                            streamTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        streamTitle += album;
                        if (hasYear) {
                            streamTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        streamTitle += year;
                    }
                    streamTitle += ")";
                }
                // For items that show their URI, it follows the label after one space, for example
                // "Song (A) http-uri".
                if (trackItem.showsUri()) {
                    if (streamTitle.length() > 0) {
                        streamTitle += " ";
                    }
                    streamTitle += trackItem.uri;
                }
            } else {
                // With a null or empty title, the label is just the URI, or an empty string when
                // the URI is also null or empty.
                String url = trackItem.uri;
                String text = ((url != null && url.length() > 0) ? trackItem.uri : "");
                streamTitle = text;
            }
        } else {
            streamTitle = "";
        }
        
        // A null trackItem still yields the listening_to resource, formatted with an empty
        // argument.
        listeningToText = getString(R.string.listening_to, streamTitle);
        
        return listeningToText;
    } 
    
    /**
     * Shows a stream's info dialog from a StreamInfoTask result, or from the item alone when the
     * result is null or TrackResult.empty(). It clears currentTask and pendingItem first, so a
     * cancel arriving afterwards finds no task. All dialog work is posted to the handler, so it
     * runs on the main thread whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult assetInfo) {
        // Clear current and pending items
        currentTask = null;
        pendingItem = null;

        // Show result; remove "Please wait..." dialog
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the result dialog is shown, so the two
                    // never appear together.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    
                    if (assetInfo == null || assetInfo == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        if (assetInfo.getSongTitle().length() > 0) {
                            // With a song title in the result, the dialog title becomes the item
                            // title, a blank line, and then the song title, because two line
                            // separators are inserted between them.
                            trackInfoTitle = item.title + lineSep + lineSep + assetInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of stream statistics: online or offline (any status other
                        // than 0 counts as online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, joined with the system line separator.
                        trackInfoShoutcast = (assetInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep + 
                                             getString(R.string.metadata_current_listeners, assetInfo.currentListeners, assetInfo.uniqueListeners) + lineSep + 
                                             getString(R.string.metadata_peak_listeners, assetInfo.peakListeners) + lineSep + 
                                             getString(R.string.metadata_max_listeners, assetInfo.maxListeners) + lineSep + 
                                             getString(R.string.metadata_bitrate, assetInfo.bitrate);
                    }
                    
                    // Stream results carry no tags, so artist, album and year are cleared instead
                    // of being kept from a previously shown dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewBadHtml(item.uri);
                }
            });            
        }
    }
    
    /**
     * Returns true when trackUrl is non-null and differs from lastBadHtml. onPrepareDialog uses it
     * to choose between starting a StreamInfoTask and showing the item's own data.
     */
    private boolean hasNewBadHtml(String trackUrl) {
        return (trackUrl != null && !trackUrl.equals(lastBadHtml));
    }
    
    /**
     * Second step of the set-sound flow, after WRITE_SETTINGS. It records the type and track
     * first, because the permission callbacks read them back. If storage write permission is
     * missing, it requests it, after an explanation dialog when Android asks for a rationale; the
     * result arrives in onRequestPermissionsResult. If it is already granted, it maps type 1, 2 or
     * 3 to the RingtoneManager type, calls setRingtoneOrSound, and clears the pending state.
     */
    private void ensureStorageAndSave(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale case shows the explanation first; OK then issues the request, and
            // Cancel or dismissal forgets the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               switch (which) {
                                   case DialogInterface.BUTTON_POSITIVE:
                                       // The request code is the stored type, read when the button
                                       // is clicked, so onRequestPermissionsResult receives 1, 2
                                       // or 3.
                                       ActivityCompat.requestPermissions(Radio192151.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                       break;
                                   case DialogInterface.BUTTON_NEGATIVE:
                                       pendingPermissionType = -1;
                                       pendingPermissionTrack = -1;
                                       break;
                                   default:
                                       pendingPermissionType = -1;
                                       pendingPermissionTrack = -1;
                                       break;
                               }                                
                            }
                        }, 
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The request code is the sound type, the same mapping that
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Any type other than 1, 2 or 3 does nothing here except clear the pending state
            // below.
            switch (type) {
            case 1:
                setRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
                break;            
            }
            // Reached only when permission was already granted, so no callback will need the
            // pending values.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved Radio192151_playlist.json with the given
     * maximum age in milliseconds. The outcome arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist. onCreate passes one day normally and 0
     * when track info state was restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.action.LOAD", null, this, Radio192151_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192151_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object. It persists the mode's enum name under PLAYLIST_MODE in the shared
     * AudioActivity preferences and shows caption as a toast only when it is non-empty. Menu
     * callers pass null and stay silent; the shuffle button passes a caption.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String caption) {
        
        // Set the playlist mode of this activity's playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        
        // Set the playlist mode of the media service's playlist
        Playlist serviceMediaPlaylist = null;
        if (audioService != null) {
            serviceMediaPlaylist = audioService.getPlaylist();
        }
        if (serviceMediaPlaylist != null) {
            serviceMediaPlaylist.shuffleMode = mode;
        }
        
        // Store the preference
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously before the toast is shown.
                editor.commit();
            }
        }
        
        if (caption != null && caption.length() > 0) {
            showToast(caption);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, stored under REPEAT_MODE. The service
     * receives the mode through its setter and the local playlist through its field, so both agree
     * even when they are different objects.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String caption) {
        
        // Set the repeat mode of the media service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        // Set the repeat mode of this activity's playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        // Store the preference
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (caption != null && caption.length() > 0) {
            showToast(caption);
        }
    }
    
    /**
     * 
     * Display a yes/no dialog
     * 
     * @param question
     * @param answerListener
     * @param cancelListener
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener answerListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by its which argument. The
        // cancel listener covers dismissal by Back or an outside touch, where no button callback
        // fires.
        new AlertDialog.Builder(this)
               .setMessage(question)
               .setPositiveButton(android.R.string.ok, answerListener)
               .setNegativeButton(android.R.string.cancel, answerListener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }
    
    /**
     * 
     * Update control visibility (show "play" or "pause").
     * 
     * @param playing ("playing" means the current activity's playlist is playing in the context of the AudioService)
     * 
     */
    private void updateControlVisibility(boolean playing) {
        
        // The caller's playing flag counts only when the service is playing this activity's
        // playlist; otherwise play is shown, so a session from another screen does not show pause
        // here.
        playing = (playing && isPlayingThisPlaylist()) ? true : false;
    
        // Show "play" if not playing; hide it if playing
        if (playButton == null) {
            // Play and pause are mutually exclusive: one is VISIBLE and the other GONE, so they
            // can share the same spot in the layout.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show "pause" if playing; hide it if not playing
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * First step of the set-sound flow on devices where the app cannot write system settings. It
     * records the type and track, asks for confirmation, and on OK opens the system screen for
     * this package with request code 50. onActivityResult then re-checks the permission and
     * continues with ensureStorageAndSave. Cancel or dismissal resets the pending values to -1.
     */
    private void requestWriteSettings(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                               intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                               // Request code 50 is the one onActivityResult checks to resume the
                               // pending save.
                               startActivityForResult(intent, 50);
                               break;
                           case DialogInterface.BUTTON_NEGATIVE:
                               pendingPermissionType = -1;
                               pendingPermissionTrack = -1;
                               break;
                           default:
                               pendingPermissionType = -1;
                               pendingPermissionTrack = -1;
                               break;
                       }                                
                    }
                }, 
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }
    
    /**
     * A single Toast instance is created on first use and its text replaced for each message. Null
     * or empty captions show nothing.
     */
    private void showToast(String caption) {
        if (caption != null && caption.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(caption);
                toast.show();
            }
        }
    }
    
    /**
     * 
     * Apply theme colors; update UIs made of colors
     * 
     * @param paletteColor The color to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int paletteColor) {
        
        // Load color
        if (paletteColor == -1) {
            // Get the current color from toolbar theme            
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A paletteColor of -1 takes the text color of the resolved toolbar theme. If
            // R.attr.toolbar_theme does not resolve (0), primaryColor keeps its previous value.
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            primaryColor = paletteColor;
        }
        // secondaryColor starts as primaryColor and is replaced by the theme's accent color for
        // primaryColor when the toolbar theme resolves.
        secondaryColor = primaryColor;
        
        // Make a secondary version of the color
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }
        
        // Update UIs
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and paints it entirely in primaryColor. Each view is
        // looked up afresh and skipped when the layout lacks it.
        if (playButtonView != null) {
            playButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        
        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * 
     * set ringtone or sound
     * 
     * @param trackIndex
     * @param type
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream, and, for the ringtone type only, that the device has
        // telephony. The first failing check shows a long toast. On success the item, the playlist
        // folder and the RingtoneManager type go to SetRingtoneService, which does the work
        // outside the activity.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get track
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // proceed on any device. hasTelephony treats a missing TelephonyManager as
                        // having telephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Set the ringtone / sound in a service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // Ringtones cannot be set on a device without telephony
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeLabel turns the RingtoneManager type into the word used in the message,
            // for example the ringtone string for TYPE_RINGTONE.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 
     * Set the title (display it on the screen)
     * 
     * @param title
     */
    private void setTrackTitle(String title) {
        // Set title variable
        statusText = title;
        
        // Refresh title view object
        if (titleView == null) {
            // titleView is looked up again while it is null. playTrack and onStop clear it, so the
            // next title write uses the current view. statusText is stored even when no view
            // exists, so it is still saved in the bundle.
            titleView = (TextView)findViewById(R.id.track_title);
        }
        
        // Write text
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * 
     * Set the current time (display the time on the screen)
     * 
     * @param currentTime
     */
    private void setCurrentTimeText(String currentTime) {
        // Refresh timeCurrentView object
        if (timeCurrentView == null) {
            // Looked up once and then reused. If the layout has no time_current view, the text
            // write is skipped.
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        
        // Write text
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * 
     * Play the track at trackIndex
     * 
     * @param trackIndex The track index
     * 
     */
    private void playTrack(int trackIndex) {
        // Select the track
        if (playlist != null) {
            // Selecting the index on the playlist first makes the service start at that row,
            // because the same playlist object is handed over below.
            playlist.setCurrentIndex(trackIndex);
        }
        
        // The adapter decides whether the index has an item; with no adapter yet, or no item at
        // that index, nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem playlistItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (playlistItem != null) { 
            // Get service intent and initialize service
            if (audioService != null) { 
                // Initialize audio service
                audioService.setPlaylist(playlist);
                // Nothing happens when the service is not bound yet, because its play action and
                // class come from the live instance.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // The play action carries the index as TRACK_INDEX; startService delivers the
                // command whether or not the service is already bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                
                // Clear the title view reference
                titleView = null;
                
                // When no connection is live, the same intent is used to bind and
                // onServiceConnected refreshes the UI. With a live connection, the UI is refreshed
                // here directly.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, 
                                audioServiceConnection, 
                                Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }        
    }
        
    /**
     * 
     * Return a string describing the sound type (ringtone, notification or alarm)
     * 
     * @param type {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}
     * @return A label for the sound type
     */
    private String getSoundTypeLabel(int type) {
        // Maps a RingtoneManager type to its label string. Any type other than ringtone,
        // notification or alarm throws IllegalArgumentException, so callers pass one of those
        // three.
        String soundTypeLabel;
        
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            soundTypeLabel = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeLabel = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            soundTypeLabel = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException ("Invalid type: " + type);
        }

        return soundTypeLabel;
    }

    // Check whether this activity is a child of another activity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * 
     * Parent Activity
     * 
     * @return The Parent activity class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker with the key "material".
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string doubles as the analytics title.
        return getString(R.string.Radio192151_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * 
     * Expand the playlist using the PlaylistManager service
     * 
     */
    private void expandPlaylist() {
        // Execute the expand action in background
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192151_PlaylistManager.class);
        // Starts the manager's EXPAND action. A skeleton playlist (fixed path, automatic source,
        // current shuffle mode, repeat OFF, this class name) is placed in the manager's static
        // cache, and the intent carries only the resource array ids, the file name and the flag to
        // save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, and both stop
        // the refresh animation started here.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192151/radio_playlist_687175_236164_192151";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        // The skeleton is set in the cache before startService, so it is in place when the service
        // receives the EXPAND intent.
        Radio192151_PlaylistManager.setCachedPlaylist(builder.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192151_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192151_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192151_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192151_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192151_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // Show progress
        startRefreshAnimation();                
    }
    
    /**
     * 
     * Update list view using current playlist member
     * 
     */
    private void updatePlaylistView() {
        // Creates the adapter on the first call and only swaps its playlist afterwards, so scroll
        // state and views are reused. It then restores the saved list position and, if an auto
        // play is pending and the service is bound, decides whether to start track 0.
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                // Create adapter
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192151));
            } else {
                // Update adapter
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // Scroll to the saved position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Restores the first visible row saved by savePlaybackPreferences, or row 0 when
                // nothing was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                // Restore current item index
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            
            // Auto play starts track 0 only when the service is stopped, or paused on a different
            // playlist; a paused session of this same playlist is left for the user to resume. If
            // the service is not bound yet, the flag stays set for onServiceConnected.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * 
     * Get playlist mode: "sequential" or "shuffle"
     * 
     * @return The playlist playback sequence mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Because mode starts null the branch is always taken. It uses the local playlist's mode
        // if a playlist exists, otherwise the service's mode, and SEQUENTIAL when neither exists.
        // The chosen source may itself report null.
        Playlist.ShuffleMode mode = null;
        
        if (mode == null) {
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
    
    /**
     * 
     * Save list position, player state and current track into the activity preferences
     */
    private void savePlaybackPreferences() {
        // Id of the first completely visible element in the list
        if (layoutManager != null) {
            // A -1 result, when no row is completely visible such as in an empty list, is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state and current index are written only when a playlist
                        // exists; otherwise only listIndex changes.
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * 
     * 
     * @return true if AudioService is now playing the same music which is in current activity's playlist
     * 
     */
    private boolean isPlayingThisPlaylist() {
        // True only when the service and the playlist both exist and Playlist.matches accepts the
        // service's playlist. AudioServiceReceiver drops every broadcast when this is false, and
        // updatePlaybackUi does nothing.
        return (audioService != null && 
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    // Whether the cached file of the given track exists
    private boolean hasCachedFile(String url) {
        // Short-circuit order matters: getPath is called only for a non-empty URL and a
        // bound cache service.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime WRITE_SETTINGS check, so it counts as granted.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }
    
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device counts as having telephony unless its phone type is PHONE_TYPE_NONE; a null
        // TelephonyManager is treated as telephony present.
        return (tm == null ? true : (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Expanding the refresh item's action view shows the progress. If the menu has not been built
     * yet, the request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Collapses the action view if there is one, and always clears the parked request so a later
     * menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    @Override
    protected void setContentView() {
        // Layout used for this activity: audio_main.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen and starts getting the playlist. It inflates the controls and wires the
     * buttons, then sets up the RecyclerView and restores the bundle. If the manager is idle, it
     * either loads an expandable playlist or builds one directly from resource arrays. If the
     * manager is busy, it keeps the restored flags and shows the refresh animation while
     * expanding. The service bind and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Base onCreate()
        super.onCreate(savedInstanceState);
        
        // Set caption
        setToolbarTitle(R.string.Radio192151_activity_title);

        // "Lazy initialization" of the "Play Controls" layout
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // Set the ViewStub to inflate the layout resource
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            
            // Keep the id of the stub on the inflated view
            musicControlsStub.setInflatedId(View.NO_ID);
            
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                // Hide the ViewStub
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        
        // Lookup the control buttons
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
        
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip re-measuring itself on each update.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        
        // Create a LinearLayoutManager
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        
        // Attach the layout manager to the RecyclerView
        playlistView.setLayoutManager(layoutManager);
        
        // Resolved once per instance; -1 means not yet looked up.
        if (listeningColorRes == -1) {
            listeningColorRes = StationInfo.getIndex(this);
        }        

        boolean needReloadPlaylist = false;
        
        // Initialize track info variables and status text
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_TRACK_INFO_VISIBLE);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_ITEM);
            // A pending track info request or a visible track info dialog at save time sets
            // needReloadPlaylist. This makes loadPlaylist ask with a maximum age of 0 instead of
            // one day.
            needReloadPlaylist = pendingItem != null ? true : showingTrackInfo;
            
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            
            // Display status text (current track title)
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The saved title line is written back at once, so the screen shows it before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);            
            
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        
        // Should not start playing playlist automatically
        pendingAutoPlay = false;
        
        // Create a playlist from resources and show it
        if (!Radio192151_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only when the playlist manager is neither loading nor expanding does the activity
            // start its own load or build. Otherwise it waits for the manager's broadcasts, which
            // PlaylistManagerReceiver handles once onStart registers it.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192151_track_types,
                    R.array.Radio192151_track_files);

            if (playlistExpandable) {
                // Load playlist
                needRefreshAction = true;
                // Example: on a fresh start the saved playlist is accepted if it is up to one day
                // old (DAY_IN_MILLIS). After a recreation with track info showing or pending, 0 is
                // passed instead.
                loadPlaylist(!showingTrackInfo && !needReloadPlaylist ? DateUtils.DAY_IN_MILLIS : 0L);
            } else { 
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with repeat OFF and the current shuffle mode, and shown immediately without the
                // manager service.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192151/radio_playlist_687175_236164_192151";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, 
                        R.array.Radio192151_track_files, 
                        R.array.Radio192151_track_titles, 
                        R.array.Radio192151_track_descriptions,
                        R.array.Radio192151_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                // Update the list view
                updatePlaylistView();
            }
        } else {
            // After a recreation, the restored playlistExpandable and needRefreshAction values are
            // kept; only a fresh start computes them here.
            if (savedInstanceState == null) {
                // Expandable playlist
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192151_track_types,
                        R.array.Radio192151_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion in progress shows the refresh animation; a plain load does not.
            if (Radio192151_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Set stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Content ad
        LinearLayout placeholder = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, placeholder);
        
        // Get screen rotation when Activity was created
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is stored; it stays -1 when no display is returned.
            rotation = display.getRotation();
        }
        
        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may replace them later
        // with the swatch's text color.
        applyThemeColors(-1);
    }
        
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Receives the service broadcasts registered in onStart: state changes, position, now-playing
     * text, track change and error. All are ignored unless the service plays this activity's
     * playlist, so another screen's session does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If music is playing in the context of AudioService but it's for a different playlist, return
            if (!isPlayingThisPlaylist()) {
                return;
            }
            
            // Handle broadcasts
            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String extraState = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                int extraType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Enum.valueOf requires the STATE extra to be the exact name of a PlaybackState
                // constant.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(extraState);
                
                // Handle state changed message
                switch (newState) {
                    // While preparing, the title comes from the service, pause is shown, blinking
                    // stops with the time visible, and the time resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        // Update control visibility (play, pause)
                        updateControlVisibility(true);

                        // Stop blinker
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        // Zero out the times
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // updatePlaybackUi starts the one-second progress loop and writes the time;
                    // blinking stops so the running time stays visible.
                    case Playing:
                        // Update playback UI; song name and time
                        updatePlaybackUi();
                        
                        // Update control visibility (play, pause)
                        updateControlVisibility(true);
                        
                        // Stop blinker
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        break;
                    // Paused shows play and starts the blinker; the progress loop has already
                    // stopped, because it reposts only while playing.
                    case Paused:
                        // Update control visibility (play, pause)
                        updateControlVisibility(false);
                        
                        // Start blinker
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        
                        break;
                    // Stopped looks up the seek bar if needed, zeroes the time and stops blinking
                    // with the time visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Update control visibility (play, pause)
                        updateControlVisibility(false);
                        
                        // Stop blinker
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        // The title is blanked only when it is not already the no_track text, so
                        // that placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }
                
                // After any state change the whole list is redrawn, so every row reflects the new
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter(); 
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the same views as the progress loop, with the
                // SEEK_POSITION extra defaulting to 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }  else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A stopped service blanks the
                // title instead, unless the title is already no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playerState = audioService.getState();
                    if (playerState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }                    
                }
                
                // Show text
                setTrackTitle(nowPlayingText);
                
            } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                // Not handled
            } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Only non-null messages replace the title line.
                String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Handle different broadcasts
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * 
     * Update the time display and the play / pause controls; posts progressRunnable while playing.
     * 
     */
    private void updatePlaybackUi() {
        // Does nothing unless the bound service is playing this activity's playlist; with no track
        // loaded, it just shows 0:00.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // Display title
                if (titleView == null) {
                    // The title is written only while titleView is null, that is after playTrack
                    // or onStop cleared it, or before it was first found. This avoids overwriting
                    // text set by the broadcasts.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                // Set time
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Starts the 1-second progressRunnable loop. A pending copy is removed
                        // first, so only one loop runs.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                // Zero out the times
                setCurrentTimeText("0:00");
            }
            
            // Set play button visibility
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both take the manager's cached playlist,
     * give it repeat OFF and the current shuffle mode, sync it with the service's playlist and
     * show it; LOADED then saves it. NOT_LOADED starts an expansion. ERROR stops the refresh
     * animation for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playingThisPlaylist is computed against the old playlist before it is replaced. A
            // service with no playlist counts as using this one.
            if ("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Store whether the service is using the current playlist
                boolean playingThisPlaylist = (audioService != null &&
                                               (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // getPlaylistMode reads the old playlist's shuffle mode here, so the mode survives
                // the swap to the new playlist.
                Playlist.RepeatMode tempRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode tempPlaylistMode = getPlaylistMode();
                
                // Playlist created and loaded
                Playlist tempPlaylist = Radio192151_PlaylistManager.getCachedPlaylist();
                
                // Set local playlist reference
                if (tempPlaylist != null) { 
                    // The cached playlist is taken only when the manager produced one; otherwise
                    // the current playlist and view stay as they are.
                    playlist = tempPlaylist;
                    
                    playlist.repeatMode = tempRepeatMode;
                    playlist.shuffleMode = tempPlaylistMode;
                    
                    // This labeled block lets break SyncPlaylistState skip the rest when the
                    // service holds a different playlist. In that case neither the index nor the
                    // state is copied, and the service keeps its own playlist.
                    SyncPlaylistState:
                    {
                        // Attach to the AudioService's playlist
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.prepare();
                                // When the service already holds this exact object there is
                                // nothing to sync; otherwise a matching playlist gets the
                                // service's current track index.
                                if (!servicePlaylist.isSameObject(playlist)) {
                                    if (!servicePlaylist.matches(playlist)) {
                                        break SyncPlaylistState;
                                    }
                                    // Sync track index of activity and service
                                    int currentTrackIndex = servicePlaylist.getCurrentIndex(); 
                                    // The service's index is trusted only when the item at that
                                    // index is the service's current item. Otherwise the current
                                    // item is looked up in the new playlist, first by object and
                                    // then by URI. Example: service index -1 with a current item
                                    // whose URI is in row 4 gives index 4.
                                    if (currentTrackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                                        AudioItem serviceTrack = audioService.getCurrentItem();
                                        if (serviceTrack != null) {
                                            // Search by direct comparison
                                            currentTrackIndex = playlist.indexOf(serviceTrack);
                                            if (currentTrackIndex == -1) {
                                                // Search by URL
                                                currentTrackIndex = playlist.indexOfUri(serviceTrack.uri);
                                            }
                                        } else {
                                            currentTrackIndex = -1;
                                        }
                                    }
                                    // An index not found (-1) leaves the new playlist's own
                                    // current index unchanged.
                                    if (playlist.isValidIndex(currentTrackIndex)) {
                                        playlist.setCurrentIndex(currentTrackIndex);
                                    }                                    
                                }

                                // Take over the player's state
                                playlist.playbackState = audioService.getState();
                            }
                            
                            // Set playlist for AudioService                        
                            audioService.setPlaylist(playlist);
                            // From here on, the service and the activity hold the same playlist
                            // object.
                            audioService.playerType = 3;
                        }
                    }

                    // Update the list view
                    updatePlaylistView();
                    
                    // Store updated playlist
                    savePlaylist();

                    // The service is given the new playlist when it was using the previous one or
                    // none, based on the check made before the swap.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    // Update playback UI     
                    updatePlaybackUi();
                    
                    // Blink timer
                    if (audioService != null && 
                        isPlayingThisPlaylist() && 
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinker if paused
                        if (blinkTimer != null) {
                            // Restarts the blinking time display when a paused session of this
                            // playlist is found after the load.
                            blinkTimer.start();
                        }
                    }
                }                
            } else if ("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create a new playlist              
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Store whether the service is using the current playlist
                boolean playingThisPlaylist = (audioService != null && 
                                               (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Same sync as PLAYLIST_LOADED, but without savePlaylist, because the expand
                // request asked the manager to save after expanding, and without the UI or blinker
                // refresh. The refresh animation stops even when the manager has no cached
                // playlist.
                Playlist.RepeatMode tempRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode tempPlaylistMode = getPlaylistMode();
                
                // Playlist expanded and loaded
                Playlist tempPlaylist = Radio192151_PlaylistManager.getCachedPlaylist();
                
                // Set local playlist reference
                if (tempPlaylist != null) { 
                    playlist = tempPlaylist;
                    
                    playlist.repeatMode = tempRepeatMode;
                    playlist.shuffleMode = tempPlaylistMode;
                    
                    SyncPlaylistState:
                    {
                        // Attach to the AudioService's playlist
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.prepare();
                                if (!servicePlaylist.isSameObject(playlist)) {
                                    if (!servicePlaylist.matches(playlist)) {
                                        break SyncPlaylistState;
                                    }
                                    // Sync track index of activity and service
                                    int currentTrackIndex = servicePlaylist.getCurrentIndex(); 
                                    if (currentTrackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                                        AudioItem serviceTrack = audioService.getCurrentItem();
                                        if (serviceTrack != null) {
                                            // Search by direct comparison
                                            currentTrackIndex = playlist.indexOf(serviceTrack);
                                            if (currentTrackIndex == -1) {
                                                // Search by URL
                                                currentTrackIndex = playlist.indexOfUri(serviceTrack.uri);
                                            }
                                        } else {
                                            currentTrackIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(currentTrackIndex)) {
                                        playlist.setCurrentIndex(currentTrackIndex);
                                    }                                    
                                }

                                // Take over the player's state
                                playlist.playbackState = audioService.getState();
                            }
                            
                            // Set playlist for AudioService                        
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    // Update the list view
                    updatePlaylistView();
                    
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }                
                
                // Stop the refresh animation
                stopRefreshAnimation();
            } else if ("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored; otherwise PlaylistStatus.valueOf requires it
                // to be a constant name.
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        // Only an expansion error stops the animation; other errors leave the
                        // refresh state as it is.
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
     * Request code 50 comes back from the WRITE_SETTINGS screen started by requestWriteSettings.
     * The result code is not used; canWriteSettings is checked directly. If it now passes, the
     * flow continues with the storage step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                    pendingPermissionTrack != -1) {
                    ensureStorageAndSave(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 are the sound types that ensureStorageAndSave used as request codes. A grant
     * applies the stored track as ringtone, notification or alarm sound; a denial or an empty
     * result array does nothing. Other codes go to the base class. In every case the pending
     * values are cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
    
    /**
     * The playlist travels through the manager's static cache, which must be set before the SAVE
     * intent starts. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.action.SAVE", null, this, Radio192151_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192151_playlist.json");
        Radio192151_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the click of a track
     */
    @Override
    public void onTrackSelected(int position) {
        // Check if position has a playable track
        if (position < 0) {
            // Negative positions are ignored; other indexes go to playTrack, which checks them
            // against the adapter.
            return;
        }
        
        // Play
        playTrack(position);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    // Handles context menu creation for a track
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Verify playlist validity
        if (playlist == null || !playlist.isValidIndex(position)) {
            // Builds the menu only for a valid row. Each item's group id is its action (6 track
            // info, 1 ringtone, 2 notification, 3 alarm, 4 share) and its item id is the row
            // position; onContextItemSelected reads both back.
            return;
        }

        // Get the playlist item corresponding to the selected context menu item
        AudioItem item = playlist.getItem(position);

        // If item is valid, set title and add the track info item (item ID is the position)
        if (item != null) {
            menu.setHeaderTitle(item.title); 
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } 
        // The ringtone entry is offered only with telephony, matching the check in
        // setRingtoneOrSound.
        if (ringtoneEnabled && hasTelephony()) { 
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    } 
    
    // Handles context menu item selection (i.e. the context menu item was clicked)
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id set in onCreateTrackContextMenu, using the item id as the
        // track index. Group 6 starts the track info flow through the progress dialog. Groups 1 to
        // 3 start the permission chain: WRITE_SETTINGS first, then storage. Group 4 shares the
        // row's label. Groups 11 to 19 control the cache and playback for that row. Unknown groups
        // and id -1 go to the base class.
        boolean result = false;

        // trackIndex is the row position stored as the item id; items with id -1 go to the base
        // class.
        int trackIndex = item.getItemId();           
        AudioItem audioItem;
        
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            case 1: // Ringtone
                // The type number 1 travels as pendingPermissionType through both permission
                // callbacks until setRingtoneOrSound receives TYPE_RINGTONE.
                if (ringtoneEnabled) { 
                    // If WRITE_SETTINGS permission is not granted, request it
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, trackIndex);
                    } else {
                        // Set as ringtone
                        ensureStorageAndSave(1, trackIndex);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    // If WRITE_SETTINGS permission is not granted, request it
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, trackIndex);
                    } else {
                        // Set as notification sound
                        ensureStorageAndSave(2, trackIndex);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    // If WRITE_SETTINGS permission is not granted, request it
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, trackIndex);
                    } else {
                        // Set as alarm sound
                        ensureStorageAndSave(3, trackIndex);
                    }
                }
                break;
            case 4: // Share track
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // The row's label from buildTrackLabel is shared as plain text through
                            // ACTION_SEND.
                            String label = buildTrackLabel(trackItem);
                            // Fall back to the default text if the label is empty
                            if (label.length() == 0) {
                                // An empty label falls back to the listening_to text with the
                                // station name from StationInfo.
                                String colorName = StationInfo.getName(this, listeningColorRes);
                                label = getString(R.string.listening_to, colorName); 
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // pendingItem must be set before showDialog, because onPrepareDialog for the progress
            // dialog reads it to start the fetch.
            case 6: // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.kind.isStream();
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            // Streams and non-downloadable items are skipped. With the cache service bound the
            // request goes to it directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts
            // the service.
            case 11: // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null &&
                        audioItem.isDownloadable() &&
                        !audioItem.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as download and play, with autoplay false in both paths.
            case 12: // Download file
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null &&
                        audioItem.isDownloadable() &&
                        !audioItem.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one this does nothing.
            case 13: // Cancel download
                if (playlist != null &&
                    audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Setting a row as current and playing it both go through playTrack, so both start
            // playback.
            case 14: // Set as current track
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: // Play
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; other rows do nothing.
            case 16: // Pause
                if (audioService != null &&
                    playlist != null) {
                    boolean playingThisItem = (playlist.matches(audioService.getPlaylist()) &&
                                              playlist.isCurrent(trackIndex));
                    if (playingThisItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null &&
                    playlist != null) {
                    boolean playingThisItem = (playlist.matches(audioService.getPlaylist()) &&
                                              playlist.isCurrent(trackIndex));
                    if (playingThisItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // Reset current position
                if (audioService != null &&
                    playlist != null) {
                    boolean needUpdatePlaylistView = false;
                    boolean playingThisItem = (playlist.matches(audioService.getPlaylist()) &&
                                              playlist.isCurrent(trackIndex));
                    // For the current track the service's track is also rewound; for any other row
                    // only the cached progress is reset, and only if the cache service is bound.
                    if (playingThisItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        needUpdatePlaylistView = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        needUpdatePlaylistView = true;
                    }

                    if (needUpdatePlaylistView) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter(); 
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes to the bound cache service, or to a DELETE intent that starts it when
            // it is not bound.
            case 19: // Delete file
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // Every known group reports the item as handled, even when its flag or checks
            // prevented any action.
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }
        
    /**
     * Reads the default play mode, binds the service with the START action and player type 3
     * unless a bind is live or already requested, and registers the three receivers once each. The
     * null checks stop a second registration. The final updatePlaybackUi has effect only if the
     * service is still bound; otherwise onServiceConnected refreshes the UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // Set default player type
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // Bind audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Register broadcast receivers
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneServiceIntentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceIntentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            setRingtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneServiceIntentFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        
        // Enable buttons / controls etc.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and playback state are saved on every pause, so the next
     * updatePlaylistView scrolls back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        // Store playback positions
        savePlaybackPreferences();
        
        retainingInstance = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist, cancels the cache sync, unbinds the
     * service, unregisters the three receivers, and stops the progress loop and the blinker. It
     * also drops view references and the refresh animation. Receivers are nulled after
     * unregistering, so onStart registers fresh ones.
     */
    @Override
    protected void onStop() {
        // Base class
        super.onStop();
        
        // Save current playlist
        if (playlistExpandable && !Radio192151_PlaylistManager.isSavingOrExpanding(this)) {
            // Saved only for expandable playlists, and only when the manager is not already saving
            // or expanding.
            savePlaylist();
        }
        
        // Cancel cache synchronization task
        if (cacheTask != null) {
            // Cancelling with interruption lets doInBackground stop at its isCancelled checks, and
            // onPostExecute skips the redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind service from activity
        if (serviceBound) {
            // Unbinding only when bound; both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister broadcast receiver if it is available
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister broadcast receiver if it is available
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        // Unregister broadcast receiver if it is available
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Activity GUI references
        titleView = null;
        // Cleared views are looked up again on next use; with titleView null, the next
        // updatePlaybackUi rewrites the title.
        seekBar = null;
        
        // Collapsing here also clears any parked request, so a recreated menu does not show
        // progress for a stopped screen.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the text color always goes to
     * applyThemeColors, where -1 means the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // The controls container is found by the stub's id, music_controls, and cast to
            // LinearLayout to take the toolbar color.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    // Activity options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates radio_list_options_menu, then pins or removes share according to
        // showShareAction. It keeps the refresh item only when needRefreshAction is set, storing
        // it in refreshMenuItem for the animation calls.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set showAsAction    
        if (showShareAction) {
            // Make Share button visible
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove Share button
            menu.removeItem(R.id.share);
        }
        
        // Keep the refresh action only if it may be needed
        if (needRefreshAction) {
            // Get shortcut to refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            // If refresh was started before the menu was ready, show the progress now
            if (startProgressWhenReady) {
                // A refresh requested before the menu existed shows its progress now that the item
                // is available.
                startRefreshAnimation();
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
    
    /**
     * Share builds text from the service's now-playing title and URI, or from the current row's
     * label, or falls back to the station name. Stop, refresh and the mode items act on the
     * service or the playlists. Shuffle items still return the base class result after setting the
     * mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                // String to hold sharing text
                String shareText = "";
                // The service's now-playing text is used only when a track is loaded and the text
                // is not the no_track placeholder; showsUri then appends the URI after one space.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the current row of the playlist is described with
                    // buildTrackLabel.
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }

                // Fall back to the default text if the label is empty
                if (shareText.length() == 0) {
                    // With no usable text, the share falls back to the listening_to text with the
                    // station name.
                    String colorName = StationInfo.getName(this, listeningColorRes);
                    shareText = getString(R.string.listening_to, colorName);
                }
                
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                return true;
            // Stop is sent whenever the service is bound, even when it plays another screen's
            // playlist.
            case R.id.stop:
                // If playing, stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // The list position is saved before expanding, so updatePlaylistView can scroll back
            // to it after the new playlist arrives.
            case R.id.refresh:
                // Save playlist information 
                savePlaybackPreferences();
  
                // Expand the playlist using PlaylistManager service
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                
                return true;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);
            // Repeat items are handled here only when a playlist exists; otherwise the base class
            // receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Dialog ids for the managed dialogs: the track info result and the progress dialog shown
     * while info is fetched.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Creates the two managed dialogs once; the framework keeps them until removeDialog discards
     * them. The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog to
     * fill. The progress dialog's cancel stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch(dialogId) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // reopen the dialog after recreation.
                            public void onClick(DialogInterface dialog, int which) {
                                // Close track info
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Close track info
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this); 
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel during a fetch stops the task with interruption, drops the
                        // pending item and discards the dialog so it is rebuilt next time.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }                        
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        
        return dialog;
    }
    
    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields. For the progress dialog it starts the fetch: a StreamInfoTask for streams, an
     * AssetInfoTask for local assets, and a RemoteInfoTask otherwise. Each result path removes the
     * progress dialog and shows the info dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == TRACK_INFO_DIALOG_ID) {
            // Filling is skipped unless showingTrackInfo is set and the view exists, so the flag
            // must be set before showDialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                
                // Title heading and text
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist heading, line and text
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Each optional section (artist, album, year, stream statistics, description) has
                // a heading, a divider line and a text view. All three are shown for a non-empty
                // value and set to GONE otherwise.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                // Album heading, line and text
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                // Date recorded heading, line and text
                View dateHeading = trackInfoView.findViewById(R.id.year_heading);
                View dateLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (dateHeading != null) {
                        dateHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (dateLine != null) {
                        dateLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateHeading != null) {
                        dateHeading.setVisibility(View.GONE);
                    }
                    
                    if (dateLine != null) {
                        dateLine.setVisibility(View.GONE);
                    }
                    
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast stats heading, line and text
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                // Description heading, line and text
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        // The scroll is posted because the ScrollView has no layout yet while the
                        // dialog is being prepared, and a direct scrollTo would be applied before
                        // its content is measured.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scroll the ScrollView to its original position
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY); 
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // The item is copied to a final local so the listeners keep it even after pendingItem
            // is cleared.
            final AudioItem trackItem = pendingItem;
            if (trackItem != null) {
                if (trackItem.kind.isStream()) {
                    // A null URI, or one equal to lastBadHtml, skips the request; the dialog then
                    // shows the item's own data.
                    if (hasNewBadHtml(trackItem.uri)) {
                        pendingItem = trackItem;
                        StreamInfoTask.ResultListener streamInfoListener = new StreamInfoTask.ResultListener() {
                            public void onResult(TrackResult assetInfo) {
                                showTrackInfo(trackItem, assetInfo);
                            }

                            public void onError(String html, int code) {
                                // Codes -3 and -1 keep the failing page in lastBadHtml; every
                                // failure closes the progress dialog with a toast.
                                switch (code) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                            Toast.makeText(Radio192151.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        // The task is kept in currentTask so the progress dialog's cancel and
                        // onDestroy can stop it; the stream URI is its only parameter.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{ trackItem.uri });
                    } else {
                        showTrackInfo(trackItem, TrackResult.empty());
                    }
                } else {
                    // Non-stream items fetch their tags. The listener builds the dialog itself,
                    // taking title and description from the item.
                    pendingItem = trackItem;
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo res) {
                            // The title and description come from the item, artist, album and
                            // year from the tags; with no tags they are emptied.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            currentTask = null;
                            trackInfoTitle = trackItem.title;
                            if (res != null) {
                                trackInfoArtist = res.artist;
                                trackInfoAlbum = res.album;
                                trackInfoYear = res.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            pendingItem = null;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };
                    // Local assets are opened from the APK through AssetManager.openFd; other
                    // items go to RemoteInfoTask with their URI.
                    if (trackItem.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        currentTask = assetInfoTask;
                        
                        try {
                            String filename = trackItem.uri;
                            String assetFolder = (playlist != null ? playlist.folder : null);
                            String path;
                            // The asset path joins the playlist folder and the file name; example:
                            // folder music and file a.mp3 give music/a.mp3. With no folder, the
                            // file name is used alone.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + filename;
                            } else {
                                path = filename;
                            }        
                            assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException executeEx) {
                            // When the asset cannot be opened, the dialog still appears with the
                            // item's own data, through showTrackInfo with a null result.
                            executeEx.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTrackInfoTask = new RemoteInfoTask(trackInfoListener);
                        currentTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{ trackItem.uri });
                    }
                }
            } else {
                // With no pending item, for example after a cancel, the progress dialog is
                // removed. The removal is posted because the dialog is still being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }
    
    // Save current activity state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the pending info request, lastBadHtml, the visibility and text of the info dialog,
        // its scroll offset, the refresh state, expandability and the status line. onCreate reads
        // all of these back.
        super.onSaveInstanceState(savedInstanceState);
        
        if (pendingItem != null) {
            savedInstanceState.putParcelable(KEY_PENDING_ITEM, pendingItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_TRACK_INFO_VISIBLE, showingTrackInfo);
        
        // Get track info scroll position
        if (showingTrackInfo && trackInfoView != null)  {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is captured only while the info dialog is showing; otherwise
                // no offset is written, and onCreate reads 0.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        
        // Track info strings
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Progress and refresh
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

        // Playlist can be expanded flag
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);        
        
        // Status text
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);        
    }

    /**
     * Stops a running info task so its listener does not act on a destroyed activity, and drops
     * the item and service references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        
        pendingItem = null;
        audioService = null;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained; the returned object is whatever the base class returns.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Re-checks an expandable playlist when returning from the background. EXPANDED starts a new
     * expansion, SAVED loads the file with a one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) { 
            AdManager.refresh();
            // Check if playlist has been already expanded and saved
            PlaylistStatus status = Radio192151_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) { 
                // Retrieve playlist from file
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    /**
     * Handles the control buttons. Play hands the playlist to the service and plays the current
     * index. Pause and stop send service actions. Previous and next go to the service when it
     * plays this playlist, and otherwise only move the local selection. Shuffle and repeat cycle
     * the modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            
            if (id == R.id.play) { // PLAY button check
                // Get service intent and initialize service
                if (audioService != null) { 
                    // Initialize audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) { // PAUSE button check
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) { // STOP button check
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) { // PREVIOUS button check
                // When the service is on another playlist, previous only moves this playlist's
                // selection and redraws the list, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) { // NEXT button check
                // Next follows the same rule as previous, advancing with reason MANUAL when this
                // playlist is not playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter(); 
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) { // SHUFFLE button check
                // Only SEQUENTIAL switches to SHUFFLE; any other mode, including null, switches to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) { // REPEAT mode
                // Toggle repeat mode
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a missing playlist or mode
                // counts as OFF.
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

    // Synchronizes the cache states of the playlist's tracks with the playback state
    final class AudioCacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read. doInBackground dereferences it
         * without a check, so it must be assigned before execute.
         */
        Radio192151 activity;

        /**
         * Walks every playlist row in the background and brings the cache records in line with
         * reality and with playback. Downloaded flags are cleared when caching is off or the file
         * is gone. Queued rows are requested when auto download is on. Stale PLAYING or STREAMING
         * marks become STOPPED, and the current row gets PLAYING, STREAMING or PAUSED from the
         * service. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is AudioItem.empty() and
                    // playingThisPlaylist is false, so no row is treated as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled; changes already made stay
                    // in the cache service.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded mark is kept only when caching is enabled and the
                                // file exists; example: a file deleted outside the app has its
                                // flag set false here.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.hasCachedFile(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a queued row is requested only if it is
                                // downloadable and not a stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(trackItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A row marked PLAYING or STREAMING that is not the current
                                    // item of this playlist is reset to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service writes nothing here.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded flags are checked;
                    // playback statuses stay as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(cacheEnabled && activity.hasCachedFile(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The flag is boxed because the raw AsyncTask returns Object; onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a completed, uncancelled run that changed something, and
         * only while the playlist view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
