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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks;
 * updateAdapter passes this instance to the adapter for all three roles, so row taps arrive in
 * onTrackSelected and row long-presses in onCreateTrackContextMenu.
 */
public class Radio192045 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    @Override
    protected void setContentView() {
        // The layout set here must contain the recycler view, because onCreate calls
        // setHasFixedSize on it without a null check, and it must contain the music_controls
        // ViewStub that onCreate inflates.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192045_activity_title);
    }

    // Internal services
    private AudioService audioService;
    /**
     * Set only when onServiceConnected runs and cleared by onServiceDisconnected or by the unbind
     * in onStop; onStop uses it to decide whether unbindService may be called.
     */
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService while a bind is still pending: onStart sets it before
     * binding, and only onStop, after unbinding, resets it.
     */
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled from the binder in cacheConnection; the context-menu cache actions talk to it
     * directly when it is set, and otherwise they fall back to starting AudioCacheService with an
     * intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Each receiver field is null exactly while that receiver is unregistered; onStart registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field again.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Screen rotation
    private int lastRotation = -1;

    // Playlist stuff
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists yet, so that
     * the text survives in the saved instance state; the Stopped and now-playing-text handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    // UI stuff
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when this is true, and the flag is saved across
     * recreation.
     */
    private boolean refreshProgressRequested;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it becomes true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton,
            pauseButton,
            stopButton;

    // Cache
    private CacheStateTask cacheTask;

    // Track info
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and its
     * cancel listener clear it, and onCreate uses it to load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is saved in the instance state only when it is
     * non-null, so after restore a non-null value means a fetch was in progress.
     */
    AudioItem pendingTrack;
    /**
     * The running info task; onDestroy and the progress dialog's cancel listener cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Written by the StreamInfoTask error callback and read on the main thread by hasChangedHtml,
     * so it is volatile to make the write visible across threads.
     */
    volatile String lastBadHtml;

    // Settings
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * When true, the playlist comes from the manager service through load and expand requests and
     * is saved again in onStop; when false, onCreate builds it synchronously from the resource
     * arrays.
     */
    private boolean playlistExpandable;
    private static boolean isFirstRun = true;

    /**
     * onCreate always sets this false; when it is true, onServiceConnected and updateAdapter start
     * track 0 and then clear it.
     */
    private boolean needsSync;

    /**
     * Static field which holds parent activity availability check
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set true when the framework asks for a retained non-configuration instance, and reset in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * One Toast is reused by showToast so that a new message replaces the text of the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;

    // Colors
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    // Playback
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Permission requests
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    // Artwork
    int defaultArt = -1;
    private int toolbarColor;

    /**
     * The blink runnable reads and then flips this on each tick, so consecutive ticks alternate
     * the time view between visible and invisible.
     */
    private boolean refreshTrackInfo = false;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * from task callbacks run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and the elapsed time from the service and reposts itself every 1000
     * ms. It uses the seek bar as the posting host when one exists and the time view otherwise, so
     * onStop must remove callbacks from both.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (Radio192045.this.audioService != null) {
                if (Radio192045.this.seekBar != null) {

                    int seekPosition = Radio192045.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Radio192045.this.seekBar.setProgress(seekPosition);
                        Radio192045.this.setCurrentTimeText(TimeFormatter.format(seekPosition));

                    } else {
                        // getPosition returned -1, meaning no position is known; ProgressBar
                        // clamps the -1 to its minimum and the time reads 0:00.
                        Radio192045.this.seekBar.setProgress(seekPosition);
                        Radio192045.this.setCurrentTimeText("0:00");
                    }

                    // The chain continues only while the service reports playing, so pausing or
                    // stopping ends the ticks without an explicit removal.
                    if (Radio192045.this.audioService.isPlaying()) {
                        Radio192045.this.seekBar.postDelayed(Radio192045.this.progressUpdater, 1000);
                    }

                } else {

                    int seekPosition = Radio192045.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Radio192045.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Radio192045.this.setCurrentTimeText("0:00");
                    }

                    if (Radio192045.this.audioService.isPlaying()) {
                        Radio192045.this.currentTimeView.postDelayed(Radio192045.this.progressUpdater, 1000);
                    }
                }


            }
        }
    };

    /**
     * Each BlinkTimer tick toggles the elapsed-time view; the receiver starts the timer on Paused,
     * stops it on Stopped, Preparing and Playing, and the code that stops it also forces the view
     * visible so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (Radio192045.this.currentTimeView != null) {

                if (Radio192045.this.refreshTrackInfo) {
                    Radio192045.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio192045.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Radio192045.this.refreshTrackInfo = !Radio192045.this.refreshTrackInfo;
            }
        }

    });

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's reference; the steps below check
            // audioService for null again before using it.
            Radio192045.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            Radio192045.this.serviceBound = true;

            // Brings the title, time and buttons up to date first, so the UI matches a service
            // that was already playing before the bind.
            syncPlaybackUi();

            if (Radio192045.this.audioService != null && isPlayingThisPlaylist()) {
                if (Radio192045.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    // The receiver only starts the blink on a Paused broadcast. A fresh connection
                    // to an already paused service needs the same treatment here.
                    if (Radio192045.this.blinkTimer != null) Radio192045.this.blinkTimer.start();
                }
            }

            if (Radio192045.this.playlist != null && Radio192045.this.audioService != null) {
                final Playlist servicePlaylist = Radio192045.this.audioService.getPlaylist();

                // The service has no tracks yet, so it is given this activity's playlist with
                // autoplay off; binding alone then does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio192045.this.audioService.setPlaylist(Radio192045.this.playlist);
                    Radio192045.this.audioService.playerType = 3;
                    Radio192045.this.audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equal playlist, its instance is adopted
                    // and handed to the adapter so that the UI and the service share one object
                    // with one current index and playback state; a different playlist is left
                    // alone, so another station keeps playing.
                    if (Radio192045.this.playlist.matches(servicePlaylist)) {

                        Radio192045.this.playlist = servicePlaylist;

                        Radio192045.this.audioService.playerType = 3;
                        Radio192045.this.audioService.setAutoPlay(false);

                        // recyclerView is assigned in onCreate, which runs before onStart issues
                        // the bind, so it is set by the time this callback arrives.
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio192045.this.recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (Radio192045.this.needsSync) {
                    Radio192045.this.playTrack(0);
                    Radio192045.this.needsSync = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Radio192045.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Each station keeps its cache records in a file named after the activity, opened as
            // soon as the cache service connects.
            Radio192045.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            Radio192045.this.cacheBound = true;

            Radio192045.this.audioCacheService.openFile("Radio192045_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Radio192045.this.cacheBound = false;
            // The cache listener is dropped together with the connection.
            Radio192045.this.cacheSyncHolder = null;
        }
    };

    private CacheListener cacheSyncHolder;

    /**
     * Returns early unless the service is playing this activity's playlist, so broadcasts about
     * another station's playback never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check for playlists match
            if (!isPlayingThisPlaylist()) return;

            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                // The player-type extra is read and its value is discarded.
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The STATE extra must carry the exact name of a PlaybackState constant; valueOf
                // throws for a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset
                        // to 0.
                        if (Radio192045.this.seekBar == null)
                            Radio192045.this.seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (Radio192045.this.seekBar != null) Radio192045.this.seekBar.setProgress(0);
                        Radio192045.this.setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        // When stopped, the blink stops and the time is left visible, showing
                        // "0:00".
                        if (Radio192045.this.blinkTimer != null && Radio192045.this.currentTimeView != null) {
                            Radio192045.this.blinkTimer.stop();
                            Radio192045.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Has set a message other than no track
                        if (Radio192045.this.statusText != null && !Radio192045.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Preparing:
                        if (Radio192045.this.audioService != null) {
                            setTrackTitle(Radio192045.this.audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (Radio192045.this.blinkTimer != null && Radio192045.this.currentTimeView != null) {
                            Radio192045.this.blinkTimer.stop();
                            Radio192045.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A new track is being prepared, so progress and the time restart from
                        // zero.
                        if (Radio192045.this.seekBar != null) Radio192045.this.seekBar.setProgress(0);
                        Radio192045.this.setCurrentTimeText("0:00");

                        break;

                    case Playing:
                        // syncPlaybackUi restarts the one-second progress chain, because
                        // progressUpdater stops reposting itself whenever playback is not running.
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (Radio192045.this.blinkTimer != null && Radio192045.this.currentTimeView != null) {
                            Radio192045.this.blinkTimer.stop();
                            Radio192045.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // On pause only the blink is started. The time view keeps whatever visibility
                    // it had at that moment.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (Radio192045.this.blinkTimer != null) {
                            Radio192045.this.blinkTimer.start();
                        }

                        break;
                }

                // Update the list view, otherwise it won't reflect the changes
                RecyclerView.Adapter adapter = Radio192045.this.recyclerView.getAdapter();
                // The rows draw their playing indicators from the playlist state, so they are
                // redrawn after every state change.
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio192045.this.seekBar != null) {
                    // The seek position is copied straight into the seek bar and formatted for the
                    // time view; without a seek bar, only the time text is updated.
                    int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);

                    Radio192045.this.seekBar.setProgress(seekPosition);

                    String timeString = TimeFormatter.format(seekPosition);

                    Radio192045.this.setCurrentTimeText(timeString);

                } else {
                    int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);

                    String timeString = TimeFormatter.format(seekPosition);

                    Radio192045.this.setCurrentTimeText(timeString);
                }


            } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // A non-empty text is normally shown as is. While the service is stopped and the
                // title holds a message other than no_track, the text is replaced by an empty
                // title. A null or empty text becomes no_track. For example, an empty text while
                // playing shows no_track.
                if (text != null && text.length() != 0) {
                    // Has set a message other than no track
                    if (Radio192045.this.audioService != null && Radio192045.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio192045.this.statusText != null && !Radio192045.this.statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

            } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                // A null error message leaves the current title untouched.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }

    }

    private static String getEventName() {
        // Lowercases the fixed type name and appends a suffix: "Radio" becomes "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives the outcome of loadPlaylist, refreshPlaylist and savePlaylist. The playlist itself
     * is never carried in the intent; it is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setPlaylist = true;

                // Only hand the playlist to the service if it has none or already has this one
                if (Radio192045.this.audioService == null
                        || Radio192045.this.audioService.getPlaylist() != null
                        && !Radio192045.this.audioService.getPlaylist().matches(Radio192045.this.playlist)) {
                    setPlaylist = false;
                }

                // Repeat is forced off for every loaded playlist, while shuffle is read by
                // getPlaylistMode from the playlist that is about to be replaced, so the user's
                // shuffle choice carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio192045.this.getPlaylistMode();

                Playlist playlist = Radio192045_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Radio192045.this.playlist = playlist;
                    Radio192045.this.playlist.repeatMode = repeatMode;
                    Radio192045.this.playlist.shuffleMode = shuffleMode;

                    // The order matters: the service's current track and state are first copied
                    // into the new playlist, then the adapter shows it, then the manager stores
                    // it.
                    Radio192045.this.syncWithServicePlaylist(Radio192045.this.playlist);
                    Radio192045.this.updateAdapter();
                    Radio192045.this.savePlaylist();

                    if (setPlaylist) {
                        Radio192045.this.audioService.setPlaylist(Radio192045.this.playlist);
                        Radio192045.this.audioService.playerType = 3;
                    }

                    Radio192045.this.syncPlaybackUi();

                    if (Radio192045.this.audioService != null && Radio192045.this.isPlayingThisPlaylist()) {
                        if (Radio192045.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            // This matches onServiceConnected: a playlist loaded while the service
                            // is paused starts the blink, since no Paused broadcast will arrive
                            // for it.
                            if (Radio192045.this.blinkTimer != null) Radio192045.this.blinkTimer.start();
                        }
                    }
                }

            } else if ("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so expand it again
                Radio192045.this.refreshPlaylist();

            } else if ("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist needed expanding, so the manager expanded and returned it
                boolean setPlaylist = true;

                // This uses the same hand-over rule as the loaded case; unlike that case, no save
                // request follows, because the expand intent already asks the manager to save
                // after expanding.
                if (Radio192045.this.audioService == null
                        || Radio192045.this.audioService.getPlaylist() != null
                        && !Radio192045.this.audioService.getPlaylist().matches(Radio192045.this.playlist)) {
                    setPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio192045.this.getPlaylistMode();

                Playlist playlist = Radio192045_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Radio192045.this.playlist = playlist;
                    Radio192045.this.playlist.repeatMode = repeatMode;
                    Radio192045.this.playlist.shuffleMode = shuffleMode;

                    Radio192045.this.syncWithServicePlaylist(Radio192045.this.playlist);
                    Radio192045.this.updateAdapter();

                    if (setPlaylist) {
                        Radio192045.this.audioService.setPlaylist(Radio192045.this.playlist);
                        Radio192045.this.audioService.playerType = 3;
                    }
                }

                // The refresh animation started by refreshPlaylist is stopped even when the
                // manager returned no playlist.
                Radio192045.this.stopRefreshAnimation();
            } else if ("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Something went wrong with one of the above tasks
                String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only a failed
                    // expansion needs the refresh animation stopped.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_EXPANDING:
                            Radio192045.this.stopRefreshAnimation();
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
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent's availability is checked with the "material" activity type through the
        // shared static checker.
        return parentChecker.isReachable(this, ACTIVITY_TYPE);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A windowColor of -1 means that no color was supplied: the theme color then comes from the
     * toolbar theme's text color, and it keeps its previous value when the toolbar_theme attribute
     * does not resolve. The accent color defaults to the theme color and is replaced by the
     * theme's accent lookup. The control icons and texts are then tinted with the theme color.
     */
    private void applyToolbarColors(int windowColor) {
        // Set the toolbar color and theme
        if (windowColor == -1) {
            // Restore theme color
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                int lookupColor = ThemeUtils.getTextColor(themedContext);
                this.themeColor = lookupColor;
            }
        } else {
            // Set window color as theme color
            this.themeColor = windowColor;
        }

        // Apply toolbar accent color
        this.accentColor = this.themeColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            int lookupColor = ThemeUtils.getAccentColor(themedContext, this.themeColor);
            this.accentColor = lookupColor;
        }

        ImageView imageView;

        imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape from its alpha channel and replaces its colors with
            // the theme color.
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int lookupColor) {
        // A color of -1 leaves the controls background unchanged; lookupColor is passed on, and
        // applyToolbarColors treats -1 there as a request to use the theme color.
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(lookupColor);
    }

    /**
     * Runs before every visible period: it rereads the play mode, binds the service unless it is
     * bound or a bind is pending, registers any receiver that onStop released, and syncs the UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type from preferences
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind player service
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;

            // Binding creates the service if needed; this intent is used only for the bind, and
            // playback is started later with separate play intents.
            Intent startIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            // The PLAYER_TYPE extra 3 matches the playerType value this class always assigns to the
            // service.
            startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (this.audioServiceReceiver == null) {
            // Every action that AudioServiceReceiver handles must be in this filter, or its
            // broadcasts never arrive.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Register ringtone receiver
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Register playlist receiver
        if (this.playlistReceiver == null) {
            // The manager's five result actions are listed here; PlaylistManagerReceiver branches
            // on each of them.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Update on start
        this.syncPlaybackUi();
    }

    /**
     * The steps run in a fixed order: the controls stub is inflated before the buttons are looked
     * up, the recycler view is prepared before any adapter is set, and the saved flags are
     * restored before they are used to decide how the playlist is obtained.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set toolbar title
        this.setToolbarTitle(R.string.Radio192045_activity_title);

        // The stub is swapped for the radio_controls layout; with an inflated id of NO_ID, the
        // inflated root keeps the id it has in that layout, and the stub is hidden if inflation
        // produced nothing.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Looked up only after the stub inflation above, so buttons supplied by radio_controls are
        // found.
        if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Set default art
        if (this.defaultArt == -1) this.defaultArt = StationInfo.getIndex(this);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restores the track info dialog state so that onPrepareDialog can refill the dialog
            // after recreation, along with the title text and the menu flags.
            this.showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

            this.lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            // Use the restored pending track to determine whether a track info had been saved
            this.pendingTrack = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A restored pending track means an info fetch was in progress; the load below then
            // forces a zero maximum age.
            gettingTrackInfo = this.pendingTrack != null;

            this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_SCROLLY, 0);

            this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (this.statusText != null) this.setTrackTitle(this.statusText);

            this.refreshProgressRequested = savedInstanceState.getBoolean(KEY_REFRESH_PROGRESS_REQUESTED);

            this.needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);

        }

        this.needsSync = false;

        // When the manager is already loading or expanding, for example after a rotation, no new
        // request is sent; the result will still reach the receiver registered in onStart.
        boolean loading = Radio192045_PlaylistManager.isLoadingOrExpanding(this);

        if (!loading) {
            // Expandable playlists are loaded from the saved file with a maximum age of 24 × 60 ×
            // 60 = 86,400 seconds, which is 86,400,000 ms. While track info is shown or being
            // fetched, 0 is passed instead.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192045_track_types, R.array.Radio192045_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                long maxAge = TRACK_INFO_REFRESH_SECONDS;
                if (this.showingTrackInfo || gettingTrackInfo) maxAge = 0;
                this.loadPlaylist(maxAge * 1000);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH;
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Radio192045_track_files, R.array.Radio192045_track_titles, R.array.Radio192045_track_descriptions, R.array.Radio192045_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = this.getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.className = this.getClass().getName();
                this.playlist = tracksExpander.build();

                this.updateAdapter();
            }
        } else {

            // After recreation these flags came from the bundle; they are derived here only on a
            // fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192045_track_types, R.array.Radio192045_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The menu does not exist yet, so this call only records refreshProgressRequested, and
            // onCreateOptionsMenu starts the animation.
            if (Radio192045_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach ad view, if present
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        // Get initial screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color until the swatch callback supplies a window
        // color.
        this.applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info task is cancelled so that its callbacks no longer reach this activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user has returned from the write-settings page. With the setting now granted, the
        // stored request is retried, which may still go on to ask for storage permission;
        // otherwise the pending request is dropped.
        if (requestCode == REQ_CODE_MANAGE_WRITE_SETTINGS) {
            // Returning from the Write Settings page: retry the pending request if the setting is now granted
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setMediaWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // The request code is the REQ_CODE value that setMediaWithPermission passed through, so it
        // selects the media type. For example, code 3 with a grant calls
        // setMediaForItem(pendingTrackIndex, TYPE_ALARM). An empty result array means the request
        // was cancelled.
        switch (requestCode) {
            case REQ_CODE_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQ_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQ_CODE_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;

    }

    /**
     * Stores the request and asks for confirmation; OK opens the system write-settings page for
     * this package, whose result returns to onActivityResult under REQ_CODE_MANAGE_WRITE_SETTINGS,
     * while Cancel, other buttons or dismissal clear the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        this.showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                Radio192045.this.startActivityForResult(intent, REQ_CODE_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Shown when the platform asks for a rationale; OK requests storage permission using the
     * pending ringtone type as the request code, so onRequestPermissionsResult can tell which
     * media type to set.
     */
    private void requestWriteExternalStoragePermission(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        this.showConfirmDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                                ActivityCompat.requestPermissions(Radio192045.this, permissions, pendingRingtoneType);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // cancel listener covers dismissal by back or by touching outside.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Managed dialogs are created once per id and cached until removeDialog; the inflated info
     * view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its
     * children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Radio192045.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio192045.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the cached dialog, so the next
                // showDialog creates a new one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Radio192045.this.pendingTask != null) {
                            Radio192045.this.pendingTask.cancel(true);

                            Radio192045.this.pendingTask = null;
                            Radio192045.this.pendingTrack = null;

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

    private boolean hasChangedHtml(String newHtml) {
        // True only for a non-null value that differs from the stored lastBadHtml; with
        // lastBadHtml null, any non-null uri returns true, and a null uri always returns false.
        return newHtml != null && !newHtml.equals(this.lastBadHtml);
    }

    /**
     * Clears the pending fetch at once, then posts the UI work to handler so that the progress
     * dialog is removed before the info dialog is shown, whatever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem info, final TrackResult trackResult) {
        Radio192045.this.pendingTask = null;
        Radio192045.this.pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    Radio192045.this.fillTrackInfo(info, trackResult);
                    Radio192045.this.trackInfoScrollY = 0;

                    // Show track info
                    Radio192045.this.showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    Radio192045.this.hasChangedHtml(info.uri);
                }

            });
        }
    }

    private void fillTrackInfo(AudioItem info, TrackResult trackResult) {
        // TrackResult.empty() is compared by reference, so only the shared empty instance selects
        // the plain branch.
        if (trackResult != null && trackResult != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (trackResult.getSongTitle().length() > 0) {
                // The song title is appended after a blank line; for example, title "Station" and
                // song "Artist - Song" give "Station", an empty line, then "Artist - Song".
                this.trackInfoTitle = info.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
            } else {
                this.trackInfoTitle = info.title;
            }
            StringBuilder builder = new StringBuilder();

            // A non-zero status reads as online; the five lines that follow are status, current
            // and unique listeners, peak, maximum and bitrate, separated by the platform line
            // separator.
            builder.append(trackResult.status != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline));
            builder.append(lineSeparator);

            builder.append(this.getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners));
            builder.append(lineSeparator);

            builder.append(this.getString(R.string.metadata_peak_listeners, trackResult.peakListeners));
            builder.append(lineSeparator);

            builder.append(this.getString(R.string.metadata_max_listeners, trackResult.maxListeners));
            builder.append(lineSeparator);

            builder.append(this.getString(R.string.metadata_bitrate, trackResult.bitrate));

            this.trackInfoShoutcast = builder.toString();
        } else {
            this.trackInfoTitle = info.title;
            this.trackInfoShoutcast = "";
        }

        // Streams carry no artist, album or year, so those fields are emptied and onPrepareDialog
        // hides their sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = info.description;
    }

    /**
     * Runs before each showing of a managed dialog: for the info dialog it copies the stored
     * fields into the views, and for the waiting dialog it starts the fetch that will later
     * replace it with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView;

                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View headingView;
                View lineView;

                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section is a heading, a divider and a text view; all three are
                // shown together for a non-empty value and removed from the layout otherwise, and
                // the artist, album, year, shoutcast and description sections all follow this
                // pattern.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the text has been laid
                            // out; scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio192045.this.trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // The item set by the context menu or by restore decides the fetch. A stream with a
            // changed uri uses StreamInfoTask, a stream without one shows at once with an empty
            // result, a local asset uses AssetInfoTask, and anything else uses RemoteInfoTask.
            final AudioItem info = this.pendingTrack;

            if (info != null) {
                if (info.kind.isStream()) {
                    if (this.hasChangedHtml(info.uri)) {
                        this.pendingTrack = info;

                        StreamInfoTask asyncTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {

                            @Override
                            public void onResult(TrackResult trackResult) {
                                Radio192045.this.showTrackInfo(info, trackResult);
                            }

                            @Override
                            public void onError(String html, int returnCode) {
                                // Only codes -3 and -1 keep the returned HTML for later
                                // inspection. Every code closes the waiting dialog with a toast.
                                switch (returnCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        Radio192045.this.lastBadHtml = html;
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio192045.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }

                                    });
                                }
                            }

                        }

                        );
                        // Stored so that onDestroy and the dialog's cancel listener can cancel it.
                        this.pendingTask = asyncTask;

                        asyncTask.execute(info.uri);
                    } else {

                        // With the empty result, fillTrackInfo takes its plain branch: the item
                        // title and description only, and no shoutcast section.
                        Radio192045.this.showTrackInfo(info, TrackResult.empty());
                    }

                } else {
                    this.pendingTrack = info;

                    // One listener serves both the asset and the remote task: it clears the
                    // pending fetch, fills the fields from the item plus any tag info, and shows
                    // the info dialog.
                    final TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            Radio192045.this.pendingTask = null;
                            Radio192045.this.pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // With no info, artist, album and year are emptied and only the
                            // item's own title and description are shown.
                            Radio192045.this.trackInfoTitle = info.title;
                            if (trackInfo != null) {
                                Radio192045.this.trackInfoArtist = trackInfo.artist;
                                Radio192045.this.trackInfoAlbum = trackInfo.album;
                                Radio192045.this.trackInfoYear = trackInfo.year;
                            } else {
                                Radio192045.this.trackInfoArtist = "";
                                Radio192045.this.trackInfoAlbum = "";
                                Radio192045.this.trackInfoYear = "";
                            }
                            Radio192045.this.trackInfoShoutcast = "";
                            Radio192045.this.trackInfoDescription = info.description;
                            Radio192045.this.trackInfoScrollY = 0;

                            // Show track info
                            Radio192045.this.showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }

                    };

                    if (info.isLocalAsset()) {
                        AssetInfoTask asyncTask = new AssetInfoTask(listener);
                        this.pendingTask = asyncTask;

                        try {
                            String trackPath = info.uri;
                            // Assets are addressed relative to the playlist folder when one is
                            // set; for example, folder "music" and uri "a.mp3" give "music/a.mp3",
                            // and a null or empty folder leaves the uri unchanged.
                            String assetPath = this.playlist != null ? this.playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath)) {
                                trackPath = assetPath + "/" + trackPath;
                            }
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed; the catch then shows the dialog with only the item's own
                            // title and description.
                            AssetFileDescriptor fd = getAssets().openFd(trackPath);

                            asyncTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            this.pendingTask = null;
                            this.pendingTrack = null;

                            if (handler != null) {
                                handler.post(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            Radio192045.this.trackInfoTitle = info.title;
                                            Radio192045.this.trackInfoShoutcast = "";
                                            Radio192045.this.trackInfoArtist = "";
                                            Radio192045.this.trackInfoAlbum = "";
                                            Radio192045.this.trackInfoYear = "";
                                            Radio192045.this.trackInfoDescription = info.description;
                                            Radio192045.this.trackInfoScrollY = 0;

                                            // Show track info
                                            Radio192045.this.showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    }
                                    );
                            }
                        }
                    } else {
                        RemoteInfoTask asyncTask = new RemoteInfoTask(listener);
                        this.pendingTask = asyncTask;

                        asyncTask.execute(info.uri);
                    }
                }
            } else {
                // Nothing to fetch, so the waiting dialog is removed on the next main-thread turn.
                if (handler != null) {
                    handler.post(
                        new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }

                        }
                        );
                }
            }


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned as an always-visible action with its icon, or removed from the
        // menu entirely.
        if (this.showShareAction) {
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

        // Get a reference for later use
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressRequested) this.startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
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

        switch (item.getItemId()) {
            case R.id.stop:

                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the refresh, so that updateAdapter can scroll
                // back to it when the expanded playlist arrives.
                this.savePlaylistState();

                this.refreshPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String trackText = "";

                // With a track in the service, the text combines the now-playing title, unless it
                // is no_track, with the item's uri when the item shows it. For example, "Song X"
                // gives the listening_to text for "Song X" followed by a space and the uri.
                // Without a track, the playlist's current item is described instead.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String audioTitle = this.audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(this.getString(R.string.no_track))) {
                        trackText = this.getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (trackText.length() > 0) trackText += " ";
                        trackText += audioItem.uri;
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        trackText = this.describeTrack(audioItem);
                    }
                }

                // Nothing to describe falls back to the listening_to text with the station name.
                if (trackText.length() == 0) trackText = this.getString(R.string.listening_to, StationInfo.getName(this, this.defaultArt));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

                this.startActivity(shareIntent);

                handled = true;
                break;

            // The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_on:     // Turn shuffle mode on
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:    // Turn shuffle mode off
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items are consumed only when a playlist exists; otherwise they pass on to
            // the superclass.
            case R.id.repeat_mode_off:     // Turn repeating off
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:  // Repeat current track
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:     // Repeat all tracks
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;


            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and player state are written on every pause, so updateAdapter can
        // restore the scroll position even if the process ends.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart, an expandable playlist is refreshed from the manager's state: EXPANDED
        // triggers a new expansion, SAVED a load with the one-day maximum age, and any other
        // status does nothing.
        if (this.playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Radio192045_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = TRACK_INFO_REFRESH_SECONDS;
                this.loadPlaylist(maxAge * 1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when non-null, because onCreate treats the presence of this entry as proof
        // that a fetch was running.
        if (this.pendingTrack != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingTrack);
        }

        outState.putString(KEY_LAST_BAD_HTML, this.lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is written below.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();

                outState.putInt(KEY_TRACK_SCROLLY, this.trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_TITLE, this.trackInfoTitle);
        outState.putString(KEY_TRACK_ALBUM, this.trackInfoAlbum);
        outState.putString(KEY_TRACK_ARTIST, this.trackInfoArtist);
        outState.putString(KEY_TRACK_YEAR, this.trackInfoYear);
        outState.putString(KEY_TRACK_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(KEY_TRACK_DESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(KEY_REFRESH_PROGRESS_REQUESTED, this.refreshProgressRequested);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, this.playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Radio192045_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets CacheStateTask end its loop early and skip its adapter refresh.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Cleanup

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);

            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }

        // progressUpdater may be queued on either host view, so its callbacks are removed from
        // both to end the one-second chain while the activity is hidden.
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }

        // These views are looked up again lazily, and a null trackTitleView also lets
        // syncPlaybackUi refresh the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses any running refresh animation and clears the deferred request.
        this.stopRefreshAnimation();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play always hands this playlist to the service first, then asks it to play the
                // playlist's current index, or 0 without a playlist, so pressing play also
                // switches the service away from another station.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

                    this.startService(playIntent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this playlist is the service's, previous and next go through the service;
                // otherwise only the local current index moves and the rows are redrawn, with no
                // playback started.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new mode.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The switch starts from the playlist's current mode and sets the next one.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
                // missing playlist or mode counts as OFF, so the first press gives ONE_TRACK.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

            }
        }
    }

    @Override
    public void onTrackSelected(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrack(position);

            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        // The menu is built only for playable positions. Each item carries its action as the group
        // id and the playlist position as the item id, and onContextItemSelected decodes both.
        if (this.playlist != null && this.playlist.isPlayable(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Track info is offered only when the position yields an item; without one, the
                // header falls back to the generic title.
                menu.add(AUDIO_ITEM_GROUPID_WHATISTHIS, position, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when hasTelephony is true, which means the device has a
            // phone radio or none is reported.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(AUDIO_ITEM_GROUPID_SETRINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(AUDIO_ITEM_GROUPID_SETNOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(AUDIO_ITEM_GROUPID_SETALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(AUDIO_ITEM_GROUPID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The item id is the playlist position set when the menu was built; -1 passes the item to
        // the superclass.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case AUDIO_ITEM_GROUPID_SETRINGTONE:
                    if (this.ringtoneEnabled) {
                        // Writing system settings is checked first, then setMediaWithPermission
                        // handles storage permission; the ringtone, notification and alarm cases
                        // differ only in their REQ_CODE value.
                        if (canWriteSettings()) {
                            setMediaWithPermission(REQ_CODE_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQ_CODE_SET_RINGTONE, position);
                        }
                    }
                    break;

                case AUDIO_ITEM_GROUPID_SETNOTIFICATION:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setMediaWithPermission(REQ_CODE_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQ_CODE_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case AUDIO_ITEM_GROUPID_SETALARM:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setMediaWithPermission(REQ_CODE_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQ_CODE_SET_ALARM, position);
                        }
                    }
                    break;

                case AUDIO_ITEM_GROUPID_SHARE:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;

                        // Shares the description of the selected item, or of the station when the
                        // description is empty, and shows a toast instead when there is no
                        // playlist or item.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String trackText = this.describeTrack(audioItem);

                                if (trackText.length() == 0)
                                    trackText = this.getString(R.string.listening_to, StationInfo.getName(this, this.defaultArt));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) this.startActivity(shareIntent);
                    }
                    break;

                case AUDIO_ITEM_GROUPID_WHATISTHIS:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.kind.isStream();

                            // Setting pendingTrack before showDialog is what makes onPrepareDialog
                            // start the fetch for this item.
                            this.pendingTrack = audioItem;

                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case AUDIO_ITEM_GROUPID_CACHETHISTRACKANDLISTEN:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);

                        // Only downloadable non-stream items are cached. The bound cache service
                        // is called directly when it exists; otherwise the same request is sent as
                        // a DOWNLOAD intent with the uri and the autoplay flag, true for this case
                        // and false for the next.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.kind.isStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(trackItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);

                                this.startService(cacheIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case AUDIO_ITEM_GROUPID_CACHETHISTRACK:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);

                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.kind.isStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(trackItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);

                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case AUDIO_ITEM_GROUPID_CANCEL_QUEUED:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem trackItem = this.playlist.getItem(position);

                        if (trackItem != null) {
                            this.audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case AUDIO_ITEM_GROUPID_MAKECURRENT:
                    this.playTrack(position);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case AUDIO_ITEM_GROUPID_MAKECURRENT_AND_LISTEN:
                    this.playTrack(position);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case AUDIO_ITEM_GROUPID_CONTINUE:
                    // Pause and stop are sent only when this playlist is the service's and the
                    // position is playable, so another station's playback is never interrupted
                    // from here.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);

                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;

                case AUDIO_ITEM_GROUPID_STOP:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);

                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;

                case AUDIO_ITEM_GROUPID_CANCEL_DOWNLOAD:
                    if (this.audioService != null && this.playlist != null) {
                        boolean needUpdate;

                        // For this station's own track, playback is reset as well; in every case
                        // with a cache service, the cached progress is set to 0 and the rows are
                        // redrawn.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);

                            this.audioService.resetPlayback();

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }

                            needUpdate = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);

                            needUpdate = true;
                        } else {
                            needUpdate = false;
                        }

                        if (needUpdate) {
                            // Update view
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case AUDIO_ITEM_GROUPID_REMOVECACHED:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);

                        if (trackItem != null) {
                            if (this.audioCacheService != null) {
                                // Deletes through the bound cache service, or else with a DELETE
                                // intent carrying the uri.
                                this.audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);

                                this.startService(deleteIntent);
                            }

                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates the adapter on first use, passing this activity as context and as both listeners,
     * and afterwards only swaps in the current playlist; the saved first-visible index is then
     * restored and any pending sync starts track 0.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, this.playlist, R.layout.audio_list_row_radio192045));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

                if (adapter != null) adapter.setPlaylist(this.playlist);
            }

            {
                SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
                if (preferences != null) {
                    // The index comes from savePlaylistState and defaults to 0 when none has been
                    // saved.
                    int firstVisibleItemIndex = preferences.getInt(SHARED_PREFERENCES_LIST_INDEX, 0);
                    if (this.layoutManager != null) this.layoutManager.scrollToPosition(firstVisibleItemIndex);
                }
            }

            if (this.needsSync && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());

                // Track 0 starts only when the service is stopped, or paused on another playlist.
                if (this.audioService.getState() == AudioService.PlaybackState.Stopped || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.needsSync = false;
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.action.SAVE", null, this, Radio192045_PlaylistManager.class);
        saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", Radio192045.PLAYLIST_FILENAME);

        // The intent carries only the file name, so the playlist must be placed in the manager's
        // static slot before the service starts.
        Radio192045_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(saveIntent);
    }

    private void loadPlaylist(long timeLimit) {
        Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.action.LOAD", null, this, Radio192045_PlaylistManager.class);
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", Radio192045.PLAYLIST_FILENAME);
        // The limit is in milliseconds, for example 86,400,000 for the one-day refresh interval;
        // the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimit);

        this.startService(loadIntent);
    }

    /**
     * Applies the mode to the local and the service playlist, which may be different objects,
     * persists its name under PLAYLIST_MODE with a synchronous commit, and shows the toast when a
     * message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = this.getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the local playlist directly,
     * and is persisted under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Carries the service's current track and player state over to a newly loaded playlist
     * and hands that playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service holds a different object that still matches, its position is
                // carried over: its current index is kept if it still points at the service's
                // current item; otherwise the item is searched in the new playlist, first by item
                // and then by uri. For example, a track at index 4 that is now at index 2 sets
                // index 2.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service playing some other playlist is left untouched, and the new
                        // playlist is not handed to it.
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // The index is applied only when it names a playable entry, so a -1 from a
                    // failed search leaves the new playlist's index as it was.
                    if (newPlaylist.isPlayable(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes the service's playback state, which savePlaylistState
                // later persists.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is found lazily because it lives in the inflated controls.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view is found, so the text is still saved and
        // restored.
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) this.trackTitleView.setText(text);
    }

    /**
     * Sets the index, takes the item from the adapter (so recyclerView must be set), hands the
     * playlist to the service and asks it to play that position. Nothing is sent when the adapter
     * has no item there or the service is not connected.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);

                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);

                this.startService(playIntent);

                // Clearing the view lets syncPlaybackUi reload the title from the service's
                // now-playing text.
                this.trackTitleView = null;

                // When the service is not bound, the play intent is also used to bind again;
                // otherwise the UI is synced at once.
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }

        }
    }

    /**
     * True only when a service is connected and holds a playlist that Playlist.matches
     * considers equal to ours.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (this.playlist.matches(servicePlaylist)) {
                return true;
            }
        }

        return false;
    }

    private void refreshPlaylist() {
        // The manager reads the tracks from the resource ids in the intent; the playlist built
        // here carries only the path, mode and class name and is parked in the manager's static
        // slot beforehand.
        Intent expandIntent = new Intent("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192045_PlaylistManager.class);

        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
        e.path = PLAYLIST_PATH;
        e.source = Playlist.PlaylistSource.AUTOMATIC;
        e.shuffleMode = this.getPlaylistMode();
        e.repeatMode = Playlist.RepeatMode.OFF;
        e.className = this.getClass().getName();

        Playlist playlist = e.build();

        Radio192045_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192045_track_files);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192045_track_titles);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192045_track_descriptions);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192045_track_types);

        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", Radio192045.PLAYLIST_FILENAME);
        // Asks the manager to write the expanded playlist to the same file that loadPlaylist
        // reads.
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(expandIntent);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        this.startRefreshAnimation();
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return shuffleMode;
    }

    private void savePlaylistState() {
        // Store the list position and the player state of the playlist
        if (this.layoutManager != null) {
            // The first completely visible row is stored; with none fully visible, NO_POSITION
            // becomes 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(SHARED_PREFERENCES_LIST_INDEX, listIndex);

                    if (this.playlist != null) {
                        // The player state is stored by enum name, so playbackState must be
                        // non-null here.
                        editor.putString(SHARED_PREFERENCES_PLAYER_STATE, this.playlist.playbackState.name());
                        editor.putInt(SHARED_PREFERENCES_PLAYER_TRACK, this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }
        }
    }

    /**
     * Builds the share text as the title plus any artist, album and year in parentheses, separated
     * by commas, plus the uri when the item shows it. For example, title "T", artist "A", year "Y"
     * give "T (A, Y)", and album "B" alone gives "T (B)". Without a title the uri is used, and the
     * result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String metaData = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    metaData = audioItem.title + " (";

                    if (hasArtist) {
                        metaData += artist;

                        if (hasAlbum) metaData += ", " + album;
                        if (hasYear) metaData += ", " + year;
                    } else if (hasAlbum) {
                        metaData += album;

                        if (hasYear) metaData += ", " + year;
                    } else if (hasYear) {
                        metaData += year;
                    }

                    metaData += ")";
                } else {
                    metaData = audioItem.title;
                }

                if (audioItem.showsUri()) {
                    if (metaData.length() > 0) metaData += " ";
                    metaData += audioItem.uri;
                }

            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                metaData = audioItem.uri;
            }
        }

        return this.getString(R.string.listening_to, metaData);
    }

    private boolean canWriteSettings() {
        // Below API 23, writing system settings needs no runtime grant, so the check always
        // succeeds there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the request, then either asks for storage permission, with the ringtone type reused
     * as the request code and the result arriving in onRequestPermissionsResult, or maps the code
     * straight to a RingtoneManager type. For example, REQ_CODE_SET_NOTIFICATION_SOUND maps to
     * TYPE_NOTIFICATION, and the pending request is then cleared.
     */
    private void setMediaWithPermission(int ringtoneType, int trackIndex) {

        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking for it
                this.requestWriteExternalStoragePermission(ringtoneType, trackIndex);

            } else {

                // No explanation needed, we can request the permission.
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case REQ_CODE_SET_RINGTONE:
                    this.setMediaForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQ_CODE_SET_NOTIFICATION_SOUND:
                    this.setMediaForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQ_CODE_SET_ALARM:
                    this.setMediaForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Requires mounted external storage, a playlist and a playable position. Live streams are
     * refused. Ringtones are also refused when hasTelephony is false.
     */
    private void setMediaForItem(int position, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isPlayable(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; its outcome is broadcast back as RINGTONE_SET or
                        // ERROR to SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Accepts only the three RingtoneManager types that setMediaForItem passes; any other value
     * throws IllegalArgumentException.
     */
    private String getMediaTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, remember to start once the menu is created
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows the progress, and it consumes
            // the deferred request.
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressRequested = false;
        } else {
            this.refreshProgressRequested = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // Collapsing the action view returns the refresh icon; the deferred flag is cleared
            // even when no menu item exists yet.
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshProgressRequested = false;
    }

    private boolean hasTelephony() {
        // True unless the device reports that it has no phone radio
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
               || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void syncPlaybackUi() {

        // Does nothing unless the service plays this playlist. The title is reloaded only when
        // trackTitleView is null, that is, after onStop or playTrack cleared it.
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPosition = this.audioService.getPosition();
                if (seekPosition != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    this.setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    if (this.currentTimeView != null) {
                        // Any queued tick is removed before reposting, so repeated syncs never run
                        // two one-second chains at once.
                        this.currentTimeView.removeCallbacks(this.progressUpdater);
                        this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hidePlay = false;

        // Pause replaces play only when the service is playing this playlist; while another
        // station plays, play stays visible so it can switch playback here.
        if (isPlaying && this.isPlayingThisPlaylist()) hidePlay = true;

        if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(R.id.play);

        if (this.playButton != null) {
            if (hidePlay) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (hidePlay) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with playback. radio must be assigned
     * before execute, since doInBackground dereferences it without a check; the result says
     * whether any record changed.
     */
    final class CacheStateTask extends AsyncTask {
        Radio192045 radio;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean recordsChanged = false;

            if (this.radio.playlist != null && this.radio.audioCacheService != null) {
                boolean deleteDuplicateEnabled = CacheSettings.isCacheEnabled();
                boolean restartQueuedEnabled = CacheSettings.isAutoDownloadEnabled();

                if (this.radio.audioService != null) {
                    boolean isSameplaylist = this.radio.playlist.matches(this.radio.audioService.getPlaylist());

                    // When another playlist is playing, rows are compared against
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem currentAudioItem = isSameplaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = this.radio.playlist.size();
                    // The loop checks isCancelled on every pass, so cancellation in onStop ends it
                    // part way.
                    for (int i = 0; i < playlistCount && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;

                            // And currently playing
                            boolean isPlayingThisTrack = audioItem.isSameAs(currentAudioItem);

                            // Get status
                            if (this.radio.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(audioUri);

                                if (cacheItem.downloaded) {
                                    // Check file
                                    File file = null;

                                    // With isCacheEnabled off, fileExists stays false, so
                                    // every downloaded record is marked not downloaded.
                                    boolean fileExists = false;
                                    if (deleteDuplicateEnabled && this.radio.audioCacheService != null) {
                                        if (audioUri != null && audioUri.length() > 0) {
                                            String filePath = this.radio.audioCacheService.getPath(audioUri);

                                            file = new File(filePath);

                                            fileExists = file.exists();
                                        }
                                    }

                                    // A record marked downloaded whose file cannot be confirmed is
                                    // marked not downloaded.
                                    if (!fileExists) {
                                        this.radio.audioCacheService.setDownloaded(audioUri, false);

                                        recordsChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream items are
                                // requested again; a PLAYING or STREAMING mark left on a track
                                // that is no longer this playlist's current one becomes STOPPED.
                                if (restartQueuedEnabled && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                        this.radio.audioCacheService.requestDownload(audioItem.uri, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    if (!isSameplaylist || !isPlayingThisTrack) {
                                        // Not playing this track of this playlist any more
                                        this.radio.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);

                                        recordsChanged = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (isSameplaylist && isPlayingThisTrack) {
                                // Is playing this playlist's current track

                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        // Streaming
                                        this.radio.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);

                                        recordsChanged = true;
                                    } else {
                                        // Playing locally (cached file)
                                        this.radio.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);

                                        recordsChanged = true;
                                    }
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);

                                    recordsChanged = true;

                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded-file check runs.
                    int playlistCount = this.radio.playlist.size();
                    for (int i = 0; i < playlistCount && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;

                            // Get status
                            if (this.radio.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(audioUri);

                                if (cacheItem.downloaded) {
                                    // Check file
                                    File file = null;

                                    boolean fileExists = false;
                                    if (deleteDuplicateEnabled && this.radio.audioCacheService != null) {
                                        if (audioUri != null && audioUri.length() > 0) {
                                            String filePath = this.radio.audioCacheService.getPath(audioUri);

                                            file = new File(filePath);

                                            fileExists = file.exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        this.radio.audioCacheService.setDownloaded(audioUri, false);

                                        recordsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(recordsChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean recordsChanged = (Boolean) result;

            // Rows are redrawn only when a record changed and the task was not cancelled.
            if (!this.isCancelled() && recordsChanged) {
                // Update adapter
                if (this.radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shared by every PlaylistExpander built here, in onCreate and refreshPlaylist.
     */
    private static final String PLAYLIST_PATH = "Radio192045/radio_playlist_687175_236164_192045";
    /**
     * File name sent with every save, load and expand request, so all three use the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio192045_playlist.json";

    /**
     * Preferences file shared with other audio screens under this name, holding the PLAYLIST_MODE
     * and REPEAT_MODE keys.
     */
    private static final String AUDIO_PREFERENCES_NAME = "com.ralronex.narodnamuzika.AudioActivity";

    private static final String ACTIVITY_TYPE = "material";

    /**
     * These three codes are used both as permission request codes and as the value kept in
     * pendingRingtoneType; onRequestPermissionsResult and setMediaWithPermission both switch on
     * them.
     */
    private static final int REQ_CODE_SET_RINGTONE = 1;
    private static final int REQ_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQ_CODE_SET_ALARM = 3;
    private static final int REQ_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * 24 × 60 × 60 = 86,400 seconds; multiplied by 1000, it is the playlist maximum age passed to
     * loadPlaylist.
     */
    private static final int TRACK_INFO_REFRESH_SECONDS = 24 * 60 * 60;

    /**
     * Instance-state keys; each is written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_SCROLLY = "TrackInfoScrollY";

    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_REFRESH_PROGRESS_REQUESTED = "StartProgressWhenActionReady";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the activity's private preferences, written by savePlaylistState; the list index is
     * read back by updateAdapter.
     */
    private static final String SHARED_PREFERENCES_LIST_INDEX = "listIndex";
    private static final String SHARED_PREFERENCES_PLAYER_STATE = "playerState";
    private static final String SHARED_PREFERENCES_PLAYER_TRACK = "currentTrack";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids carry the action while the item id carries the position, so every
     * group id must differ from the others for the switch in onContextItemSelected.
     */
    private static final int AUDIO_ITEM_GROUPID_WHATISTHIS = 6;
    private static final int AUDIO_ITEM_GROUPID_SETRINGTONE = 1;
    private static final int AUDIO_ITEM_GROUPID_SETNOTIFICATION = 2;
    private static final int AUDIO_ITEM_GROUPID_SETALARM = 3;
    private static final int AUDIO_ITEM_GROUPID_SHARE = 4;
    private static final int AUDIO_ITEM_GROUPID_CACHETHISTRACKANDLISTEN = 11;
    private static final int AUDIO_ITEM_GROUPID_CACHETHISTRACK = 12;
    private static final int AUDIO_ITEM_GROUPID_CANCEL_QUEUED = 13;

    private static final int AUDIO_ITEM_GROUPID_MAKECURRENT = 14;
    private static final int AUDIO_ITEM_GROUPID_MAKECURRENT_AND_LISTEN = 15;
    private static final int AUDIO_ITEM_GROUPID_CONTINUE = 16;
    private static final int AUDIO_ITEM_GROUPID_STOP = 17;
    private static final int AUDIO_ITEM_GROUPID_CANCEL_DOWNLOAD = 18;
    private static final int AUDIO_ITEM_GROUPID_REMOVECACHED = 19;

}
