/*
 * Runs a radio playlist screen: it shows tracks built from resource arrays in a RecyclerView and
 * controls playback by binding to AudioService and sending it play, pause, stop, next and previous
 * intents. When the resource arrays mark the playlist as expandable, a separate playlist-manager
 * service loads, expands and saves it. The manager hands the result over through a static slot and
 * broadcasts, and PlaylistManagerReceiver turns them into the shown list and the service's
 * playlist. The service reports state, position, title and errors by broadcasts, which
 * AudioServiceReceiver applies to the buttons, time text and title only while the service holds a
 * playlist matching this one. onStart binds the service and registers the receivers; onStop undoes
 * both, saves the playlist and stops the per-second timer and the blinking. Row context menus lead
 * to track details, sharing, cache downloads, and setting a track as a system sound after a
 * write-settings and storage-permission sequence.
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
 * Serves as the click listener for the play, pause and stop buttons and as both adapter listeners.
 * refreshTrackList passes this instance three times when it creates the PlaylistAdapter, so row
 * taps reach onTrackSelected and row context menus reach onCreateTrackContextMenu.
 */
public class Radio192226 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Named preferences file holding the user's playback modes: setRepeatMode writes REPEAT_MODE
     * and setShuffleMode writes PLAYLIST_MODE, both as enum names. The list scroll position goes
     * elsewhere, into this activity's own getPreferences file.
     */
    private static final String PREF_FILE_AUDIO = "com.ralronex.narodnamuzika.AudioActivity";
    /**
     * Stored playlist file name sent with every save, load and expand request to the playlist
     * manager, so the three operations read and write one file.
     */
    private static final String PLAYLIST_FILE = "Radio192226_playlist.json";
    /**
     * Opened on the cache service each time cacheConnection connects.
     */
    private static final String CACHE_FILE = "Radio192226_cache.dat";

    /**
     * Path given to every PlaylistExpander built here, both in expandPlaylist and in onCreate's
     * non-expandable branch, so both ways of building the list carry one identifier.
     */
    private static final String PLAYLIST_SOURCE_KEY = "Radio192226/radio_playlist_687175_236164_192226";

    // Player type used by this activity when talking to the audio service
    private static final int PLAYER_TYPE = 3;

    // Permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes have three roles: the ringtoneType argument of requestStoragePermissionFor and
     * requestWriteSettingsFor, the request code passed to ActivityCompat.requestPermissions, and
     * the key onRequestPermissionsResult switches on to pick TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM. They must stay distinct from each other and from codes the superclass handles,
     * because unmatched codes are forwarded to super.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsFor;
     * onActivityResult resumes a pending sound request only when it sees this code.
     */
    private static final int REQUEST_SETTINGS = 50;

    /**
     * Ids for the managed dialog API. Showing dialog 3 triggers onPrepareDialog, which starts the
     * metadata task; when the task finishes, dialog 3 is removed and dialog 2 is shown and filled
     * from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * The group id picks the action in onContextItemSelected while the menu item id carries the
     * list position. onCreateTrackContextMenu adds only the details, ringtone, notification, alarm
     * and share groups; onContextItemSelected also handles the download, cancel, playback, seek
     * and delete groups.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DETAILS = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_SEEK_ZERO = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Maximum age of the saved playlist before it is reloaded (one day)
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * One static checker serves every instance of this activity; isParentReachable queries it with
     * the argument "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    private static boolean sFirstRun = true;

    /// Stuff that's saved/restored

    int accentStyle = -1;
    /**
     * Accent color last received in onToolbarSwatchReady and painted as the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Copy of the text last given to setTrackTitle. The Stopped and now-playing handlers compare
     * it with the no_track string to decide whether to blank the title, and onSaveInstanceState
     * and onCreate carry it across recreation.
     */
    private String statusText;

    /**
     * List shown by the adapter; null until onCreate builds it or a manager broadcast supplies it.
     * onServiceConnected may replace it with the service's own matching instance, after which the
     * activity and the service share one object, so index and mode changes made by either are seen
     * by both.
     */
    private Playlist playlist;

    /**
     * Filled in onServiceConnected from the binder's serviceReference. onServiceDisconnected only
     * clears serviceBound and leaves this reference set; onDestroy is where it is cleared.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the connection drops. playTrackAt binds
     * again only while it is false, and onStart also requires serviceBinding to be false.
     */
    private boolean serviceBound;
    /**
     * Non-null exactly while registered: onStart registers only when it is null, and onStop
     * unregisters and nulls it, so repeated onStart calls do not register twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Assigned only by cacheConnection. Every use checks it for null, and the download and delete
     * actions fall back to sending intents straight to AudioCacheService when it is absent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled with interruption and cleared in onStop; the task's loops poll isCancelled, so a
     * running scan ends at its next item.
     */
    private CacheRefreshTask cacheStatusTask;
    /**
     * Dropped together with the cache service connection in onServiceDisconnected.
     */
    private Playlist.PlaylistLoader playlistLoader;

    /**
     * Both receivers follow the same register-once pattern as audioReceiver in onStart and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Sound type (REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM) and list position held
     * while a permission dialog or the settings screen is open; -1 in either means nothing is
     * pending. Every cancel path, every permission result and a failed settings check reset both
     * to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;
    /**
     * Replaced in onStart by PodcastPreferences.getDefaultPlayMode each time the activity becomes
     * visible.
     */
    private PlayerMode streamType = PlayerMode.STREAM;
    /**
     * Created on first use by showToast and then reused: each call sets new text on the same Toast
     * and shows it again, so quick repeated mode changes update a single toast.
     */
    private Toast toast = null;

    /**
     * ARGB colors with alpha 0xdf (223 of 255) over white until applyTheme replaces them from the
     * toolbar theme or the swatch text color; activeTextColor starts equal to textColor and is
     * then adjusted through ThemeUtils.getAccentColor.
     */
    private int textColor = 0xdfffffff;         // text color
    private int activeTextColor = 0xdfffffff;   // color of text that's on top of accent

    // Scrolling
    protected RecyclerView trackList;
    /**
     * Kept so that savePlaybackState can read the first fully visible row and refreshTrackList can
     * scroll back to the saved row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Cached views; setCurrentTime, setTrackTitle and updatePlayButtons look theirs up again when
     * the cache is null. onStop nulls trackTitleView and seekBar, and playTrackAt nulls
     * trackTitleView, so the next use reads them from the layout again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set just before bindService in onStart and playTrackAt; cleared only in onStop, and only
     * when a bound service is unbound there.
     */
    private boolean serviceBinding = false;

    /**
     * Feature switches read by onCreateTrackContextMenu and checked again in
     * onContextItemSelected. As initialised, the ringtone, notification and alarm entries are not
     * offered and sharing is; shareActionShown decides in onCreateOptionsMenu whether the toolbar
     * share action is promoted or removed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionShown = true;

    /**
     * Root view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Snapshot of what the info dialog shows. The task callbacks and showTrackInfo write these
     * fields before showDialog, onPrepareDialog reads them, and all are saved in the Bundle so
     * that a recreated activity can refill a dialog that was open.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;     // Item for which we are loading metadata
    /**
     * Cancelled with interruption by the progress dialog's cancel listener and by onDestroy; the
     * success paths set it back to null.
     */
    TrackInfoTask trackInfoTask;    // Current task that's doing the loading
    volatile String lastBadHtml;    // HTML code that caused an error parsing metadata from the Internet
    /**
     * True when Playlist.isExpandable reports, from the track type and file arrays, that the list
     * must be built by the playlist manager. It gates the load in onCreate, the reload in
     * onRestart and the save in onStop, and it is carried in the Bundle.
     */
    private boolean playlistExpandable;

    // Autoplay after we expand or load the playlist
    private boolean autoPlayFirstTrack;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu is not built yet or the
     * item was removed; the spin helpers use progressWhenReady to defer the spin until the item
     * exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spin was requested before the menu existed; onCreateOptionsMenu starts the spin
     * and the spin helpers clear the flag. It is saved and restored, so a spin requested before
     * recreation resumes afterwards.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; set in onCreate when the playlist is
     * expandable and restored from the Bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be open. Its OK and cancel listeners clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /// Playback timers

    private boolean blinkOn = false;

    /**
     * Bound to the thread that creates the activity, the main thread; background task callbacks
     * post dialog changes and toasts through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Receives the AudioService binding started in onStart or playTrackAt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Runs before the playlist sync below; it acts only when isPlayingThisPlaylist is
            // true, so here it refreshes the controls only when the service already holds a
            // matching list.
            updatePlaybackUi();

            // onStop stopped the blink timer, so reconnecting to a service paused on this playlist
            // restarts the blinking time display.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Paused
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Sync the current playlist w/ the one from the service
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // There are three cases. A service with no tracks is given this list without
                // starting playback. A service holding a matching list keeps it, and this activity
                // adopts that instance with its current index and state. A service holding a
                // different list keeps playing it, and this activity keeps its own list.
                if (serviceList == null || serviceList.size() == 0) {
                    // Use ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceList)) {
                    // After this assignment the adapter has to show the same object, hence
                    // setPlaylist on the adapter below; a null adapter is skipped because
                    // refreshTrackList may not have created it yet.
                    playlist = serviceList;

                    // Force the service to load the track, but not start it
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    // Make sure the adapter isn't NULL!
                    PlaylistAdapter plAdapter = (PlaylistAdapter) (trackList.getAdapter());
                    if (plAdapter != null) {
                        plAdapter.setPlaylist(serviceList);
                    }
                }

                // Runs once: the first track starts as soon as both a connection and a playlist
                // exist, then the flag is cleared so later reconnects do not restart playback.
                if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;
            // The cache file is reopened on every connection, not only the first one.
            cacheService.openFile(CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The loader is dropped together with the connection.
            playlistLoader = null;
        }
    };

    /**
     * Show/hide the timer text to create a blinking effect
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run applies the current blinkOn value and then flips it. Starting from false,
            // runs set INVISIBLE, VISIBLE, INVISIBLE and so on; resetTitleAndBlink forces VISIBLE
            // after stopping, so stopping during a hidden phase still leaves the time visible.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = ! blinkOn;
            }
        }
    });

    // Updates the progress bar and/or timer in the service container when playback is active
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run reschedules itself after 1000 ms only while the service reports playing, so
            // the chain ends at the first run that sees a pause or stop. A position of -1 means
            // there is no position, and the time then reads 0:00.
            if (audioService != null) {
                // If we have a seek bar, use it
                if (seekBar != null) {
                    // With a seek bar, -1 is also written to its progress while the timer text
                    // falls back to 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        // Set the timer
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);

                        // Set the timer
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Call again after a delay
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // Without a seek bar the chain runs on currentTimeView, the view that
                    // setCurrentTime has just looked up if it was missing.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        // Set the timer
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        // Set the timer
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Call again after a delay
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item's tags. With a title, the tags follow in parentheses in
     * artist, album, year order, skipping blanks: title "Song", artist "Band", no album and year
     * "1999" give "Song (Band, 1999)", and a title alone gives "Song". Items that show their URI
     * get it appended after a space. The result is always wrapped by the listening_to string
     * resource.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (item.showsUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                // For an untitled item only a non-empty URI is used; otherwise the text stays
                // empty before formatting.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        String message = getString(R.string.listening_to, nowPlaying);

        return message;
    }

    /**
     * True only when a cache service is present, the URL is non-empty, and the path the cache
     * service maps it to exists on disk.
     */
    private boolean isFileAvailable(String from_url) {
        boolean available;

        if (cacheService != null && from_url != null && from_url.length() > 0) {
            String path = cacheService.getPath(from_url);
            available = (new File(path)).exists();
        } else {
            available = false;
        }

        return available;
    }

    /**
     * Assumes a phone is present unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     * Used to hide the ringtone entry and to refuse ringtones on devices without telephony.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        final TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * True for any non-null string that differs from lastBadHtml. onPrepareDialog calls it with a
     * stream URI to decide whether to query the stream or to show the dialog with empty stream
     * info.
     */
    private boolean hasChangedHtml(String html) {
        boolean changed;
        changed = (html != null && ! html.equals(lastBadHtml));
        return changed;
    }

    /**
     * Compares the two playlists with matches rather than by identity, so a reloaded copy of the
     * same list still counts as the one playing. Returns false when the service or this playlist
     * is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist slot; the intent
     * carries only the action and the file name, and the slot is set before startService.
     */
    private void savePlaylist() {
        // Save the contents
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.action.SAVE", null, this,
                Radio192226_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio192226_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before Android 6.0, writing system settings is granted at install time, so it is treated as
     * allowed; from 6.0 on, the user's grant is checked.
     */
    private boolean canWriteSettings() {
        boolean allowed;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        else {
            allowed = true;
        }

        return allowed;
    }

    /**
     * Static so that receivers can call it with the outer instance. Does nothing unless both the
     * timer and the time view exist.
     */
    static void resetTitleAndBlink(Radio192226 activity) {
        if (activity.blinkTimer != null && activity.currentTimeView != null) {
            activity.blinkTimer.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view as a spinner. When the menu is not built yet,
     * progressWhenReady records the request and onCreateOptionsMenu starts the spin later.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            // Wait to show progress until we're ready
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always drops any deferred request.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks up the time view lazily, so a call made before the view is cached or after the cache
     * is cleared still finds it; does nothing when the layout has no such view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Acts only when the bound service holds a list matching this one. The title comes from the
     * service only while trackTitleView is null, which is after playTrackAt or onStop cleared it;
     * setTrackTitle then caches the view, so later calls leave the title to the now-playing
     * broadcast. The updater is removed before it is posted, so repeated calls keep one pending
     * run on the time view.
     */
    private void updatePlaybackUi() {
        // Update the UI to match the current state of playback
        if (audioService != null && isPlayingThisPlaylist()) {
            // Is there a track loaded?
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Show the position
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() &&
                        currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless the
     * service holds a list matching this one, so playback started from another playlist does not
     * change these buttons or this title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we're not playing this playlist, ignore all audio commands
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other string and for null.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing already shows the pause button and resets the time to 0:00, so the
                    // previous track's position does not remain while the new one loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTitleAndBlink(Radio192226.this);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // On stop, the seek bar is looked up if needed and reset, and the title is
                    // blanked unless it already reads no_track.
                    case Stopped:
                        // If we don't have a seek bar, try to get it
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        resetTitleAndBlink(Radio192226.this);

                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackUi restarts the once-per-second time updater and takes the
                    // title from the service if the view cache was cleared.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        resetTitleAndBlink(Radio192226.this);
                        break;

                    // Pause keeps the last position on screen and makes it blink instead of
                    // advancing.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows through notifyDataSetChanged.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing; the seek bar is updated
                // only when it is cached.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    // Set the timer
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    // Set the timer
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track. A non-empty text that arrives while
                // the service is stopped and a track title is still shown becomes an empty string,
                // which clears the title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    // If the current state is STOPPED, but we're still displaying a track
                    // title, clear the track title
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                String msg = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Background scan that reconciles the cache service's per-item records with the playlist and
     * the service's playback state. The activity field must be set before execute, since
     * doInBackground reads its playlist, cacheService and audioService directly from the worker
     * thread. The result is a Boolean telling onPostExecute whether any record changed.
     */
    final class CacheRefreshTask
            extends AsyncTask {

        Radio192226 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per run: whether caching is enabled and whether queued items download
                // automatically.
                boolean deleteUnused = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                // Scan through the playlist and cache status and update if needed
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty();
                    // the status changes below also check isSame, so no row of this list is marked
                    // playing or paused.
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    // The loop polls isCancelled on each item, so a cancel from onStop ends the
                    // scan at the next item.
                    for (int i = 0; i < size && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // A downloaded flag survives only when caching is enabled and the
                                // file is on disk: with caching off every downloaded record is
                                // marked not downloaded, and with it on only records whose file is
                                // missing are.
                                if (cacheItem.downloaded &&
                                        (! (deleteUnused && activity.isFileAvailable(path)))) {
                                    activity.cacheService.setDownloaded(path, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // If autoDownload is set and the item is queued, try to download
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    // With auto-download on, queued items are requested only when
                                    // they are downloadable and not streams.
                                    if (item.isDownloadable() && ! item.kind.isStream()) {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // See if it should be stopped
                                    if (!isSame || !isCurrent) {
                                        // A record still marked PLAYING or STREAMING is set to
                                        // STOPPED unless it is the item the service has loaded
                                        // from this same list.
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Now update the status of the item if it's currently loaded and playing
                            if (isSame && isCurrent) {
                                // See if it should be updated
                                if (activity.audioService.isPlaying()) {
                                    // The loaded item's record follows the service: STREAMING or
                                    // PLAYING while playing, PAUSED while paused; a stopped
                                    // service leaves the record as it is.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // If there's no audio service, only update the downloaded flags
                    int size = activity.playlist.size();

                    // Without a service only the downloaded flags are reconciled, using the same
                    // rule as above.
                    for (int i = 0; i < size && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.downloaded &&
                                        (!(deleteUnused && activity.isFileAvailable(path)))) {
                                    activity.cacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so that the raw AsyncTask can return it as an Object; onPostExecute unboxes
            // it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task changes nothing on screen; otherwise the whole list is redrawn
            // once, after the scan.
            if (! isCancelled() && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Asks the playlist manager to read the stored file, passing the maximum age allowed:
     * 86,400,000 ms is 24 hours, and onCreate passes 0 while restoring the info dialog or a
     * metadata request. The answer arrives as a broadcast to PlaylistManagerReceiver; a not-loaded
     * answer makes it expand the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.action.LOAD",
                null, this, Radio192226_PlaylistManager.class);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // defaultPlayer is computed before playlist is replaced, so it compares the service's
            // list with the old one. It is true when the service has no list or holds a matching
            // one, and only then is the new list handed to the service.
            if ("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Set the current playlist based on the retrieved tracks
                boolean defaultPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // Repeat is reset to OFF on every load, while shuffle carries over from
                // getPlaylistMode, which reads it from the current playlist before that playlist
                // is replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();

                Playlist rp = Radio192226_PlaylistManager.getCurrentPlaylist();
                // A null slot leaves the current list in place and skips the rest of this branch.
                if (rp != null) {
                    playlist = rp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // Sync to the new playlist with the one in the audio service so we don't replay
                    // tracks that were already played before the playlist was reloaded
                    syncPlaylistFromService(Radio192226.this, playlist);

                    // Rebinds the adapter, restores the saved scroll row and may autoplay; the
                    // loaded list is then written back to the stored file and, when defaultPlayer
                    // allows, given to the service.
                    refreshTrackList();

                    // Save it to the playlist file
                    savePlaylist();

                    // Pass it to the service
                    if (defaultPlayer) {
                        // Set this as the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    // Refreshes the controls and restarts blinking if the service is paused on
                    // this list, as onServiceConnected does.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Paused
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load the playlist as it appeared in the package
                expandPlaylist();

            } else if ("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Set the current playlist based on the retrieved tracks
                boolean defaultPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // Reapply the user preferences
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Handled like the loaded case, except that the list is not saved here, because
                // the expand request asked the manager to save through SAVE_AFTER_EXPANDING; the
                // refresh spinner is stopped even when no playlist came back.
                Playlist.ShuffleMode mode = Radio192226.this.getPlaylistMode();

                Playlist rp = Radio192226_PlaylistManager.getCurrentPlaylist();
                if (rp != null) {
                    playlist = rp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // Sync to the new playlist with the one in the audio service so we don't replay
                    // tracks that were already played before the playlist was reloaded
                    syncPlaylistFromService(Radio192226.this, playlist);

                    refreshTrackList();

                    // Pass it to the service
                    if (defaultPlayer) {
                        // Set this as the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                stopRefreshSpin();

            } else if ("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops
                // the spinner; other errors leave it as it is.
                String playlistStatus = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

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

    /**
     * Returns the shuffle mode of this playlist, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Copies the playback position from the service's list into a freshly loaded one before
     * handing it to the service. A service holding an unrelated list is left untouched and is not
     * given the loaded one. Otherwise the old current index is kept when the old list's item there
     * is the same track as the service's current item; failing that, the service's item is
     * searched in the loaded list, first by equality and then by URI.
     */
    static void syncPlaylistFromService(Radio192226 activity, Playlist loaded) {
        if (activity.audioService != null && loaded != null) {
            // Sync the current playlist w/ the one loaded (there might be no current playlist)
            // Save track status
            Playlist oldList = activity.audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();

                // If it's our current playlist, leave it in the list we got from
                // the playlist manager
                if (!oldList.isSameObject(loaded)) {
                    // A different playlist is in the service; leave it alone
                    if (!oldList.matches(loaded)) {
                        return;
                    }

                    // Try to save the track status
                    int currentIndex = oldList.getCurrentIndex();
                    // Example: old index 4 holding the service's track gives newIndex 4, which is
                    // applied if loaded.isValidIndex(4) holds. If the track has moved, indexOf or
                    // indexOfUri finds its new position, and -1 leaves the loaded list's index
                    // unchanged.
                    int newIndex = -1;
                    if (currentIndex != -1) {
                        // See if the current item is still at the same location
                        AudioItem oldItem = oldList.getItem(currentIndex);
                        AudioItem serviceItem = activity.audioService.getCurrentItem();
                        if (AudioItem.sameTrack(oldItem, serviceItem)) {
                            // We already have the correct item and index
                            newIndex = currentIndex;
                        }
                    }

                    if (newIndex == -1) {
                        AudioItem serviceItem = activity.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = loaded.indexOf(serviceItem);
                            if (newIndex == -1) {
                                // Try to find the item by URL
                                newIndex = loaded.indexOfUri(serviceItem.uri);
                            }
                        }
                    }
                    if (loaded.isValidIndex(newIndex)) {
                        loaded.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied whenever the service had a list, even
                // when the same object was passed in.
                loaded.playbackState = activity.audioService.getState();
            }

            // Pass it to the service
            activity.audioService.setPlaylist(loaded);
            activity.audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Makes position current in the playlist, then reads the track from the adapter, so position
     * is an adapter position and trackList must already have an adapter. Nothing is sent when no
     * track is found or the service is not connected. Otherwise the service receives this list and
     * then a play intent carrying the index.
     */
    private void playTrackAt(int position) {
        // If we have a playlist, update the current track
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter plAdapter = (PlaylistAdapter)(trackList.getAdapter());
        AudioItem track = (plAdapter != null) ? plAdapter.getItem(position) : null;
        if (track != null && audioService != null) {
            // Set this as the current playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;

            // Play the track
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi take the title from the
            // service one time.
            trackTitleView = null;

            // When not bound yet, this binds using the play intent, and onServiceConnected then
            // finishes the UI update; when bound, the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. A seed playlist
     * with this activity's path, shuffle mode and class name goes into the manager's static slot
     * first, and the intent names the four resource arrays and the file to save to afterwards. The
     * spinner started here stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Call the playlist manager to load the contents and make a new playlist
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192226_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_SOURCE_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        // Save the playlist we're using as the current one
        Playlist oplaylist = builder.build();
        Radio192226_PlaylistManager.setCurrentPlaylist(oplaylist);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192226_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192226_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192226_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192226_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePlaybackState (0 if none). Does nothing before the RecyclerView
     * exists.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio192226);
                trackList.setAdapter(adapter);
            } else {
                PlaylistAdapter plAdapter = (PlaylistAdapter)adapter;
                if (plAdapter != null) {
                    plAdapter.setPlaylist(playlist);
                }
            }

            // Restore the saved position of the list
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (autoPlayFirstTrack && playlist != null && audioService != null) {
                // Autostart if the service is stopped, or paused on another playlist
                boolean isSameList = playlist.matches(audioService.getPlaylist());
                // Runs once: the first track starts when the service is stopped, or is paused on a
                // different list. It does not start while the service plays or is paused on this
                // list, and the flag is cleared either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! isSameList)) {
                    playTrackAt(0);
                }
                autoPlayFirstTrack = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, saving -1 (no fully visible row) as 0, plus the playback
     * state name and the current index when a playlist exists. commit writes synchronously, so the
     * values are stored before the caller continues. Does nothing when the layout manager is
     * missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the scroll position of the list
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save the playback state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        // Save the index of the current track in the playlist
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * When both buttons exist, exactly one of play and pause is visible. Pause shows only when
     * playback runs and the service holds this list, so a caller passing true while another list
     * plays still leaves play visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        // Show either PLAY or PAUSE
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service, to this playlist and to the REPEAT_MODE preference.
     * Menu items pass a null message and stay silent; the repeat button passes a message that is
     * shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences audioPrefs = getSharedPreferences(PREF_FILE_AUDIO, MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode directly on this playlist and on the service's current list, which may be the
     * same object, then stores it under PLAYLIST_MODE. Unlike repeat, no service setter is called.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = mode;
        }

        // Put the value in preferences
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_AUDIO, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty text; the single Toast held in the toast field is reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192226_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether a parent screen can be reached.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * First step of a sound request on devices that cannot yet write settings: records the request
     * and explains the need in a dialog. OK opens the system write-settings page for this package
     * with REQUEST_SETTINGS; Cancel, any other button or dismissing the dialog drop the pending
     * request. onActivityResult continues with the storage step.
     */
    private void requestWriteSettingsFor(final int ringtoneType, final int position) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            // User cancelled, so cancel our request
                            pendingPermissionRequest = -1;
                            pendingTrackPosition = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Show details page
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                            startActivityForResult(intent, REQUEST_SETTINGS);
                            break;
                        }
                        default: {
                            // User cancelled, so cancel our request
                            pendingPermissionRequest = -1;
                            pendingTrackPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // User cancelled, so cancel our request
                    pendingPermissionRequest = -1;
                    pendingTrackPosition = -1;
                }
            });
    }

    /**
     * Second step of a sound request. With storage permission already granted, the sound is set at
     * once and the pending values are cleared. Otherwise the system request is made with
     * ringtoneType as its request code, after an explanation dialog when the platform says a
     * rationale should be shown, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermissionFor(int ringtoneType, int position) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation of why we need the permission
                // If the user rejects it, then we can't let them call set ringtone
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Show Android permission request
                                        ActivityCompat.requestPermissions(Radio192226.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Have permission
            switch (ringtoneType) {
                // Maps the request codes onto RingtoneManager types; any other code does nothing.
                case REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * For each of the three codes, the pending track's sound is set when the first result is
     * granted; an empty result array means the request was cancelled. The pending values are
     * cleared after every result, including codes forwarded to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the request flag
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Continues a sound request after the settings screen: if the app can now write settings and a
     * request is pending, the storage step runs; otherwise the request is dropped. Every request
     * code is also passed on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    requestStoragePermissionFor(pendingPermissionRequest, pendingTrackPosition);
                }
            }
            else {
                // User cancelled, so cancel our request
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Localized type name for error toasts. Throws for any other type; every call in this class
     * passes one of the three RingtoneManager constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * The checks run in order: external storage must report "mounted", a playlist must exist, the
     * position must be valid, the track must not be a live stream, and a ringtone also needs
     * telephony. Each failure shows a long toast. On success, SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = null;
        if (playlist != null) {
            track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (track != null) {
                // Fire off our service to fetch/download the file and make it the ringtone
                if (track.kind.isStream()) {
                    // Live streams can't be used as system sounds
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Receives the ringtone service's result broadcasts; both outcomes are ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to report

            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to report
            }
        }
    }

    /**
     * Called from task callbacks, possibly off the main thread. The task and pending item are
     * cleared at once, and the dialog work is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    //
                    // Show/hide the track metadata
                    //
                    String crlf = System.getProperty("line.separator");
                    // With a stream result, the current song follows the item title after two line
                    // separators, so "Station" and "Song" become "Station", a blank line, then
                    // "Song". The stream section lists online or offline, current and unique
                    // listeners, peak, maximum and bitrate on separate lines. Without a result
                    // only the item title is shown, and the stream section is empty.
                    if (result != null && result != TrackResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = (result.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                                            + crlf + getString(R.string.metadata_current_listeners,
                                            result.currentListeners, result.uniqueListeners)
                                            + crlf + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                            + crlf + getString(R.string.metadata_max_listeners, result.maxListeners)
                                            + crlf + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so values from an earlier track do not
                    // appear in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so the receivers and the saved
     * state still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Handles the control buttons. Play hands this list to the service and asks it to play the
     * current index, or 0 without a playlist. Pause and stop go to the service only when it is
     * connected. Previous and next go to the service when it holds this list; otherwise they only
     * move this playlist's index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Start all or some of the services
                if (audioService != null) {
                    // Set this as the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE",
                            PLAYER_TYPE);
                    startService(playIntent);
                    // Analytics event name and title (computed, not sent)
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause the service
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop the service
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // turns shuffle off.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Rotate between three modes: off, repeat current song, repeat all
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Row taps with a negative position are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Menu item ids carry the row position, so onContextItemSelected knows which track was chosen.
     * Invalid positions get no menu entries, and a null item gets a generic header and no details
     * entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_DETAILS, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Chooses the control color, where -1 means derive it from the toolbar theme, keeping the
     * previous color if the theme attribute is missing. Because -1 is also 0xFFFFFFFF, opaque
     * white cannot be passed as an explicit color. The result tints play, pause and stop and
     * colors the title and time text.
     */
    private void applyTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        }
        else {
            textColor = foregroundColor;
        }
        activeTextColor = textColor;

        // Adjust the active text color for the toolbar theme
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            activeTextColor = ThemeUtils.getAccentColor
                    (ThemeUtils.getThemedContext(this, themeAttr), textColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The item id is the row position; -1 means the item did not come from a track menu, so it
     * goes to the superclass. Known groups report success even when their checks skip the action,
     * and unknown groups are passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsFor(REQUEST_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsFor(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_ALARM, position);
                        }
                        else {
                            requestWriteSettingsFor(REQUEST_ALARM, position);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem pi = playlist.getItem(position);
                            if (pi != null) {
                                // Builds the text from the row's item, with the station name as a
                                // fallback when the text is empty.
                                String nowPlaying = buildNowPlayingText(pi);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, StationInfo.getName(this, accentStyle));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case MENU_GROUP_DETAILS:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            boolean isStreaming = item1.kind.isStream();
                            // Storing the item and showing the progress dialog is enough;
                            // onPrepareDialog starts the fetch that suits the item.
                            pendingTrackItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        // Only downloadable, non-stream items are fetched, through the connected
                        // cache service or, when none is connected, through an intent to
                        // AudioCacheService with AUTOPLAY true.
                        if (item1 != null && item1.isDownloadable() && ! item1.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item1.uri, false, true);
                            }
                            else {
                                // Ask the cache service to download it
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        // Same checks as download-and-play, with AUTOPLAY false.
                        if (item1 != null && item1.isDownloadable() && ! item1.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item1.uri, false, false);
                            }
                            else {
                                // Ask the cache service to download it
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a connected cache service; without one, nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                // Play and resume both go through playTrackAt.
                case MENU_GROUP_PLAY:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_RESUME:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop are sent only when the service holds this list and the row is
                    // playable, so another screen's playback is left alone.
                    if (audioService != null && playlist != null) {
                        boolean isSame = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(position));
                        if (isSame) {
                            // Tell the service to pause
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isSame = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(position));
                        if (isSame) {
                            // Tell the service to stop
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Seeking to zero resets the service's playback when it holds this list and the
                // row is playable, and sets the cached progress to 0 whenever a cache service
                // exists. The rows are redrawn only if one of those happened.
                case MENU_GROUP_SEEK_ZERO:
                    if (audioService != null && playlist != null) {
                        boolean reset;
                        // Stop the current playback
                        boolean isSame = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(position));
                        if (isSame) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        } else {
                            reset = false;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion goes through the connected cache service or through an intent to
                // AudioCacheService.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            }
                            else {
                                // Ask the cache service to delete it
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            success = true;
        }
        else {
            success = super.onContextItemSelected(item);
        }
        return success;
    }

    /**
     * Builds the screen and restores saved dialog and status state, then obtains a playlist:
     * directly from resources when it is not expandable, through the playlist manager when it is,
     * and not at all when the manager is already busy with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192226_activity_title);

        ImageButton button;

        // Set up the buttons and hook up listeners if they exist
        ViewStub stub;
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio controls; NO_ID leaves the inflated root with its
            // own id from the layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the button listeners if buttons exist
        button = (ImageButton)findViewById(R.id.play);
        if (button != null) {
            playButton = button;
            playButton.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.pause);
        if (button != null) {
            pauseButton = button;
            pauseButton.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.stop);
        if (button != null) {
            stopButton = button;
            stopButton.setOnClickListener(this);
        }

        // Set up the track list
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Keeps an accent style set earlier; -1 means the station index is read.
        if (accentStyle == -1) {
            accentStyle = StationInfo.getIndex(this);
        }

        boolean autoPlay = false;

        boolean gettingArtistMetadata = false;

        // Restore state
        if (savedInstanceState != null) {

            // The keys match onSaveInstanceState; a saved pending item means a metadata request
            // was in progress.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingArtistMetadata = true;
            }

            // Restore metadata
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status fields
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlay is false here, so first-track autoplay is off after creation.
        autoPlayFirstTrack = autoPlay;

        // When the manager is already loading or expanding, as after recreation, no new request is
        // made; its broadcast reaches the receiver registered in onStart.
        boolean isBuildingPlaylist = Radio192226_PlaylistManager.isLoadingOrExpanding(this);
        if (! isBuildingPlaylist) {
            // Load the playlist if it isn't currently loading or expanding
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192226_track_types, R.array.Radio192226_track_files);

            // Expandable lists are loaded from the stored file; while the info dialog or a pending
            // metadata request is being restored, the maximum age is 0 instead of one day.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load it ASAP; if we can't load it, expand it
                loadPlaylist((showingTrackInfo || gettingArtistMetadata) ? 0L : PLAYLIST_MAX_AGE_MILLIS);
            }
            else {
                // Build a playlist from the default constant strings
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Non-expandable lists are built synchronously from the resource arrays and shown
                // at once.
                builder.path = PLAYLIST_SOURCE_KEY;
                builder = builder.withResources(this,
                        R.array.Radio192226_track_files, R.array.Radio192226_track_titles,
                        R.array.Radio192226_track_descriptions, R.array.Radio192226_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();

                refreshTrackList();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability and the refresh action are
            // computed here; after recreation they come from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192226_track_types, R.array.Radio192226_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown only for an expand, not for a load.
            if (Radio192226_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // create ad
        AdManager.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Display rotation at creation time is stored in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initial colors come from the toolbar theme; onToolbarSwatchReady may repaint them later.
        applyTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing shown, the share item is placed on the toolbar with its icon; otherwise it
        // is removed. The refresh item is kept only when needRefreshAction is set, and a spin
        // requested earlier starts now that the item exists.
        if (shareActionShown) {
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
            // Sharing is disabled; remove the share action
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpin();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Progress dialog for a metadata request; cancelling it cancels a running task and
            // forgets the pending item.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog getDialog = new ProgressDialog(this);
                dialog = getDialog;
                getDialog.setMessage(getString(R.string.getting_track_info));
                getDialog.setIndeterminate(true);

                getDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                // Inflated each time the dialog is created, and filled in onPrepareDialog; OK and
                // cancel only clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Close
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Close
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
        // Cancels any metadata task, forgets the pending item and drops the service reference.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // Clear references
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar actions. Share prefers the service's now-playing text, wrapped by listening_to
        // and skipped when empty or no_track, plus the item URI when the item shows one; with
        // nothing loaded, it describes this playlist's current item, and the station name is the
        // last fallback.
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        // Set it as text to send
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    } else {
                        nowPlaying = "";
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // They're not playing, but let them share what they've clicked on
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationInfo.getName(this, accentStyle));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                success = true;
                break;

            // Stop is sent only to a connected service but is always reported as handled.
            case R.id.stop:
                // Stop all services
                if (audioService != null) {
                    // Call stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                success = true;
                break;

            // Saves the scroll position first, so refreshTrackList can restore it once the
            // expanded list arrives.
            case R.id.refresh:
                savePlaybackState();

                // Call to update the playlist asynchronously
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;

            // The shuffle items leave success false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            default:
                break;
        }


        if (!success) {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the scroll position and playback state whenever the screen is paused, and ends the
     * retain window.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields. The title falls back to
        // track_has_no_title; the artist, album, year, stream and description sections each show
        // heading, divider and text together, or hide all three when their field is empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Fill in the dialog from the metadata
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after layout; the offset was
                        // saved in onSaveInstanceState or reset to 0 for a new dialog.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for pendingTrackItem, and the kind of
            // item picks the task.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Collect metadata if we can get it
                if (item.kind.isStream()) {
                    // Streams are queried unless their URI equals lastBadHtml, in which case the
                    // dialog opens with empty stream info.
                    if (hasChangedHtml(item.uri)) {
                        pendingTrackItem = item;

                        final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }

                            // Error codes -3 and -1 keep the HTML (as in Radio192226$15); every
                            // failure closes dialog 3 with a toast (as in Radio192226$18).
                            @Override
                            public void onError(String html, int error) {
                                switch (error) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio192226.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Start a task to fetch the stream metadata
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // Show it anyway with empty info
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else {
                    pendingTrackItem = item;

                    final TrackInfoListener listener = new TrackInfoListener() {
                        // Shows the tags read (as in Radio192226$16); with none, the other fields
                        // are blanked so values from the previous track do not remain.
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Start a task to fetch the track metadata
                    if (item.isLocalAsset()) {
                        // Bundled assets are opened as a descriptor, with the playlist folder
                        // prefixed when it is set: folder "music" and URI "a.mp3" open
                        // "music/a.mp3".
                        AssetInfoTask task = new AssetInfoTask(listener);

                        trackInfoTask = task;
                        String fileName;
                        try {
                            fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the request is dropped and a toast
                            // naming the track replaces the progress dialog.
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        String fmt = getString(R.string.error_loading_audio_info, item.title);
                                        Toast.makeText(Radio192226.this, fmt, Toast.LENGTH_LONG).show();
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are neither streams nor bundled assets are read by URI.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // Nothing to load; close the progress dialog
                if (handler != null) {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // closed.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * When the screen comes back, an expandable list is refreshed according to its status:
     * EXPANDED triggers another expand, SAVED a load with the one-day maximum age, and any other
     * status triggers nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio192226_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Try to expand it again
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Only load it again if it's more than a day old
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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
     * Necessary to track whether we're retaining the instance or not
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate; the pending item is stored only when a request
     * is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll location
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog only while it is showing; otherwise
            // no offset is stored and onCreate reads 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is reread each time the screen becomes visible.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service if it's not bound
        if (!serviceBound && !serviceBinding) {
            // serviceBinding stops a repeated onStart from binding again before the connection
            // arrives.
            serviceBinding = true;
            Intent intent2 = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent2.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent2, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receivers if they aren't already set up
        if (audioReceiver == null) {
            // Listens for state, text, position, track and error broadcasts; the receiver filters
            // them by playlist.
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
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls if the service is already connected; a new connection does the
        // same in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist is not in a build/expand/save mode, do a save here
        if (playlistExpandable &&
                ! Radio192226_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache status task
        if (cacheStatusTask != null) {
            // The scan is cancelled because it reads activity fields that change once the screen
            // is stopped.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind the service
        if (serviceBound) {
            // Unbinding and unregistering here pair with onStart, which redoes both.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister any receivers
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // The cleared views are looked up again on their next use.
        trackTitleView = null;
        seekBar = null;

        // Any spinner or deferred spin request is dropped.
        stopRefreshSpin();
    }

    /**
     * An accent color of -1 leaves the controls' background unchanged, while the text color is
     * applied in every case, with -1 meaning theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int textColor) {
        if (accentColor != -1) {
            // Set the color of the background of the music controls
            toolbarColor = accentColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
