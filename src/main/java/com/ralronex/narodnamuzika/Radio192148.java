/*
 * An Android activity that lists a radio playlist in a RecyclerView, runs play, pause and stop
 * controls, and drives playback through a bound AudioService using both direct calls and service
 * intents. The playlist is either built at once from resource arrays in onCreate, or loaded or
 * expanded by the Radio192148_PlaylistManager service. That service hands the result back through
 * its static current-playlist slot and a broadcast caught by PlaylistManagerReceiver.
 * AudioServiceReceiver turns playback broadcasts into title, time, seek bar and button updates,
 * but only while the service holds a playlist matching this activity's playlist field. onStart
 * binds the player service and registers the receivers, and onStop saves, unbinds and unregisters,
 * so every UI update depends on that window. Ringtone requests, the track-info dialogs and the
 * refresh spinner keep their progress in fields that outlive dialogs, permission prompts and
 * activity recreation.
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
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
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
 * The activity is its own click listener for the control buttons, and the PlaylistAdapter calls it
 * back for row taps and for building each row's context menu.
 */
@SuppressWarnings("deprecation")
public class Radio192148 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Ids passed to showDialog. DIALOG_GET_TRACK_INFO is an indeterminate progress dialog whose
     * onPrepareDialog starts the info lookup, and DIALOG_TRACK_INFO then shows the gathered
     * fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Background pass that brings the cache service's per-track entries in line with the files on
     * disk and the player's live state. It returns a Boolean telling onPostExecute whether the
     * list must be redrawn. It reads the activity's playlist, audioService and cacheService fields
     * from the worker thread, and skips all work when the playlist or the cache service is
     * missing.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Strong reference to the owning activity. Each field is read through it on every
         * iteration, so a service that becomes null mid-run is seen at the next check.
         */
        Radio192148 activity;

        public CacheUpdateTask(Radio192148 act) {
            activity = act;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Set to true whenever any cache entry is rewritten. It stays false when nothing
            // changed, which lets onPostExecute skip the adapter refresh.
            boolean updateNeeded = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // When caching is disabled, fileExists below is forced to false, so every entry
                // marked as downloaded is reset to not downloaded.
                boolean checkFileExistence = CacheSettings.isCacheEnabled();
                boolean retryFailedDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item counts only when the service is playing this very playlist.
                    // Otherwise the loop compares each track against AudioItem.empty() as a
                    // placeholder current item.
                    boolean activePlaylistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = activePlaylistIsCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel(true) ends the
                    // scan between tracks and not in the middle of one.
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisItemIsCurrent = item.isSameAs(currentItem);
                            boolean cacheHasItem = activity.cacheService.hasItem(uri);
                            if (cacheHasItem) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // The conditions short-circuit in order, so a null or empty
                                    // uri, or a disabled cache, counts as a missing file without
                                    // touching the file system.
                                    boolean fileExists = checkFileExistence && (activity.cacheService != null) &&
                                            (uri != null) && (uri.length() > 0) &&
                                            new File(activity.cacheService.getPath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateNeeded = true;
                                    }
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Entries still QUEUED get a new download request only when
                                // auto-download is on, and only for downloadable tracks that are
                                // not live streams.
                                if (retryFailedDownloads && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING) ||
                                        (cacheStatus == CacheItem.CacheState.STREAMING)) {
                                    if (!activePlaylistIsCurrent || !thisItemIsCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }

                            // Only the service's current track receives a live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other player
                            // state, nothing is written for it here.
                            if (activePlaylistIsCurrent && thisItemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateNeeded = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateNeeded = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded-file check runs, because there
                    // is no current item to mark.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean cacheHasItem = activity.cacheService.hasItem(uri);
                            if (cacheHasItem) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = checkFileExistence && (activity.cacheService != null) &&
                                            (uri != null) && (uri.length() > 0) &&
                                            new File(activity.cacheService.getPath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed for the raw AsyncTask signature; onPostExecute unboxes it again.
            Boolean result = new Boolean(updateNeeded);
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. The list is redrawn only if the task was not cancelled,
            // something changed and the RecyclerView exists.
            Boolean updateNeeded = (Boolean)result;
            if (!isCancelled() && updateNeeded && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Do nothing
        }

    }

    /**
     * Player broadcast handler, registered in onStart and unregistered in onStop. Every action is
     * ignored unless the service's playlist matches this activity's playlist, so a service playing
     * another list cannot change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra(
                            "com.ralronex.narodnamuzika.extra.STATE");
                    int playerType = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The state extra must hold the exact name of a PlaybackState constant.
                    // Enum.valueOf throws for any other string and for a null extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing: the title is refreshed from the service, the pause button is
                        // shown, blinking stops with the time left visible, and the position is
                        // reset to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // Playing: updatePlayerUi refreshes the time and restarts the one-second
                        // progress polling, and any pause blinking is cancelled.
                        case Playing: {
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused: the pause button gives way to play, and the time display starts
                        // flashing through blinkTimer.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        case Stopped: {
                            // onStop drops the seek bar reference, so it is looked up again here
                            // before it is reset to zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared after a stop unless it already shows the
                            // no-track text, so that placeholder is kept.
                            if ((statusText != null) && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }
                    // Each state change redraws the rows so their per-track indicators follow the
                    // player. This call expects trackList to be set, as onCreate does.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra(
                                "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no-track string. A non-empty text that
                    // arrives while the service is stopped is replaced by an empty title, unless
                    // the title already reads no-track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // An error message from the player replaces the track title. A broadcast
                    // without the message extra is ignored.
                    String statusMessage = intent.getStringExtra(
                            "com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (statusMessage != null) {
                        setTrackTitle(statusMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles results from Radio192148_PlaylistManager. The manager hands over the playlist object
     * through its static getCurrentPlaylist slot, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // held no playlist or one matching the old list. Only in that case is the new list
                // pushed to the service.
                boolean syncService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // Repeat is always forced off and shuffle set to the current mode on every load,
                // whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist extPlaylist = Radio192148_PlaylistManager.getCurrentPlaylist();
                if (extPlaylist != null) {
                    playlist = extPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters. syncServicePlaylist copies the service's current index
                    // and state into the new list, updateTrackList rebinds the adapter to it, and
                    // savePlaylist writes it back with the modes that were just forced.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    // After a reload while the service is paused on this playlist, the time
                    // display resumes blinking.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was usable, so the list is rebuilt from resources.
                startPlaylistExpansion();
            } else if ("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, but without saving here, because the expand intent
                // already asks the manager to save afterwards. Either way the refresh spinner is
                // hidden, even when no playlist came back.
                boolean syncService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist extPlaylist = Radio192148_PlaylistManager.getCurrentPlaylist();
                if (extPlaylist != null) {
                    playlist = extPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only ERROR_EXPANDING changes the UI, by stopping the refresh spinner. The
                    // status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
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
     * -1 means the station index has not been looked up yet. onCreate fills it from StationInfo,
     * and the share actions use it for the station name.
     */
    int localeId = -1;
    private Radio192148.AudioServiceReceiver audioServiceReceiver;
    private Radio192148.SetRingtoneReceiver ringtoneReceiver;
    private Radio192148.PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    /**
     * serviceBound holds from onServiceConnected until onStop or a disconnect. serviceBinding
     * marks a bind in flight, so onStart does not issue a second bindService before the first
     * connects.
     */
    private boolean serviceBound, serviceBinding, cacheBound;
    /**
     * Gates for the context-menu entries and their handlers. With these starting values, only the
     * share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Carry a ringtone request (code 1 to 3, and a row index) across the permission dialog, the
     * system permission prompt and the write-settings screen. -1 in either means no request is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private CacheUpdateTask cacheTask;
    TrackInfoTask trackInfoTask;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;

    /**
     * Fallback tint until applyToolbarColors resolves a real text color from the theme or from the
     * toolbar swatch.
     */
    @ColorInt
    private int toolbarTextColor = -536870913;
    @ColorInt
    private int accentColor = -536870913;
    @ColorInt
    private int toolbarColor;

    /**
     * pendingAutoPlay asks for track 0 to start once both playlist and service are ready, and is
     * cleared once acted on. playlistExpandable means the list comes from the manager. needRefresh
     * keeps the refresh menu item. showRefreshProgress remembers a spinner request made before the
     * menu existed.
     */
    private boolean pendingAutoPlay, playlistExpandable, needRefresh, showRefreshProgress;
    /**
     * Track-info dialog state. These fields are written into the saved-instance bundle and read
     * back in onCreate, so the dialog can be rebuilt with the same text and scroll offset after
     * recreation.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    /**
     * Uri of the last stream whose info request failed with an HTTP or no-status error. isNewHtml
     * compares against it so the same failing uri is not queried again. It is volatile because
     * StreamInfoTask's error callback writes it.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    String trackInfoTitle, trackInfoYear, trackInfoArtist, trackInfoAlbum, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Set only in onCreateOptionsMenu, and only when refresh is needed. While it is null, spinner
     * requests are stored in showRefreshProgress.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private CacheListener cacheRequest;

    /**
     * View references are looked up lazily on first use. onStop nulls trackTitleView and seekBar,
     * and updatePlayerUi refreshes the title only while trackTitleView is null.
     */
    private TextView currentTimeView, trackTitleView;
    private String statusText;

    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Each run flips the time view between visible and invisible. The first run after start makes
     * it invisible, because blinkOn starts false.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Flipped by every blink run. Neither start nor stop resets it, so each blinking phase
     * continues from the phase where the last one ended.
     */
    private boolean blinkOn = false;

    /**
     * Builds the share text for one track as "title (artist, album, year)", leaving out unset
     * parts, then adds the uri when the item shows it, and wraps everything in the listening_to
     * string. For example, title "Song", artist "A", no album and year "1999" gives "Song (A,
     * 1999)". A track without a title uses its uri alone, and a null item wraps an empty string.
     */
    @NonNull
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistIsSet = (artist != null) && (artist.length() > 0);
                boolean albumIsSet = (album != null) && (album.length() > 0);
                boolean yearIsSet = (year != null) && (year.length() > 0);
                if (artistIsSet || albumIsSet || yearIsSet) {
                    // Only the fields that are set are joined with ", ". If none of artist, album
                    // and year is set, no parentheses are added.
                    nowPlayingText += " (";
                    if (artistIsSet) {
                        nowPlayingText += artist;
                        if (albumIsSet) {
                            nowPlayingText += ", " + album;
                        }
                        if (yearIsSet) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (albumIsSet) {
                        nowPlayingText += album;
                        if (yearIsSet) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (yearIsSet) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // showsUri items get their uri appended after a space. A track with no title skips
                // this step because the else branch already used the uri.
                if (item.showsUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        String msg = getString(R.string.listening_to, nowPlayingText);
        return msg;
    }

    /**
     * The ringtone type is chosen by request code: 1 is ringtone, 2 is notification, 3 is alarm.
     * trackIndex is kept in pendingTrackIndex so the permission result can finish the job.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Stored before the permission check so the rationale dialog, onRequestPermissionsResult
        // and onActivityResult can all finish the same request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation dialog runs first. Its OK
            // button requests the permission with pendingRequestCode, so the result arrives under
            // the same code 1 to 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio192148.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Declining or dismissing drops the pending request, so a later
                                // permission result or settings return cannot set a ringtone by
                                // surprise.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Direct request without a rationale. onRequestPermissionsResult maps the same
                // code back to a ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the job runs at once. A code other than 1 to 3 does
            // nothing, but the pending values are still cleared.
            switch (requestCode) {
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored JSON playlist. The argument is sent as the
     * MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long minAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.action.LOAD", null,
                this, Radio192148_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192148_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMillis);
        startService(intent);
    }

    /**
     * Turns a stream lookup result into the dialog fields and swaps the progress dialog for the
     * info dialog. The StreamInfoTask listener calls it, so the UI work is posted through handler.
     * The task and pending item are cleared first, so onSaveInstanceState no longer stores a
     * lookup in progress.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // A non-null result that is not the shared empty instance (compared by
                    // reference) adds the song title under the item title, separated by two line
                    // breaks, plus listener and bitrate lines. Otherwise only the item's title and
                    // description are shown.
                    if ((result != null) && (result != TrackResult.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        // A non-zero status selects the online label, and zero the offline one.
                        // Listener counts and bitrate follow, each on its own line.
                        trackInfoShoutcast = (result.status != 0)
                                ? getString(R.string.metadata_status_online) + lineSep
                                : getString(R.string.metadata_status_offline) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoDescription = item.description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                    }
                    // Scroll resets to the top for a newly fetched track. Only a restore from a
                    // saved state keeps an older offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio192148.this.showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and also to the service's playlist, which can
     * be a different object with the same tracks. It then stores the mode under PLAYLIST_MODE in
     * the shared AudioActivity preferences. A null or empty message skips the toast, which the
     * menu actions rely on to change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist extPlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (extPlaylist != null) {
            extPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the local list directly, and is
     * stored under REPEAT_MODE. As with shuffle, a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart through the which argument. The
     * cancel listener covers back-press and outside-touch dismissals, which the button listener
     * never sees.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this activity's
     * playlist. Otherwise the play button shows, even while the service plays a different list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri other than the last one that failed. A null uri is never treated
     * as new.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * A single Toast is created once and reused, so a new message replaces the text of that same
     * toast. Null or empty messages are dropped.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Explains why system write-settings access is needed, then opens the system screen for this
     * package with request code 50. The positive branch returns without clearing the pending
     * values, so onActivityResult can resume the ringtone request. Every other outcome clears
     * them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a playlist to the service and keeps the service's position when the lists hold the
     * same tracks. If the service has a different object that matches, the current index is taken
     * from the service's index when its item is the service's current item. Failing that, the
     * current item is found in the new list by item and then by uri, for example at index 5. A
     * service holding an unrelated playlist keeps it: the method returns without calling
     * setPlaylist.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service already holds this very object, index matching is skipped and
                // only the playback state is copied.
                if (!serviceList.isSameObject(this.playlist)) {
                    if (serviceList.matches(playlist)) {
                        int serviceIndex = serviceList.getCurrentIndex();
                        int userIndex = -1;
                        AudioItem serviceItem;
                        AudioItem userItem;
                        if ((serviceIndex != -1) &&
                                AudioItem.sameTrack(serviceItem = serviceList.getItem(serviceIndex),
                                        userItem = audioService.getCurrentItem())) {
                            userIndex = serviceIndex;
                        } else {
                            userItem = audioService.getCurrentItem();
                            if (userItem != null) {
                                userIndex = playlist.indexOf(userItem);
                                if (userIndex == -1) {
                                    userIndex = playlist.indexOfUri(userItem.uri);
                                }
                            }
                        }
                        if (playlist.isValidIndex(userIndex)) {
                            playlist.setCurrentIndex(userIndex);
                        }
                    } else {
                        return;
                    }
                }
                // The list takes the player's live state, so rows and the saved playerState agree
                // with the service.
                AudioService.PlaybackState state = audioService.getState();
                playlist.playbackState = state;
            }
            // Also reached when the service has no playlist, which hands the list over directly.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks the conditions for using a track as a system sound, then hands the job to
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
     * failed check ends in a long toast: storage not mounted, no playlist, invalid index or live
     * stream. ringtoneTypeName builds the toast text, so type must be one of the three
     * RingtoneManager constants it knows.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Playlist translator = this.playlist;
            if (translator != null) {
                AudioItem item = translator.isValidIndex(trackIndex)
                        ? translator.getItem(trackIndex)
                        : null;

                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Devices without a phone radio cannot take a ringtone, so only that type
                        // stops here. Notification and alarm sounds fall through to the service.
                        if (!hasPhoneRadio()) {

                            switch (type) {
                                case RingtoneManager.TYPE_RINGTONE: {
                                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                case RingtoneManager.TYPE_NOTIFICATION:
                                case RingtoneManager.TYPE_ALARM:
                                default: {
                                    break;
                                }
                            }
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", translator.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Lazily binds the time label. If the layout has no such view, the text is dropped.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Colors the control icons and the title and time text. A textColor of -1 means no swatch
     * color was supplied, so the text color comes from the toolbar_theme attribute when the theme
     * defines one. accentColor starts as the text color and is replaced by the theme's accent when
     * that theme exists.
     */
    private void applyToolbarColors(@ColorInt int textColor) {
        if (textColor != -1) {
            toolbarTextColor = textColor;
        } else {
            int tId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (tId != 0) {
                Context pId = ThemeUtils.getThemedContext(this, tId);
                toolbarTextColor = ThemeUtils.getTextColor(pId);
            }
        }

        accentColor = toolbarTextColor;
        int tId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (tId != 0) {
            Context pId = ThemeUtils.getThemedContext(this, tId);
            accentColor = ThemeUtils.getAccentColor(pId, toolbarTextColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts one track through the service. It moves the local cursor, gives the service this
     * playlist, and sends the play action with TRACK_INDEX. Clearing trackTitleView makes the next
     * updatePlayerUi fetch the new title. If not bound yet, the same intent is used to bind, and
     * onServiceConnected refreshes the UI. If the adapter is missing or has no item at that index,
     * only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(trackIndex)
                : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192148_activity_title);
    }

    /**
     * statusText keeps the shown title for the no-track comparisons and for the saved state, even
     * when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Gives the user-facing name of a RingtoneManager type. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, so every caller must pass one of
     * those three.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A skeleton playlist with
     * path, shuffle mode, repeat OFF and owner class is placed in the manager's static slot before
     * the service starts, so the manager can fill it. The result comes back as PLAYLIST_EXPANDED
     * or ERROR, and the manager is asked to save after expanding. The refresh spinner starts now,
     * or later if the menu is not ready yet.
     */
    private void startPlaylistExpansion() {
        Intent svc = new Intent("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192148_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192148/radio_playlist_687175_236164_192148";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Playlist p = expander.build();
        Radio192148_PlaylistManager.setCurrentPlaylist(p);
        svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192148_track_files);
        svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192148_track_titles);
        svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192148_track_descriptions);
        svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192148_track_types);
        svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192148_playlist.json");
        svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        showRefreshAction();
    }

    /**
     * Binds the playlist to the RecyclerView: a PlaylistAdapter is created the first time, and
     * later calls only swap its playlist. It then scrolls to the row saved under listIndex by
     * savePlaylistPosition.
     */
    private void updateTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(
                        this, this, (PlaylistAdapter.TrackContextMenuListener)this,
                        playlist, R.layout.audio_list_row_radio192148);
                trackList.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            // Autoplay starts track 0 only if the service is stopped, or is paused on another
            // playlist. If the service is playing anything, or is paused on this list, it is left
            // alone. The flag is cleared either way, so autoplay is tried at most once.
            if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (!(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))) {
                } else {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public void onTrackSelected(int itemPosition) {
        if (itemPosition >= 0) {
            playTrack(itemPosition);
            String eventName = getAnalyticsEventName();
            String screenName = getActivityTitleForAnalytics();
        }
    }

    /**
     * The shuffle mode comes from the local playlist first, then from the service, and is
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Stores the first fully visible row, with 0 when none is fully visible, so updateTrackList
     * can scroll back to it. It also stores the playlist's playback state and current index in the
     * activity's private preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        editor.putString("playerState", playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The activity treats the player as its own only when it is bound and its playlist matches
     * this one by content. Most UI and broadcast paths are gated on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so the check always passes
     * there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager is treated as having a radio. Only PHONE_TYPE_NONE counts as a
     * device without one.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * If the refresh item is not created yet, the request is stored. onCreateOptionsMenu replays
     * it once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * Collapses the spinner when present, and always clears any deferred request so it is not
     * replayed later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Syncs the title, time and buttons with the service, but only while it plays this playlist.
     * The title is fetched only when trackTitleView is null. While playing, the progress poller is
     * removed and posted again one second later, which keeps at most one pending run.
     */
    private void updatePlayerUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            boolean streamPrepared = audioService.hasTrack();
            if (streamPrepared) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeIndex = audioService.getPosition();
                // A position of -1 means the player has none, shown as "0:00".
                if (timeIndex != -1) {
                    setCurrentTime(TimeFormatter.format(timeIndex));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks it to write the
     * JSON file. Completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.action.SAVE", null,
                this, Radio192148_PlaylistManager.class);
        svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192148_playlist.json");
        Radio192148_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuAction(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Runs a toolbar action and returns whether it was fully handled. The shuffle items return
     * false even after changing the mode, so super.onOptionsItemSelected sees them too. The repeat
     * items count as handled only when a playlist exists.
     */
    private boolean handleMenuAction(final MenuItem item) {
        boolean complete = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so the list can return to it after the
                // expanded playlist is rebound.
                savePlaylistPosition();
                startPlaylistExpansion();
                String eventName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                complete = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                complete = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                complete = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    complete = true;
                    break;
                }
                complete = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    complete = true;
                    break;
                }
                complete = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    complete = true;
                    break;
                }
                complete = false;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text, with the no-track text
                // excluded, followed by the current item's uri when it shows one. Without a loaded
                // track, the local playlist's current item is used. If both yield nothing, the
                // station name is wrapped in listening_to.
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if ((s != null) && (s.length() > 0) && (!s.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, s);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem nowItem = playlist.getCurrentItem();
                        shareText = getNowPlayingText(nowItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationInfo.getName(this, localeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                complete = true;
                break;
            }
            default: {
                complete = false;
                break;
            }
        }
        return complete;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control-button handler. Play hands this playlist to the service and starts the current
     * index, or 0 without a playlist. Previous and next go through the service only when it plays
     * this playlist. Otherwise they move the local cursor and redraw the rows, or show a toast
     * when no playlist exists.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vId = v.getId();
            if (vId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            } else if (vId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vId == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (vId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
                // or mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, and gets the playlist
     * in one of three ways. While the manager is busy, the activity waits for its broadcast. An
     * expandable list is loaded from storage. Any other list is built at once from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setToolbarTitle(R.string.Radio192148_activity_title);
        ViewStub ctlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (ctlsStub != null) {
            ctlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout. If inflation returns
            // null, the stub is hidden.
            ctlsStub.setInflatedId(ViewStub.NO_ID);
            View ctlsView = ctlsStub.inflate();
            if (ctlsView != null) {
            } else {
                ctlsStub.setVisibility(View.GONE);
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

        // trackList must exist in the layout: several later paths call getAdapter on it without a
        // null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        boolean pendingTrackInfo = false;
        if (localeId == -1) {
            localeId = StationInfo.getIndex(this);
        }
        // Restores what onSaveInstanceState wrote. A saved pending track item means a track-info
        // lookup was running and will be restarted.
        if (inState != null) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            lastBadHtml = inState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) inState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
            statusText = inState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = inState.getBoolean("StartProgressWhenActionReady");
            needRefresh = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoPlay = false;

        if (!Radio192148_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192148_track_types, R.array.Radio192148_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A stored playlist up to a day old is accepted normally. While a track-info
                // dialog is showing or pending, 0 is passed instead.
                long minAgeMillis = (!showingTrackInfo && !pendingTrackInfo)
                        ? DateUtils.DAY_IN_MILLIS
                        : 0;
                loadPlaylist(minAgeMillis);
            } else {
                // A list that does not need expansion is built right away from the four resource
                // arrays, with the current shuffle mode and repeat OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192148/radio_playlist_687175_236164_192148";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio192148_track_files,
                        R.array.Radio192148_track_titles,
                        R.array.Radio192148_track_descriptions,
                        R.array.Radio192148_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                updateTrackList();
            }
        } else {
            // While the manager is busy, the flags come from the resource arrays on a fresh start
            // and from the bundle on recreation. The spinner is shown again only during an
            // expansion.
            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192148_track_types,
                        R.array.Radio192148_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio192148_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no swatch color is known yet, so the theme's text color is used until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Called with colors taken from the toolbar. A background of -1 leaves the control bar as it
     * is, while the text color is always passed on.
     */
    @Override
    protected void onToolbarSwatchReady(@ColorInt int bgColor, @ColorInt int txtColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(txtColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen opened with code 50. If access was granted, the
        // pending ringtone request continues and may now ask for storage permission. Otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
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
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    /**
     * Shared by every instance of this activity, because it is static.
     */
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registers for all five player broadcasts with the DEFAULT category. onStart stores the
     * receiver, and onStop unregisters it.
     */
    private AudioServiceReceiver createAudioServiceReceiver() {
        IntentFilter filter = new IntentFilter(
                "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
        filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
        filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
        filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        AudioServiceReceiver receiver = new AudioServiceReceiver();
        if (receiver != null) {
            registerReceiver(receiver, filter);
        }
        return receiver;
    }

    /**
     * Polls the service once a second while it plays and mirrors the position on the seek bar,
     * when bound, and on the time label. It posts itself again only while playing, so pausing or
     * stopping ends the loop. onStop removes it from both views.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeIndex = audioService.getPosition();
                    if (timeIndex != -1) {
                        seekBar.setProgress(timeIndex);
                        setCurrentTime(TimeFormatter.format(timeIndex));
                    } else {
                        seekBar.setProgress(timeIndex);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int timeIndex = audioService.getPosition();
                    if (timeIndex != -1) {
                        setCurrentTime(TimeFormatter.format(timeIndex));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted from worker-thread
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the play mode, binds the player service unless bound or binding, registers the three
     * receivers if not already registered, and refreshes the controls. The receivers are in place
     * before the activity is visible, and onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            audioServiceReceiver = createAudioServiceReceiver();
        }

        if (ringtoneReceiver == null) {
            ringtoneReceiver = createSetRingtoneReceiver();
        }

        if (playlistReceiver == null) {
            playlistReceiver = createPlaylistReceiver();
        }

        updatePlayerUi();
    }

    /**
     * Registers for the manager's five result broadcasts, including PLAYLIST_SAVED.
     */
    private Radio192148.PlaylistManagerReceiver createPlaylistReceiver() {
        IntentFilter filter = new IntentFilter(
                "com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Radio192148.PlaylistManagerReceiver receiver = new Radio192148.PlaylistManagerReceiver();
        if (receiver != null) {
            registerReceiver(receiver, filter);
        }
        return receiver;
    }

    /**
     * Registers for SetRingtoneService's success and error broadcasts.
     */
    private Radio192148.SetRingtoneReceiver createSetRingtoneReceiver() {
        IntentFilter filter = new IntentFilter(
                "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Radio192148.SetRingtoneReceiver receiver = new Radio192148.SetRingtoneReceiver();
        if (receiver != null) {
            registerReceiver(receiver, filter);
        }
        return receiver;
    }

    /**
     * Connection to the cache service. On connect it takes the service out of the binder's
     * reference and opens this activity's cache data file. On disconnect it clears the bound flag
     * and the cache listener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.openFile("Radio192148_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRequest = null;
        }
    };


    /**
     * Connection to the player service. Once connected it refreshes the UI and resumes blinking if
     * the player is paused on this playlist.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    audioService =
                            (AudioService) ((ServiceBinder) service).serviceReference.get();
                    serviceBound = true;
                    updatePlayerUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    if ((playlist != null) && (audioService != null)) {
                        Playlist svcList = audioService.getPlaylist();
                        // An empty or missing service playlist receives this activity's list, with
                        // autoplay off.
                        if ((svcList == null) || (svcList.size() == 0)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        } else if (playlist.matches(svcList)) {
                            PlaylistAdapter adapter;
                            playlist = svcList;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            adapter = (PlaylistAdapter) trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcList);
                            }
                        }
                        // A deferred autoplay request starts track 0 here, once both the playlist
                        // and the service exist.
                        if (pendingAutoPlay) {
                            playTrack(0);
                            pendingAutoPlay = false;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    serviceBound = false;
                }
            };

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cache task is cancelled, the service unbound, and the receivers unregistered.
     * Polling and blinking stop, and the title and seek bar references are dropped so they are
     * looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio192148_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Hidden, the time stops updating; onServiceConnected starts it again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        hideRefreshAction();
    }

    /**
     * Cancels any running track-info lookup, so its callback finds no pending item and no service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Builds the two dialogs. The track-info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill. OK and cancel clear showingTrackInfo so the dialog is not restored
     * after recreation. Cancelling the progress dialog cancels the running lookup and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder bldr = new AlertDialog.Builder(this);
                bldr.setTitle(R.string.audio_context_menu_track_info);
                bldr.setView(trackInfoView);
                bldr.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                bldr.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = bldr.create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs on each showDialog call. For the info dialog, each optional section (heading, divider
     * and text) is hidden when its field is empty. For the progress dialog, this is where the
     * lookup for pendingTrackItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title placeholder.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // description text has been laid out.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Streams get a StreamInfoTask, except for the uri that last failed, which shows the
            // item's own fields at once. Local assets are read through AssetInfoTask, and any
            // other file through RemoteInfoTask.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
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
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(Radio192148.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Closes the progress dialog before showing the info dialog. A null
                            // result still shows the item's title and description, with empty tags.
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
                            pendingTrackItem = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String audioFolder = (playlist != null ? playlist.folder : null);
                            // The playlist folder becomes a prefix of the asset path. For example,
                            // folder "music" and uri "a.mp3" open "music/a.mp3". A null or empty
                            // folder leaves the uri as it is.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetName = audioFolder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Fall back to the details the item itself carries.
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // No pending item, as after the lookup was cancelled. The progress dialog is
                // removed in a posted runnable because this call is still preparing it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * For an expandable playlist, the manager's stored status decides the step on return. EXPANDED
     * expands again, SAVED reloads a stored list up to a day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus pStatus = Radio192148_PlaylistManager.readStatus(this);
            if (pStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (pStatus == PlaylistStatus.SAVED) {
                long minAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(minAgeMillis);
            }
        }
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission and map to ringtone, notification and
     * alarm. A denied or empty result does nothing. Other codes go to the superclass, and the
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the dialog, lookup and refresh state that onCreate reads back. The key names must
     * match there. The description scroll offset is read from the live view only while the dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the options menu. Share is forced into the toolbar as an icon. The refresh item is
     * kept only when the playlist can be refreshed, and a spinner requested before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, current track and player state each time the activity leaves
        // the foreground.
        savePlaylistPosition();
        configChanging = false;
    }

    /**
     * Set true when the activity is retained across a configuration change; onPause sets it back
     * to false.
     */
    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Row context-menu actions. The item id holds the row position, as added by
     * onCreateTrackContextMenu, and the group id picks the action. Groups 1 to 3 set a system
     * sound, first asking for write-settings access when it is missing. Group 4 shares the track
     * and group 6 opens track info. The other groups download, cancel, delete, play, pause, stop
     * or reset a track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int pos = item.getItemId();
        if (pos != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        AudioItem track = null;
                        if (playlist != null) {
                            track = playlist.getItem(pos);
                            if (track != null) {
                                String nowPlayingText = getNowPlayingText(track);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, StationInfo.getName(this, localeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(pos);
                        if (item1 != null) {
                            item1.kind.isStream();
                            pendingTrackItem = item1;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Group 11 downloads with autoplay, group 12 without. Both go through the bound
                // cache service when one exists, or else start AudioCacheService with the uri and
                // the autoplay flag. Live streams and tracks that are not downloadable are
                // skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(pos);
                        if ((item1 != null) && item1.isDownloadable() && !item1.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item1.uri, false, true);
                            } else {
                                Intent svc = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                svc.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(svc);
                            }
                            String eventName = getAnalyticsEventName();
                            String screenName = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(pos);
                        if ((item1 != null) && item1.isDownloadable() && !item1.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item1.uri, false, false);
                            } else {
                                Intent svc = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                svc.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(svc);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem delItem = playlist.getItem(pos);
                        if (delItem != null) {
                            cacheService.cancelDownload(delItem.uri);
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem delItem = playlist.getItem(pos);
                        if (delItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(delItem.uri);
                            } else {
                                Intent svc = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", delItem.uri);
                                startService(svc);
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(pos);
                    String eventName = getAnalyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(pos);
                    String eventName = getAnalyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause, stop and reset act only on the row that is the current track of the
                    // service's playlist, and only when that playlist matches this one.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        boolean isPlaying = ((isCurrent) && playlist.isCurrent(pos));
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        boolean isPlaying = ((isCurrent) && playlist.isCurrent(pos));
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        boolean isPlaying = ((isCurrent) && playlist.isCurrent(pos));
                        boolean changed = false;
                        // Reset rewinds the playing track and sets its saved cache progress to
                        // zero. For a row that is not playing, only the cache progress is reset,
                        // and the rows are redrawn when anything changed.
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            changed = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds a row's context menu, with the row position as each item's id and the action as its
     * group. Track info appears only for a non-null item, and the ringtone entry only on devices
     * with a phone radio. Invalid positions and a missing playlist give an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasPhoneRadio()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

}
