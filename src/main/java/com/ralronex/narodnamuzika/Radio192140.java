/*
 * Runs a radio screen that shows a station playlist, plays it through a bound AudioService, and
 * keeps the list rows, the title, the time text and the play and pause buttons in step with that
 * service. At creation the playlist is either built at once from resource arrays or requested from
 * Radio192140_PlaylistManager, which answers later by broadcast; PlaylistManagerReceiver then
 * adopts the manager's current playlist, hands it to the service and fills the list. onStart binds
 * the service and registers three receivers, and onStop saves, unbinds and unregisters them, so
 * the two must stay paired. The playlist and audioService fields are shared by the receivers, the
 * click and context-menu handlers and the dialogs. Context-menu actions cover ringtone,
 * notification and alarm sounds behind two permission steps, sharing, track info dialogs and cache
 * downloads.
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
 * Serves as its own click listener for the control buttons and as the adapter's track click and
 * context-menu listener, which is why setupTrackList passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Radio192140 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * playlist field, a failed load starts an expansion, and an expansion error stops the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // The manager does not put the playlist in the intent; it is read back from
            // Radio192140_PlaylistManager.getCurrentPlaylist once this action arrives.
            if ("com.ralronex.narodnamuzika.Radio192140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                boolean enqueueNewPlaylist = true;
                // Decided before the field is replaced, so the comparison uses the old playlist.
                // The new playlist is queued when the service holds no playlist or one matching
                // the old list; a service playing some other list keeps it. With no service the
                // flag is false, which also keeps the later setPlaylist call from running on a
                // null service.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    enqueueNewPlaylist = false;
                }
                // Repeat is reset to OFF on each load, while shuffle comes from getPlaylistMode,
                // which reads the playlist field first, so the shuffle mode of the list being
                // replaced carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null result leaves the current playlist, the list and the service untouched.
                Playlist loadedPlaylist = Radio192140_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after the field is replaced, so inside syncServicePlaylist the
                    // playlist field and the argument are the same object; the service's current
                    // track index and playback state are carried over when its playlist matches.
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    // Asks the manager to write the freshly loaded list back to the same JSON
                    // file, using the playlist just stored as the manager's current one.
                    savePlaylist();
                    // Even when syncServicePlaylist has handed the list over, this sets it again
                    // and marks player type 3 whenever the flag computed from the old playlist
                    // allowed it.
                    if (enqueueNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes title, time and buttons only if the service now holds this
                    // playlist.
                    updatePlaybackUi();
                    if (audioService != null) {
                        // A paused service gets the blinking time text started again, since a
                        // fresh load would otherwise show a steady time for a paused track.
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null)
                                    blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved playlist could be loaded, so expand it again.
                refreshPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same adoption steps as a load, except that no save is sent here; refreshPlaylist
                // already asked the manager to save after expanding.
                boolean enqueueNewPlaylist = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    enqueueNewPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio192140_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    if (enqueueNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no expanded playlist is available, so the refresh indicator stops
                // in both cases.
                hideRefreshAction();
            } else if (!"com.ralronex.narodnamuzika.Radio192140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                && "com.ralronex.narodnamuzika.Radio192140.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only the ERROR action reaches this point; PLAYLIST_SAVED is excluded first and
                // otherwise ignored.
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs the extra to name a PlaylistStatus constant exactly; any other
                    // text throws IllegalArgumentException on the main thread.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion error has a visible effect: the refresh spinner is
                        // collapsed. Other statuses are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts onto the controls; every action is ignored unless the
     * service's playlist matches this screen's playlist, so broadcasts about another screen's list
     * change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and hold a PlaybackState constant name; a
                    // missing extra makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the pause button, stops the blink with the time visible,
                        // and resets both the seek bar and the text to 0:00 before the new track
                        // starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // The seek bar reference is looked up again here because onStop sets it to
                        // null.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayControls(false);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // statusText is the last text given to setTrackTitle; the title is
                            // blanked on stop unless it already reads the no-track string, which
                            // is kept so the user still sees that message.
                            if (statusText != null)
                                if (!statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            break;
                        // updatePlaybackUi restarts the once-a-second progress updater; the blink
                        // is stopped so the time stays visible while playing.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayControls(true);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // A paused track gets the play button back and a blinking time text.
                        case Paused:
                            updatePlayControls(false);
                            if (blinkTask != null)
                                blinkTask.start();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the row of the current track
                    // can show the new state; recycler is assumed to be set, as onCreate does.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(timeString);
                    } else {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        String timeString = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(timeString);
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String nowPlaying = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null)
                                    if (!statusText.equals(getString(R.string.no_track)))
                                        nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(intentAction)) {
                    // A missing error message leaves the current title in place.
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's entry in the audio cache service with the audio service on a
     * background thread, returning whether anything changed. The activity field must be set before
     * execute, and the work reads the activity's playlist and services directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192140 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Sync the current states of the items in the cache service
            // to match the state of the current track in the audio service.
            // E.g. if the current track is playing, mark it as playing or streaming
            // with the cache service.
            boolean updated = false;

            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cache enabled decides whether downloaded flags may stay set; auto-download
                // decides whether queued downloads are started.
                boolean keepCurrent = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another playlist, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audioItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        // Checked before each item so cancel(true) from onStop ends the loop
                        // early; the partial update count is still returned.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // The item's URI is the cache key for every lookup, status change and
                            // download request.
                            String key = item.uri;
                            boolean sameAsCurrent = item.isSameAs(audioItem);
                            // Get the item from the cache, if there is one.
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // If this item is downloaded but should not be
                                // then update it.
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared when caching is off, the key is
                                    // null or empty, or no file exists at the path the cache
                                    // service reports for the key. Example: caching on but the
                                    // file deleted gives cacheOff true.
                                    boolean cacheOff = !keepCurrent ||
                                        (activity.audioCacheService == null
                                            || key == null || key.length() == 0
                                            || !(new File(activity.audioCacheService.getPath(key))).exists());
                                    if (cacheOff) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Start any download that's queued if we're told to
                                // request that.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Mark as stopped an item that is no longer the current track.
                                    if (!currentPlaylist || !sameAsCurrent) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Set the current track to the correct state.
                            if (currentPlaylist && sameAsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // We aren't able to check if the track in the service matches
                    // the track in the playlist, so just check if we have a
                    // downloaded track whose downloaded flag should be cleared.
                    int len = activity.playlist.size();
                    // Same cancellation check and same file test as the branch with a service.
                    for (int i = 0; i < len; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            // Get the item from the cache, if there is one.
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // If this item is downloaded but should not be
                                // then update it.
                                if (cacheItem.downloaded) {
                                    boolean cacheOff = !keepCurrent ||
                                        (activity.audioCacheService == null
                                            || key == null || key.length() == 0
                                            || !(new File(activity.audioCacheService.getPath(key))).exists());
                                    if (cacheOff) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because AsyncTask is used raw; onPostExecute unboxes it.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updated = ((Boolean) result).booleanValue();
            // A cancelled task or a pass that changed nothing leaves the list as drawn; otherwise
            // rows are redrawn to show the new cache states.
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Nothing is done on cancellation; the result is dropped.
         */
        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens for the ringtone service's two results; both branches are empty, so the broadcasts
     * arrive without a visible effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Builds a share line from a track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; with an empty title the URI is used instead and artist, album and
     * year are skipped. If showsUri is true the URI is appended after a space. The result is
     * always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            message = item.title;
            // An item without title or URI gives an empty message, which still goes through the
            // format string.
            if (message == null || message.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    message = item.uri;
                } else {
                    message = "";
                }
            } else {
                String artistName = item.artist;
                String albumName = item.album;
                String yearName = item.year;
                boolean showOther = artistName != null && artistName.length() > 0;
                boolean showAlbum = albumName != null && albumName.length() > 0;
                boolean showYear = yearName != null && yearName.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty; commas separate only the parts present.
                if (showOther || showAlbum || showYear) {
                    message += " (";
                    if (showOther) {
                        message += artistName;
                        if (showAlbum) {
                            message += ", ";
                            message += albumName;
                        }
                        if (showYear) {
                            message += ", ";
                            message += yearName;
                        }
                    } else if (showAlbum) {
                        message += albumName;
                        if (showYear) {
                            message += ", ";
                            message += yearName;
                        }
                    } else if (showYear)
                        message += yearName;
                    message += ")";
                }
                if (item.showsUri()) {
                    if (message.length() > 0)
                        message += " ";
                    message += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Filled from StationInfo.getIndex during onCreate; -1 means not yet looked up. Used for the
     * station name in share text.
     */
    int defaultStationId = -1;

    /**
     * Track action and row kept while a permission dialog, the system request or the
     * write-settings screen is open; -1 in both means nothing pending. Every result path resets
     * them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;

    /**
     * Replaced in onStart with the preference's default play mode.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Last title passed to setTrackTitle; saved in the instance state and compared with the
     * no-track string when playback stops.
     */
    private String statusText;

    /**
     * One toast is kept and its text replaced, so quick messages update one toast.
     */
    private Toast toast = null;
    private int toolbarSwatch;
    /**
     * Placeholder colours until applyToolbarTheme sets them from the theme or the toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Set when the service connects and cleared only in onDestroy; a disconnect leaves the
     * reference.
     */
    private AudioService audioService;
    /**
     * serviceBound tracks a live connection and serviceBindRequested a bind already sent, so
     * onStart does not bind twice; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list shown and, when matching, the instance shared with the service, the adapter and the
     * playlist manager.
     */
    private Playlist playlist;
    private CacheSyncTask syncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Receives the cache service through the shared ServiceBinder and opens this screen's cache
     * file once connected.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache file name is fixed per screen, so each radio screen keeps its own cache
            // data.
            audioCacheService.openFile("Radio192140_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Disconnect clears the bound flag and the trackCache listener; the audioCacheService
            // reference stays as it was.
            trackCache = null;
        }
    };
    /**
     * Feature switches: the ringtone, notification and alarm entries are off and sharing is on.
     * They decide which context-menu entries are added and are checked again when an entry is
     * chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * The playlist is handed to the manager through its static current-playlist slot before the
     * SAVE intent is started, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192140.PlaylistManager.action.SAVE", null, this, Radio192140_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192140_playlist.json");
        Radio192140_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts, which
     * PlaylistManagerReceiver handles; the max age is passed to the manager in milliseconds.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192140.PlaylistManager.action.LOAD", null, this, Radio192140_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192140_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Picks shuffle mode from the playlist field, then from the service, and falls back to
     * SEQUENTIAL; result starts null, so the outer check always passes.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                // The default:
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The pause button shows only while playing and while the service holds this playlist; in all
     * other cases the play button shows. Example: another screen's list playing gives isPlaying
     * true but shows play here.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean showingHideable = isPlaying && isPlayingCurrentPlaylist();
        // Show/hide the Play button.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showingHideable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show/hide the Pause button.
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showingHideable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Syncs title, time text and buttons from the service, but only when it holds this playlist;
     * with no track loaded the time reads 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is set only when the view reference is null, which is the case
                    // after playTrack and onStop clear it.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00.
                    if (position != -1) {
                        String curTime = TimeFormatter.format(position);
                        setCurrentTimeText(curTime);
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // If we don't do this here, the progressUpdater will do it but
                    // by waiting 1000ms.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Removing pending posts first keeps one updater chain; without it
                            // each call would add another once-a-second loop.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Track info state for dialog 2: filled by the lookup callbacks and saved in the instance
     * state so the dialog can be rebuilt with the same text and scroll position after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Volatile because the stream info error callback writes it while the UI thread reads it in
     * isNewBadHtml; saved across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    private static boolean firstRun = true;
    /**
     * Chooses the paths for loading in onCreate, reloading in onRestart and saving in onStop;
     * restored from the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupTrackList plays track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean pendingPlaylistSync;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recycler;
    protected LinearLayoutManager mgr;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener trackCache;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Whether the options menu keeps the refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    private static ParentChecker parentResolver = new ParentChecker();

    // True if the audio service holds our playlist.
    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service or the playlist is missing; otherwise it depends on
        // Playlist.matches with the service's playlist.
        return (audioService != null)
            && (playlist != null)
            && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M no runtime check applies and the result is true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Counts a device as having cellular service unless the phone type is PHONE_TYPE_NONE; a
     * missing TelephonyManager also gives true.
     */
    private boolean hasCellularService() {
        boolean result = true;
        TelephonyManager telephonyManager =
            (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Set when a spinner is wanted before the menu exists; onCreateOptionsMenu starts it once
     * refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;

    /**
     * Asks the manager, through the application context, to rebuild the playlist from resource
     * arrays and save it afterwards; the answer arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192140.PlaylistManager.action.EXPAND", null, this
            .getApplicationContext(), Radio192140_PlaylistManager.class);
        // Built with the same path, source, modes and class name as the direct build in onCreate
        // but without withResources; the resource ids go in the intent for the manager to use.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        String dir = "Radio192140";
        String prefix = "radio_playlist_687175_236164_192140";
        builder.path = dir + "/" + prefix;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        // Create a new playlist to expand and remember it so we'll have it
        // when the expanding is finished.
        Radio192140_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four arrays are read together, so each index is expected to describe the same track
        // in files, titles, descriptions and types.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192140_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192140_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192140_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192140_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192140_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the spinner now, or marks it to start once the menu is created.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later swaps its playlist, then scrolls to the index
     * savePlaylistPosition stored; a missing key scrolls to 0.
     */
    private void setupTrackList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192140));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll to the last set of tracks viewed.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (mgr != null) {
                    mgr.scrollToPosition(listIndex);
                }
            }
            // A pending sync plays track 0 when the service is preparing, or is paused on a
            // different playlist; the flag is cleared in either case so it runs once.
            if (pendingPlaylistSync && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing()
                    || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistSync = false;
            }
        }
    }


    /**
     * The request type doubles as the permission request code: 1 ringtone, 2 notification, 3
     * alarm. If storage writing is granted the action runs at once; otherwise a rationale dialog
     * or the system request follows and onRequestPermissionsResult finishes it with pendingItemId.
     */
    private void handleSavePermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingItemId = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is
                // requested once the user confirms.
                String message = getString(R.string.file_save_permission_request);
                // OK requests the permission with the pending type as request code; Cancel or any
                // other button clears the pending action.
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // Do the request.
                                    ActivityCompat.requestPermissions(Radio192140.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    };
                // Dismissing the dialog by back or outside touch also clears the pending action.
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingItemId = -1;
                        }
                    };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        } else {
            // Example: type 2 with permission already granted sets the row as notification sound
            // and clears the pending values right away.
            switch (requestType) {
                case 1:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50;
     * onActivityResult then re-checks canWriteSettings and continues with handleSavePermission.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingItemId = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Do the request.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        // Request code 50 is the value onActivityResult matches to resume the
                        // pending action.
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    // Popup a confirmation dialog box with the given message and set the
    // dialog box's listener to the given listener.
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Utility methods for displaying info to the user.
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    // Apply the toolbar text color to the playback controls.
    private void applyToolbarTheme(int themeColor) {
        // -1 means no colour was given, so the toolbar theme's text colour is used if the theme
        // attribute resolves; otherwise primaryColor keeps its earlier value.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themed =
                    ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(themed);
            }
        } else {
            primaryColor = themeColor;
        }
        // The accent colour is derived from the primary colour when the toolbar theme resolves;
        // only the primary colour is applied to the controls below.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getAccentColor(themed, primaryColor);
        }

        // The same colour tints play, pause and stop icons and colours the title and time text.
        int filterColor = primaryColor;
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(filterColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(filterColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * statusText is updated even when the title view cannot be found, so instance state and later
     * checks still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private TextView trackTitleView;

    /**
     * Caches the time view, which the progress updater and the blink task also use.
     */
    private void setCurrentTimeText(String value) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    /**
     * When the service connects, the UI is synced and the service is given this playlist if it
     * holds none. If it already holds an equivalent one, the service's instance is adopted so both
     * share the current index. setAutoPlay(false) keeps either step from starting playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's reference; the code checks for null below
            // before handing over the playlist.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist handoff, so it reflects whether the service already holds
            // this playlist.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    // A service found paused on this playlist starts the blink at once.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service playlist is treated like none and is replaced by this
                    // screen's list.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // recycler is assumed set; onCreate creates it before any bind.
                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // A sync requested earlier is honoured now that the service exists.
                    if (pendingPlaylistSync) {
                        playTrack(0);
                        pendingPlaylistSync = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * The blink phase: true means the next tick shows the time text, false means it hides it.
     */
    private boolean blinkOn = false;

    // Toggles the visibility of the current time text.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Same as negating blinkOn.
                blinkOn = !blinkOn ? true : false;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service and reposts itself after 1000 ms while
     * the service is playing, so it stops on its own when playback stops; it posts on the seek bar
     * if one exists, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progressPosition = audioService.getPosition();
                    // Example: position 0 with a seek bar shows its formatted time; -1 sets the
                    // bar to -1 and the text to 0:00.
                    if (progressPosition != -1) {
                        seekBar.setProgress(progressPosition);
                        String curTime = TimeFormatter.format(progressPosition);
                        setCurrentTimeText(curTime);
                    } else {
                        seekBar.setProgress(progressPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String curTime = TimeFormatter.format(position);
                        setCurrentTimeText(curTime);
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // This branch posts on the time view, so it expects that view to be found
                        // already.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the layout, inflates the player controls into their stub, wires the buttons and
        // list, restores saved state, then starts loading or builds the playlist.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192140_activity_title);
        // The stub is replaced by the radio controls layout; setInflatedId with NO_ID lets the
        // inflated views keep their layout ids, which findViewById uses next.
        ViewStub musicControls = ((ViewStub) findViewById(R.id.music_controls));
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler; later code uses it without null checks.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // improve performance if you know that changes in content
        // do not change the size of the RecyclerView
        recycler.setHasFixedSize(true);
        mgr = new LinearLayoutManager(this);
        recycler.setLayoutManager(mgr);
        // Looked up once; -1 means not set.
        if (defaultStationId == -1)
            defaultStationId = StationInfo.getIndex(this);
        boolean handledState = false;
        if (savedInstanceState != null) {
            // We get here to recreate the previous state.

            // Recall whether we're showing track info and whether we're getting
            // track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, including its spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            boolean gettingTrackInfo = pendingTrackInfoItem != null;
            // True when a track info dialog was open or a lookup was pending, which later forces a
            // load with a max age of zero.
            handledState = handledState || showingTrackInfo || gettingTrackInfo;

            // Recall the info for the current track (if any) for future dialog
            // reconstruction.
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text so it shows before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Load the playlist.
        pendingPlaylistSync = false;

        // A running load or expansion is left alone so no duplicate request goes to the manager.
        if (!Radio192140_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio192140_track_types,
                R.array.Radio192140_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;

                boolean haveTrackInfo = showingTrackInfo || handledState;
                // Example: restored track info gives 0; otherwise 24 * 60 * 60 * 1000 = 86,400,000
                // ms, one day, is the age limit passed to the manager.
                long loadMilliseconds = haveTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(loadMilliseconds);
            } else {
                // A list that needs no expansion is built at once from the four resource arrays
                // and shown without waiting for the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                String dir = "Radio192140";
                String prefix = "radio_playlist_687175_236164_192140";
                builder.path = dir + "/" + prefix;
                builder = builder.withResources(this, R.array.Radio192140_track_files, R.array.Radio192140_track_titles, R.array.Radio192140_track_descriptions, R.array.Radio192140_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = this.getClass().getName();
                playlist = builder.build();
                setupTrackList();
            }
        } else {
            // needRefreshAction is recomputed only on a fresh start; after recreation the restored
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192140_track_types,
                    R.array.Radio192140_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running keeps its spinner visible.
            if (Radio192140_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Let the volume keys control music playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is placed in the content ad layout, which the layout must provide.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The display rotation is stored at creation; the field keeps -1 if no display is
            // returned.
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme use the theme's toolbar text colour.
        applyToolbarTheme(-1);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE
     * in the shared AudioActivity preferences with a synchronous commit, and shows the text as a
     * toast; null or empty text, as the menu passes, shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update prefs.
        SharedPreferences prefs =
            getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (repeatModeText != null) {
            if (repeatModeText.length() > 0)
                showToast(repeatModeText);
        }
    }

    /**
     * Sets shuffle on the local playlist and on the service's playlist, which may be the same
     * object, then stores PLAYLIST_MODE and toasts any non-empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String shuffleModeText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }
        // Update prefs.
        SharedPreferences prefs =
            getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (shuffleModeText != null) {
            if (shuffleModeText.length() > 0)
                showToast(shuffleModeText);
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, so setupTrackList can
     * scroll back to it; player state and current index are stored only with a playlist.
     */
    private void savePlaylistPosition() {
        // List position.
        if (mgr != null) {
            int listIndex = mgr.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and track index are only stored with a playlist.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Without a menu item yet, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request so a later menu creation does not start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Marks the row as current, then starts the service's play action for that index. Nothing is
     * sent when the adapter has no item at the index or the service is not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            // Start the service on this device.
            if (audioService != null) {
                // The service gets the whole playlist first so the index in the intent refers to
                // this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so the following updatePlaybackUi looks the view up and sets the title.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    // Binding with the play intent also handles a service that is not bound yet;
                    // the connection callback then updates the UI.
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // Hand the given playlist to the audio service, carrying over the service's
    // current track and playback state when it plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if its item is the same track the service
                    // reports as current.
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
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever it has a playlist, including
                // when the lists are the same object.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int groupId) {
        if (playlist != null) {
            if (playlist.isValidIndex(groupId)) {
                AudioItem item = playlist.getItem(groupId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs cellular service, matching the check in
                // setItemAsRingtone.
                if (ringtoneEnabled && hasCellularService())
                    menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, groupId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts it at the list's current index, or
            // 0 without a playlist, with player type 3 in the intent.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go through the service;
                // otherwise only the list's current index moves and rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; a missing playlist or mode counts
                // as OFF.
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
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        // The item id is the track index set in onCreateTrackContextMenu. -1 goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Write-settings access is asked for first; the storage permission step
                    // follows from handleSavePermission once it is granted.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleSavePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    consumed = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSavePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    consumed = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSavePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    consumed = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // The track text comes from describeTrack; a share intent is
                                // started only when the item is found.
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, StationInfo.getName(this, defaultStationId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    consumed = true;
                    break;
                // The item is stored first because showDialog(3) leads to onPrepareDialog, which
                // reads pendingTrackInfoItem to start the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            boolean live = audioItem.kind.isStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    consumed = true;
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                case 15:
                    playTrack(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                // Group 11 downloads with autoplay, group 12 without; a bound cache service gets
                // the request directly, otherwise an intent to AudioCacheService carries the URI
                // and autoplay flag. Streams and non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    consumed = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Cancelling a download needs the bound cache service; without it nothing is sent.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Deleting a cached file goes to the bound service or, if not bound, through a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Pause and stop act only when the chosen row is the current item of the service's
                // playlist; other rows are ignored.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Resetting clears the cache progress of the row's URI; for the current row
                // playback is reset too. Rows are redrawn only if something changed.
                case 18:
                    if (audioService != null) {
                        boolean changed = false;
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();
                                // Progress is reset by the item's URI through playlist.getUri,
                                // not directly by the row position.
                                if (audioCacheService != null)
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                    changed = true;
                                }
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    consumed = true;
                    break;
                // Unknown groups are offered to the superclass; its answer decides consumed.
                default:
                    // If we don't understand this one, some superclass might.
                    if (super.onContextItemSelected(item))
                        consumed = true;
            }
        } else {
            // An item id of -1 carries no track row, so the whole item goes to the superclass.
            if (super.onContextItemSelected(item))
                consumed = true;
        }
        return consumed;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192140_activity_title);
    }

    /**
     * Example: "Radio".toLowerCase() + "_event" gives "radio_event".
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The item whose info is being looked up; saved as a parcelable so a recreated activity
     * restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running lookup task; cancelled by the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Fills the dialog fields from a stream result and opens dialog 2; the work is posted to the
     * handler, so it runs on the main thread whatever thread the result came from.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // The empty result is recognised by reference; empty or missing results show
                    // only the item title and no stream section.
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        // Example: item title "Radio X" with song "Y" gives "Radio X", two line
                        // separators, then "Y".
                        if (trackResult.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // A non-zero status reads online, zero offline, followed by listener
                        // counts, peak, maximum and bitrate lines.
                        trackInfoShoutcast = (trackResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
                            + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; null gives false, which makes
     * onPrepareDialog skip the network lookup.
     */
    private boolean isNewBadHtml(String badHtmlUrl) {
        return badHtmlUrl != null && !badHtmlUrl.equals(lastBadHtml);
    }

    private int displayRotation = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int baseColor, int textColor) {
        // A base colour of -1 leaves the controls' background as is; the text colour is applied
        // either way, with -1 falling back to the theme.
        if (baseColor != -1) {
            toolbarSwatch = baseColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarSwatch);
        }
        applyToolbarTheme(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked against "material" through the shared ParentChecker.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes false as the third argument to the superclass's menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        boolean result = false;
        // Handled items set result; unhandled ones go to the superclass.
        switch (item.getItemId()) {
            case R.id.share:
                result = true;
                {
                    String shareText = "";
                    // Share the currently playing track.
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        if (nowPlayingText != null) {
                            if (nowPlayingText.length() > 0) {
                                String noTrack = getString(R.string.no_track);
                                if (!nowPlayingText.equals(noTrack)) {
                                    shareText = getString(R.string.listening_to, nowPlayingText);
                                }
                            }
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.showsUri()) {
                                if (shareText.length() > 0)
                                    shareText += " ";
                                shareText += audioItem.uri;
                            }
                        }
                    } else if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            shareText = describeTrack(playlist.getCurrentItem());
                        }
                    }
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, StationInfo.getName(this, defaultStationId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);

                    startActivity(intent);
                }
                break;
            case R.id.stop:
                result = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            // The list position is saved before refreshing so setupTrackList can scroll back after
            // the expansion.
            case R.id.refresh:
                result = true;
                savePlaylistPosition();
                refreshPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Shuffle mode menu items.
            case R.id.shuffle_mode_on:
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;
            // Repeat items are handled only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                    }
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    }
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    }
                }
                break;
            // Shows only a toast.
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case 3: {
                    String msg = getString(R.string.getting_track_info);
                    boolean showIndeterminate = true;
                    ProgressDialog dialog = new ProgressDialog(this);
                    d = dialog;
                    dialog.setMessage(msg);
                    dialog.setIndeterminate(showIndeterminate);
                    DialogInterface.OnCancelListener listener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the lookup and drops the
                                // pending item, so the result does not open the info dialog;
                                // without a task nothing is done.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        };
                    dialog.setOnCancelListener(listener);
                }
                break;
            case 2: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so a recreated activity does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    String value;
                    View heading;
                    View line;
                    View layout = trackInfoView;
                    textView = (TextView) layout.findViewById(R.id.title_text);
                    if (textView != null) {
                        value = trackInfoTitle;
                        // An empty title shows the no-title string instead of a blank line.
                        if (value != null && value.length() > 0) {
                            textView.setText(value);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    heading = layout.findViewById(R.id.artist_heading);
                    line = layout.findViewById(R.id.artist_line);
                    textView = (TextView) layout.findViewById(R.id.artist_text);
                    value = trackInfoArtist;
                    if (value != null && value.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(value);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = layout.findViewById(R.id.album_heading);
                    line = layout.findViewById(R.id.album_line);
                    textView = (TextView) layout.findViewById(R.id.album_text);
                    value = trackInfoAlbum;
                    if (value != null && value.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(value);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = layout.findViewById(R.id.year_heading);
                    line = layout.findViewById(R.id.year_line);
                    textView = (TextView) layout.findViewById(R.id.year_text);
                    value = trackInfoYear;
                    if (value != null && value.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(value);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = layout.findViewById(R.id.shoutcast_heading);
                    line = layout.findViewById(R.id.shoutcast_line);
                    textView = (TextView) layout.findViewById(R.id.shoutcast_text);
                    value = trackInfoShoutcast;
                    if (value != null && value.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(value);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = layout.findViewById(R.id.description_heading);
                    line = layout.findViewById(R.id.description_line);
                    textView = (TextView) layout.findViewById(R.id.description_text);
                    value = trackInfoDescription;
                    if (value != null && value.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(value);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, restoring
                            // trackInfoScrollY once the text has its height.
                            final ScrollView scrollView = (ScrollView) layout.findViewById(R.id.scrollview);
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Streams are queried over the network only when isNewBadHtml returns true;
                // otherwise the dialog opens with an empty result.
                if (audioItem.kind.isStream()) {
                    // Get track info for shoutcast streams.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask.ResultListener shoutcastTaskListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult trackResult) {
                                Radio192140.this.showTrackInfo(audioItem, trackResult);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only the codes -3 and -1 keep the returned text in lastBadHtml.
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                                // Every failed lookup tells of it; the empty result that follows
                                // opens the info dialog.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio192140.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        trackInfoTask = new StreamInfoTask(shoutcastTaskListener);
                        // The URI is the only argument; the listener receives the result or the
                        // error.
                        trackInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    // Shared by the asset and remote lookups; it closes the progress dialog, fills
                    // the fields and opens dialog 2.
                    TrackInfoListener trackTaskListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = audioItem.title;
                            // Without track info the fields are set to empty strings, so no value
                            // from an earlier track is left showing.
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
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Get track info.
                    if (audioItem.isLocalAsset()) {
                        trackInfoTask = new AssetInfoTask(trackTaskListener);
                        AssetFileDescriptor descriptor = null;
                        try {
                            String assetName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null) {
                                if (!"".equals(folder))
                                    assetName = folder + "/" + assetName;
                            }
                            descriptor = getAssets().openFd(assetName);
                            trackInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        CharSequence msg = getString(R.string.failed_to_retrieve_track_info);
                                        Context context = getApplicationContext();
                                        int duration = Toast.LENGTH_LONG;
                                        Toast toast = Toast.makeText(context, msg, duration);
                                        toast.show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither streams nor local assets are looked up by URI.
                        trackInfoTask = new RemoteInfoTask(trackTaskListener);
                        trackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Without a pending item the progress dialog is removed and an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            CharSequence msg = "Program Error: unable to get info about current track.";
                            Context context = getApplicationContext();
                            int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(context, msg, duration);
                            toast.show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // We get here after the user was sent to modify settings,
            // so test the permission again.
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingItemId != -1)) {
                    handleSavePermission(pendingRequestType, pendingItemId);
                }
            } else {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Needs mounted external storage, a playlist, a valid row and a non-stream item; ringtones
     * also need cellular service. The work goes to SetRingtoneService with the item, the playlist
     * folder and the ringtone type, and each failure shows its own toast.
     */
    private void setItemAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            if (playlist != null) {
                String folder = playlist.folder;
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSet = true;
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            canSet = hasCellularService();
                            if (!canSet) {
                                Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        if (canSet) {
                            // Have the SetRingtoneService set the item as the ringtone type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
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

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on each start so a changed preference takes effect.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            // The bind intent carries player type 3; BIND_AUTO_CREATE creates the service if
            // needed.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Hook up a receiver for notification broadcasts for the service.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);

        }
        if (setRingtoneReceiver == null) {
            // Hook up a receiver for notification broadcasts for the service.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);

        }
        if (playlistManagerReceiver == null) {
            // Hook up a receiver for notification broadcasts for the service.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192140.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);

        }
        // Runs before the service connects on a fresh start, in which case it does nothing.
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If a track info dialog operation is in progress, save the
        // current track item so we can restart the operation when the
        // activity is recreated.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is read from the live view so a recreated dialog returns to
                // it.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the list position even if the activity does not come back through
        // onStop.
        savePlaylistPosition();
        retainedInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio192140_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the current playlist unless it is already being saved or expanded.
            if (!Radio192140_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            // cancel(true) lets the task's loop stop at its next isCancelled check.
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Both flags are reset so the next onStart binds again.
            serviceBindRequested = false;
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
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (blinkTask != null)
            blinkTask.stop();
        // View references are cleared so they are looked up afresh on return.
        trackTitleView = null;
        seekBar = null;
        // Also clears the deferred spinner request.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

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
}
