/*
 * Runs a radio screen that shows a playlist and drives a bound AudioService through play, pause,
 * stop, previous and next intents, and keeps its title, time text and buttons in step with the
 * service's broadcasts. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by Radio192075_PlaylistManager, which returns the list through a static slot
 * and announces it by broadcast. The playlist, audioService and statusText fields are shared by
 * the service connection, the three receivers and the click handlers. onStart binds the service
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so service updates
 * reach the screen only while it is visible. The track info fields and the pending fetch item are
 * saved in the instance bundle so the info dialogs survive recreation.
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
 * The activity is its own click, track click and track context menu listener: updatePlaylistView
 * hands `this` to PlaylistAdapter for all three roles, so row taps come back through
 * onTrackSelected and long presses through onCreateTrackContextMenu.
 */
public class Radio192075 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean initialized = true;
    private int toolbarColor;
    private String statusText;
    /**
     * One static ParentChecker serves every instance; isParentReachable asks it about the
     * "material" parent for up navigation.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * These overrides supply the base activity's hooks: the analytics title and type, the
     * audio_main layout, no custom window color handling, parent class names from the
     * activity_000_classes array, parent reachability, and an enabled toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.ralronex.narodnamuzika.R.string.Radio192075_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(com.ralronex.narodnamuzika.R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.ralronex.narodnamuzika.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means the accent has not been fetched yet; onCreate replaces it with
     * StationInfo.getIndex, and the share code passes it to StationInfo.getName to build the
     * fallback share text.
     */
    int accentColor = -1;

    // Playback status
    private AudioService audioService;
    /**
     * audioBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested stops onStart from calling bindService again while an earlier bind has not
     * connected yet; onStop resets both, but only when the service was actually bound.
     */
    private boolean audioBound;
    private boolean bindRequested;

    // Cache
    private boolean cacheBound;
    /**
     * Filled by cacheConnection, which opens "Radio192075_cache.dat" as soon as it connects. The
     * context menu cache actions call this service directly when it is set and otherwise send
     * intents to AudioCacheService; CacheSyncTask does nothing without it.
     */
    private AudioCacheService audioCacheService;
    private CacheListener cacheStatus;

    // Permissions
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The codes 1 to 3 are sent as the WRITE_EXTERNAL_STORAGE request code and come back in
     * onRequestPermissionsResult, where each picks a RingtoneManager type; 50 is used only with
     * startActivityForResult for the system write-settings screen.
     */
    private static final int REQUEST_CHANGE_RINGTONE = 1;
    private static final int REQUEST_CHANGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CHANGE_ALARM_SOUND = 3;
    /**
     * These two hold a ringtone request while the user visits a dialog or the settings screen; -1
     * in either means nothing is pending, and each path that finishes or abandons a request sets
     * both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    // Preferences
    private PlayerMode playbackSource = PlayerMode.STREAM;

    // Utilities
    private Toast toast = null;
    /**
     * Both are replaced by applyTheme: tintColor colors the play, pause and stop icons and the
     * title and time text, and themeColor is derived from the toolbar theme's accent with
     * tintColor as its fallback.
     */
    private int tintColor = 0xDFFFFFFF;
    private int themeColor = 0xDFFFFFFF;

    // Whether to play the first track once the audio service is connected
    private boolean autoPlayPending;

    // Permissions, ringtone, alarm, notification sound, share
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionShown = true;
    /**
     * Context menu entries use these constants as the group id and the track index as the item id,
     * which is why onContextItemSelected switches on getGroupId and reads the index from
     * getItemId.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_INFO = 6;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_DOWNLOAD_AUTOPLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD_NO_AUTOPLAY = 12;
    private static final int MENU_ITEM_DOWNLOAD_CANCEL = 13;
    private static final int MENU_ITEM_PLAY_NOW = 15;
    private static final int MENU_ITEM_PLAY_PAUSE = 16;
    private static final int MENU_ITEM_PLAY_STOP = 17;
    private static final int MENU_ITEM_PLAY_RESET = 18;
    private static final int MENU_ITEM_PLAY_DELETE = 19;

    // Player controls
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each run of the BlinkTimer runnable sets the time view from blinkVisible and then inverts
     * the flag, so successive runs alternate between shown and hidden while playback is paused;
     * nothing happens before the time view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = blinkVisible ? false : true;
            }
        }
    });
    /**
     * Reads the service position in milliseconds, where -1 means no position and shows "0:00". The
     * runnable reposts itself after 1000 ms only while the service reports playing, so the loop
     * ends by itself after a pause or stop. It posts on the seek bar when one has been found and
     * otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }};
    /**
     * Used to save the first fully visible row in savePlaylistState and to scroll back to it in
     * updatePlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's list; it is replaced by the service's own instance when the two match on
     * connect, and by the manager's list on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    /**
     * Set from the display rotation at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides the load
     * path in onCreate, the refresh in onRestart and the save in onStop, and is kept across
     * recreation in the bundle.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * The refresh menu item may not exist yet when a load starts, so showRefreshItem records the
     * request here and onCreateOptionsMenu expands the item once the menu is built.
     */
    private boolean startProgressPending;
    /**
     * The track info fields hold the contents of the info dialog; onSaveInstanceState keeps them
     * so onPrepareDialog can refill a dialog that reappears after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being fetched; a non-null value means the progress dialog's fetch is
     * still running, and it is saved as a parcelable so the fetch can restart after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can cancel the running fetch.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the list is
     * expandable and saved in the bundle.
     */
    private boolean refreshNeeded;
    /**
     * Written by the StreamInfoTask error callback and read by isNewHtml; while it equals a
     * stream's url, getTrackInfoFromSite skips the network request for that stream.
     */
    volatile String lastBadHtml;
    /**
     * The receivers are created and registered in onStart and unregistered and set to null in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask syncTask;
    /**
     * Connecting the player service refreshes the controls, starts blinking if the service is
     * paused on this list, and then reconciles the two playlists. When the service holds a
     * matching non-empty list the activity adopts that instance, so index changes made by the
     * service show in the rows. When the service's list is empty the activity's list is pushed to
     * it. When the service holds a different non-empty list, neither side is changed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();

                if (playing != null && playing.size() != 0) {
                    if (playlist.matches(playing)) {
                        // From here on the activity and the service share one Playlist object, so
                        // later changes to shuffle or repeat on either reference reach both.
                        playlist = playing;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay starts the first track only after the service and playlist
                // exist, and it is cleared so it fires once.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };
    /**
     * Connecting the cache service opens the cache file at once, so any later cache call works on
     * that file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.openFile("Radio192075_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Lowercases the activity type and appends "_event", giving "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Items this switch handles return true; the rest go to the base class. The shuffle cases
     * leave handled false after changing the mode, so the base class also receives those items,
     * and the repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String title;

        switch(item.getItemId()) {
            // Playback controls
            case com.ralronex.narodnamuzika.R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so updatePlaylistView
                // can scroll back to it when the expanded list arrives.
                savePlaylistState();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stop is sent as an intent carrying the service's own stop action, which reaches the
            // running service through startService.
            case com.ralronex.narodnamuzika.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case com.ralronex.narodnamuzika.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.ralronex.narodnamuzika.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.ralronex.narodnamuzika.R.id.repeat_mode_off:
                title = null;
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, title);
                    handled = true;
                }
                break;

            case com.ralronex.narodnamuzika.R.id.repeat_mode_single:
                title = null;
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, title);
                    handled = true;
                }
                break;

            case com.ralronex.narodnamuzika.R.id.repeat_mode_all:
                title = null;
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, title);
                    handled = true;
                }
                break;

            case com.ralronex.narodnamuzika.R.id.goto_current_track:
                // This doesn't make sense for a radio station
                Toast.makeText(this, com.ralronex.narodnamuzika.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share
            case com.ralronex.narodnamuzika.R.id.share:
                // The share text comes first from the service's now-playing text, skipped when it
                // is empty or the no_track text, plus the item's uri when the item shows it.
                // Without a service track it comes from the playlist's current item through
                // buildNowPlayingText, and an empty result falls back to "listening to" the
                // station name.
                title = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.ralronex.narodnamuzika.R.string.no_track))) {
                        title = getString(com.ralronex.narodnamuzika.R.string.listening_to,nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    // A uri is added after the now-playing text with a single space between them,
                    // or alone when there was no usable now-playing text.
                    if (item1 != null && item1.showsUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        title = buildNowPlayingText(item1);
                    }
                }

                if (title.length() == 0) {
                    title = getString(com.ralronex.narodnamuzika.R.string.listening_to, StationInfo.getName(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);

                handled = true;
                break;
        }

        if(handled) {
            return true;
        }else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the tapped view's id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();

            if (vid == com.ralronex.narodnamuzika.R.id.play) {
                if (audioService != null) {
                    // The playlist is pushed before the play intent so the service plays this
                    // list, and TRACK_INDEX takes the playlist's current index, or 0 when there is
                    // no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == com.ralronex.narodnamuzika.R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (vid == com.ralronex.narodnamuzika.R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (vid == com.ralronex.narodnamuzika.R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the local current index moves and the rows are redrawn, so the next tap on
                // play starts from the moved track.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == com.ralronex.narodnamuzika.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == com.ralronex.narodnamuzika.R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and shows a toast naming the new state.
                if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.ralronex.narodnamuzika.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.ralronex.narodnamuzika.R.string.audio_shuffle_is_off));
                }
            } else if (vid == com.ralronex.narodnamuzika.R.id.indicator_repeat) {
                // Loop through values
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap moves the repeat mode one step through OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF; a missing playlist or repeat mode counts as OFF, so the first tap
                // selects ONE_TRACK.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.ralronex.narodnamuzika.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.ralronex.narodnamuzika.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.ralronex.narodnamuzika.R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, adds the uri when the
     * item shows it, and wraps the result in the listening_to string. For example, title "Song"
     * with artist "A" and year "1999" gives "Song (A, 1999)". Without a title the uri is used
     * alone, and a null item leaves the template's argument empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Build current track text
        String playTitle = "";
        if(item != null) {
            String title = item.title;
            boolean trackHasTitle = (title != null && title.length() > 0);
            if (trackHasTitle) {
                playTitle = title;
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);
                boolean hasAdditionalInfo = hasArtist || hasAlbum || hasYear;

                if (hasAdditionalInfo) {
                    playTitle = playTitle + " (";

                    if (hasArtist) {
                        playTitle = playTitle + item.artist;
                        if (hasAlbum) {
                            playTitle = playTitle + ", " + item.album;
                        }
                        if (hasYear) {
                            playTitle = playTitle + ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        playTitle = playTitle + item.album;
                        if (hasYear) {
                            playTitle = playTitle + ", " + item.year;
                        }
                    } else if (hasYear) {
                        playTitle = playTitle + item.year;
                    }

                    playTitle = playTitle + ")";
                }

                if (item.showsUri()) {
                    if (playTitle.length() > 0) {
                        playTitle = playTitle + " ";
                    }

                    playTitle = playTitle + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    playTitle = item.uri;
                } else {
                    playTitle = "";
                }
            }
        }

        // Get formatted text
        String formattedText = getString(com.ralronex.narodnamuzika.R.string.listening_to, playTitle);
        return formattedText;
    }

    /**
     * Order matters here: the controls must be inflated before the buttons are looked up, the
     * saved state must be restored before choosing how to load the playlist, and the playlist path
     * depends on whether the manager is already working.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.ralronex.narodnamuzika.R.string.Radio192075_activity_title);

        // Show player controls and hook up their buttons
        ViewStub stub = (ViewStub) findViewById(com.ralronex.narodnamuzika.R.id.music_controls);
        // The radio_controls layout replaces the stub; View.NO_ID leaves the id declared in that
        // layout on the inflated view, and a failed inflation hides the stub.
        if (stub != null) {
            stub.setLayoutResource(com.ralronex.narodnamuzika.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up handlers for buttons
        if (playButton == null) {
            // The play, pause and stop buttons live in the inflated controls, so these lookups
            // only succeed after the stub above is inflated.
            playButton = (ImageButton) findViewById(com.ralronex.narodnamuzika.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.ralronex.narodnamuzika.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.ralronex.narodnamuzika.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up playlist adapter/layout manager
        recyclerView = (RecyclerView) findViewById(com.ralronex.narodnamuzika.R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetch accent color
        if (accentColor == -1) {
            // Fetched only once; -1 marks the value as not yet known.
            accentColor = StationInfo.getIndex(this);
        }

        // Whether a track info dialog was showing or being prepared in the saved state
        boolean trackInfoPending = false;

        // Restore state saved by a previous instance
        if (savedInstanceState != null) {
            // trackInfoPending is true when a fetch was in flight or the info dialog was open, and
            // it later stops the saved playlist from being reloaded with the usual maximum age.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match the ones written in onSaveInstanceState exactly, or
            // the values restore as null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the saved title puts the last status text back on screen before the
                // service reconnects.
                setTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, for example after the activity was
        // recreated mid-load, no second request is sent; its broadcast will deliver the list. Only
        // a fresh launch recomputes the expandable flags here, because a recreated activity
        // already has them from the bundle.
        if (Radio192075_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this,
                        com.ralronex.narodnamuzika.R.array.Radio192075_track_types,
                        com.ralronex.narodnamuzika.R.array.Radio192075_track_files);

                playlistExpandable = expandable;
                refreshNeeded = playlistExpandable;
            }

            if (Radio192075_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            // An expandable list is loaded from the saved JSON, allowed to be one day old (24 × 60
            // × 60 × 1000 = 86,400,000 ms); when a track info dialog was showing or being
            // prepared, 0 is passed as the maximum age instead.
            playlistExpandable = Playlist.isExpandable(this,
                    com.ralronex.narodnamuzika.R.array.Radio192075_track_types,
                    com.ralronex.narodnamuzika.R.array.Radio192075_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // Build the playlist directly from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A list that needs no expansion is built at once from four parallel resource
                // arrays (files, titles, descriptions and types) and shown without waiting for the
                // manager.
                builder.path = "Radio192075/radio_playlist_687175_236164_192075";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
                        com.ralronex.narodnamuzika.R.array.Radio192075_track_files,
                        com.ralronex.narodnamuzika.R.array.Radio192075_track_titles,
                        com.ralronex.narodnamuzika.R.array.Radio192075_track_descriptions,
                        com.ralronex.narodnamuzika.R.array.Radio192075_track_types);
                // A list built from resources starts with repeat off and the current shuffle mode.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = currentPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                updatePlaylistView();
            }
        }

        // Set up the stream controls to modify stream music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdManager.showAds(this, (LinearLayout) findViewById(com.ralronex.narodnamuzika.R.id.contentAdLayout));

        // Determine current orientation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time in lastRotation.
            lastRotation = display.getRotation();
        }

        // Apply suitable theme
        applyTheme(-1);
    }

    /**
     * Applies the given tint color (or the toolbar theme's color for -1) to the player controls.
     */
    private void applyTheme(int color) {
        // -1 means "use the toolbar theme's text color"; if the theme attribute does not resolve,
        // the previous tintColor is kept. Because opaque white 0xFFFFFFFF is -1 as an int, passing
        // opaque white also takes this branch.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, com.ralronex.narodnamuzika.R.attr.toolbar_theme);
            if (themeResId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            tintColor = color;
        }
        themeColor = tintColor;
        int themeResId = ThemeUtils.resolveAttr(this, com.ralronex.narodnamuzika.R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The accent color falls back to tintColor when the themed context has none.
            themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), tintColor);
        }
        ImageView playView = (ImageView) findViewById(com.ralronex.narodnamuzika.R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.ralronex.narodnamuzika.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(com.ralronex.narodnamuzika.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView timeView = (TextView) findViewById(com.ralronex.narodnamuzika.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
        ImageView stopView = (ImageView) findViewById(com.ralronex.narodnamuzika.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        // The request carries only the file name and a maximum age; the answer arrives later in
        // PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
        // expansion instead.
        final String filename = "Radio192075_playlist.json";
        Intent loadPlaylistIntent = new Intent("com.ralronex.narodnamuzika.Radio192075.PlaylistManager.action.LOAD",
                null, this, Radio192075_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                filename);
        loadPlaylistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadPlaylistIntent);
    }

    /**
     * Start expanding the playlist.
     */
    private void refreshPlaylist() {
        // The manager's static current playlist is seeded with a list that has the path, shuffle
        // mode, repeat OFF and class name but no tracks, while the four resource array ids travel
        // in the intent. SAVE_AFTER_EXPANDING makes the manager write the result to the same JSON
        // file, and PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING later hides the spinner
        // shown here.
        final String filename = "Radio192075_playlist.json";
        Intent refreshIntent = new Intent("com.ralronex.narodnamuzika.Radio192075.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192075_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192075/radio_playlist_687175_236164_192075";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio192075_PlaylistManager.setCurrentPlaylist(builder.build());

        refreshIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", com.ralronex.narodnamuzika.R.array.Radio192075_track_files);
        refreshIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", com.ralronex.narodnamuzika.R.array.Radio192075_track_titles);
        refreshIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.ralronex.narodnamuzika.R.array.Radio192075_track_descriptions);
        refreshIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.ralronex.narodnamuzika.R.array.Radio192075_track_types);
        refreshIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        refreshIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        showRefreshItem();

    }

    /**
     * Save the current playlist that was last displayed.
     */
    private void savePlaylist() {
        // The intent carries only the file name, so the list goes to the manager through
        // setCurrentPlaylist before the service is started.
        final String filename = "Radio192075_playlist.json";
        Intent savePlaylistIntent = new Intent("com.ralronex.narodnamuzika.Radio192075.PlaylistManager.action.SAVE",
                null, this, Radio192075_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                filename);
        Radio192075_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Update the playlist view.
     */
    private void updatePlaylistView() {
        // The adapter is created once and later only given the new list, so the rows keep their
        // adapter while the list is swapped.
        if (recyclerView != null) {
            // Update the playlist view
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        com.ralronex.narodnamuzika.R.layout.audio_list_row_radio192075));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the user's previous position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Restores the row saved by savePlaylistState under "listIndex"; with no saved
                // value the list starts at row 0.
                int listIndex = preferences.getInt("listIndex", 0);

                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay the first track once if requested, unless the service is already
            // paused on this playlist
            if (autoPlayPending && playlist != null && audioService != null) {
                // The first track starts only when the service is stopped or is paused on another
                // list; if it is playing anything, or is paused on this list, it is left alone.
                // The flag is cleared either way, so the autoplay is tried at most once.
                Playlist playing = audioService.getPlaylist();
                boolean sameList = playlist.matches(playing);

                boolean serviceStopped = audioService.isStopped();
                boolean servicePausedDifferentList = audioService.isPaused() && !sameList;
                if (serviceStopped || servicePausedDifferentList) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Shows the message in a single reused toast.
     * @param message Text to display
     */
    private void showToast(String message) {
        // One toast is created and reused, so quick taps replace its text instead of queuing
        // several toasts; null or empty messages are ignored.
        if(message != null && message.length()> 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     * Return the current playlist mode.
     * @return Playlist mode (shuffle, sequential, etc.)
     */
    private Playlist.ShuffleMode currentPlaylistMode()
    {
        // The mode is taken from the activity's playlist first, then from the service, and is
        // SEQUENTIAL when neither exists.
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Save the user's playlist position
     */
    private void savePlaylistState() {
        // Save user's playlist position
        if (layoutManager != null) {
            // The first completely visible row is saved; it is -1 when no row is fully visible,
            // for example an empty list, and is stored as 0 in that case.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

                    // Save player settings
                    if (playlist != null) {
                        // The playback state is stored by its enum name and the current track by
                        // index; commit writes the preferences synchronously.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Save changes to preferences
                    editor.commit();
                }
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the user leaves this activity due to being navigated away from (regardless of
     * whether they pressed Home or opened another activity).
     */
    protected void onPause() {
        // The scroll position is saved each time the screen leaves the foreground, so
        // updatePlaylistView can restore it later.
        super.onPause();

        savePlaylistState();
        configChanging = false;
    }

    /**
     * Called if the activity restarts without calling onCreate. Calls onStart, onResume.
     */
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart: an EXPANDED status expands again from
        // the resources, a SAVED status reloads the file with the one-day maximum age, and any
        // other status changes nothing.
        boolean isRefreshNeeded = playlistExpandable;
        if (isRefreshNeeded) {
            AdManager.notifyRestart();

            PlaylistStatus status = Radio192075_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Called when the system detects that this activity is now visible.
     */
    protected void onStart() {
        // Runs each time the screen becomes visible; onStop undoes the binding and the
        // registrations made here.
        super.onStart();

        // Read playback source preference
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to AudioService to get information about the current playback
        if (!audioBound && !bindRequested) {
            // BIND_AUTO_CREATE creates the service if it is not running; the binding completes
            // later in playerConnection.onServiceConnected, not during this call.
            bindRequested = true;
            Intent startIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for player service broadcasts
        if (audioServiceReceiver == null) {
            // The audio service receiver listens for state, now-playing text, position, track and
            // error broadcasts; each filter also requires CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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

        // Register for ringtone set broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192075.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // onStop does not clear audioService, so after a restart this refreshes from the old
        // reference before the new binding connects; on a first start audioService is still null
        // and nothing is drawn.
        updatePlaybackUi();
    }

    /**
     * Receive broadcasts from the AudioService.
     **/
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service is playing this activity's list, so
         * playback of another list never changes this screen's title, time or buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // If this is a state change, see what the current state is and react accordingly
            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                // stateName must be the exact name of a PlaybackState constant; valueOf throws for
                // any other value, including a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the now-playing text, shows the pause button, stops any
                    // blinking and resets the progress to zero.
                    case Preparing:
                        // Show preparing state
                        if(audioService!= null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    case Playing:
                        updatePlaybackUi();

                        // Hide the Play button, show the Pause button
                        updateControlVisibility(true);

                        // Stop blinking text
                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the time text blink.
                    case Paused:
                        updateControlVisibility(false);
                        startBlinking();
                        break;

                    // Stopped resets progress and controls and blanks the title, unless the title
                    // already reads no_track.
                    case Stopped:
                        resetProgress();
                        // Show the Play button, hide the Pause button
                        updateControlVisibility(false);

                        // Stop blinking text
                        stopBlinking();

                        // Clear the track title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(com.ralronex.narodnamuzika.R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }

                // The rows are redrawn after every state change so each row's indicator follows
                // the service's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // If this is a player position change, get the new position and update the progress bar
                if (seekBar != null) {
                    // Move the slider forward
                    int millisecs = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    // The position extra is in milliseconds and defaults to 0 when it is missing.
                    seekBar.setProgress(millisecs);
                    setTimeText(TimeFormatter.format(millisecs));
                } else {
                    int millisecs = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(millisecs));
                }
            } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. A real text is blanked while the
                // service is stopped and the current title is something other than no_track, so a
                // stopped player shows no stale track name.
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(com.ralronex.narodnamuzika.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(com.ralronex.narodnamuzika.R.string.no_track)) ) {
                    status = "";
                }
                setTitleText(status);
            } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing at this time
            } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message; an error without a message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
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
     * Starts playing the given track.
     */
    private void playTrack(int index) {
        // The local current index is set before anything else, even when no item is found or there
        // is no service. Playback starts only when the adapter has an item at the index and the
        // service is set; clearing trackTitleView makes updatePlaybackUi write the new now-playing
        // text, and an unbound service is bound with the same play intent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        // Begin playing
        if (item != null && audioService != null) {
            // Push the current playlist to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);
            Intent playItemIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playItemIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(playItemIntent);
            trackTitleView = null;
            if (!audioBound) {
                bindRequested = true;
                bindService(playItemIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Saves the playlist, unbinds from the AudioService and unregisters the broadcast receivers.
     */
    protected void onStop() {
        // An expandable list is saved only when the manager is not already saving or expanding, so
        // two writes of the same file are not started.
        super.onStop();

        if (playlistExpandable && !Radio192075_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Disconnect from AudioService
        if (audioBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            audioBound = false;
            bindRequested = false;
        }

        // Deregister broadcast receivers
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
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing these views makes the next use look them up again; seekBar is assigned only in
        // resetProgress, so progressUpdater runs its branch without a seek bar until a stop resets
        // the progress.
        trackTitleView = null;
        seekBar = null;

        // The refresh spinner is collapsed so it does not keep running while the screen is hidden.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch was found, which leaves the controls' background unchanged; the
        // controls are retinted with the text color in every case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(com.ralronex.narodnamuzika.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * If the player service is playing the current playlist, updates the title, the time text and
     * the play/pause buttons from the service's state.
     **/
    private void updatePlaybackUi() {
        // Nothing is drawn unless the service plays this list. The title is written only when
        // trackTitleView has not been looked up yet, which happens first time and after playTrack
        // or onStop clear it, so later calls keep the text set by broadcasts.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int millisecs = audioService.getPosition();
                if (millisecs != -1) {
                    setTimeText(TimeFormatter.format(millisecs));
                } else {
                    setTimeText("0:00");
                }

                // Start progress updater to run every second
                if (audioService.isPlaying()) {
                    // Removing the callback before posting keeps a second one-second update loop
                    // from running alongside an earlier one.
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updateControlVisibility(isPlaying);
        }
    }

    /**
     * Tells whether the player service has a current playlist set to the same playlist this activity uses.
     * @return True if the service's playlist is this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service and playlist both exist and the activity's list matches the
        // service's list.
        boolean playingCurrentList = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());

        return playingCurrentList;
    }


    /**
     * Before Android M (API 23) no write-settings grant is needed, so the check passes; from M on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the first result is checked because a single permission is requested. The pending
        // request is cleared after every code, including codes passed on to the base class.
        switch (requestCode) {
            case REQUEST_CHANGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CHANGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CHANGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * statusText is kept even when the title view is missing, because onSaveInstanceState stores
     * it and onCreate restores it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.ralronex.narodnamuzika.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    /**
     * Called by the system when the activity returns from the write settings screen.
     * @param requestCode REQUEST_WRITE_SETTINGS
     * @param resultCode Unused
     * @param data Unused
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the saved request continues with the storage
        // permission step if writing is now allowed; otherwise the request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The track index is kept with the request code until the settings screen returns.
     */
    private void requestSettingsPermission(final int requestCode, final int itemIndex) {
        // The request is saved before the dialog shows because the answer comes back later through
        // onActivityResult. OK opens the system write-settings page for this package; Cancel or
        // dismissing the dialog clears the saved request.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(com.ralronex.narodnamuzika.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * With the storage permission already granted the sound is set at once and the request is
     * cleared. Otherwise the system is asked directly, or after a rationale dialog when the system
     * says one should be shown, and the result returns to onRequestPermissionsResult under the
     * same request code.
     */
    private void requestRingtonePermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                showPermissionDialog(getString(com.ralronex.narodnamuzika.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode holds the request code saved at the
                                        // start of this method, so the result maps back to the
                                        // right sound type; if the dialog is cancelled instead,
                                        // both fields are cleared.
                                        ActivityCompat.requestPermissions(Radio192075.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CHANGE_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CHANGE_NOTIFICATION_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CHANGE_ALARM_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException, and every call in this class passes one of the three types.
     */
    private String ringtoneTypeName(int type) {
        String action = "";
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                action = getString(com.ralronex.narodnamuzika.R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                action = getString(com.ralronex.narodnamuzika.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                action = getString(com.ralronex.narodnamuzika.R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return action;
    }

    /**
     * Checks run in this order: external storage must be mounted, a playlist must exist, the index
     * must be valid, live streams are refused, and ringtones are refused on a device without a
     * phone radio. Only then does SetRingtoneService receive the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(com.ralronex.narodnamuzika.R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((!isCellularPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, com.ralronex.narodnamuzika.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Download and set as ringtone
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.ralronex.narodnamuzika.R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The mode is set on the activity's list and on the service's list, which may be the same
     * object, and is stored under PLAYLIST_MODE in the shared
     * "com.ralronex.narodnamuzika.AudioActivity" preferences so other screens using that file read
     * the same value.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String messageToShow) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playing;
        if (audioService != null) {
            playing = audioService.getPlaylist();
        } else {
            playing = null;
        }
        if (playing != null) {
            playing.shuffleMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (messageToShow != null && messageToShow.length() > 0) {
            showToast(messageToShow);
        }
    }

    /**
     * Repeat goes to the service through its setter and to the local list directly, and is stored
     * under REPEAT_MODE in the same shared preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageToShow) {
        if (audioService != null) {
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

        if (messageToShow != null && messageToShow.length() > 0) {
            showToast(messageToShow);
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither action changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing at this time
            }
            else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
                // Nothing at this time
            }
        }
    }

    /**
     * Hands the new playlist to the audio service. If the service plays the same list, the
     * current track index and player state are carried over first.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist before calling, so playlist and newPlaylist are the same
        // object here. When the service holds another matching list, the track index is carried
        // over: the service list's current index if it still points at the service's current item,
        // otherwise that item's position in the new list by equality and then by uri. For example,
        // if the playing item sits at index 6 in the new list, index 6 becomes current. A service
        // list that does not match is left in place and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isSameObject(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.sameTrack(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state so the rows show the right
                // indicator at once.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both take the manager's static current playlist, reset repeat to OFF
         * and keep the shuffle mode in force before the swap. The service's list is checked
         * against the old playlist before it is replaced, so a service that had no list or had
         * this one receives the new list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the loaded playlist if it has none or is using this one
                boolean isPlayingCurrentList = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // currentPlaylistMode reads the playlist field, so it must be called before the
                // field is replaced below.
                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = currentPlaylistMode();

                Playlist p = Radio192075_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    // Display current list with loaded data
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    updateServicePlaylist(playlist);

                    // Update the user interface adapter for the view to show the playlist
                    updatePlaylistView();

                    // Save the playlist
                    savePlaylist();

                    // Pushed again after updatePlaylistView because updateServicePlaylist returns
                    // early when the service's list does not match the new one.
                    if (isPlayingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If player is paused, start blinking the time
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the list is rebuilt from the resources.
                refreshPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service gets the expanded playlist if it has none or is using this one
                boolean isPlayingCurrentList = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = currentPlaylistMode();

                Playlist p = Radio192075_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    // Display current list with loaded data
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    updateServicePlaylist(playlist);

                    // Update the user interface adapter for the view to show the playlist
                    updatePlaylistView();

                    if (isPlayingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden after an expansion even when the manager returned no list.
                hideRefreshItem();
            } else if ("com.ralronex.narodnamuzika.Radio192075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing at this time
            } else if ("com.ralronex.narodnamuzika.Radio192075.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Hide the progress indicator if expanding failed
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                // The status extra is the name of a PlaylistStatus constant; only ERROR_EXPANDING
                // hides the spinner, and other statuses leave it as it is.
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device without a phone
     * radio, returns false.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Entries are added only for a valid index. The info entry appears only when the item exists,
     * the ringtone entry also needs a phone radio, and each entry's group id is its action and its
     * item id the track index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_ITEM_INFO, index, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.ralronex.narodnamuzika.R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(MENU_ITEM_RINGTONE, index, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(MENU_ITEM_NOTIFICATION_SOUND, index, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(MENU_ITEM_ALARM_SOUND, index, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_ITEM_SHARE, index, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Starts the task that reads the info of the track waiting for the info dialog.
     */
    private void getTrackInfoFromSite() {
        // Called from onPrepareDialog when the progress dialog is shown. A stream is queried with
        // StreamInfoTask unless its url equals lastBadHtml, in which case the item is shown
        // without stream details. A local asset is read with AssetInfoTask and any other file with
        // RemoteInfoTask. With no item to fetch, the progress dialog is removed.
        final AudioItem item = gettingTrackInfoItem;
        if (item != null) {

            if (item.kind.isStream()) {
                String streamUrl = item.uri;
                if (isNewHtml(streamUrl)) {
                    gettingTrackInfoItem = item;
                    StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                        @Override
                        public void onResult(TrackResult result) {
                            showTrackInfo(item, result);
                        }

                        @Override
                        public void onError(String rawHtml, int error) {
                            // Both ERROR_NO_STATUS and ERROR_HTTP store the raw response, so the
                            // next request for this stream is skipped while the value matches its
                            // url.
                            switch (error) {
                                case StreamInfoTask.ERROR_NO_STATUS:
                                case StreamInfoTask.ERROR_HTTP:
                                    lastBadHtml = rawHtml;
                            }
                            // handler was created with the activity, so the posted runnable
                            // removes the progress dialog and shows the toast on the activity's
                            // thread whichever thread calls onError.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio192075.this, com.ralronex.narodnamuzika.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    String[] nameArray = new String[1];
                    nameArray[0] = streamUrl;
                    task.execute(nameArray);


                } else {
                    showTrackInfo(item, TrackResult.empty());
                }
            } else {
                gettingTrackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // 3: stream info progress dialog
                        removeDialog(3);
                        // A missing TrackInfo leaves artist, album and year empty; the stream
                        // section is always cleared for files, and the description comes from the
                        // playlist item.
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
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
                        // 2: track info dialog
                        showDialog(2);
                    }
                };

                if(item.isLocalAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        String assetsFolder = playlist != null ? playlist.folder : null;
                        // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                        // or empty folder gives just "a.mp3".
                        String trackname =
                                (assetsFolder != null && !"".equals(assetsFolder) ? assetsFolder + "/" :
                                        "") + filename;

                        // openFd throws IOException when the asset is missing or stored
                        // compressed; that case falls back to showing the item's own title and
                        // description.
                        AssetFileDescriptor assetInfoDescriptor = getAssets().openFd(trackname);
                        task.execute(new AssetFileDescriptor[]{assetInfoDescriptor});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                } else {
                    String streamUrl = item.uri;
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    String[] nameArray = new String[1];
                    nameArray[0] = streamUrl;
                    task.execute(nameArray);
                }
            }
        } else {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The task fields are cleared at once and all dialog work is posted to the activity's thread.
     * A real result adds the song title after a blank line and builds the stream section from
     * status, listener counts and bitrate; a null result or TrackResult.empty() shows just the
     * item's title and description.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (result != null && result != TrackResult.empty()) {
                        String property = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + property + property + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is reported as online and zero as offline; each
                        // following figure goes on its own line using the platform line separator.
                        trackInfoShoutcast = (result.status != 0
                                ? getString(com.ralronex.narodnamuzika.R.string.metadata_status_online) :
                                getString(com.ralronex.narodnamuzika.R.string.metadata_status_offline)) + property
                                + getString(com.ralronex.narodnamuzika.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + property + getString(com.ralronex.narodnamuzika.R.string.metadata_peak_listeners, result.peakListeners)
                                + property + getString(com.ralronex.narodnamuzika.R.string.metadata_max_listeners, result.maxListeners)
                                + property + getString(com.ralronex.narodnamuzika.R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * These are managed dialogs: each id is created once and reused, and onPrepareDialog fills it
     * each time it is shown. The info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its fields; OK or cancel clear showingTrackInfo so a later
     * recreation does not reopen it.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                d = builder.create();
                break;
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                d = progress;
                progress.setMessage(getString(com.ralronex.narodnamuzika.R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so the next showDialog(3) builds a new one; it does nothing when no task is
                // running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * For the info dialog each section is shown with its text or hidden entirely, heading and
     * divider line included, when its value is empty. For the progress dialog the fetch starts
     * here, so it also restarts when the framework restores that dialog after recreation using the
     * saved gettingTrackInfoItem.
     */
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View heading;
                View line;
                TextView infoText;

                TextView titleText1 = (TextView) trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.title_text);
                if (titleText1 != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText1.setText(trackInfoTitle);
                    } else {
                        titleText1.setText(getString(com.ralronex.narodnamuzika.R.string.track_has_no_title));
                    }
                }
                View heading2 = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.artist_heading);
                View line2 = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.artist_line);
                TextView infoText2 = (TextView) trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (infoText2 != null) {
                        infoText2.setText(trackInfoArtist);
                        infoText2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (infoText2 != null) {
                        infoText2.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.album_heading);
                line = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                heading2 = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.year_heading);
                line2 = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.year_line);
                infoText2 = (TextView) trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (infoText2 != null) {
                        infoText2.setText(trackInfoYear);
                        infoText2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (infoText2 != null) {
                        infoText2.setVisibility(View.GONE);
                    }
                }

                heading2 = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.shoutcast_heading);
                line2 = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.shoutcast_line);
                infoText2 = (TextView) trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (infoText2 != null) {
                        infoText2.setText(trackInfoShoutcast);
                        infoText2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (infoText2 != null) {
                        infoText2.setVisibility(View.GONE);
                    }
                }

                View heading1 = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.description_heading);
                View line1 = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.description_line);
                TextView infoText1 = (TextView) trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading1 != null) {
                        heading1.setVisibility(View.VISIBLE);
                    }
                    if (line1 != null) {
                        line1.setVisibility(View.VISIBLE);
                    }
                    if (infoText1 != null) {
                        infoText1.setText(trackInfoDescription);
                        infoText1.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog's layout; the offset
                        // comes from onSaveInstanceState and is reset to 0 whenever new info
                        // arrives.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading1 != null) {
                        heading1.setVisibility(View.GONE);
                    }
                    if (line1 != null) {
                        line1.setVisibility(View.GONE);
                    }
                    if (infoText1 != null) {
                        infoText1.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            getTrackInfoFromSite();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Brings the cache service's entries into line with the playlist and the player in the
     * background. Downloaded flags are cleared for files that are missing or when caching is off,
     * queued items are requested when auto download is on, stale PLAYING or STREAMING states
     * become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. Any change makes
     * onPostExecute redraw the rows; the loops check isCancelled between items so a cancel in
     * onStop ends the scan early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio192075 activity;

        @Override
        protected final Boolean doInBackground(Void[] none) {
            boolean refresh;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // Update status for currently playing song
                if (activity.audioService != null) {
                    boolean playlistIsSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the current track is AudioItem.empty()
                    // instead of the service's item.
                    AudioItem currentTrack = playlistIsSame ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trailing = activity.playlist.size();
                    refresh = false;
                    for (int i = 0; i < trailing && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            boolean playThisTrack = item.isSameAs(currentTrack);
                            if(activity.audioCacheService.hasItem(from)) {
                                CacheItem output = activity.audioCacheService.getItem(from);
                                // A download flag stays only while caching is enabled and the file
                                // exists; for example, a downloaded entry whose file was deleted
                                // is marked not downloaded.
                                if (output.downloaded && !(cacheEnabled && activity.cachedFileExists(from))) {
                                    activity.audioCacheService.setDownloaded(from, false);
                                    refresh = true;
                                }

                                CacheItem.CacheState status = output.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsSame || !playThisTrack)){
                                    activity.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The current track's state is rewritten on every run, so each pass
                            // asks for a redraw while the current track is playing or paused.
                            if (playlistIsSame && playThisTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded flags are checked
                    int trailing = activity.playlist.size();
                    refresh = false;
                    for (int i = 0; i < trailing && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            if (activity.audioCacheService.hasItem(from)
                                    && activity.audioCacheService.getItem(from).downloaded
                                    && !(cacheEnabled && activity.cachedFileExists(from))) {
                                activity.audioCacheService.setDownloaded(from, false);
                                refresh = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                refresh = false;
            }

            return new Boolean(refresh);
        }

        /**
         * Rows are redrawn only for an uncancelled run that changed something and while the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Boolean refresh) {
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Restore state data saved in onSaveInstanceState.
     * @param savedInstanceState Object from which to restore state.
     * @see #onSaveInstanceState(Bundle)
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Store state data in case the activity needs to be destroyed.
     * @param outState Object in which to store state.
     * @see #onRestoreInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones read in onCreate. The scroll offset is read
        // from the live dialog only while it is showing; otherwise the key is left out and
        // onCreate restores 0.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * False for a null url, and false for the url currently stored in lastBadHtml.
     */
    private boolean isNewHtml(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service gives for that uri.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * The time view is looked up on first use and kept; if the layout has none the text is
     * dropped.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(com.ralronex.narodnamuzika.R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * This is the only place the seek bar is looked up, so the seek bar branch of progressUpdater
     * runs only after a stop has reset the progress.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.ralronex.narodnamuzika.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The time text is forced visible so a stop never leaves it hidden in the middle of a blink;
     * nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button shows only when a track is playing and the service is playing this list;
     * otherwise the play button shows. The stop button is not touched.
     */
    private void updateControlVisibility(boolean trackPlaying)
    {
        boolean itemIsPlayingNow = trackPlaying && isPlayingCurrentPlaylist();

        // Hide the Play button and show the Pause button while playing
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(com.ralronex.narodnamuzika.R.id.play);
        }
        if(playButton != null) {
            if (itemIsPlayingNow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(com.ralronex.narodnamuzika.R.id.pause);
        }
        if(pauseButton != null) {
            if (itemIsPlayingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Share is kept as an always-visible action with its icon, or removed when the option is off.
     * The refresh item stays only when a refresh is possible, and a spinner requested before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.ralronex.narodnamuzika.R.menu.radio_list_options_menu, menu);


        if (shareOptionShown) {
            MenuItem shareItem = menu.findItem(com.ralronex.narodnamuzika.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.ralronex.narodnamuzika.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.ralronex.narodnamuzika.R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(com.ralronex.narodnamuzika.R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.ralronex.narodnamuzika.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request waits in
     * startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the spinner if the menu exists and drops any request still waiting.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running info fetch; this is the only place audioService is set back to null.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }

        trackInfoTask = null;
        gettingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The track index is the menu item's id and the action is its group, as set in
     * onCreateTrackContextMenu; an id of -1 goes straight to the base class. Each sound choice
     * checks the write-settings grant first and asks for the storage permission only once writing
     * is allowed.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();

        if (index != -1) {
            switch(item.getGroupId()) {
                case MENU_ITEM_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CHANGE_RINGTONE, index);
                        } else {
                            requestSettingsPermission(REQUEST_CHANGE_RINGTONE, index);
                        }
                    }
                    break;

                case MENU_ITEM_NOTIFICATION_SOUND:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CHANGE_NOTIFICATION_SOUND, index);
                        } else {
                            requestSettingsPermission(REQUEST_CHANGE_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case MENU_ITEM_ALARM_SOUND:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CHANGE_ALARM_SOUND, index);
                        } else {
                            requestSettingsPermission(REQUEST_CHANGE_ALARM_SOUND, index);
                        }
                    }
                    break;

                case MENU_ITEM_SHARE:
                    if (shareAllowed) {
                        // The share text comes from buildNowPlayingText for the chosen row, with
                        // the station-name text used only when that result is empty.
                        String shareText = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                shareText = buildNowPlayingText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(com.ralronex.narodnamuzika.R.string.listening_to, StationInfo.getName(this, accentColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_ITEM_PLAY:
                    playTrack(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_ITEM_PLAY_NOW:
                    playTrack(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_ITEM_PLAY_STOP:
                    // Stop if current track is same as context menu selected track
                    if (audioService != null && playlist != null &&
                            (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case MENU_ITEM_PLAY_PAUSE:
                    // Pause if current track is same as context menu selected track
                    if (audioService != null && playlist != null &&
                            (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case MENU_ITEM_PLAY_RESET:
                    // Resetting the current track resets the service's playback and zeroes the
                    // cached progress; for any other row only the cached progress is zeroed, and
                    // only when the cache service is bound. The rows are redrawn after either
                    // case.
                    if (audioService != null && playlist != null) {
                        boolean updatePlayState = false;

                        // Reset if current track is same as context menu selected track
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            updatePlayState = true;

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updatePlayState = true;
                        }

                        if (updatePlayState) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Cache
                case MENU_ITEM_DOWNLOAD_AUTOPLAY:
                    // Only downloadable non-stream items are fetched. With the cache service bound
                    // the download is requested directly; otherwise a DOWNLOAD intent on the
                    // application context carries the uri and the autoplay flag.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true);
                                } else {
                                    // Request to be performed once cache service is ready
                                    Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case MENU_ITEM_DOWNLOAD_NO_AUTOPLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, false);
                                } else {
                                    // Request to be performed once cache service is ready
                                    Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case MENU_ITEM_DOWNLOAD_CANCEL:
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_ITEM_PLAY_DELETE:
                    // Deletes the cached file directly through the bound service, or sends a
                    // DELETE intent with the uri when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_ITEM_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            // Showing the progress dialog starts the fetch, because
                            // onPrepareDialog for that dialog calls getTrackInfoFromSite with the
                            // item set here.
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every recognised group counts as handled, including ones whose conditions stopped
            // the action.
            handled = true;
        } else {
            // if this "no selection" super handles the call
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }
}
