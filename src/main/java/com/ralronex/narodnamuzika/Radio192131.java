/*
 * Runs a radio station screen: a list of tracks plus play, pause and stop controls, driven by a
 * bound AudioService that reports state, position, now-playing text and errors through broadcasts.
 * The list is built straight from string-array resources, or, when those describe an expandable
 * list, loaded or expanded by a PlaylistManager service that answers with broadcasts. The activity
 * and the service each hold a Playlist, and most screen updates happen only while Playlist.matches
 * says the service is on this list. onStart binds and registers receivers and onStop saves,
 * unbinds and unregisters. Context-menu actions share tracks, show track info and set device
 * sounds.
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
 * Registered as the click listener of the play, pause and stop buttons and handed to the
 * PlaylistAdapter as its track-click and context-menu listener. Taps on the controls therefore
 * arrive in onClick, and taps on list rows arrive in onTrackSelected and onCreateTrackContextMenu.
 */
public class Radio192131 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers one only when the field is null, and onStop unregisters it and sets the field
     * back to null, so the two calls must stay paired.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate. Several methods, such as playTrackAt and AudioServiceReceiver, call
     * getAdapter on it without a null check, so it must exist before any broadcast or click
     * arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The view fields are found lazily with findViewById. A null value means the view has not been
     * looked up yet or the layout lacks it, and each user repeats the lookup before touching it.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    /**
     * Mirrors the last text passed to setTrackTitleText, even when no title view exists. It is
     * saved in the instance bundle and compared with the no_track placeholder to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Only the Stopped branch of AudioServiceReceiver looks this up, and onStop sets it back to
     * null. Every user therefore checks for null and falls back to updating just the time text.
     */
    private SeekBar seekBar;
    /**
     * Holds the refresh menu item only while the menu keeps it, which happens when needRefresh is
     * true. showRefreshAction and hideRefreshAction expand or collapse its action view through
     * this reference.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown by this screen. It is replaced by the service's own instance when the two
     * match in onServiceConnected, and by the manager's current playlist when a load or expand
     * finishes.
     */
    private Playlist playlist;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private CacheListener playerControls;
    /**
     * Filled from the binder in onServiceConnected. Only onDestroy nulls it, so after
     * onServiceDisconnected it keeps the old reference, and the null checks mainly cover the time
     * before the first connection.
     */
    private AudioService audioService;
    /**
     * When this is null, the context-menu cache actions send intents to AudioCacheService instead
     * of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * onStop cancels any running instance and clears the field, which stops its loop at the next
     * isCancelled check.
     */
    private CacheUpdateTask cacheUpdateTask;
    private boolean cacheServiceBound;
    /**
     * Remembers that the refresh spinner should be shown once the menu item exists. It is set when
     * showRefreshAction runs before onCreateOptionsMenu, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * True while track-info dialog 2 is meant to be on screen. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Holds the stream URI whose lookup returned no result, or the HTML reported by a failed
     * lookup. onPrepareDialog skips a new lookup for an item whose URI equals this value. It is
     * volatile because the lookup callbacks write it.
     */
    volatile String lastBadHtml;
    /**
     * -1 means unset. onCreate replaces it with StationInfo.getIndex, and the value is later
     * passed to StationInfo.getName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * The trackInfo fields are filled before showDialog(2) and read by onPrepareDialog. They are
     * saved in the bundle, so a recreated activity can redraw the open dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the progress dialog 3 is loading info for this item. It is saved as a
     * parcelable; onCreate uses its presence to pass a zero age limit to the playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup. Cancelling the progress dialog and onDestroy both cancel it, and
     * successful callbacks clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog. onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    private boolean retainingInstance;
    private static boolean firstRun = true;
    /**
     * Decides whether the refresh item stays in the options menu. It is true whenever the playlist
     * is expandable.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * When true, the next refreshTrackList or service connection starts track 0 and then clears
     * the flag.
     */
    private boolean awaitingPlaylistSync;
    private int displayRotation = -1;
    /**
     * -1 in both fields means no pending sound request. Otherwise the type holds 1 for ringtone, 2
     * for notification or 3 for alarm, matching the context-menu group ids and the permission
     * request codes, and the index is the track.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Turns a RingtoneManager type into the label used in error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Silently does nothing when the layout has no time view.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is kept for the instance bundle
     * even when the title view is missing.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Every broadcast is ignored unless isPlaylistPlaying is true, so playback of another playlist
     * never changes this screen's controls, time or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // valueOf needs the extra to hold an exact PlaybackState constant name. A
                    // missing or unknown name throws instead of being skipped.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused:
                            updateControlVisibility(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Stopped resets the bar and time to zero. It also stops blinking and
                        // forces the time visible, so a stop during the hidden half of a blink
                        // does not leave it invisible.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updateControlVisibility(false);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // Blanks the title after a stop but keeps the no_track placeholder.
                            // For example, "Song A" becomes "", while the placeholder stays as it
                            // is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        case Playing:
                            // updatePlaybackUi also starts the one-second progress updater,
                            // because the service is now playing.
                            updatePlaybackUi();
                            updateControlVisibility(true);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Preparing shows the service's now-playing text and the pause button, and
                        // zeroes the position before the new track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updateControlVisibility(true);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                    }

                    // Every row is redrawn after any state change, because which row is current
                    // and its state can change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int mediaPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(mediaPosition);
                        setCurrentTimeText(TimeFormatter.format(mediaPosition));
                    } else {
                        int mediaPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(mediaPosition));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text falls back to the no_track placeholder. A non-empty
                    // text that arrives while the service is stopped is blanked, which matches the
                    // Stopped branch and keeps a cleared title blank.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitleText(nowPlayingText);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // Playback errors take the title slot. A missing message leaves the title as
                    // it was.
                    String resultText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (resultText != null) {
                        setTrackTitleText(resultText);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Rebuilds the list from the track resources through the manager service. The expander's
     * playlist is installed as the manager's current playlist, then an EXPAND intent carries the
     * resource ids, the JSON filename and a request to save afterwards. The result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192131_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192131/radio_playlist_687175_236164_192131";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // getShuffleMode reads the current playlist first, so the new list keeps the mode in use.
        // Repeat always restarts at OFF.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Playlist newPlaylist = expander.build();
        // The manager gets this playlist before the service starts. The receiver later reads the
        // finished list back with getCurrentPlaylist.
        Radio192131_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192131_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192131_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192131_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192131_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192131_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR broadcast with
        // ERROR_EXPANDING calls hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the new list, NOT_LOADED falls
     * back to expanding, and ERROR stops the spinner when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or its playlist matches the old one, so the service only adopts the
                // new list when it was idle or already on this station.
                boolean samePlaylist = false;
                if (audioService != null) {
                    samePlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist);
                }

                // Repeat is reset to OFF and shuffle carries over. getShuffleMode runs before the
                // assignment below, so it still sees the old playlist's mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio192131_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist may also hand the list to the service and carry the current
                    // track over. It runs before the adapter is refreshed, so the rows show the
                    // index it chose.
                    applyPlaylist(playlist);
                    refreshTrackList();
                    // The loaded list is written back through the manager under the same filename.
                    // The EXPANDED branch skips this step because its request already asked the
                    // manager to save.
                    savePlaylist();

                    if (samePlaylist) {
                        // audioService cannot be null here, because samePlaylist is only true when
                        // it was non-null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Blink the elapsed time while the playlist is paused.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports that it could not load the saved file, the list is
                // built again by expanding, and the spinner appears.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    samePlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio192131_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshTrackList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

                if (errorText != null) {
                    // The STATUS extra must hold an exact PlaylistStatus name, because valueOf
                    // throws otherwise. Only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }

            }
        }
    }

    /**
     * Hands the current list to the manager as its current playlist and asks it to write the JSON
     * file. Any PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.action.SAVE", null, this,
                Radio192131_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192131_playlist.json");
        Radio192131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance. If get() returns null, the
            // null checks below skip all syncing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // Blink the elapsed time while the playlist is paused.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty list that matches,
            // this screen adopts the service's instance so both share one current index and state.
            // If the service holds none, it gets this list without autoplay. A non-matching list
            // in the service is left alone, so another station keeps playing.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A sync waiting for the service starts the first track as soon as the connection
                // exists.
                if (awaitingPlaylistSync) {
                    playTrackAt(0);
                    awaitingPlaylistSync = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps pointing at the old instance
            // until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service opens this screen's cache file, so its entries are
            // separate from other screens'.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.openFile("Radio192131_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            playerControls = null;
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread.
     * showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Each run shows the time when blinkOn is true and hides it otherwise, then flips blinkOn, so
     * repeated runs make the time flash. stop leaves whatever visibility was last set, which is
     * why callers set it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Writes the mode to both this screen's list and the service's list, which may be the same
     * object. It also stores the mode's name under PLAYLIST_MODE in a shared preferences file. A
     * null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences pref = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        //Show toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes through the service's setRepeatMode rather than a direct field, is then
     * copied into this screen's list and stored by name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences pref = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        //Show toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast instance is reused. Each call replaces its text and shows it again instead of
     * creating a new toast per message.
     */
    private Toast toast = null;
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio192131.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Pulls the current state from the service. It does nothing unless the service is on this
     * list. The title is set only when the title view field is null, which happens after onStop or
     * playTrackAt cleared it. A position of -1 shows 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int mediaPosition = audioService.getPosition();

                if (mediaPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(mediaPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing the callback before posting keeps a single pending updater, so
                        // repeated calls do not stack several one-second loops.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Called even when the service has no track, so the play and pause buttons always
            // reflect isPlaying.
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * True only when both objects exist and the service's list matches this one. It says which
     * list the service holds, not that audio is playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * The text and icon tint used for the controls. applyToolbarColor replaces it from the
     * argument or the toolbar theme.
     */
    private int defaultTextColor = 0xdfffffff;

    /**
     * Play and pause are shown exclusively. A playing service counts as playing only for this
     * list, so another station's playback shows the play button here.
     */
    private void updateControlVisibility(boolean playing) {
        playing = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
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
     * Creates the adapter on the first call and swaps in the current list afterwards. It then
     * scrolls to the row saved under listIndex by savePlaybackPosition. If no value is saved, it
     * scrolls to row 0.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Radio192131.this, this, this,
                        playlist, R.layout.audio_list_row_radio192131));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int startPosition = pref.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(startPosition);
                }
            }

            // A pending sync starts track 0 only when the service is stopped, or paused on another
            // list. Playback in progress on another list is not interrupted, but the flag is
            // cleared either way.
            if (awaitingPlaylistSync && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                awaitingPlaylistSync = false;
            }
        }
    }

    /**
     * The lookup order is this screen's list, then the service, then SEQUENTIAL. A list whose
     * shuffleMode is null returns null, which the shuffle button treats as "not sequential" and
     * switches to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Saves the first fully visible row. -1, when no row is fully visible such as with an empty
     * list, is stored as 0. The list's player state and current track are saved with it in the
     * activity's own preferences.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // playbackState.name() throws NullPointerException if the playlist has no
                        // player state, so a player state must be set before this is saved.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Actions go to the
     * service as intents built from its own action names and class, so the service runs the
     * command through startService.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this list before play, so pressing play switches it to this
                    // station even if another one was playing. The index sent is the list's
                    // current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    String servicePackage = audioService.getPlayAction();
                    Intent intent = new Intent(servicePackage, null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String servicePackage = audioService.getPauseAction();
                    Intent intent = new Intent(servicePackage, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String servicePackage = audioService.getStopAction();
                    Intent intent = new Intent(servicePackage, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, it moves to the previous or next track itself.
                // Otherwise only this list's cursor moves and the rows are redrawn, and no
                // playback starts.
                if (isPlaylistPlaying()) {
                    String servicePackage = audioService.getPreviousAction();
                    Intent intent = new Intent(servicePackage, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    String servicePackage = audioService.getNextAction();
                    Intent intent = new Intent(servicePackage, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any value other than SEQUENTIAL, null
                // included, switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing list or a null
                // mode counts as OFF, so the first press selects ONE_TRACK.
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
                }
            }
        }
    }

    /**
     * Reads the service position once per second while it plays and reposts itself on whichever
     * view exists. The chain ends at the first run where isPlaying is false, and updatePlaybackUi
     * or onStop remove it earlier.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int mediaPosition = audioService.getPosition();
                    if (mediaPosition != -1) {
                        seekBar.setProgress(mediaPosition);
                        setCurrentTimeText(TimeFormatter.format(mediaPosition));
                    } else {
                        seekBar.setProgress(mediaPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int mediaPosition = audioService.getPosition();

                    if (mediaPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(mediaPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int toolbarColor;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * -1 means no colour was picked. The controls bar is recoloured only for a real colour, but
     * the text colour is always applied, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(toolbarTextColor);
    }

    /**
     * With -1 the text colour comes from the toolbar theme when one is set; otherwise the given
     * colour is used. The play, pause and stop icons are tinted with it and the title and time
     * text are coloured with it.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, themeId);
                int foregroundColor = ThemeUtils.getTextColor(toolbarContext);
                defaultTextColor = foregroundColor;
            }
        } else {
            defaultTextColor = textColor;
        }

        toolbarTextColor = defaultTextColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, themeId);
            int foregroundColor = ThemeUtils.getAccentColor(toolbarContext, defaultTextColor);
            toolbarTextColor = foregroundColor;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultTextColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(defaultTextColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192131_activity_title);

        // The control bar layout is inflated into the music_controls stub. NO_ID keeps the
        // inflated root's own id instead of giving it the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The layout must contain the recycler, because it is used without a null check.
        // setHasFixedSize tells RecyclerView that content changes never resize the list view
        // itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationInfo.getIndex(this);
        }

        boolean gettingInfo = false;
        // Restores what onSaveInstanceState wrote. The key strings must match those used there
        // exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, so it does not wait for the service to
                // connect.
                setTrackTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        awaitingPlaylistSync = false;

        // If the manager is not already loading or expanding, the screen decides which way to
        // build the list. An expandable list is loaded from the saved file through the manager,
        // while a plain one is built from the resources and shown at once.
        if(!Radio192131_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192131_track_types, R.array.Radio192131_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // A fresh start may reuse a playlist saved within the last day.
                long cutOffMillis = DateUtils.DAY_IN_MILLIS;
                // When a track-info dialog or lookup is being restored, the age limit passed is 0
                // instead of one day.
                if (showingTrackInfo || gettingInfo) {
                    cutOffMillis = 0;
                }

                loadPlaylistWithMaxAge(cutOffMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192131/radio_playlist_687175_236164_192131";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio192131_track_files,
                        R.array.Radio192131_track_titles, R.array.Radio192131_track_descriptions,
                        R.array.Radio192131_track_types);

                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.className = this.getClass().getName();

                playlist = tracks.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start, because
            // restored ones came from the bundle. The list itself arrives through the manager's
            // broadcast. The spinner is shown only while it expands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192131_track_types, R.array.Radio192131_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio192131_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        //Volume buttons will adjust stream volume of the audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stores the screen rotation at creation time.
            displayRotation = display.getRotation();
        }

        // -1 makes the control tint come from the toolbar theme until onToolbarSwatchReady
        // supplies a colour.
        applyToolbarColor(-1);
    }

    /**
     * On return to an expandable screen, an EXPANDED status triggers another expand and a SAVED
     * status reloads the file with a one-day limit. Other statuses change nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192131_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog scroll offset is read from the live view only while the dialog shows.
        // Otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and their actions. With the values set here,
     * the menu offers track info and sharing but not the three sound options.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the blinking time: the next blinkTimer run shows the time when this is true and
     * hides it when false.
     */
    private boolean blinkOn = false;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the playback service, registers the three receivers and refreshes the controls.
     * serviceBinding prevents a second bind while the first is still pending.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running. PLAYER_TYPE 3 is the same
            // value this screen writes into audioService.playerType everywhere.
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            // The filters include CATEGORY_DEFAULT, so broadcasts listing other categories won't
            // match them.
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
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        //Get current state from service!
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here, before the activity can be stopped or killed, lets refreshTrackList restore
        // the scroll row on the next start.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio192131_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding only happens after a completed connection, and it resets both binding flags so
        // the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Clearing the cached views makes the next start look them up again. The null title view
        // also makes updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears refreshSpinning. If the manager is still expanding,
        // onCreate or a later broadcast shows it again.
        hideRefreshAction();
    }

    /**
     * If the menu item does not exist yet, the request is remembered in refreshSpinning, and
     * onCreateOptionsMenu repeats it once the item is created.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when shareVisible is
     * false. The refresh item is kept only when needRefresh is true, and a pending spinner request
     * is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                int buttonId = R.drawable.ic_share_black_24dp;

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(buttonId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload, which receives the same
        // inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Share text priority: the service's now-playing text plus the station URI when
                // the current item shows it; otherwise this list's current item; otherwise
                // "listening to" with the station name.
                String titleText = "";

                // hasTrack is checked without isPlaylistPlaying, so while another station plays,
                // the share text describes that station's track.
                if (audioService != null && audioService.hasTrack()) {
                    String mediaText = audioService.getNowPlayingText();
                    if (mediaText != null && mediaText.length() > 0 &&
                            !mediaText.equals(getString(R.string.no_track))) {
                        titleText = getString(R.string.listening_to, mediaText);
                    }

                    AudioItem stationItem = audioService.getCurrentItem();
                    if (stationItem != null && stationItem.showsUri()) {
                        String webUrl = stationItem.uri;
                        if (titleText.length() > 0) {
                            titleText += " ";
                        }
                        titleText += webUrl;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    titleText = buildListeningText(playlist.getCurrentItem());
                }

                if (titleText.length() == 0) {
                    titleText = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    String servicePackage = audioService.getStopAction();
                    Intent intent = new Intent(servicePackage, null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // Only shows the no_current_track message, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshTrackList can return to it
                // once the new list arrives.
                savePlaybackPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each entry's group id encodes the action and its item id is the track index: 6 for info, 1
     * for ringtone, 2 for notification, 3 for alarm, 4 for share. onContextItemSelected decodes
     * both from the selected item. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, since a device without one cannot ring.
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes from the adapter are ignored, so no track starts.
        if (index >= 0) {
            playTrackAt(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves this list's cursor, then asks the service to play that index if the adapter has an
     * item there. The title view field is cleared so updatePlaybackUi writes the new title.
     * Without a bound service, the same play intent is used to bind again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            String servicePackage = audioService.getPlayAction();
            Intent intent = new Intent(servicePackage, null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);

            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Decodes the track index from the item id and the action from the group id. Each listed group
     * returns true even when its guard skips the action, so those items never reach the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;

        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // The sound groups first make sure the app may write system settings, then ask for
                // storage permission, and only then set the sound.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    consumed = true;
                    break;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    consumed = true;
                    break;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    consumed = true;
                    break;
                }

                // Groups 14 and 15 both start the chosen track.
                case 14:
                case 15: {
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                }

                // Stop and pause act only when the service is on this list and the chosen index is
                // its current track. Otherwise nothing is sent.
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        String servicePackage = audioService.getStopAction();
                        Intent intent = new Intent(servicePackage, null, this, audioService.getClass());
                        startService(intent);
                    }
                    consumed = true;
                    break;
                }

                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        String servicePackage = audioService.getPauseAction();
                        Intent intent = new Intent(servicePackage, null, this, audioService.getClass());
                        startService(intent);
                    }
                    consumed = true;
                    break;
                }

                // For the current track, playback is reset and its cache progress zeroed. For any
                // other track, only the cache progress is zeroed, and only when the cache service
                // is bound. The rows are redrawn when either happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;

                        boolean samePlaylist = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(index);
                        if (samePlaylist) {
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
                            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                }

                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem currentItem = playlist.getItem(index);

                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    consumed = true;
                    break;
                }

                // Deletes the cached file for the track, directly when the cache service is bound
                // and through a DELETE intent carrying the URI otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);

                        if (currentItem != null) {
                            if (cacheService != null) {
                                String cacheUri = currentItem.uri;

                                cacheService.deleteCachedFile(cacheUri);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                String cacheUri = currentItem.uri;
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", cacheUri);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }

                // Downloads are requested only for downloadable items that are not live streams.
                // Group 12 downloads without autoplay and group 11 with autoplay. The intent
                // fallback carries the same flag as AUTOPLAY.
                case 12: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);

                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.kind.isStream()) {
                            if (cacheService != null) {
                                String cacheUri = currentItem.uri;

                                cacheService.requestDownload(cacheUri, false, false);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                String cacheUri = currentItem.uri;
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", cacheUri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);

                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.kind.isStream()) {
                            if (cacheService != null) {
                                String cacheUri = currentItem.uri;

                                cacheService.requestDownload(cacheUri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                String cacheUri = currentItem.uri;
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", cacheUri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    consumed = true;
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            currentItem.kind.isStream();
                            // The item is stored first, because onPrepareDialog for dialog 3 reads
                            // pendingTrackItem to start the lookup.
                            pendingTrackItem = currentItem;
                            showDialog(3);
                        }
                    }
                    consumed = true;
                    break;
                }

                // Shares the chosen row's text rather than the playing track's. A missing item or
                // playlist shows an error toast and starts nothing.
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        AudioItem shareItem = null;

                        if (playlist != null) {
                            shareItem = playlist.getItem(index);

                            if (shareItem != null) {
                                String titleText = buildListeningText(shareItem);

                                if (titleText.length() == 0) {
                                    titleText = getString(R.string.listening_to,
                                            StationInfo.getName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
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
                    consumed = true;
                    break;
                }
            } //switch
        }

        return consumed ||  super.onContextItemSelected(item);
    }

    /**
     * Builds "title (year, album, artist)" from the non-empty fields, adds the URI when the item
     * shows it, and wraps the result in the listening_to string. For example, title "Song", year
     * "1999", empty album and artist "Band" give "Song (1999, Band)". With no title, only the URI
     * is used.
     */
    private String buildListeningText(AudioItem shareItem) {
        String titleText = "";

        if (shareItem != null) {
            String webUrl = shareItem.uri;
            String trackTitle = shareItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackYear = shareItem.year;
                String trackAlbum = shareItem.album;
                String trackArtist = shareItem.artist;

                boolean hasYear = trackYear != null && trackYear.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;

                titleText = trackTitle;

                if (hasYear || hasAlbum || hasArtist) {
                    titleText += " (";

                    if (hasYear) {
                        titleText += trackYear;

                        if (hasAlbum) {
                            titleText += ", " + trackAlbum;
                        }

                        if (hasArtist) {
                            titleText += ", " + trackArtist;
                        }
                    } else if (hasAlbum) {
                        titleText += trackAlbum;

                        if (hasArtist) {
                            titleText += ", " + trackArtist;
                        }
                    } else if (hasArtist) {
                        titleText += trackArtist;
                    }
                    titleText += ")";
                }

                if (shareItem.showsUri()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += webUrl;
                }
            } else {
                String uriString = shareItem.uri;

                if (uriString != null && uriString.length() > 0) {
                    titleText = shareItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, titleText);
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and a phone radio for ringtones. If all pass, SetRingtoneService gets the item, the
     * playlist folder and the sound type. Each failure shows its own toast.
     */
    private void setAsRingtoneOrSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(Radio192131.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio192131.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio192131.this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        String audioFolder = playlist.folder;
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio192131.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio192131.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio192131.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Managed dialogs: each id is created once and reused, and removeDialog discards it so the
     * next showDialog builds it anew. Dialog 3 is the lookup progress and dialog 2 is the
     * track-info view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        final AlertDialog.Builder builder;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and forgets the item, so the bundle no
                        // longer carries it and a recreation won't restart it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field, because onPrepareDialog and
                // onSaveInstanceState both read its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields on every show. Dialog 3 starts the lookup for
     * pendingTrackItem each time it is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View view;
                TextView textView;

                view = trackInfoView;
                if (view != null) {
                    textView = (TextView) view.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                }

                // Each optional field has a heading, a divider line and a text view. All three are
                // shown when the field has text and all are hidden otherwise, so no empty section
                // remains.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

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
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the new text has been laid out,
                            // because the saved offset could exceed the old content height. This
                            // restores the position saved across a rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
            // Streams are looked up with StreamInfoTask unless their URI equals lastBadHtml, in
            // which case the dialog opens straight away with an empty result. Other items are read
            // from the app's assets or from their remote URI.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    if (isDifferentFromLastBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                // Remember streams that returned no info so they are not queried again.
                                if (result == null) {
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only codes -3 and -1 record the page as the last bad HTML.
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                }
                                // A failed lookup closes the progress dialog with a toast.
                                removeDialog(3);
                                Toast.makeText(Radio192131.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        // The task is kept so that cancelling the dialog or onDestroy can stop it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The fields are filled before dialog 2 replaces dialog 3. A null info
                            // clears artist, album and year, so the previous track's never show.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            // No stream statistics exist for a file, so that section stays hidden.
                            // The item's own description is shown, and the dialog opens scrolled
                            // to the top.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (item.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String trackUrl = item.uri;
                            String prefix = playlist != null ? playlist.folder : null;
                            // The playlist folder, when non-empty, is prefixed to the asset name.
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                            String assetPath = prefix != null && !"".equals(prefix) ? prefix + "/" + trackUrl : trackUrl;

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask urlInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on the next main-loop
                // pass instead of staying open.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the UI thread closes the progress dialog and builds
     * the dialog text. For a stream result, the title gets the song name on its own paragraph, and
     * the status, listeners, peak, maximum and bitrate go into trackInfoShoutcast.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");

                    String trackTitle = "";
                    String trackInfo = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    String description = item.description;

                    // Either null or the TrackResult.empty() value passed by the other branches
                    // shows only the item's title, with no statistics section.
                    if (result == null || result == TrackResult.empty()) {
                        trackTitle = item.title;
                        trackInfo = "";
                    } else {
                        trackTitle = item.title;

                        if (result.getSongTitle().length() > 0) {
                            // Two line separators put the song on its own paragraph. For example,
                            // "Station" and "Song" give "Station", a blank line, then "Song".
                            trackTitle += newline + newline;
                            trackTitle += result.getSongTitle();
                        }

                        String status = "";

                        // A status of 0 shows the offline label, and any other value shows the
                        // online label.
                        if (result.status == 0) {
                            status = getString(R.string.metadata_status_offline);
                        } else {
                            status = getString(R.string.metadata_status_online);
                        }

                        trackInfo = status + newline;

                        trackInfo += getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners);
                        trackInfo += newline;
                        trackInfo += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfo += newline;
                        trackInfo += getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfo += newline;
                        trackInfo += getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = trackInfo;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for null and for a string equal to lastBadHtml, and true otherwise. While
     * lastBadHtml is null, every non-null URI counts as different.
     */
    private boolean isDifferentFromLastBadHtml(String html) {
        boolean different = false;

        if (html != null && !html.equals(lastBadHtml)) {
            different = true;
        }

        return different;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Asks the manager to load the saved JSON file. The age limit is in milliseconds, and the
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long cutOffTime) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.action.LOAD", null, this,
                Radio192131_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192131_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", cutOffTime);
        startService(intent);
    }

    /**
     * Hands a freshly loaded list to the service while keeping its position. The receivers set
     * this.playlist to newPlaylist before calling, so the identity check below compares the
     * service's list with the new one.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();

                if (!audioServicePlaylist.isSameObject(this.playlist)) {
                    // A service list that does not match means another station is in the service,
                    // and the method returns without touching it.
                    if (audioServicePlaylist.matches(newPlaylist)) {
                        int currentTrackIndex = audioServicePlaylist.getCurrentIndex();

                        // The service list's own index is kept only if its item is still the
                        // service's current item. Otherwise the current item is searched in the
                        // new list, first as an item and then by URI. If it is found nowhere, the
                        // index stays -1 and the new list keeps its own.
                        if (currentTrackIndex == -1 || !AudioItem.sameTrack(
                                audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                            AudioItem audioServiceItem = audioService.getCurrentItem();
                            if (audioServiceItem != null) {
                                currentTrackIndex = newPlaylist.indexOf(audioServiceItem);
                                if (currentTrackIndex == -1) {
                                    currentTrackIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
                                }
                            } else {
                                currentTrackIndex = -1;
                            }
                        }

                        if (newPlaylist.isValidIndex(currentTrackIndex)) {
                            newPlaylist.setCurrentIndex(currentTrackIndex);
                        }
                    } else {
                        return;
                    }
                }

                // Copying the service state lets the rows show whether the current track is
                // playing, paused or stopped.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled, so its callbacks won't touch the dialogs of a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192131_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache entries with the list on a background thread. host must be assigned
     * before execute, because nothing else sets it. doInBackground reports whether any entry
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio192131 host;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean updated = false;

            if (host.playlist != null && host.cacheService != null) {
                // When the cache setting is off, fileExists stays false, so every entry marked
                // downloaded is reset to not downloaded.
                boolean enforceFileExists = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    boolean samePlaylist = host.playlist.matches(host.audioService.getPlaylist());
                    // When the service is on another list, a placeholder item is compared instead.
                    // playing is only used together with samePlaylist below.
                    AudioItem serviceItem = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = host.playlist.size();

                    // The loop also checks isCancelled, so onStop's cancel ends it after the
                    // current item.
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playing = item.isSameAs(serviceItem);

                            if (host.cacheService.hasItem(url)) {
                                CacheItem cacheItem = host.cacheService.getItem(url);
                                boolean fileExists = false;

                                if (cacheItem.downloaded) {
                                    fileExists = enforceFileExists && host.cacheService != null &&
                                            url != null && url.length() > 0 &&
                                            (new File(host.cacheService.getPath(url))).exists();
                                }

                                if (cacheItem.downloaded && !fileExists) {
                                    host.cacheService.setDownloaded(url, false);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued downloadable non-stream items are
                                // requested now. Items left marked PLAYING or STREAMING that are
                                // not the service's current track are set back to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        host.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !playing) {
                                        host.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped service leaves
                            // the entry unchanged.
                            if (samePlaylist && playing) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        host.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int listSize = host.playlist.size();

                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (host.cacheService.hasItem(url)) {
                                CacheItem cacheItem = host.cacheService.getItem(url);
                                boolean fileExists = false;

                                if (cacheItem.downloaded) {
                                    fileExists = enforceFileExists && host.cacheService != null &&
                                            url != null && url.length() > 0 &&
                                            (new File(host.cacheService.getPath(url))).exists();
                                }

                                if (cacheItem.downloaded && !fileExists) {
                                    host.cacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return (Boolean) updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // Nothing is redrawn after a cancel or when no entry changed.
            if (!isCancelled() && updated && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout, which must contain the recycler and the music_controls stub
     * that onCreate uses.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 there is no separate write-settings grant, so this returns true. From API 23
     * on, the system's canWrite answers.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Remembers the request, then explains why it is needed. OK opens the system write-settings
     * screen for this package under request code 50, and cancel or dismissal clear the pending
     * request. onActivityResult continues the chain.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
    }

    /**
     * The result code is ignored. After code 50 the permission is checked again directly, and a
     * grant moves on to the storage step with the remembered type and index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code doubles as the sound type (1 ringtone, 2 notification, 3 alarm) and as the
     * permission request code, so onRequestPermissionsResult can map it back. If storage access is
     * already granted, the sound is set at once and the pending fields are cleared; otherwise they
     * stay for the callback.
     */
    private void requestStoragePermissionThenSet(int requestCode, int index) {
        boolean permissionGranted = true;
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;

            // When Android says a rationale should be shown, a dialog explains first, and OK
            // starts the system request. Otherwise the system request starts at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192131.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);
            } else {
                //No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio192131.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }

        if (permissionGranted) {
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Only codes 1 to 3 set a sound, using the remembered track index. An empty result array,
     * meaning the request was cancelled, sets nothing. The pending request is cleared after every
     * result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String requestPermissionText, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(requestPermissionText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Assumes a radio when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as no
     * radio, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasCellularRadio() {
        boolean hasRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasRadio = false;
            }
        }

        return hasRadio;
    }
}
