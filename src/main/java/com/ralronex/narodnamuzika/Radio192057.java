/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the play and pause buttons, elapsed-time text and seek bar in step with the service's
 * broadcasts. The playlist is built straight from resource arrays, or, when it is expandable,
 * loaded, expanded and saved as JSON by a separate playlist-manager service that reports back
 * through PlaylistManagerReceiver. onStart binds the audio service and registers three broadcast
 * receivers, and onStop unbinds and unregisters them. Context-menu actions cover track info,
 * setting a track as a system sound behind storage and write-settings permission steps, sharing,
 * and cache download or delete requests. Track info is fetched asynchronously while dialog 3 shows
 * a spinner, then shown in dialog 2 from the trackInfo fields, which survive recreation through
 * the saved instance state.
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
 * Acts as the click listener for the transport buttons and as the row click and row context-menu
 * listener that PlaylistAdapter calls back into.
 */
public class Radio192057 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean initialized = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop has unbound it; nearly every use is null-checked first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to sending intents
     * to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState,
     * so it is null until the info dialog has been created once.
     */
    private View trackInfoView;
    /**
     * The single running track-info lookup; it is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared once a result is delivered.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * the refresh action is shown, whether the playlist is saved in onStop and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both a playlist and the service are present, and
     * the flag is then reset so it fires once.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when a configuration-change instance is retained and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; spinner requests made before then are
     * remembered in refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the menu existed, so onCreateOptionsMenu can
     * start it; it is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; the dialog's OK and cancel handlers clear it, and it is saved
     * so a recreated activity can reopen the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheListener;
    private SeekBar progressBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Sound type waiting on a permission step (1 ringtone, 2 notification, 3 alarm); -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode; both are reset to -1 together on every path that
     * ends the request.
     */
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode playbackSource = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, whose text is replaced on every call.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyTheme from the toolbar theme or the colour passed in.
     */
    private int textColor = -536870913;
    /**
     * Background colour of the music controls, set only when onToolbarSwatchReady receives a
     * colour other than -1.
     */
    private int swatchColor;
    private int accentColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * The three sound flags gate both the context-menu entries and their handlers; with the values
     * set here only the info and share entries are added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick; the tick after it becomes true makes the time visible again.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks
     * reach the main thread before touching dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connection for AudioService; the bind itself happens in onStart or playTrackAt.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder must be a ServiceBinder; its reference may yield null, which is why the
            // following steps check audioService again.
            Radio192057.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio192057.this.serviceBound = true;
            Radio192057.this.updateProgressUi();
            // Restores the paused blinking when the service was already paused on this playlist
            // before the activity bound.
            if (Radio192057.this.audioService != null && Radio192057.this.isPlayingThisPlaylist()
                    && Radio192057.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio192057.this.startBlinking();
            }
            if (Radio192057.this.playlist != null && Radio192057.this.audioService != null) {
                Playlist servicePlaylist = Radio192057.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's object so both share one current index and playback state, and
                    // the adapter is pointed at it.
                    if (Radio192057.this.playlist.matches(servicePlaylist)) {
                        Radio192057.this.playlist = servicePlaylist;
                        // Every place this class hands the service a playlist also sets playerType
                        // to 3 and, here, turns auto-play off.
                        Radio192057.this.audioService.playerType = 3;
                        Radio192057.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio192057.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given the activity's
                    // playlist instead.
                    Radio192057.this.audioService.setPlaylist(Radio192057.this.playlist);
                    Radio192057.this.audioService.playerType = 3;
                    Radio192057.this.audioService.setAutoPlay(false);
                }
                // Only reached when a playlist exists, so the pending start of track 0 waits until
                // then.
                if (Radio192057.this.pendingAutoPlay) {
                    Radio192057.this.playTrackAt(0);
                    Radio192057.this.pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Radio192057.this.serviceBound = false;
        }
    };
    /**
     * Connection for the cache service; on connect it opens the activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Radio192057.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio192057.this.cacheBound = true;
            Radio192057.this.cacheService.openFile("Radio192057_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio192057.this.cacheBound = false;
            // Dropping the listener on disconnect keeps no callback bound to a service that has
            // gone.
            Radio192057.this.cacheListener = null;
        }
    };
    /**
     * Each timer tick toggles the elapsed-time view: starting with blinkOn false, the first tick
     * hides it and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio192057.this.timeView != null) {
                if (Radio192057.this.blinkOn) {
                    Radio192057.this.timeView.setVisibility(View.VISIBLE);
                } else {
                    Radio192057.this.timeView.setVisibility(View.INVISIBLE);
                }
                Radio192057.this.blinkOn = !Radio192057.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second while it is playing and stops rescheduling itself
     * as soon as it is not; a position of -1 means none and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio192057.this.audioService != null) {
                if (Radio192057.this.progressBar != null) {
                    int position = Radio192057.this.audioService.getPosition();
                    if (position != -1) {
                        Radio192057.this.progressBar.setProgress(position);
                        Radio192057.this.setElapsedText(TimeFormatter.format(position));
                    } else {
                        Radio192057.this.progressBar.setProgress(position);
                        Radio192057.this.setElapsedText("0:00");
                    }
                    // The loop re-posts on the seek bar when one is cached, otherwise on the time
                    // view, and ends by returning without a post once playback stops.
                    if (Radio192057.this.audioService.isPlaying()) {
                        Radio192057.this.progressBar.postDelayed(Radio192057.this.progressUpdater, 1000L);
                        return;
                    }
                    return;
                }
                int position = Radio192057.this.audioService.getPosition();
                if (position != -1) {
                    Radio192057.this.setElapsedText(TimeFormatter.format(position));
                } else {
                    Radio192057.this.setElapsedText("0:00");
                }
                if (Radio192057.this.audioService.isPlaying()) {
                    Radio192057.this.timeView.postDelayed(Radio192057.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * The trackInfo fields hold what dialog 2 shows; they are written by the lookup callbacks and
     * saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Stream address for which the last lookup yielded no result, or the page text from certain
     * errors; isNewHtml skips a fresh fetch for an address equal to it, and volatile makes writes
     * from callback threads visible.
     */
    volatile String lastHtml;
    /**
     * Last text passed to setTrackTitle, kept even when no view exists so it can be saved under
     * "StatusText" and compared with the no-track string.
     */
    private String statusText;
    /**
     * Station index from StationInfo, used to name the station in share text when nothing better
     * is known.
     */
    int fallbackStringId = -1;

    /**
     * Registered in onStart for the ringtone service's result and error actions, and unregistered
     * in onStop.
     */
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
     * Registered in onStart for the audio service's broadcasts; every broadcast is ignored unless
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio192057.this.isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold a PlaybackState name, because Enum.valueOf throws
                    // for null or unknown names.
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // A new track is starting: show its now-playing text, show the pause
                        // button, stop blinking and rewind the progress display.
                        case Preparing:
                            if (Radio192057.this.audioService != null) {
                                Radio192057.this.setTrackTitle(Radio192057.this.audioService.getNowPlayingText());
                            }
                            Radio192057.this.updatePlayButtons(true);
                            Radio192057.this.stopBlinking();
                            if (Radio192057.this.progressBar != null) {
                                Radio192057.this.progressBar.setProgress(0);
                            }
                            Radio192057.this.setElapsedText("0:00");
                            break;
                        case Playing:
                            Radio192057.this.updateProgressUi();
                            Radio192057.this.updatePlayButtons(true);
                            Radio192057.this.stopBlinking();
                            break;
                        // Paused playback shows the play button and blinks the elapsed time.
                        case Paused:
                            Radio192057.this.updatePlayButtons(false);
                            Radio192057.this.startBlinking();
                            break;
                        // On stop the progress is reset and the title is blanked, except when it
                        // already shows the no-track text, which stays.
                        case Stopped:
                            Radio192057.this.resetProgressUi();
                            Radio192057.this.updatePlayButtons(false);
                            Radio192057.this.stopBlinking();
                            if (Radio192057.this.statusText != null && !Radio192057.this.statusText.equals(Radio192057.this.getString(R.string.no_track))) {
                                Radio192057.this.setTrackTitle("");
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so their per-track playing markers
                    // follow the service.
                    RecyclerView.Adapter adapter = Radio192057.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                // The seek position is shown on the seek bar when it exists and always as
                // formatted elapsed text; a missing extra counts as 0.
                if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio192057.this.progressBar != null) {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        Radio192057.this.progressBar.setProgress(position);
                        Radio192057.this.setElapsedText(TimeFormatter.format(position));
                        return;
                    }
                    Radio192057.this.setElapsedText(TimeFormatter.format(intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0)));
                    return;
                }
                if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty or missing now-playing text becomes the no-track string, while a
                    // real title arriving after playback has stopped is blanked so the stopped
                    // display stays clear.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio192057.this.getString(R.string.no_track);
                    } else if (Radio192057.this.audioService != null && Radio192057.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio192057.this.statusText != null && !Radio192057.this.statusText.equals(Radio192057.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Radio192057.this.setTrackTitle(nowPlayingText);
                    return;
                }
                // TRACK_CHANGED has no effect here; only an ERROR broadcast that carries a message
                // replaces the title.
                if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action) && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio192057.this.setTrackTitle(errorMessage);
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
     * Registered in onStart for the playlist manager's results: loaded, not loaded, expanded,
     * saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's playlist
                // with the old one: the new list is only handed over if the service had none or
                // was playing the old one.
                boolean updateService = Radio192057.this.audioService != null && (Radio192057.this.audioService.getPlaylist() == null || Radio192057.this.audioService.getPlaylist().matches(Radio192057.this.playlist));
                // Both modes are taken before the swap because currentPlaylistOrder reads the
                // current playlist; this carries the user's shuffle choice onto the new list while
                // repeat restarts at OFF.
                Playlist.RepeatMode repeatMode = Radio192057.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio192057.this.currentPlaylistOrder();
                Playlist currentPlaylist = Radio192057_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio192057.this.playlist = currentPlaylist;
                    Radio192057.this.playlist.repeatMode = repeatMode;
                    Radio192057.this.playlist.shuffleMode = shuffleMode;
                    // Points the new playlist at the track the service is already on, then the
                    // list is redrawn and saved back through the manager.
                    Radio192057.this.syncPlaylistPosition(Radio192057.this.playlist);
                    Radio192057.this.refreshList();
                    Radio192057.this.savePlaylist();
                    if (updateService) {
                        Radio192057.this.audioService.setPlaylist(Radio192057.this.playlist);
                        Radio192057.this.audioService.playerType = 3;
                    }
                    // After the swap the buttons and time are refreshed, and blinking resumes if
                    // the service is paused on this playlist.
                    Radio192057.this.updateProgressUi();
                    if (Radio192057.this.audioService != null && Radio192057.this.isPlayingThisPlaylist()
                            && Radio192057.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio192057.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No cached playlist was usable, so the playlist is rebuilt by expanding the
                // resources, which ends in a PLAYLIST_EXPANDED or ERROR broadcast.
                Radio192057.this.expandPlaylist();
                return;
            }
            if ("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist but without a save here, since the expand
                // request already asks the manager to save afterwards; the spinner is hidden even
                // when no playlist came back.
                boolean updateService = Radio192057.this.audioService != null && (Radio192057.this.audioService.getPlaylist() == null || Radio192057.this.audioService.getPlaylist().matches(Radio192057.this.playlist));
                Playlist.RepeatMode repeatMode = Radio192057.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio192057.this.currentPlaylistOrder();
                Playlist currentPlaylist = Radio192057_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio192057.this.playlist = currentPlaylist;
                    Radio192057.this.playlist.repeatMode = repeatMode;
                    Radio192057.this.playlist.shuffleMode = shuffleMode;
                    Radio192057.this.syncPlaylistPosition(Radio192057.this.playlist);
                    Radio192057.this.refreshList();
                    if (updateService) {
                        Radio192057.this.audioService.setPlaylist(Radio192057.this.playlist);
                        Radio192057.this.audioService.playerType = 3;
                    }
                }
                Radio192057.this.hideRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action; of the error statuses only a failed expansion
            // matters, as it must stop the spinner.
            if (!"com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // for anything else.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio192057.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds an empty playlist shell for this station's path, with repeat off and the current
     * shuffle order, stores it in the manager's shared holder and asks the manager to expand the
     * resource arrays into it; the result comes back as a broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192057_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192057/radio_playlist_687175_236164_192057";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio192057_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives the ids of four parallel arrays (files, titles, descriptions,
        // types), which must line up item by item.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192057_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192057_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192057_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192057_track_types);
        // The same file name is used by savePlaylist and loadPlaylistFromCache, so an expanded
        // list saved here is what a later load reads.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192057_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or marks it to start once the menu exists; it is hidden when the
        // expand result or error arrives.
        showRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist; the scroll
     * position saved by savePlaybackPosition is then restored and any pending auto-play is
     * resolved.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio192057));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Defaults to row 0 when nothing was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Auto-play starts track 0 only when the service is stopped, or paused on some
                // other playlist, so a paused session of this playlist is left alone; the flag is
                // cleared either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * With the menu item present its action view is expanded; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Safe to call with no menu item; it also clears any remembered spinner request.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Publishes the current playlist to the manager's holder and starts a SAVE to the shared JSON
     * file; completion arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.action.SAVE", null, this, Radio192057_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192057_playlist.json");
        Radio192057_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Sets a track as a system sound once storage write permission is held; type is 1 ringtone, 2
     * notification or 3 alarm and doubles as the permission request code, so
     * onRequestPermissionsResult knows which sound to finish.
     */
    private void requestStorageThenSetSound(final int type, final int position) {
        this.pendingRequestCode = type;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog explains the request first; OK
            // asks for the permission, while Cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio192057.this.pendingRequestCode = -1;
                                Radio192057.this.pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192057.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio192057.this.pendingRequestCode);
                                return;
                            default:
                                Radio192057.this.pendingRequestCode = -1;
                                Radio192057.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio192057.this.pendingRequestCode = -1;
                        Radio192057.this.pendingPosition = -1;
                    }
                });
                return;
            } else {
                // Without a rationale the permission is requested directly and the work resumes in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
                return;
            }
        }
        // Permission already held: the local code maps to the RingtoneManager type, for example 3
        // becomes TYPE_ALARM, and the work happens now.
        switch (type) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is finished, so the pending pair is cleared.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Before Android 6.0 there is no runtime write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Used when the app may not write system settings: after confirmation it opens the system page
     * for this package with request code 50, and onActivityResult continues into the storage step
     * if access was granted.
     */
    private void requestSettingsThenSetSound(final int type, final int position) {
        this.pendingRequestCode = type;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio192057.this.pendingRequestCode = -1;
                        Radio192057.this.pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        Radio192057.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio192057.this.pendingRequestCode = -1;
                        Radio192057.this.pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio192057.this.pendingRequestCode = -1;
                Radio192057.this.pendingPosition = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-key or outside dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A colour of -1 means take the text colour from the toolbar theme; the accent is derived from
     * the toolbar theme and the text colour, then the play, pause and stop icons and both text
     * views are tinted.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.textColor = color;
        }
        // The accent falls back to the text colour when the theme has no toolbar theme attribute.
        this.accentColor = this.textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called when a stream lookup finishes: clears the loader and item, then on the main thread
     * closes the progress dialog, fills the fields and opens dialog 2 scrolled to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        this.trackInfoLoader = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio192057.this.removeDialog(3);
                    Radio192057.this.applyTrackInfo(audioItem, trackResult);
                    Radio192057.this.trackInfoScrollY = 0;
                    Radio192057.this.showingTrackInfo = true;
                    Radio192057.this.showDialog(2);
                    Radio192057.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * For a real stream result the title gains two line breaks and the song, for example "Radio
     * X", a blank line, then "Some Song", and a status block lists online state, current and
     * unique listeners, peak, maximum and bitrate; null or the value from TrackResult.empty(),
     * compared by identity, gives just the item title.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackResult trackResult) {
        if (trackResult != null && trackResult != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackResult.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = (trackResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackResult.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackResult.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackResult.bitrate)});
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked here because only the tag-reading path fills them.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * True for a non-null address that differs from lastHtml; a null address counts as not new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * False without a bound cache service or with an empty address; otherwise checks that the
     * cache path for the address exists as a file.
     */
    private boolean hasFileOnDisk(String uri) {
        if (this.cacheService != null && uri != null && uri.length() > 0) {
            return new File(this.cacheService.getPath(uri)).exists();
        }
        return false;
    }

    /**
     * True only when the service, the activity playlist and a match between it and the service's
     * playlist all hold.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Aligns the given playlist with the track the service is on, copies the service's playback
     * state, and hands the playlist to the service.
     */
    private void syncPlaylistPosition(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's own playlist object there is no
                // index to copy; only the state is updated below.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    // A service playing some unrelated playlist is left alone: the method returns
                    // before handing anything over.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched in the new list, first by
                    // indexOf and then by its address, and -1 means not found.
                    if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the playlist's current index unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives this one.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's playlist and stores its
     * name under PLAYLIST_MODE with a synchronous commit; a toast is shown only for a non-empty
     * message, so menu calls passing null stay silent.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaylistOrder() {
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

    /**
     * Repeat mode applied to every loaded or expanded playlist; it returns OFF whatever
     * setRepeatMode stored earlier.
     */
    private static Playlist.RepeatMode currentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Sends the mode to the service, sets it on the activity's playlist and stores its name under
     * REPEAT_MODE in the same preferences file as the shuffle order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * Empty or null messages show nothing; otherwise the shared Toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * position is the track index and type the sound type (1, 2 or 4). External storage must be
     * mounted, and live streams cannot be used.
     */
    private void setAsSound(int position, int type) {
        // Checks run in order: storage mounted, playlist present, item found, not a live stream,
        // and a phone capability for ringtones; each failure ends with its own long toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (item.kind.isStream()) {
                        // soundTypeName throws for any type other than the three RingtoneManager
                        // types, so callers must pass one of them.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{soundTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The item, its playlist folder and the type go to SetRingtoneService,
                        // whose result arrives as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{soundTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name for the messages in setAsSound.
     */
    private String soundTypeName(int type) {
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
     * A missing TelephonyManager counts as telephony present; only a device reporting
     * PHONE_TYPE_NONE counts as without it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventKey() {
        return "Radio".toLowerCase() + "_event";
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192057_activity_title);
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and list, restores dialog and
     * title state, then decides how the playlist is obtained before applying the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192057_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id that the inflated layout itself declares.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up once; the -1 default marks it as not yet resolved.
        if (this.fallbackStringId == -1) {
            this.fallbackStringId = StationInfo.getIndex(this);
        }
        if (savedInstanceState != null) {
            // The pending flag is true when a lookup was in progress or the info dialog was open,
            // and it decides the cache age used below.
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = this.trackInfoItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        this.pendingAutoPlay = false;
        // When the manager is not already working on this playlist, an expandable list is loaded
        // from cache and a plain one is built from resources right away; otherwise the restored
        // flags stand and only a running expansion gets the spinner.
        if (!Radio192057_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192057_track_types, R.array.Radio192057_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normally the cached JSON is used if it is at most one day old
                // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms); with info pending the age passed is 0.
                // A NOT_LOADED reply triggers expansion.
                loadPlaylistFromCache((!this.showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with repeat off and the current shuffle order.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192057/radio_playlist_687175_236164_192057";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio192057_track_files, R.array.Radio192057_track_titles, R.array.Radio192057_track_descriptions, R.array.Radio192057_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the flags come from the resources
                // since no saved state exists.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192057_track_types, R.array.Radio192057_track_files);
            }
            if (Radio192057_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyTheme(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Pins the share item to the action bar, keeps the refresh item only when it is needed and
     * replays a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share:
                // Share text comes from the service's now-playing text plus the item address when
                // it should be shown; failing that from the playlist's current item; and last from
                // the station name.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{currentTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeNowPlaying(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{StationInfo.getName(this, this.fallbackStringId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position first because expansion replaces the playlist
                // and refreshList restores that position afterwards.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    handled = true;
                    break;
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items report unhandled, so the base class also receives them.
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items only count as handled when a playlist exists to carry the mode.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem infoItem;
        Intent shareIntent;
        boolean changed = true;
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Each sound group first checks write-settings access: with it the storage
                    // step runs, without it the settings step runs and later continues into the
                    // storage step.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(1, position);
                            break;
                        } else {
                            requestSettingsThenSetSound(1, position);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(2, position);
                            break;
                        } else {
                            requestSettingsThenSetSound(2, position);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(3, position);
                            break;
                        } else {
                            requestSettingsThenSetSound(3, position);
                            break;
                        }
                    }
                    break;
                case 4:
                    // Shares the long-pressed row's description, with toasts when the playlist or
                    // item is missing.
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                String shareText = describeNowPlaying(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, new Object[]{StationInfo.getName(this, this.fallbackStringId)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
                case 6:
                    // The result of isStream is unused; the lookup itself happens when dialog
                    // 3 is prepared.
                    if (this.playlist != null && (infoItem = this.playlist.getItem(position)) != null) {
                        infoItem.kind.isStream();
                        this.trackInfoItem = infoItem;
                        showDialog(3);
                        break;
                    }
                    break;
                // Downloads a non-stream, downloadable item and asks to play it afterwards, either
                // through the bound cache service or by an intent that starts the service.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.kind.isStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.requestDownload(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventKey();
                            getActivityTitleForAnalytics();
                            break;
                        }
                    }
                    break;
                // Same download as group 11 but without auto-play.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.kind.isStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.requestDownload(item.uri, false, false);
                                break;
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                                break;
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                            break;
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback at the selected position.
                case 14:
                    playTrackAt(position);
                    getAnalyticsEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service is on this playlist and the
                    // position is playable.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                case 18:
                    // Rewinds the track in the service when it is on this playlist and clears its
                    // stored cache progress; changed stays true unless neither the service nor the
                    // cache could act, and only then is the list not redrawn.
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound service or, without one, by a
                    // DELETE intent.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                                break;
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                                startService(intent);
                                break;
                            }
                        }
                    }
                    break;
            }
            // Any recognised group counts as handled, even when its checks let it do nothing.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * With a title, up to album, artist and year follow in parentheses, for example title "Song",
     * album "A", year "1999" gives "Song (A, 1999)", then the address if the item shows it;
     * without a title the address alone is used; the result is always wrapped in the listening-to
     * string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text == null || text.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (audioItem.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * The time view is looked up on first use and again after onStop clears the cached views.
     */
    private void setElapsedText(String text) {
        if (this.timeView == null) {
            this.timeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text still survives
     * recreation.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Also looks up the seek bar again, since onStop drops the cached one.
     */
    private void resetProgressUi() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        setElapsedText("0:00");
    }

    // Blinks the elapsed time while playback is paused.
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Restores visibility so a blink cannot leave the time hidden; nothing happens while the time
     * view is not yet known.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeView != null) {
            this.blinkTimer.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only acts while the service is on this playlist; the title is refreshed only when the cached
     * title view was dropped, as playTrackAt and onStop do.
     */
    private void updateProgressUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    setElapsedText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeView != null) {
                    // Any pending update is removed before posting so two polling loops never run
                    // at once.
                    this.timeView.removeCallbacks(this.progressUpdater);
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setElapsedText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and the service is
     * on this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the position as current, then needs an adapter item and the service to send the play
     * action with the track index.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next updateProgressUi set the new track's
            // title.
            this.trackTitleView = null;
            // If not yet bound, binding now lets onServiceConnected refresh the display; otherwise
            // it is refreshed straight away.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels any running lookup so its callback does not touch a destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged, while the title and icon colour is
     * always applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleAndIconColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyTheme(titleAndIconColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only an expandable playlist is refreshed: after an expansion it is expanded again, and after
     * a save it is reloaded from the JSON if at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus loadStatus = Radio192057_PlaylistManager.loadStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * maxAgeMillisecs is the maximum age in milliseconds the cached file may have to be used.
     */
    private void loadPlaylistFromCache(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.action.LOAD", null, this, Radio192057_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192057_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is re-read on every start, so preference changes take effect after
        // returning.
        this.playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        // serviceStarted stops a second bind while the first is still connecting; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, and onStop unregisters and
        // nulls it, so registrations never pile up.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Uses whatever service reference remains from before, since onStop does not clear it.
        updateProgressUi();
    }

    @Override
    protected void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        super.onStop();
        if (this.playlistExpandable && !Radio192057_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.progressBar != null) {
            this.progressBar.removeCallbacks(this.progressUpdater);
        }
        if (this.timeView != null) {
            this.timeView.removeCallbacks(this.progressUpdater);
        }
        // Cached views are dropped so they are found afresh after restart.
        this.trackTitleView = null;
        this.progressBar = null;
        hideRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
     * state name and current index, using a synchronous commit.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen; if access is now granted and a request
        // is pending, the storage step continues, otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    requestStorageThenSetSound(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types sent as request codes; an empty result array, as for an
        // interrupted request, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every outcome, including for codes handled by the base
        // class.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the no-title string rather than a blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text, letting a restored position take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio192057.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Streams are queried with StreamInfoTask unless their address equals lastHtml, in
                // which case the empty result is shown at once without fetching.
                if (audioItem.kind.isStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult trackResult) {
                                if (trackResult == null) {
                                    // Remember the stream so the next request skips fetching it again.
                                    Radio192057.this.lastHtml = audioItem.uri;
                                }
                                Radio192057.this.showTrackInfo(audioItem, trackResult);
                            }

                            /**
                             * Codes -3 and -1 keep the failing page in lastHtml (as Radio192057$15
                             * does); every failure closes the waiting dialog with a toast (as
                             * Radio192057$18). The (empty) result follows.
                             */
                            @Override
                            public void onError(String html, int errorCode) {
                                // Whatever the code, the empty result is not shown on error; only
                                // the progress dialog closes with a toast.
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        Radio192057.this.lastHtml = html;
                                }
                                if (Radio192057.this.uiHandler != null) {
                                    Radio192057.this.uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio192057.this.removeDialog(3);
                                            Toast.makeText(Radio192057.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    // Files go through tag reading; the listener fills the fields on the main
                    // thread, falling back to the item's own title when the tags have none.
                    this.trackInfoItem = audioItem;
                    TrackInfoListener tagListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // With no track info the tags are blanked (as in Radio192057$16), so
                            // values from an earlier track never show.
                            final String title = trackInfo != null ? trackInfo.title : "";
                            final String album = trackInfo != null ? trackInfo.album : "";
                            final String artist = trackInfo != null ? trackInfo.artist : "";
                            final String year = trackInfo != null ? trackInfo.year : "";
                            Radio192057.this.trackInfoLoader = null;
                            Radio192057.this.trackInfoItem = null;
                            if (Radio192057.this.uiHandler != null) {
                                Radio192057.this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio192057.this.removeDialog(3);
                                        Radio192057.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                        Radio192057.this.trackInfoAlbum = album;
                                        Radio192057.this.trackInfoArtist = artist;
                                        Radio192057.this.trackInfoYear = year;
                                        Radio192057.this.trackInfoShoutcast = "";
                                        Radio192057.this.trackInfoDescription = audioItem.description;
                                        Radio192057.this.trackInfoScrollY = 0;
                                        Radio192057.this.showingTrackInfo = true;
                                        Radio192057.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(tagListener);
                        this.trackInfoLoader = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins folder and address, for example folder "music"
                            // and "a.mp3" give "music/a.mp3"; a null or empty folder uses the
                            // address alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoLoader = null;
                            this.trackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio192057.this.removeDialog(3);
                                        Radio192057.this.applyTrackInfo(audioItem, null);
                                        Radio192057.this.trackInfoScrollY = 0;
                                        Radio192057.this.showingTrackInfo = true;
                                        Radio192057.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(tagListener);
                        this.trackInfoLoader = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio192057.this.removeDialog(3);
                        Toast.makeText(Radio192057.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio192057.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio192057.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Cancelling the spinner cancels the lookup and removes the dialog, so the next
                // showDialog(3) creates and prepares it afresh and starts a new lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio192057.this.trackInfoLoader != null) {
                            Radio192057.this.trackInfoLoader.cancel(true);
                            Radio192057.this.trackInfoLoader = null;
                            Radio192057.this.trackInfoItem = null;
                            Radio192057.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The index sent can be -1 when the playlist has no current track.
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
                // The shuffle indicator toggles between sequential and shuffle and confirms the
                // new state with a toast.
                if (currentPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // treating a missing playlist or mode as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Reconciles the cache service's per-track entries with the playlist and the service's
     * playback in the background and returns whether anything changed, so onPostExecute can redraw
     * the list; host must be set before the task runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192057 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.host.playlist != null && this.host.cacheService != null) {
                boolean keepCompleted = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (this.host.audioService != null) {
                    boolean isSamePlaylist = this.host.playlist.matches(this.host.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), so no row counts as the one playing.
                    AudioItem currentItem = isSamePlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.host.playlist.size();
                    changed = false;
                    // The loop also stops as soon as the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameAs = item.isSameAs(currentItem);
                            if (this.host.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.host.cacheService.getItem(uri);
                                // A downloaded mark is cleared when caching is off or the file is
                                // gone from disk, for example a deleted file with caching on.
                                if (cacheItem.downloaded && (!keepCompleted || !this.host.hasFileOnDisk(uri))) {
                                    this.host.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream items are
                                // requested again.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        this.host.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameAs)) {
                                    this.host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry then takes the service's state: streaming,
                            // playing or paused.
                            if (isSamePlaylist && isSameAs) {
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        this.host.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.host.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.host.audioService.isPaused()) {
                                    this.host.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded marks are checked.
                    int count = this.host.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.host.cacheService.hasItem(uri) && this.host.cacheService.getItem(uri).downloaded && (!keepCompleted || !this.host.hasFileOnDisk(uri))) {
                                this.host.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.host.playlist != null) {
                    AudioCacheService audioCacheService = this.host.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground, so unboxing it is safe here.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.host.recyclerView != null) {
                RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
