/*
 * Shows a radio playlist, built from app resources or loaded from a saved JSON file, and drives
 * playback through a bound AudioService. Loading, expanding and saving are sent as intents to
 * Radio192110_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver, replace the
 * playlist and push it into the service through syncServicePlaylist. Buttons and menus send play,
 * pause, stop, previous and next intents to the service, and AudioServiceReceiver turns its
 * broadcasts into title, time and button updates only while the service holds a matching playlist.
 * onStart binds the service and registers the receivers, and onStop releases them, so service
 * updates arrive only between those calls.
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

import java.io.File;
import java.io.IOException;

public class Radio192110 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker _parentHelper = new AndromoActivity.ParentChecker();
    private static boolean _autoStart = true;

    /**
     * Managed dialog ids for showDialog and removeDialog. Dialog 3 is the indeterminate progress
     * dialog whose onPrepareDialog starts the info fetch, and dialog 2 shows the fetched details.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Passed to the playlist manager on load, expand and save, so all three operations work on the
     * same file.
     */
    private static final String PLAYLIST_FILENAME = "Radio192110_playlist.json";
    /**
     * Opened in the cache service each time cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "Radio192110_cache.dat";

    /**
     * These codes serve three roles at once: context menu group ids, permission request codes and
     * pendingRequestCode values. requestStorageThenSet and onRequestPermissionsResult map each one
     * to its RingtoneManager sound type.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    // context menu groups
    private static final int SHARE_MENU_ITEM = 4;
    private static final int TRACK_INFO_MENU_ITEM = 6;
    /**
     * Each group is matched by group id in onContextItemSelected, which reads the playlist row
     * index from the menu item id.
     */
    private static final int DOWNLOAD_AUTO_PLAY_MENU_ITEM = 11;
    private static final int FILE_DOWNLOAD_ONLY_MENU_ITEM = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ITEM = 13;
    private static final int PLAY_MENU_ITEM = 14;
    private static final int PLAY_AGAIN_MENU_ITEM = 15;
    private static final int PAUSE_MENU_ITEM = 16;
    private static final int STOP_MENU_ITEM = 17;
    private static final int REPLAY_MENU_ITEM = 18;
    private static final int DELETE_FILE_MENU_ITEM = 19;

    /**
     * Request code for the system write-settings screen; it differs from codes 1 to 3 so
     * onActivityResult can tell this result apart.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the refresh action,
     * its spinner and the expandable flag survive recreation.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Holds the AudioItem whose info fetch was still running when state was saved; restoring it
     * makes onCreate load the playlist with a maximum age of 0.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Keeps lastBadHtml across recreation so a stream that already failed is not queried again.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Track info texts and the dialog scroll offset are saved so the recreated dialog shows the
     * same content at the same position.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";

    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * ITEM_INDEX_KEY stores the first fully visible row; updatePlaylistView reads it back, with 0
     * as default, to restore the list scroll.
     */
    private static final String ITEM_INDEX_KEY = "listIndex";

    /**
     * Used as the path of every PlaylistExpander built here, both in expandPlaylist and in the
     * resource-only branch of onCreate.
     */
    private static final String PLAYLIST_CONTEXT_ID = "Radio192110/radio_playlist_687175_236164_192110";

    /**
     * Set from the swatch in onToolbarSwatchReady and painted as the background of the music
     * controls.
     */
    private int _toolbarColor;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it survives
     * onStop; callers check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection; while cacheService is null, download and delete actions fall back to
     * startService intents for AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    /**
     * Filled once in onCreate from StationInfo; supplies the station name when share text would
     * otherwise be empty.
     */
    int defaultStationIndex = -1;

    /**
     * Remember which sound type and playlist row a permission flow is for while it passes through
     * dialogs, the settings screen and the permission callback. -1 means no pending request, and
     * every ending of the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Scroll offset of the track info dialog: captured in onSaveInstanceState, reapplied in
     * onPrepareDialog, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;

    /**
     * Filled by fillTrackInfo or the TrackInfoListener and read by onPrepareDialog, where a null
     * or empty value hides that section together with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // UI elements
    protected RecyclerView recyclerView;
    /**
     * Reports the first fully visible row for savePlaylistPosition and scrolls back to it in
     * updatePlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by setCurrentTimeText; it is also the view the blink timer toggles and a
     * host for progressUpdater posts.
     */
    private TextView currentTimeView;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its child views and onSaveInstanceState
     * reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Non-null only while the options menu keeps the refresh item; the spinner methods expand or
     * collapse it, or defer through startProgressWhenReady when it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Mirrors the last text given to setTrackTitle, even when the view was missing, so it can be
     * saved and compared against the no_track string.
     */
    String statusText;
    /**
     * Uri of the stream whose info fetch last failed with an HTTP or no-status error; isNewBadHtml
     * returns false for it, so onPrepareDialog shows empty info instead of fetching again.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it,
     * and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * trackInfoTask is the running fetch, cancelled with the progress dialog or in onDestroy;
     * trackInfoItem is non-null from the request until a result or failure arrives.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One Toast is reused: showToast changes its text and shows it again rather than creating a
     * new one per message.
     */
    private Toast toast = null;

    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own matching
     * instance, so both then refer to one object.
     */
    private Playlist playlist;

    /**
     * Looked up in resetProgress and cleared in onStop; progressUpdater and the position broadcast
     * update it only when it is set.
     */
    private SeekBar seekBar;

    /**
     * Alternates the time text between visible and invisible while playback is paused.
     */
    private BlinkTimer progressBlinker;

    /**
     * needRefreshAction decides whether the options menu keeps its refresh item and is true only
     * for expandable playlists; startProgressWhenReady records a spinner request made before that
     * item existed.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Tint for the play, pause and stop icons and for the title and time text; applyToolbarTheme
     * recomputes it together with secondaryColor.
     */
    private int themeColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * audioServiceBound is true between a connection and onStop or a disconnect.
     * serviceStartRequested blocks a second bindService while the first connection is still
     * pending.
     */
    private boolean audioServiceBound = false;
    private boolean serviceStartRequested = false;
    private boolean playlistExpandable;

    /**
     * These flags gate both which entries onCreateTrackContextMenu adds and whether the matching
     * groups act in onContextItemSelected.
     */
    private boolean ringtoneSupported = false;
    private boolean notificationSoundSupported = false;
    private boolean alarmSoundSupported = false;
    /**
     * shareSupported gates the per-row share entry; shareMenuVisible keeps the toolbar share
     * action and forces it to always show.
     */
    private boolean shareSupported = true;
    private boolean shareMenuVisible = true;
    /**
     * Request to start track 0 once both playlist and service exist; onServiceConnected and
     * updatePlaylistView each check it and clear it after acting.
     */
    private boolean playFirstTrackPending;

    private CacheListener pendingTask;

    /**
     * The visibility the next blink tick applies; it flips on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Cached title view. playTrackAt and onStop null it, and because updateNowPlaying writes the
     * title only while this is null, nulling it forces the next refresh to show the service's
     * text.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int lastRotation = -1;

    /**
     * Builds the blink timer; its runnable does nothing until currentTimeView has been looked up.
     */
    public Radio192110()
    {
        super();

        progressBlinker = new BlinkTimer(new Runnable()
        {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    // blinkOn starts false, so the first tick hides the time, the second shows it,
                    // and so on.
                    blinkOn = !blinkOn;
                }
            }
        });

    }

/**
 * On connect the activity refreshes the display, restarts the blink when paused, then reconciles
 * playlists: an empty service playlist receives ours, a matching one replaces ours, and a
 * different non-empty one stays in the service untouched.
 */
private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // We've bound to the service, cast the IBinder and get the service instance
        audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        audioServiceBound = true;
        updateNowPlaying();

        if (audioService != null) {
            // A paused service on this playlist shows a blinking time, the same signal the Paused
            // broadcast gives.
            if (isPlayingThisPlaylist()) {
                // Blink the time display if paused
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
        }

        // Does the service have the same playlist as the playlist we're trying to play?
        if (playlist != null && audioService != null) {
            Playlist playlist_service = audioService.getPlaylist();
            // The service has nothing loaded, so it takes this playlist without starting playback;
            // playerType is set to the same value 3 this activity uses everywhere.
            if (playlist_service == null || playlist_service.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else if (playlist.matches(playlist_service)) {
                playlist = playlist_service;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Update the adapter to use the service playlist
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist_service);
                }
            }

            // Play the first track if there's a pending request to do so
            if (playFirstTrackPending) {
                playTrackAt(0);
                playFirstTrackPending = false;
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        audioServiceBound = false;
    }
};

    /**
     * Connection for the audio cache service; it opens the cache file on connect and drops
     * pendingTask on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            cacheService.openFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Reads the service position, shows it, and reposts itself every 1000 ms while the service is
     * playing. The chain ends by itself once playback stops or pauses; a position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // It reposts on the seek bar when one exists and on the time view otherwise;
                    // onStop removes the callback from both hosts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater,1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. An empty title falls back to the uri, without details.
     * Otherwise artist, album and year are appended in brackets, in that order, skipping empty
     * ones: title "Song", artist empty, album "Best", year "2001" gives "Song (Best, 2001)". The
     * uri is added when the item shows it, and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";

        if (item != null) {

            title = item.title;
            if (title == null || title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
                else {
                    title = "";
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistSet = (artist != null && artist.length() > 0);
                boolean albumSet = (album != null && album.length() > 0);
                boolean yearSet = (year != null && year.length() > 0);

                if (artistSet || albumSet || yearSet) {

                    title += " (";

                    if (artistSet) {
                        title += artist;
                        if (albumSet) {
                            title += ", " + album;
                        }
                        if (yearSet) {
                            title += ", " + year;
                        }
                    }
                    else if (albumSet) {
                        title += album;
                        if (yearSet) {
                            title += ", " + year;
                        }
                    }
                    else if (yearSet) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);

    }

    /**
     * Records the pending request and checks storage permission. Without it, an optional rationale
     * dialog appears and the system request follows, whose answer reaches
     * onRequestPermissionsResult under the same code. With it, the sound is set at once and the
     * pending state is cleared.
     */
    private void requestStorageThenSet(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        boolean hasPermission = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
        }

        if (!hasPermission) {
            // True when the user has already denied the permission once, so an explanation comes
            // before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener onClick =  new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio192110.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;

                        // Cancel, or any other button, abandons the request so a later permission
                        // callback cannot act on stale values.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                String request = getString(R.string.file_save_permission_request);
                showPermissionDialog(request, onClick, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The same code to sound-type mapping used in onRequestPermissionsResult.
            switch (requestCode) {

                case RINGTONE_REQUEST:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved file, giving it a maximum age. The
     * answer comes back as a PLAYLIST_LOADED broadcast, which installs the playlist, or
     * PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.action.LOAD", null, this, Radio192110_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch state, then on the handler removes the progress dialog and opens the
     * details dialog. Removing rather than dismissing means the next
     * showDialog(GET_TRACK_INFO_DIALOG) creates a fresh dialog, whose onPrepareDialog starts a new
     * fetch.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio192110.this.removeDialog(GET_TRACK_INFO_DIALOG);

                    fillTrackInfo(item, result);

                    // A new track starts scrolled to the top; only a restored dialog reuses an
                    // older offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Radio192110.this.showDialog(TRACK_INFO_DIALOG);

                    Radio192110.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to both the activity's playlist and the service's, which may be the same
     * object, and stores it under PLAYLIST_MODE. A toast appears only for a non-empty message, so
     * menu choices change the mode silently while the indicator button announces it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter, to the local playlist field, and to
     * preferences under REPEAT_MODE; the toast follows the same non-empty rule as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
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
     * Fills the dialog fields for a stream. A non-empty result puts the song under the station
     * title after a blank line, so "Station" with song "X" gives "Station", an empty line, then
     * "X", and builds a five-line block of status, listeners, peak, maximum and bitrate. Otherwise
     * only the title is kept and the block is empty, which hides it. Artist, album and year are
     * always cleared.
     */
    private void fillTrackInfo(AudioItem track, TrackResult result)
    {
        if (result != null && result != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else {
                trackInfoTitle = track.title;
            }
            // Any non-zero status counts as online.
            String onlineStatus = (result.status) != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoShoutcast = onlineStatus + lineSeparator +
                currentListeners + lineSeparator +
                peakListeners + lineSeparator +
                maxListeners + lineSeparator +
                bitrate;
        }
        else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }

        trackInfoYear = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";

        trackInfoDescription = track.description;
    }

    /**
     * Both buttons share one listener, which switches on the button; back or a tap outside goes to
     * onCancel instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Exactly one of play and pause is visible; the buttons are looked up here when onCreate did
     * not find them.
     */
    private void updatePlayerControls(boolean isPlaying)
    {
        // showPause means our playlist is playing. In that case the pause button shows instead of
        // play.
        boolean showPause = isPlaying ? (isPlayingThisPlaylist()) : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the service gives for that uri.
     */
    private boolean hasCachedFile(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null uri other than the last failed one; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri)
    {
        boolean result = (uri != null && !uri.equals(lastBadHtml));

        return result;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package. The outcome
     * is checked in onActivityResult, which continues into the storage step when writing is now
     * allowed.
     */
    private void requestWriteSettingsPermission(final int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * When the service already holds a different object that matches the new playlist, the
     * service's current track is carried over: the old playlist's index is kept if its item is the
     * track the service plays, otherwise the track is looked up in the new playlist by item and
     * then by uri. Playback state is copied before the new playlist is handed over. A non-matching
     * different playlist leaves the service unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                if (!existingPlaylist.isSameObject(playlist)) {
                    if (!existingPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int currentIndex = existingPlaylist.getCurrentIndex();
                    // The old index is trusted only when it still points at the service's current
                    // item; -1 or a mismatch forces the lookup.
                    if (currentIndex == -1 || !AudioItem.sameTrack(existingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            // The uri lookup finds the track even when item comparison fails, for
                            // example after the playlist was rebuilt from resources.
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not valid, such as -1, leaves the new playlist's own
                    // current index alone.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copied so the new playlist reports the same playing, paused or stopped state as
                // the service.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {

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

    /**
     * White means no swatch colour: the toolbar theme's text colour is used when the theme
     * attribute resolves, otherwise themeColor keeps its earlier value. Any other colour is used
     * directly. The result then tints the play, pause and stop icons and the title and time text.
     */
    private void applyToolbarTheme(int newColor)
    {
        if (newColor == Color.WHITE) {

            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int textColor;
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = textColor;
            }
        }
        else {
            themeColor = newColor;
        }

        secondaryColor = themeColor;
        // secondaryColor starts as themeColor and is replaced by the theme's accent colour when
        // the attribute resolves, with themeColor passed as the second argument.
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int textColor;
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a stream, and, for a ringtone only, the device has a phone radio. Each failure
     * shows a long toast; success passes the item, the playlist folder and the sound type to
     * SetRingtoneService.
     */
    private void setTrackAsSound(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {

                    if (item.kind.isStream()) {

                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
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
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Looks the view up on first use and skips the text when the layout has no time view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local playlist to the index, takes the item from the adapter, so the index is a
     * list row, and sends a play intent with TRACK_INDEX. An unbound service is bound with the
     * same intent and the display refreshes on connect; a bound one refreshes now. Nothing happens
     * when the row has no item or the service is null.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the cached view makes the next updateNowPlaying write the new track's title.
            trackTitleView = null;

            if (!audioServiceBound) {
                serviceStartRequested = true;

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
         }
    }

    /**
     * statusText is stored even when the view is missing, so saved state and the Stopped checks
     * still see it.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String result = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;

    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores a playlist, built with this activity's path, automatic source, current shuffle mode
     * and repeat off, through setCurrentPlaylist, then asks the manager to expand it from the four
     * track resource arrays and save it. The spinner keeps running until a PLAYLIST_EXPANDED
     * broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192110_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = PLAYLIST_CONTEXT_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.className = getClass().getName();

        // Set before startService sends the EXPAND intent.
        Radio192110_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192110_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192110_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192110_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192110_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row. A pending first-track request starts track 0 only when the service is stopped, or
     * paused on a different playlist; when it is playing, or paused on this playlist, nothing
     * starts. The flag is cleared either way.
     */
    private void updatePlaylistView()
    {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192110);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int itemIndex = prefs.getInt(ITEM_INDEX_KEY, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(itemIndex);
                }
            }

            if (playFirstTrackPending && playlist != null && audioService != null) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
                playFirstTrackPending = false;
            }

        }
    }

    /**
     * Takes the mode from the playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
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
     * Saves the first fully visible row, plus the playback state name and current index when a
     * playlist exists. NO_POSITION, as with an empty list, is stored as 0. Nothing is saved while
     * layoutManager is null.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt(ITEM_INDEX_KEY, firstPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlists only and ignores playback state, so a paused or stopped service holding a
     * matching playlist also counts.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the answer is always true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Forces the time visible after stopping, so it never stays hidden on an off phase. Nothing
     * happens while currentTimeView is null.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets a flag that
     * onCreateOptionsMenu acts on and onSaveInstanceState keeps.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even without a menu item, so a later menu build does not start a
     * spinner.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows zero progress and 0:00; used when playback stops.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes only for this playlist. The title is written only while trackTitleView is null, so
     * broadcast titles are not overwritten on every call. When playing, any queued progressUpdater
     * is removed before a new one is posted, keeping at most one chain on the time view.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayerControls(audioService.isPlaying());
        }

    }

    /**
     * Publishes the current playlist through setCurrentPlaylist, then asks the manager to save it
     * to the playlist file.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.action.SAVE", null, this, Radio192110_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio192110_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackSelected(int index)
    {
        // A negative row index is ignored.
        if (index >= 0) {
            playTrackAt(index);

            Radio192110.getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The row index becomes each entry's item id and the action becomes its group id, which is how
     * onContextItemSelected recovers both. A null item still gets the sound and share entries
     * under a generic header, but no track info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(TRACK_INFO_MENU_ITEM, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setTrackAsSound.
            if (ringtoneSupported && hasPhoneService()) {
                contextMenu.add(RINGTONE_REQUEST, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundSupported) {
                contextMenu.add(NOTIFICATION_REQUEST, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundSupported) {
                contextMenu.add(ALARM_REQUEST, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareSupported) {
                contextMenu.add(SHARE_MENU_ITEM, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192110_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return _parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * The controls are not part of this layout; onCreate inflates them into the music_controls
     * stub.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192110_activity_title);

        // The stub is replaced by radio_controls; NO_ID lets the inflated root keep its own id.
        ViewStub stub =(ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All three buttons route to onClick, which tells them apart by view id.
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

        // The recycler view is required; the rest of the class uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultStationIndex == -1) {
            defaultStationIndex = StationInfo.getIndex(this);
        }

        boolean titleDialog = false;
        // A restored trackInfoItem means a fetch was running. The framework restores managed
        // dialogs, and onPrepareDialog for the progress dialog restarts the fetch from that item.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                titleDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared here, so onCreate never asks for the first track to start automatically.
        playFirstTrackPending = false;
        // When the manager is already loading, no second request is sent. On first creation the
        // expandable flag is computed, and the spinner appears only while the manager is
        // expanding.
        if (Radio192110_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192110_track_types, R.array.Radio192110_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio192110_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        else {
            // An expandable playlist is loaded from the saved file, fresh (age 0) when a track
            // info dialog was restored and otherwise accepted up to one day old. A non-expandable
            // one is built directly from the four resource arrays and shown at once, with no
            // manager and no refresh item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192110_track_types, R.array.Radio192110_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

               loadPlaylist(titleDialog || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_CONTEXT_ID;
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio192110_track_files, R.array.Radio192110_track_titles, R.array.Radio192110_track_descriptions, R.array.Radio192110_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;

                trackExpander.className = getClass().getName();

                playlist = trackExpander.build();

                updatePlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {

            lastRotation = display.getRotation();
        }

        // White means no swatch yet, so the toolbar theme's text colour is applied until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(Color.WHITE);
    }

    /**
     * Share is forced to always show with its icon, or removed. Refresh stays only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now that
     * the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Track info uses a custom view; OK and cancel both clear showingTrackInfo so state saving
     * stops restoring it. The progress dialog is indeterminate, and cancelling it cancels the
     * running fetch and removes the dialog so the next request builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
        case TRACK_INFO_DIALOG:

            // Inflated without a parent because the dialog supplies the container.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });

            dialog = builder.create();

            break;

        case GET_TRACK_INFO_DIALOG:

            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;

                        Radio192110.this.removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
            });


            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);

            break;
        }

        return dialog;
    }

    /**
     * Cancels a running info fetch and drops the service reference; the binding itself was
     * released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Runs on every showDialog. For track info it fills the title, falling back to
     * track_has_no_title, and shows artist, album, year, stream data and description, each with
     * its heading and divider, only when its text is non-empty. For the progress dialog it starts
     * the fetch that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {

        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG: {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, once the description has its
                            // height; otherwise a saved offset could land beyond the content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        break;

        case GET_TRACK_INFO_DIALOG:
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;

                // Streams go to StreamInfoTask unless their uri is the last failed one, in which
                // case the empty result is shown at once without a request.
                if (item.kind.isStream()) {

                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(final TrackResult result) {

                                // Any non-empty result clears the failure mark, so a later failure
                                // can mark a different uri.
                                if (result != TrackResult.empty()) {
                                    lastBadHtml = null;
                                }

                                showTrackInfo(item, result);

                            }

                            @Override
                            public void onError(final String html, final int errorCode) {
                                // Only codes -3 and -1 (a page without a status) mark the uri as bad
                                // (Radio192110$15). The failure closes the progress dialog with a
                                // toast (Radio192110$18).
                                switch (errorCode) {
                                case StreamInfoTask.ERROR_HTTP:
                                case StreamInfoTask.ERROR_NO_STATUS:
                                    lastBadHtml = item.uri;
                                    break;
                                default:
                                    break;
                                }
                                removeDialog(GET_TRACK_INFO_DIALOG);
                                Toast.makeText(Radio192110.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });

                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);

                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {

                    // Files use a TrackInfoListener; local assets are read by AssetInfoTask,
                    // anything else by RemoteInfoTask.
                    trackInfoItem = item;

                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo)
                        {
                            // Dialog 3 is removed before dialog 2 is shown (Radio192110$16). A null
                            // result still opens the dialog, with empty artist, album and year.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            trackInfoTitle = item.title;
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
                            // Only streams have a stream block, so it is cleared for files.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };

                    if (item.isLocalAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String asset = item.uri;

                            String folder = playlist != null ? playlist.folder : null;
                            // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                            // folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + asset : asset;

                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the toast path below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure the fetch state is cleared and the toast and dialog
                            // removal are posted to the handler.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showToast(getString(R.string.error_getting_track_info));

                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;

                        remoteTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no item to query, only an error toast is shown.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showToast(getString(R.string.error_getting_track_info));
                    }
                });
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant sets the pending row as the matching sound. A denial, or an empty result from an
     * interrupted request, does nothing. Pending values are cleared on every path, including the
     * superclass path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The result code is not consulted; canWriteSettings decides. When writing is now allowed and
     * a request is pending, the flow continues to the storage step, otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        switch (requestCode) {

        case WRITE_SETTINGS_REQUEST:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId()) {

        // Uses the service's now-playing text when it has a track, skipping the no_track
        // placeholder and appending the uri when the item shows it. Otherwise it uses the local
        // current item. When that still gives nothing, the station name is shared.
        case R.id.share:
            String nowPlayingText = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }

                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.showsUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item1.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, StationInfo.getName(this, defaultStationIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);

            result = true;
            break;

        // Sends a stop intent to the service without checking which playlist it holds.
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            result = true;
            break;

        case R.id.refresh:
            // Saves the scroll position before expansion replaces the list, so updatePlaylistView
            // can scroll back to it.
            savePlaylistPosition();

            expandPlaylist();
            Radio192110.getAnalyticsEventName();
            getActivityTitleForAnalytics();

            result = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            break;

        // Repeat choices act only when a playlist exists; without one, result stays false and the
        // superclass gets the item.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);

                result = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                result = true;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                result = true;
            }

            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        default:
            break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the service with a START intent and player type 3 once per start cycle; onStop resets
     * both flags. Receivers for the audio service, the ringtone service and the playlist manager
     * are created and registered when absent. The final refresh uses the reference kept from
     * before, if any, until the new connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // serviceStartRequested stops a second bind when onStart follows playTrackAt before a
        // connection arrives.
        if (!audioServiceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter audioFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        updateNowPlaying();

    }

    /**
     * Only expandable playlists react. EXPANDED as the last manager status expands again, SAVED
     * reloads the file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refreshAds();
            PlaylistStatus status = Radio192110_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs each time the activity leaves the foreground, so the scroll row and current track
        // are stored before it may be destroyed.
        savePlaylistPosition();

        retainingInstance = false;

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending; onCreate treats its presence as a running request.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is written only while the dialog shows; otherwise the key is missing
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels the cache sync, unbinds and
     * resets both bind flags so onStart binds again, unregisters the receivers and nulls them for
     * re-creation, and forgets the cached title and seek bar views. audioService itself is kept.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio192110_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            serviceStartRequested = false;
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
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }


    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor)
    {
        // A white swatch leaves the controls background unchanged; the text colour is applied in
        // every case, and applyToolbarTheme gives white its own handling.
        if (vibrantColor != Color.WHITE) {
            _toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(_toolbarColor);
            }
        }

        applyToolbarTheme(vibrantTextColor);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewID = view.getId();
            if (viewID == R.id.play) {
                // Play hands this playlist to the service and plays its current index, or 0
                // without a playlist, so it can take over from another playlist the service held.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Radio192110.getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                }
            }
            else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewID == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local playlist cursor moves and the list redraws, with
                // nothing played.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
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
            else if (viewID == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            else if (viewID == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each with a
                // toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewID == R.id.indicator_repeat) {
                // The start value is the playlist's current repeat mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, announcing each change.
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
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;

        // rows are identified by item position,
        // which we assigned as the ID in onTrackContextMenu
        int index = item.getItemId();
        // Id -1 is not a row index, so such items go to the superclass.
        if (index != -1) {

            switch (item.getGroupId()) {
            // The sound groups ask for write-settings access first when it is missing, then
            // storage, then set the sound; a type whose support flag is off does nothing.
            case RINGTONE_REQUEST:
                if (ringtoneSupported) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(RINGTONE_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, index);
                    }
                }
                break;

            case NOTIFICATION_REQUEST:
                if (notificationSoundSupported) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(NOTIFICATION_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST, index);
                    }
                }
                break;

            case ALARM_REQUEST:
                if (alarmSoundSupported) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(ALARM_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_REQUEST, index);
                    }
                }
                break;

            case SHARE_MENU_ITEM:
                if (shareSupported) {
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // An empty text falls back to the station name, as in the toolbar
                            // share action.
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, StationInfo.getName(this, defaultStationIndex))
                                    : nowPlayingText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case TRACK_INFO_MENU_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.kind.isStream();
                        // Setting trackInfoItem before showDialog lets onPrepareDialog of the
                        // progress dialog pick this item and start its fetch.
                        trackInfoItem = audioItem;

                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case DOWNLOAD_AUTO_PLAY_MENU_ITEM:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    // Only downloadable, non-stream items are downloaded. The bound cache service
                    // is called directly; otherwise an intent with the autoplay flag, true here
                    // and false for download-only, starts the service.
                    if (item1 != null && item1.isDownloadable() && !item1.kind.isStream()) {

                        if (cacheService != null) {
                            cacheService.requestDownload(item1.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        Radio192110.getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                }
                break;

            case FILE_DOWNLOAD_ONLY_MENU_ITEM:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.kind.isStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(item1.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_MENU_ITEM:
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;

            case PLAY_MENU_ITEM:
                playTrackAt(index);

                Radio192110.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case PLAY_AGAIN_MENU_ITEM:
                playTrackAt(index);

                Radio192110.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_MENU_ITEM:
                // Pause and stop act only when the service holds this playlist and the row is
                // playable.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case STOP_MENU_ITEM:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case REPLAY_MENU_ITEM:
                // Replay resets the service's playback when it holds this playlist and the row is
                // playable, and in every case with a bound cache it sets the saved progress for
                // the row's uri to 0. The list redraws only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean progressReset;
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        progressReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        progressReset = true;
                    }
                    else {
                        progressReset = false;
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_FILE_MENU_ITEM:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {

                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;


            default:
                // Unknown groups return the superclass result directly; every handled group
                // returns true even when nothing happened.
                return super.onContextItemSelected(item);
            }

            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * LOADED and EXPANDED both install the manager's current playlist with repeat OFF and the
     * shuffle mode in use before the swap, sync it into the service, and redraw. LOADED also saves
     * it and restores now-playing and blink; EXPANDED stops the spinner. NOT_LOADED expands from
     * resources, and ERROR stops the spinner for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: a service without a
                // playlist, or with one matching the old playlist, also receives the new one.
                boolean isSamePlaylist = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) : false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Read before the swap, so getShuffleMode still returns the old playlist's mode
                // and the user's choice survives the reload.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistExpanded = Radio192110_PlaylistManager.getCurrentPlaylist();
                if (playlistExpanded != null) {
                    playlist = playlistExpanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    savePlaylistFile();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {

                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file is missing or older than the allowed age, so the playlist is
                // rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) : false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistExpanded = Radio192110_PlaylistManager.getCurrentPlaylist();
                if (playlistExpanded != null) {
                    playlist = playlistExpanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum lacks.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {

                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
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
     * Every broadcast is ignored unless the service holds this playlist. State changes set title,
     * buttons, blink and progress and then redraw the list so rows reflect the state. Position
     * broadcasts move the seek bar and time, now-playing broadcasts set the title, and errors show
     * their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {

            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the pause button and zero progress so the controls respond
                // before audio starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayerControls(true);

                    stopBlinking();

                    if (seekBar != null) {

                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:

                    resetProgress();

                    updatePlayerControls(false);

                    stopBlinking();

                    // When stopped, the title is cleared unless it already shows the no_track
                    // text; for example "Song" becomes "", while no_track stays.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))  {
                        setTrackTitle("");
                    }

                    break;

                // Playing goes through updateNowPlaying, which also starts the one-second progress
                // chain.
                case Playing:

                    updateNowPlaying();
                    updatePlayerControls(true);
                    stopBlinking();
                    break;

                // Paused shows the play button and starts the blink; the progress chain has
                // already stopped itself.
                case Paused:

                    updatePlayerControls(false);
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, a non-empty text
                    // becomes "" unless the title already reads no_track, matching the Stopped
                    // case.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with service state in the background, and
     * returns true when any record changed so onPostExecute redraws the list. With a service,
     * stale PLAYING or STREAMING marks become STOPPED, queued items are requested again when
     * auto-download is on, and the current track gets the service's state. Without one, only the
     * downloaded flags are checked. Cancellation ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Radio192110 activity;

        @Override
        protected final Boolean doInBackground(Object... oParams)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean deleteFiles = CacheSettings.isCacheEnabled();
                boolean requeueMissing = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // For another playlist an empty item stands in as the current one;
                    // isCurrentTrack is acted on only together with isSamePlaylist.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem item = activity.cacheService.getItem(uri);

                                // The downloaded flag is cleared when caching is disabled or the
                                // file is gone; downloaded with caching on and the file present
                                // leaves it set.
                                if (item.downloaded && !(deleteFiles && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                if (requeueMissing && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.kind.isStream()) {

                                        activity.cacheService.requestDownload(track.uri, false, false);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)) {
                                    // A playing or streaming mark is kept only on the track the
                                    // service is playing from this playlist.
                                    if (!isSamePlaylist || !isCurrentTrack) {

                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused; a stopped service changes nothing here.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {

                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                        changed = true;

                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                        changed = true;
                                    }

                                } else if (activity.audioService.isPaused()) {

                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }

                } else {

                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(deleteFiles && activity.hasCachedFile(uri))) {

                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            Boolean result = Boolean.valueOf(changed);
            return result;

        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // No redraw when cancelled or when nothing changed.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
