/*
 * Activity that lists the tracks of one playlist in a RecyclerView and drives playback through a
 * bound AudioService, with a bound AudioCacheService for downloads and cache state. The playlist
 * comes from Radio192219_PlaylistManager, a service started with LOAD, EXPAND or SAVE intents,
 * which hands playlists over through its static current-playlist slot and reports progress by
 * broadcasts to PlaylistManagerReceiver. The activity's own playlist field and the service's
 * playlist are kept in step by onServiceConnected, transferPlaylistState and playTrackAt, and most
 * UI updates only act while isPlayingCurrentPlaylist holds. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds, unregisters and stops the
 * timers, so the two must stay paired. Track details appear in managed dialogs: long-press menu
 * group 6 shows a progress dialog, onPrepareDialog starts a metadata task, and its callback fills
 * the trackInfo fields and shows the info dialog.
 */
package com.ralronex.narodnamuzika;

import android.Manifest;
import android.app.AlarmManager;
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
 * The activity receives its own button clicks and the PlaylistAdapter callbacks for row taps
 * (onTrackSelected) and long presses (onCreateTrackContextMenu), so it is passed to the adapter as
 * every listener in refreshAdapter.
 */
public class Radio192219 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    //
    // Constants
    //

    private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();

    // Tags for items saved in instance state
    static class InstanceStateKeys {
        /**
         * Bundle keys shared by onSaveInstanceState (writer) and onCreate (reader); changing a
         * value on one side only loses that piece of state across recreation. This one holds the
         * AudioItem whose metadata was being fetched, stored as a Parcelable and written only when
         * non-null.
         */
        static final String GETTING_TRACK_INFO          = "GettingTrackInfo";
        /**
         * Carries lastBadHtml across recreation so a stream that already failed is not fetched
         * again after a rotation.
         */
        static final String LAST_BAD_7_HTML             = "LastBad7Html";
        static final String SHOWING_TRACK_INFO          = "ShowingTrackInfo";
        static final String TRACK_INFO_ALBUM            = "TrackInfoAlbum";
        static final String TRACK_INFO_ARTIST           = "TrackInfoArtist";
        static final String TRACK_INFO_DESCRIPTION      = "TrackInfoDescription";
        /**
         * Written only while the info dialog is showing and its scroll view exists; onCreate reads
         * it with a default of 0, which puts the description back at the top.
         */
        static final String TRACK_INFO_SCROLL_Y         = "TrackInfoScrollY";
        static final String TRACK_INFO_SHOUTCAST        = "TrackInfoShoutcast";
        static final String TRACK_INFO_TITLE            = "TrackInfoTitle";
        static final String TRACK_INFO_YEAR             = "TrackInfoYear";
        /**
         * Keeps progressStartPending so a refresh requested before the options menu existed still
         * starts its animation once onCreateOptionsMenu runs in the new instance.
         */
        static final String START_PROGRESS_WHEN_READY   = "StartProgressWhenActionReady";
        static final String NEED_REFRESH_ACTION         = "NeedRefreshAction";
        static final String PLAYLIST_IS_EXPANDABLE      = "PlaylistIsExpandable";
        static final String STATUS_TEXT                 = "StatusText";
    }

    // Dialog ids
    final static int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids for the managed dialogs; showDialog, removeDialog, onCreateDialog and onPrepareDialog
     * all branch on them, so they must stay distinct from each other.
     */
    final static int GETTING_TRACK_INFO_DIALOG_ID = 3;

    // Request codes for permissions
    private final static int SET_RINGTONE_PERMISSION_REQUEST_CODE        = 1;
    /**
     * The three request codes double as context-menu group ids: onCreateTrackContextMenu adds
     * items under them, onContextItemSelected switches on the group, and
     * onRequestPermissionsResult maps them back to RingtoneManager types, so values 1 to 3 must
     * stay unique across all three places.
     */
    private final static int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private final static int SET_ALARM_SOUND_PERMISSION_REQUEST_CODE     = 3;

    // Request code for the system "modify settings" screen
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

    //
    // Member variables
    //

    // Default station index
    int defaultStationIndex = -1;

    // Context menu request code: are we waiting for permission?
    private int pendingRequestCode = -1;

    // Context menu track index: for use when requesting permission
    private int pendingTrackIndex = -1;

    // Player type
    private PlayerMode playerType = PlayerMode.STREAM;

    // Reusable toast object
    private Toast toast = null;

    /**
     * Starts as a placeholder and is replaced by applyThemeColor in onCreate and again when the
     * toolbar swatch is ready; it tints the play, pause and stop icons and colors the title and
     * time text.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Set in applyThemeColor to the toolbar theme's accent color, or left equal to toolbarColor
     * when the theme attribute cannot be resolved.
     */
    private int themeColor = 0xDFFFFFFF;

    // Have selected context menu items been enabled?
    private boolean ringtoneAllowed = false;
    /**
     * Each flag gates two places: whether onCreateTrackContextMenu adds the entry, and whether
     * onContextItemSelected acts on it, so a stale menu item does nothing once its flag is false.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-track share entry (group Menu.FIRST + 3) in the long-press menu and its
     * handling.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is always shown with its icon
     * or removed from the menu.
     */
    private boolean shareOptionShown = true;

    // Is audio service bound?
    private boolean serviceBound = false;

    // Has audio service been started?
    private boolean serviceStarted = false;

    // AudioService instance
    private AudioService audioService;

    // Cache service and state
    private AudioCacheService cacheService;
    /**
     * Set when the cache service connects and cleared on disconnect; the cache service reference
     * itself is kept either way.
     */
    private boolean cacheServiceBound;

    // Intent receivers for messages from the services
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop; null therefore
     * means "not registered", which stops onStart from registering a second copy.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled with interruption and cleared in onStop so a background pass cannot post adapter
     * updates while the activity is stopped.
     */
    private CacheStateUpdateTask cacheStateTask;
    /**
     * Inflated once when the info dialog is created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, restored by a posted scrollTo in
     * onPrepareDialog; metadata callbacks reset it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by showTrackInfo or the metadata listeners just before showDialog;
     * a null or empty field hides its heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track we're currently retrieving metadata for
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task, if any; cancelling the progress dialog or destroying the activity
     * cancels it, and result callbacks set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of a stream that returned no metadata, or the HTML kept from certain
     * StreamInfoTask errors; volatile because the task callbacks write it while the UI thread
     * reads it in differsFromLastBadHtml, which lets a repeated request skip the network.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays describe an expandable playlist; then the list is
     * loaded, expanded and saved through the manager service, the refresh action is shown, and
     * onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;

    /**
     * Cleared in onCreate; when true, whichever of onServiceConnected or refreshAdapter runs with
     * both a playlist and a service plays track 0 and clears it, so playback starts once.
     */
    private boolean pendingAutoPlay;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // The RecyclerView and LayoutManager for the song list
    protected RecyclerView recyclerView;
    /**
     * Used to scroll to the saved listIndex in refreshAdapter and to read the first fully visible
     * row in savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;

    // The "refresh" action item in the toolbar, used for showing progress
    private MenuItem refreshMenuItem;

    // Whether an action to start the progress indicator is pending
    private boolean progressStartPending;

    // Whether the refresh action is shown in the toolbar
    private boolean refreshNeeded;

    // Is a dialog showing the Track Info?
    boolean showingTrackInfo;

    // The sound item list
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects so no pending work refers to the lost service.
     */
    private CacheListener pendingPlaylistTask;

    // The seek bar or null if none
    private SeekBar seekBar;

    // The current time label
    private TextView currentTimeView;

    // The status (now playing) label
    private TextView trackTitleView;

    // The play, pause, and stop buttons
    private ImageButton playButton;
    /**
     * Found lazily by findViewById and cached; onCreate attaches this activity as their click
     * listener.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Text for track label
    private String statusText;

    /**
     * Read and flipped on each blink tick; its current value picks the visibility set on that
     * tick.
     */
    private boolean timeBlinkVisible = false;

    // Handler used to post to UI thread
    private final Handler handler = new Handler();

    // The current display rotation
    private int displayRotation = -1;

    // The activity's color swatch
    private int swatchColor;

    /**
     * On connect the activity adopts or hands over the playlist, refreshes the controls and starts
     * any pending autoplay; the order matters because updatePlaybackUi and playTrackAt need
     * audioService set first.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference whose get() may return null, which is why every later
            // step tests audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Does nothing until the service holds a playlist that matches this activity's, so on
            // a fresh bind the controls stay as laid out.
            updatePlaybackUi();

            // Blinking was stopped in onStop, so a service found paused on this playlist restarts
            // the blinking time display here.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Transfer the current playlist, if user has selected one
            if (playlist != null && audioService != null) {
                // When the service already has a non-empty playlist that matches ours, the
                // activity adopts the service's own object so both share one current index and
                // state; when the service's playlist is null or empty, ours is given to it; a
                // non-empty, non-matching service playlist is left in place.
                Playlist curPlaylist = audioService.getPlaylist();
                if (curPlaylist != null && curPlaylist.size() != 0) {
                    if (playlist.matches(curPlaylist)) {
                        playlist = curPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Notify adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter must point at the same object the service advances, or
                            // row highlights would follow a stale copy.
                            adapter.setPlaylist(curPlaylist);
                        }
                    }
                }
                else {
                    // The service had no usable playlist, so this activity's list becomes the
                    // service's; playerType is set to 3 and autoplay turned off as in every
                    // hand-over here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Reached only with a playlist and a service, so track 0 can start now; the flag
                // is cleared so a later reconnect does not restart it.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so code
            // that tests audioService for null may still use the disconnected instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Each connection reopens the cache state file under a fixed name, so the service's
            // per-uri cache records survive between sessions.
            cacheServiceBound = true;

            // Set up a new file, or re-open old file to get its state back
            cacheService.openFile("Radio192219_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the pending task on disconnect keeps it from running against a service that
            // is gone.
            pendingPlaylistTask = null;
        }
    };

    // Timer for blinking the current time while paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label: timeBlinkVisible starts false, so the first tick
            // hides the time, the second shows it and flips back to false, and so on until
            // stopBlinking restores it to visible.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once per second while audio is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes position while the service plays and reposts itself 1000 ms later only
            // while isPlaying is true, so pausing or stopping ends the chain and updatePlaybackUi
            // starts a new one; it posts on the seek bar when there is one, else on the time
            // label.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //
    // Private methods
    //

    private static String getAnalyticsEventName() {
        // Lower-cases the literal "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Changes the text label for the current time.
     */
    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached; if the layout lacks it the field stays null, so
        // the lookup is retried on the next call and nothing is shown meanwhile.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the track title.
     */
    private void setTrackTitle(String title) {
        // Save title
        statusText = title;

        // statusText is stored before the view lookup so the title survives even without a view;
        // it is saved in instance state and compared with the no_track string by
        // AudioServiceReceiver.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows a short message, reusing a single toast.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored; one Toast is created and then reused, so a quick
        // series of messages replaces the shown text instead of queuing several toasts.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startBlinking() {
        // Only the timer is started here; the first tick then hides the time label.
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Does nothing when the time label was never found; otherwise it stops the timer and
        // forces the label visible, since the last tick may have left it hidden.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Finds and caches the seek bar on first use, then sets progress and the time text back to
        // zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Requests loading of the saved playlist.
     *
     * @param maxAgeMillis  The max age in milliseconds of any saved playlist file to load.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to load the saved JSON playlist no older than maxAgeMillis;
        // onCreate passes AlarmManager.INTERVAL_DAY (86,400,000 ms) or 0, and the outcome arrives
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192219.PlaylistManager.action.LOAD", null, this,
                Radio192219_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192219_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Refreshes playlist contents from the track resource arrays.
     */
    private void refreshPlaylistFromFiles() {
        // Rebuilds the playlist from the four track resource arrays through the manager service
        // and saves it afterwards; PlaylistManagerReceiver adopts the result on PLAYLIST_EXPANDED
        // and stops the refresh animation that this method starts.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192219.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192219_PlaylistManager.class);

        // The placeholder playlist keeps the current shuffle mode from getPlaylistMode and always
        // starts with repeat off; it is published through the manager's static slot before the
        // service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192219/radio_playlist_687175_236164_192219";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio192219_PlaylistManager.setCurrentPlaylist(expander.build());

        // The service receives resource ids, not values, for files, titles, descriptions and track
        // types, plus the same file name that loadPlaylist and savePlaylist use.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192219_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192219_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192219_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192219_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192219_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Sets the display of play and pause buttons.
     *
     * @param playing  Whether a track is currently playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service that holds another playlist counts as not playing here, so this screen
        // shows its play button rather than pause.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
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
     * Begins playback of the selected track.
     *
     * @param position  The position of the item in the list.
     */
    private void playTrackAt(int position) {
        // The index is set on the playlist before it is handed to the service; the item itself is
        // taken from the adapter, so with no adapter or no item at that row the index still
        // changes but no play request is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem sound = adapter != null ? adapter.getItem(position) : null;

        if (sound != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play request goes out through startService with TRACK_INDEX even when already
            // bound, so the service gets the command in either case.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi set the title from
            // getNowPlayingText, because it only writes the title when that view is null.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind and serviceStarted keeps onStart
            // from binding again; onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks whether the current playlist is the same as that loaded in the audio service.
     *
     * @return <code>true</code> if the playlists are the same;
     * <code>false</code> if no audio service or different playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when a service and a playlist exist and the playlist matches the service's;
        // most UI updates and receiver handling depend on this.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * @return The string for the specified ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to their display strings; any other value throws
        // IllegalArgumentException, and the only callers pass one of these three types.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Sets the track at the specified position as the default ringtone, notification, or alarm sound.
     *
     * @param position      The track's position in the sound list.
     * @param notifyType    The type, as specified by RingtoneManager TYPE_XXX constants.
     */
    private void setTrackAsRingtone(int position, int notifyType) {
        // Checks run in a fixed order, each failure showing a long toast: external storage
        // mounted, a playlist present, a valid index with an item, not a live stream, and
        // telephony when the type is ringtone; only after all pass is SetRingtoneService started
        // with the item, the playlist folder and the type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem sound = null;
                if (playlist.isValidIndex(position)) {
                    sound = playlist.getItem(position);
                }

                if (sound != null) {
                    if (sound.kind.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(notifyType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && notifyType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", sound);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", notifyType);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(notifyType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks whether the app can write to the system settings database.
     * @return <code>true</code> if the system settings can be modified;
     * <code>false</code> if not.
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) there is no separate write-settings grant, so the check always passes
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks whether the app has the file save permission.
     * If not, requests it, showing a rationale first where needed.
     * <p>After the user responds, the result will be received in onRequestPermissionsResult().</p>
     * @param requestCode The request code for context menu item clicks that require file access.
     * @param trackIndex  The track's index in the sound list.
     */
    private void requestSavePermission(int requestCode, int trackIndex) {
        // The pending code and track are stored first so the rationale dialog's buttons and
        // onRequestPermissionsResult know which action and track to finish; every path that ends
        // the flow resets both to -1.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Three outcomes: permission missing with a rationale needed shows the dialog first,
        // missing without one requests it directly, and already granted acts at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored pendingRequestCode, so the result
                // comes back under the same code; Cancel or the back key clears the pending state
                // so no action runs later.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192219.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Can save file, so just do it
            switch (requestCode) {
                // Permission is already held, so the ringtone type is chosen from the request code
                // right away; an unknown code does nothing.
                case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The action ran synchronously, so the pending state is cleared here as well.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a dialog asking the user to allow the app to change system settings.
     * <p>If the user continues, the result will be received in onActivityResult.</p>
     * @param requestCode The request code for context menu item clicks that require access to system settings.
     * @param trackIndex  The track's index in the sound list.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Shows the explanation unconditionally; OK opens the system screen that manages
        // write-settings access for this app's package, and the answer returns through
        // onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which then continues to
        // requestSavePermission.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Shows a permission rationale dialog with the specified message.
     *
     * @param message           The permission rationale.
     * @param listener          The OnClickListener called on a positive or negative click on the dialog.
     * @param cancelListener    The OnCancelListener called when the dialog is dismissed without a click.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which argument, while
        // the cancel listener covers dismissal by back or outside touch.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the share intent for a track chosen from the context menu.
     *
     * @param selectedTrack The track's index in the sound list.
     *
     * @return An intent to share the chosen track, or <code>null</code> on error.
     */
    private Intent handleShareMenuItemClicked(int selectedTrack) {
        // Builds a text/plain ACTION_SEND intent from describeItem, falling back to the station
        // name when the description is empty; returns null after a toast when there is no playlist
        // or no item at that index.
        Intent intent = null;

        if (playlist != null) {
            AudioItem track = playlist.getItem(selectedTrack);
            if (track != null) {
                String shareText = describeItem(track);

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationInfo.getName(this, defaultStationIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        return intent;
    }

    /**
     * Updates title, time, progress chain and play/pause buttons only when the service holds this
     * playlist; the title is written only when trackTitleView is null, which is true on first use
     * or after playTrackAt or onStop cleared it.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing the pending runnable before posting keeps a single update chain;
                    // without it every call would add another chain and the time would tick
                    // several times a second.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            // Update indicators
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the current playlist to its saved playlist file.
     */
    private void savePlaylist() {
        // The playlist is published through the manager's static slot before the SAVE intent
        // starts, under the same file name that loadPlaylist reads.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192219.PlaylistManager.action.SAVE", null, this,
                Radio192219_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192219_playlist.json");
        Radio192219_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes the audio list adapter.
     * <p>Calls to this method are safe to make when there is no adapter.</p>
     */
    private void refreshAdapter() {
        // Creates the adapter the first time and swaps the playlist on later calls, then scrolls
        // to the listIndex saved by savePlaylistState (0 when none), then handles pending
        // autoplay; calling it before the RecyclerView exists does nothing.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio192219));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to saved position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean ready = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so this reads "stopped, or paused and not ready": a
                // service paused on a different playlist starts track 0, while one paused on this
                // playlist is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !ready) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * @return The playlist's order when playing tracks.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Priority is the activity's playlist, then the service's shuffle mode, then SEQUENTIAL;
        // the result can still be null when the playlist's own shuffleMode is null.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the playlist's play order and stores it in the preferences.
     *
     * @param shuffleMode The new play order.
     * @param message     A message to show, or <code>null</code> for none.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to this playlist and to the service's playlist (which may be the same
        // object), stores its enum name under PLAYLIST_MODE in shared preferences, and shows the
        // message only when it is non-empty.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before returning, so the stored mode is on disk when
                // the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode and stores it in the preferences.
     *
     * @param repeatMode The new repeat mode.
     * @param message    A message to show, or <code>null</code> for none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Same pattern as setPlaylistMode: the service, the local playlist and the REPEAT_MODE
        // preference all receive the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Saves the scroll position in the track list, the current track and the playback state.
     */
    private void savePlaylistState() {
        // Saves to this activity's private preferences: the first fully visible row, read back by
        // refreshAdapter, and, when a playlist exists, its playback state name and current index;
        // nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), for example with an empty list or no fully visible row, is stored
            // as 0 so the later scroll targets the top.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the progress indicator on the refresh action, or marks it as pending.
     */
    private void startRefreshAnimation() {
        // The refresh item exists only after onCreateOptionsMenu kept it; until then the request
        // is remembered in progressStartPending and replayed from there.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    /**
     * Stops the progress indicator on the refresh action.
     */
    private void stopRefreshAnimation() {
        // The pending flag is cleared even without a menu item, so a stopped refresh does not
        // start its animation when the menu is built later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Checks whether the cached file for the specified URI exists.
     */
    private boolean isCacheFileExisting(String uri) {
        // False without a cache service or with a null or empty uri; otherwise checks that the
        // file at the cache service's path for that uri exists.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track where possible.
     */
    private void transferPlaylistState(Playlist newPlaylist) {
        // When the service already holds a different playlist object, the new list replaces it
        // only if matches is true, and the current track is carried over; the service's playback
        // state is copied and the new list is handed to the service with playerType 3.
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.prepare();
                if (!curPlaylist.isSameObject(playlist)) {
                    // A service playing an unrelated playlist keeps it untouched, so loading this
                    // screen's list never interrupts other playback.
                    if (!curPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is trusted only if its item is the same track
                    // as the service's current item; otherwise the new list is searched by item
                    // and then by uri, so an index of 4 whose item no longer matches can become 7
                    // where that track now sits.
                    int index = curPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(curPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = newPlaylist.indexOf(curItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(curItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Called when an item in the track list is tapped or clicked.
     * Starts playback of the clicked track.
     *
     * @param position  Index of clicked item.
     */
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called when an item in the track list is long-clicked.
     * Populates the context menu for the clicked item.
     *
     * @param menu      The menu to populate.
     * @param position  The track item's position in the list.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item's id is the track position and its group id names the action, which
        // onContextItemSelected decodes; nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info uses group 6 and is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone item is offered only on devices where hasTelephony() is true.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(SET_RINGTONE_PERMISSION_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                // Menu.FIRST is 1, so share uses group 4, just above the three permission request
                // codes 1 to 3.
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and their commas, adds the uri
     * when showsUri is true, and wraps the result in the listening_to string; e.g. title "Song",
     * no artist, album "A", year "1999" gives "Song (A, 1999)".
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";

                    if (hasArtist) {
                        description = description + artist;

                        if (hasAlbum) {
                            description = description + ", " + album;
                        }

                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        description = description + album;

                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description = description + year;
                    }

                    description = description + ")";
                }

                if (item.showsUri()) {
                    // With a title present the description is never empty here, so a space always
                    // separates it from the uri.
                    if (description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + item.uri;
                }
            }
            else {
                // Without a title only the uri is used, whether or not showsUri is true; a null
                // item leaves the description empty but it is still wrapped.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    private void applyThemeColor(int newColor) {
        // -1 means "take the toolbar theme's text color"; if that theme attribute does not
        // resolve, toolbarColor keeps its previous value. Opaque white is also -1 as an ARGB int
        // (0xFFFFFFFF), so passing white selects the theme color.
        if (newColor == -1) {
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
            }
        }
        else {
            toolbarColor = newColor;
        }

        themeColor = toolbarColor;

        // The accent color of the toolbar theme, with toolbarColor as its fallback, becomes
        // themeColor.
        int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrId), toolbarColor);
        }

        // Tints are applied with SRC_IN so only the icon shapes take toolbarColor.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns whether the specified URL differs from the last one that failed to return metadata.
     */
    boolean differsFromLastBadHtml(String newHtml) {
        // Null input gives false; any other string differing from lastBadHtml, including when
        // lastBadHtml is null, gives true.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Clears the task and item immediately on the calling thread, then posts the UI work to the
     * main-thread handler: close the progress dialog, build the title and stream status text, and
     * show the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    // TrackResult.empty() is compared by identity, so only that exact instance, or
                    // null, counts as no stream metadata.
                    if (result != null && result != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A song title is appended after two line separators, e.g. a station
                        // titled "Radio" playing "Song" gives "Radio", a blank line, then "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A non-zero status shows the online string, zero the offline one,
                        // followed by the listener counts and bitrate, one per line.
                        sb.append(result.status != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream results carry no artist, album or year, so these are cleared to keep
                    // a previous track's values from appearing.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Show the track info dialog
                    showDialog(TRACK_INFO_DIALOG_ID);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    //
    // Overrides
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192219_activity_title);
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
        // The possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if access is now granted and a request is
        // still pending, the flow continues with the storage permission step for the same code and
        // track; otherwise the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSavePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the options menu, then keeps or removes the share and refresh items according
        // to shareOptionShown and refreshNeeded.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionShown) {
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
            menu.removeItem(R.id.share);
        }

        // Save reference to refresh item, and start progress if there's a pending action.
        if (refreshNeeded) {
            // The refresh item is kept so start and stopRefreshAnimation can expand and collapse
            // it, and an animation requested earlier starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        }
        else {
            // With no refresh action the item is removed and the reference cleared, so
            // startRefreshAnimation can only set its pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The item id is the track position set in onCreateTrackContextMenu; -1 goes straight to
        // the superclass.
        int selected = item.getItemId();

        if (selected != -1) {
            // Groups 1 to 3 first check write-settings access, then storage permission, so a user
            // may see two prompts in that order before the ringtone service starts.
            switch (item.getGroupId()) {
                case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                    if (ringtoneAllowed) {
                        // Check whether system settings can be modified
                        if (canWriteSettings()) {
                            requestSavePermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, selected);
                        }
                        else {
                            // Ask user to enable settings change
                            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, selected);
                        }
                    }
                    break;
                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, selected);
                        }
                        else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, selected);
                        }
                    }
                    break;
                case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, selected);
                        }
                        else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, selected);
                        }
                    }
                    break;
                // Share is the only group that starts another activity directly; a null intent
                // means an error toast was already shown.
                case Menu.FIRST + 3:
                    if (shareAllowed) {
                        Intent intent = handleShareMenuItemClicked(selected);

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only the item is stored and the progress dialog shown; onPrepareDialog starts
                // the actual fetch for gettingTrackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selected);

                        if (item1 != null) {
                            item1.kind.isStream();
                            gettingTrackInfoItem = item1;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                // Groups 11 and 12 request a download of downloadable, non-stream tracks, directly
                // through the bound cache service or, when unbound, through a DOWNLOAD intent to
                // AudioCacheService; the last requestDownload argument and the AUTOPLAY extra are
                // true for 11 and false for 12.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selected);

                        if (item1 != null && item1.isDownloadable() && !item1.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item1.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selected);

                        if (item1 != null && item1.isDownloadable() && !item1.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item1.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the item is
                // ignored.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(selected);

                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the chosen track.
                case 14:
                case 15:
                    playTrackAt(selected);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (groups 16 and 17) are sent only when the chosen track is current
                // in a service playlist that matches ours.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(selected)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(selected)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Reset: the current track is reset in the service and its cached progress set to
                // 0; another track only has its cached progress cleared, which needs the cache
                // service; every row is redrawn when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(selected)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selected), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selected), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }

                        if (changed) {
                            // Update all views to reflect new cache state
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly through the bound cache service or, when
                // unbound, through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selected);

                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result immediately rather than marking
                    // the item handled.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; the final return calls the superclass only when handled is false,
        // as for the shuffle items and unknown ids.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                String description = "";
                // The service's now-playing text wins unless it equals the no_track string, and a
                // uri is appended when the current item shows it; note this branch runs whenever
                // the service has a track, even from another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUri()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }

                        description = description + item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track the playlist's current item is described; an empty
                    // description falls back to the station name for defaultStationIndex.
                    description = describeItem(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            StationInfo.getName(this, defaultStationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before refreshing so refreshAdapter can scroll the
                // rebuilt list back to the same row.
                savePlaylistState();
                refreshPlaylistFromFiles();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Shuffle items set the mode without a message and stay unhandled, so the superclass
            // also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items apply only when a playlist exists; otherwise they are passed to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // This action only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Runs on every showDialog, while onCreateDialog runs once per id until removeDialog, so
        // all content is refilled here; the info dialog gets a title (or a fallback) and artist,
        // album, year, stream and description sections that are hidden entirely when empty.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == TRACK_INFO_DIALOG_ID) {
            // Skipped when the dialog was dismissed or its view is not created yet.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist label
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Album label
                labelView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Year label
                labelView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info label
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Description label
                labelView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling before layout would have no height to move into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == GETTING_TRACK_INFO_DIALOG_ID) {
            // Chooses the fetch by item kind: a stream not marked bad uses StreamInfoTask on its
            // uri, a stream marked bad shows the dialog at once with an empty result, a local
            // asset uses AssetInfoTask, and any other track uses RemoteInfoTask.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                // Remember a stream that returned no metadata
                                if (result == null || result == TrackResult.empty()) {
                                    // A stream with no metadata is remembered by uri so the next
                                    // request for it shows the dialog without fetching.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // The HTML is kept only for codes -3 and -1.
                                switch (code) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                                // Error handling is posted to the main-thread handler, which
                                // closes the progress dialog and shows a long toast.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            Toast.makeText(Radio192219.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else {
                    gettingTrackInfoItem = item;

                    // Fills title, artist, album and year from the result (empty when trackInfo is
                    // null), clears stream text, scroll and the pending item, and shows the info
                    // dialog.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            trackInfoTask = null;
                            trackInfoTitle = item.title;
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
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            gettingTrackInfoItem = null;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };

                    if (item.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is joined to the uri when non-empty, e.g. folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                            // uses the uri as is.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it is missing.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // The info dialog's view is kept in trackInfoView for onPrepareDialog; OK and cancel both
        // clear showingTrackInfo so a recreated activity does not reopen it.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // Cancelling only does extra work when a task is running: it interrupts
                        // the task, forgets the item and removes the dialog so the next request
                        // builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, list and playlist, restoring dialog and refresh state from the
        // bundle; the playlist comes either from the manager service (asynchronously) or straight
        // from resources.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192219_activity_title);

        // The stub is swapped for the radio_controls layout; NO_ID leaves the inflated root's own
        // id in place, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Configure control buttons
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

        // The layout must contain the recycler view, since it is used without a null check here
        // and in many handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station index is looked up once per instance and used for share fallbacks.
        if (defaultStationIndex == -1) {
            defaultStationIndex = StationInfo.getIndex(this);
        }

        boolean trackInfoRequested;
        // trackInfoRequested is true when a fetch was underway or the info dialog was open, which
        // later disables the age limit on loading the saved playlist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(InstanceStateKeys.SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(InstanceStateKeys.LAST_BAD_7_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(InstanceStateKeys.GETTING_TRACK_INFO);
            trackInfoRequested = gettingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(InstanceStateKeys.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(InstanceStateKeys.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(InstanceStateKeys.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(InstanceStateKeys.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(InstanceStateKeys.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(InstanceStateKeys.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(InstanceStateKeys.TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(InstanceStateKeys.STATUS_TEXT);
            if (statusText != null) {
                // The last title is shown immediately instead of waiting for the service.
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean(InstanceStateKeys.START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(InstanceStateKeys.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(InstanceStateKeys.PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoRequested = false;
        }

        pendingAutoPlay = false;
        // When the manager is idle the playlist is either loaded from its saved file (expandable
        // lists) or built directly from the resource arrays and shown at once.
        if (!Radio192219_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                R.array.Radio192219_track_types,
                                R.array.Radio192219_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A fresh start accepts a saved file up to INTERVAL_DAY old (86,400,000 ms); while
                // a track-info dialog is being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? AlarmManager.INTERVAL_DAY : 0L);
            }
            else {
                // Create playlist directly from the track resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192219/radio_playlist_687175_236164_192219";
                expander = expander.withResources(this,
                              R.array.Radio192219_track_files,
                              R.array.Radio192219_track_titles,
                              R.array.Radio192219_track_descriptions,
                              R.array.Radio192219_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        }
        else {
            // While the manager is busy, its broadcast will deliver the playlist; on a fresh
            // create the flags are recomputed, and an expansion in progress shows the refresh
            // animation.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                                                                R.array.Radio192219_track_types,
                                                                R.array.Radio192219_track_files);
            }

            if (Radio192219_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the mode to modify music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get initial display rotation
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded once at creation.
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 selects the theme's toolbar text color until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled with interruption, and the item and service
        // references are dropped.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // cancels the cache pass, unbinds, unregisters all three receivers, stops the progress
        // chain and blinking, and clears cached views.
        super.onStop();

        // Save track list
        if (playlistExpandable && !Radio192219_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache monitor task
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbind the audio service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // serviceStarted is reset with serviceBound so onStart binds again after the activity
            // returns.
            serviceStarted = false;
        }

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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTask != null) {
            blinkTask.stop();
        }

        // Clearing these makes updatePlaybackUi fetch the title anew and the next resetProgress
        // look up the seek bar again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onClick(View v) {
        // Play hands over this playlist and plays its current index (0 without a playlist); pause
        // and stop need a service; previous and next go through the service only while it plays
        // this playlist.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // When the service is busy elsewhere, previous and next only move this
                    // playlist's current index and redraw the rows.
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
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, null included, switches to SEQUENTIAL;
                // SEQUENTIAL switches to SHUFFLE.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read from preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to service if not running
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // bindService with BIND_AUTO_CREATE creates the service when needed; the intent's
            // action and extra reach the service's onBind, not onStartCommand.
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the audio service listener
        if (audioServiceReceiver == null) {
            // These five actions are what AudioServiceReceiver handles.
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

        // Create the set-ringtone listener
        if (setRingtoneReceiver == null) {
            // The ringtone service's success and error broadcasts are received here.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create the PlaylistManager listener
        if (playlistManagerReceiver == null) {
            // The manager's loaded, not-loaded, saved, expanded and error broadcasts go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Has no effect until the service connects and holds this playlist.
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        // Scroll position and the current track are saved on every pause so refreshAdapter can
        // restore them later.
        super.onPause();

        // Save current track and scroll position
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted request sets the pending track as the matching sound type; a denial or an
        // empty result array, as on an interrupted request, does nothing, and the pending state is
        // always cleared afterwards.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, an earlier expansion is redone from the resource files and a
        // saved playlist is reloaded with a one-day age limit.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio192219_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromFiles();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key onCreate reads; the fetching item is stored only when non-null, and the
        // scroll position only while the info dialog and its scroll view exist.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable(InstanceStateKeys.GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        outState.putString(InstanceStateKeys.LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(InstanceStateKeys.SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View container = trackInfoView.findViewById(R.id.scrollview);
            if (container != null) {
                trackInfoScrollY = container.getScrollY();
                outState.putInt(InstanceStateKeys.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(InstanceStateKeys.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(InstanceStateKeys.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(InstanceStateKeys.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(InstanceStateKeys.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(InstanceStateKeys.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(InstanceStateKeys.TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(InstanceStateKeys.START_PROGRESS_WHEN_READY, progressStartPending);
        outState.putBoolean(InstanceStateKeys.NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(InstanceStateKeys.PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(InstanceStateKeys.STATUS_TEXT, statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        // -1 means no swatch; otherwise the controls container gets the swatch as background, and
        // the title color is applied either way.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //
    // Receivers
    //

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
     * Adopts loaded or expanded playlists: the repeat mode is reset to OFF, the current shuffle
     * mode is kept, the current track is carried over from the service, and the list view is
     * refreshed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is not updated when there
                // is none or when it holds a playlist that does not match the old list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the shuffle mode carries over from the
                // previous list.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio192219_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylistState(playlist);
                    refreshAdapter();
                    // The freshly loaded list is written straight back to the saved file.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                refreshPlaylistFromFiles();
            }
            else if ("com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as for a load, but without saving or UI refresh, and the refresh
                // animation stops afterwards.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio192219_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylistState(playlist);
                    refreshAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; Enum.valueOf throws
                // IllegalArgumentException for an unknown name, and only ERROR_EXPANDING acts by
                // stopping the animation.
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every service broadcast is ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");

                    // The state extra must be a PlaybackState name; a missing extra makes valueOf
                    // throw NullPointerException.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets time and progress.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets progress, shows play, and blanks the title unless it
                        // already reads no_track.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing runs updatePlaybackUi, which also restarts the once-a-second
                        // progress chain.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // All rows are redrawn after any state change so each row's playback indicator
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string; non-empty text is blanked while the
                    // service is stopped and the title does not already read no_track.
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                }
                else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files and the player.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        /**
         * The activity field must be set before execute, since doInBackground reads it without a
         * null check.
         */
        Radio192219 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            // Without a playlist or cache service the pass reports no change; otherwise it walks
            // every track until cancelled.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageReadable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item for the isSameAs comparisons.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentItem = track.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A track marked downloaded loses that mark when storage is
                                // unreadable or its cached file is missing.
                                if (cacheItem.downloaded && !(storageReadable && activity.isCacheFileExisting(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are requested again only when auto-download is
                                // enabled and the track is downloadable and not a stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.kind.isStream()) {
                                        activity.cacheService.requestDownload(track.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the downloaded marks are checked against the
                    // files.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageReadable && activity.isCacheFileExisting(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
