/*
 * Shows a radio station's playlist in a RecyclerView and drives playback by binding to
 * AudioService and sending it play, pause, stop, previous and next intents. The playlist is built
 * at once from resource arrays, or loaded and expanded by the Radio192037_PlaylistManager service,
 * whose broadcasts PlaylistManagerReceiver turns into a playlist that mergePlaylists reconciles
 * with the service's. onStart binds the service and registers receivers, and onStop saves, unbinds
 * and unregisters them, so AudioServiceReceiver updates title, time and buttons only while
 * started. The track context menu leads to track-info dialogs filled by background tasks, cache
 * requests, sharing and ringtone setting behind permission checks.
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
 * Acts as its own click listener for the playback buttons and as the adapter's track-click and
 * context-menu listener; refreshPlaylistView passes this activity for all three roles when it
 * creates the PlaylistAdapter.
 */
public class Radio192037 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * Keys in this activity's private preferences (getPreferences): savePlaybackState writes the
     * list scroll position, the playback state name and the current index, and refreshPlaylistView
     * reads the scroll position back, defaulting to 0.
     */
    private static final String SELECTED_LIST_INDEX  = "listIndex";
    private static final String SELECTED_TRACK_INDEX = "currentTrack";
    private static final String PLAYER_STATE_NAME    = "playerState";
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the framework asks for a non-configuration instance during a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainingInstance;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * Pending ringtone request: the type (1 ringtone, 2 notification, 3 alarm) and the playlist
     * index waiting on a permission dialog or the write-settings screen; -1 in either means
     * nothing is pending. Declines, cancels and completions reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex  = -1;
    /**
     * Obtained from the binder's serviceReference when the connection arrives; null before then
     * and after onDestroy, so uses check it first.
     */
    private AudioService audioService;
    private PlayerMode    playerType            = PlayerMode.STREAM;
    private AudioServiceReceiver audioReceiver;
    private Playlist              playlist;
    private CacheListener         playlistLoader;
    private AudioCacheService     cacheService;
    @SuppressWarnings("unused") private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast            toast                  = null;
    /**
     * Replaced by applyThemeColors once the toolbar theme or swatch supplies a text color; the
     * accent color is derived from the text color.
     */
    private int toolbarTextColor                    = -536870913;
    private int toolbarAccentColor                  = -536870913;
    /**
     * serviceBinding is raised as soon as bindService is called and serviceBound when the
     * connection arrives; onStart binds only when both are false, so a start that comes before the
     * connection does not bind a second time. onStop clears both after unbinding.
     */
    private boolean serviceBound                    = false;
    private boolean serviceBinding                  = false;
    /**
     * Gate the ringtone, notification sound, alarm sound and share entries, both when the context
     * menu is built and again when one of its items is chosen.
     */
    private boolean ringtoneAllowed                 = false;
    private boolean notificationAllowed             = false;
    private boolean alarmAllowed                    = false;
    private boolean shareAllowed                    = true;
    private boolean showShareAction                 = true;
    private TextView trackTitleView;
    /**
     * When set, the next service connection or playlist refresh starts track 0 and clears the
     * flag.
     */
    private boolean  needsRefresh;
    private boolean blinkVisible                    = false;
    /**
     * Each tick flips blinkVisible and shows or hides the elapsed-time view to match, so the time
     * blinks while playback is paused; startBlinking and stopBlinking start and stop the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position and shows it in the seek bar, when present, and in the time view,
     * then reposts itself one second later only while the service is playing, so the chain ends by
     * itself once playback pauses or stops. A position of -1 is shown as 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
        int position;
            if (audioService == null) return;
            if (seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run there; showTrackInfo and the loading dialog's error paths use it to remove and show
     * dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * needRefreshAction keeps the refresh menu item; startProgressWhenReady records a
     * refresh-progress request made before that item exists; playlistExpandable tells whether the
     * playlist comes from the PlaylistManager. All three are saved in onSaveInstanceState.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 until onCreate fills it from StationInfo.getIndex; it then selects the station name used
     * in fallback share text.
     */
    int themeColor = -1;
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved as
     * "StatusText" and compared with the no_track string to decide whether a stopped player clears
     * the title.
     */
    private String statusText;
    /**
     * Contents of the track-info dialog: showTrackInfo and the TrackInfoListener fill them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState keeps them so a
     * recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being fetched, and the task fetching it. A non-null item is what
     * makes the loading dialog start a fetch in onPrepareDialog; the task is kept so cancelling
     * the dialog or destroying the activity can cancel it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Source text of the last stream-info failure with ERROR_HTTP or ERROR_NO_STATUS; isNewBadHtml
     * compares an item URI with it, and when they are equal the stream fetch is skipped and empty
     * info is shown.
     */
    volatile String lastBadHtml;
    /**
     * Runs off the UI thread to bring cache entries in line with the files on disk and with what
     * the audio service is doing, and reports whether anything changed. The radio field must be
     * set before execute, because doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192037 radio;
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever an entry's downloaded flag or status is changed, so
            // onPostExecute redraws the list only when needed.
            boolean needUpdate = false;

            if ((radio.playlist != null) && (radio.cacheService != null)) {
                // Read once per run: keepFiles false makes every downloaded flag be cleared, and
                // resumeQueued lets QUEUED entries restart their downloads.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                CacheItem.CacheState cacheState;
                boolean currentTrack;
                String uri;
                int count;
                AudioItem track, currentItem;
                boolean playing_this_playlist;
                CacheItem cacheItem;

                if (radio.audioService != null) {
                    // Against a different playlist the current item is AudioItem.empty(), so the
                    // per-track isSameAs check is not made against a track from another list.
                    playing_this_playlist = radio.playlist.matches(radio.audioService.getPlaylist());
                    if (playing_this_playlist) {
                        currentItem = radio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    // The loops below test isCancelled on each pass, so cancel(true) from onStop
                    // ends the scan between tracks.
                    count = radio.playlist.size();
                    //  Mark the current item as playing, streaming or paused. For all
                    //  other items, check the file cache and then the cache state.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        track = radio.playlist.getItem(i);
                        if (track == null) continue;
                        uri = track.uri;
                        currentTrack = track.isSameAs(currentItem);
                        if (radio.cacheService.hasItem(uri)) {
                            cacheItem = radio.cacheService.getItem(uri);
                            //  Check the file cache, even if the item is playing/streaming
                            if (cacheItem.downloaded) {
                                // Clears the downloaded flag when caching is off, the URI is null
                                // or empty, or no file exists at the cache path. Example: with
                                // caching enabled and the file deleted from storage, the flag is
                                // reset and the list is redrawn.
                                if (!keepFiles || (radio.cacheService == null) ||
                                        (uri == null) || (uri.length() <= 0) ||
                                        !(new File(radio.cacheService.getPath(uri)).exists()))
                                {
                                    radio.cacheService.setDownloaded(uri, false);
                                    needUpdate = true;
                                }
                            }
                            cacheState = cacheItem.state;
                            // A QUEUED entry is asked to download again only for downloadable
                            // non-stream tracks; otherwise a PLAYING or STREAMING entry that is
                            // not the current track of the service's playlist is moved to STOPPED,
                            // so a status left from an earlier track is cleared.
                            if (resumeQueued &&
                                (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                //  Allow queued items to restart downloading.
                                if (track.isDownloadable() && !track.kind.isStream()) {
                                    radio.cacheService.requestDownload(track.uri, false, false);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!playing_this_playlist || !currentTrack))
                            {
                                radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }
                        // The current track's status is set last, from the service state, even
                        // when the cache had no entry for its URI; a stopped player leaves it
                        // unchanged.
                        if (playing_this_playlist && currentTrack) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                   radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                needUpdate = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are checked;
                    // statuses are left as they are.
                    count = radio.playlist.size();
                    //  Check only the file cache
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        track = radio.playlist.getItem(i);
                        if (track == null) continue;
                        uri = track.uri;
                        if (radio.cacheService.hasItem(uri)) {
                            if (radio.cacheService.getItem(uri).downloaded) {
                                if (!keepFiles || (radio.cacheService == null) ||
                                        (uri == null) || (uri.length() <= 0) ||
                                        !(new File(radio.cacheService.getPath(uri)).exists()))
                                {
                                    radio.cacheService.setDownloaded(uri, false);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the untyped AsyncTask returns Object; onPostExecute casts it back.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
        Boolean newResult = (Boolean)result;
        RecyclerView.Adapter adapter;

            // Notifies the adapter only when the task was not cancelled and the scan changed
            // something.
            if (!isCancelled() && newResult.booleanValue()) {
                if (radio.recyclerView != null) {
                    adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled () {
        }

    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // audioService must be assigned before updatePlaybackUi, which does nothing while it is
        // null. Then a paused state restarts blinking and the playlists are reconciled: a
        // non-empty service playlist with the same contents replaces this activity's copy so both
        // share one object, and a missing or empty one is given this activity's playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlaylistAdapter adapter;

            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        //  Paranoia: don't assume the playlist in the service is a
                        //  copy of this one; check that it is.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Each time the service receives or keeps this playlist here,
                            // playerType is set to 3 and autoplay is turned off.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        //  The service has no playlist yet, so give it this one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    if (needsRefresh) {
                        playTrack(0);
                        needsRefresh = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Opens the cache file named for this activity as soon as the cache service is available;
        // until then cacheService is null and the context-menu cache actions fall back to sending
        // intents.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.openFile("Radio192037_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops playlistLoader along with the bound flag.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Builds share text for an item: the title, then whichever of artist, album and year are
     * non-empty in parentheses, then the URI when the item shows it; without a title only the URI
     * is used. Example: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)"; album
     * "Live" alone gives "Song (Live)". The result is wrapped in the listening_to string, also for
     * a null item.
     */
    private String buildTitleText(AudioItem item) {
    String title, value, fullTitle = "";
    boolean haveArtist, haveAlbum, haveYear;
        if (item != null) {
            if ((title = item.title) != null && title.length() > 0) {
                value = item.artist;
                haveArtist = ((value != null) && value.length() > 0);
                value = item.album;
                haveAlbum = ((value != null) && value.length() > 0);
                value = item.year;
                haveYear = ((value != null) && value.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    fullTitle = title + " (";
                    if (haveArtist) {
                        fullTitle += item.artist;
                        if (haveAlbum) {
                            fullTitle += ", " + item.album;
                        }
                        if (haveYear) {
                            fullTitle += ", " + item.year;
                        }
                    } else if (haveAlbum) {
                        fullTitle += item.album;
                        if (haveYear) {
                            fullTitle += ", " + item.year;
                        }
                    } else if (haveYear) {
                        fullTitle += item.year;
                    }
                    fullTitle += ")";
                } else {
                    fullTitle = title;
                }
                if (item.showsUri()) {
                    if (fullTitle.length() > 0) fullTitle += " ";
                    fullTitle += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                fullTitle = item.uri;
            }
        }
        fullTitle = getString(R.string.listening_to, fullTitle);
        return fullTitle;
    }

    /**
     * Records the pending request first so the permission callbacks know which track and type to
     * use. Without storage permission it shows a rationale dialog or requests the permission
     * directly, using the type 1, 2 or 3 as the request code that onRequestPermissionsResult
     * switches on; with permission it maps the type to the RingtoneManager constant, calls
     * setRingtone and clears the pending request.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Positive requests the permission; the negative button also arrives here, since
                // showConfirmDialog wires both buttons to this listener, and clears the pending
                // request.
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192037.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }};
                DialogInterface.OnCancelListener noListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }};

                showConfirmDialog(getString(R.string.file_save_permission_request), yesListener, noListener);
            } else {
                ActivityCompat.requestPermissions(Radio192037.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing
     * maxAgeMilliseconds through as the allowed age. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.Radio192037.PlaylistManager.action.LOAD",
                null, this, Radio192037_PlaylistManager.class);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192037_playlist.json");
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Handles the playlist manager's broadcasts while registered, between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String statusString;
        PlaylistStatus status;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        Playlist playlistTemp;
        boolean updateService = true;

            // On a load, the service is left alone when there is none or it already holds a
            // different non-null playlist; a service with no playlist, or one matching the current
            // list, is updated. The test runs against the old playlist, before the field is
            // replaced below.
            if ("com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //  Only hand the playlist to the service if the service has none or has this one.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().matches(playlist)))
                {
                    updateService = false;
                }
                //  Preserve the modes we set when started
                repeatMode = getRepeatModeDefault();
                // Read before the playlist field is replaced, because getPlaylistMode takes the
                // shuffle mode from the current playlist; repeat is reset to the OFF default.
                shuffleMode = getPlaylistMode();
                playlistTemp = Radio192037_PlaylistManager.getCurrentPlaylist();
                if (playlistTemp != null) {
                    playlist = playlistTemp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylists copies the service's current track and playback state into
                    // the new list and hands it to the service when the contents match; the list
                    // view is then rebuilt and the loaded playlist written back to the JSON file.
                    Radio192037.this.mergePlaylists(Radio192037.this.playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(Radio192037.this.playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restores the blinking time display when the service is paused on this
                    // playlist.
                    if (Radio192037.this.audioService != null && Radio192037.this.isPlayingThisPlaylist()
                            && Radio192037.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //  Load failed, expand the playlist instead.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service test and mode handling as the loaded case, but without saving,
                // since the expand request already asks for a save; the refresh progress is hidden
                // even when no playlist was produced.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().matches(playlist)))
                {
                    updateService = false;
                }
                //  Preserve the modes we set when started
                repeatMode = getRepeatModeDefault();
                shuffleMode = getPlaylistMode();
                playlistTemp = Radio192037_PlaylistManager.getCurrentPlaylist();
                if (playlistTemp != null) {
                    playlist = playlistTemp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio192037.this.mergePlaylists(Radio192037.this.playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(Radio192037.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the remaining actions only ERROR is acted on, and PLAYLIST_SAVED changes
                // nothing here. The status extra is parsed with valueOf, which throws for a name
                // that is not a PlaylistStatus constant; only ERROR_EXPANDING hides the refresh
                // progress.
                statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Before API 23 there is no write-settings grant to check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If write-settings access is now
     * granted, the pending ringtone request resumes with its storage-permission check; otherwise
     * it is dropped. Every code is then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1))
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                //  Permission was not granted
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds a playlist with the same contents as this
     * one, so broadcasts about a different playlist leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String text;
            int position;

            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant; valueOf
                    // throws for null or any other name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the service's now-playing text and the pause button,
                        // stops blinking and resets the time and seek bar to zero.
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
                        // A stop resets the position and clears the title unless it already shows
                        // the no_track text.
                        case Stopped:
                            resetPosition();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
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
                    // Rows are redrawn after each state change so the per-track indicators follow
                    // the service; recyclerView must already exist.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0 when missing.
                        position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty text is blanked when the player
                    // is stopped and the title is not no_track, matching what the Stopped case
                    // shows. Example: a stopped player sending "Song" while "Song" is shown gives
                    // "".
                    if ((text != null) && (text.length() != 0)) {
                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is received but changes nothing; ERROR shows its message as
                    // the title when one is present.
                    text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Both buttons go to yesListener, which tells them apart by its which argument; dismissing
     * with back or a touch outside reaches noListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yesListener,
                                   DialogInterface.OnCancelListener noListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesListener)
            .setNegativeButton(android.R.string.cancel, yesListener)
            .setOnCancelListener(noListener)
            .create().show();
    }


    /**
     * Play is hidden and pause shown only when isPlaying is true and the service holds this
     * playlist; in every other case play is shown. Example: the service playing a different
     * station leaves the play button visible here. Views are looked up lazily and skipped when
     * missing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing_this_playlist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing_this_playlist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing_this_playlist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on this activity's playlist and on the service's playlist, which may be the
     * same object, then stores the mode name under PLAYLIST_MODE in the shared "AudioActivity"
     * preferences with a synchronous commit. A toast appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        Playlist newPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            newPlaylist = audioService.getPlaylist();
        }
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = mode;
        }
        settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                String playlistMode = mode.name();
                editor.putString("PLAYLIST_MODE", playlistMode);
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service is told through setRepeatMode and the
     * name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                String repeatMode = mode.name();
                editor.putString("REPEAT_MODE", repeatMode);
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * The parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean hasTrackInfo = false;

        setToolbarTitle(R.string.Radio192037_activity_title);
        // Inflates the radio control strip into the music_controls stub; NO_ID lets the inflated
        // root keep the ID its layout declares, and the stub is hidden if inflation returns null.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        //  Improves performance for fixed-size lists
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = StationInfo.getIndex(this);
        }
        // Restores the track-info dialog contents, status text and refresh flags; a saved pending
        // item marks a track-info fetch that was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hasTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = false;
        // With the manager idle, an expandable playlist is loaded from its saved JSON, accepting a
        // copy up to one day old, or with a maximum age of 0 when track-info state is being
        // restored; a non-expandable playlist is built here from the resource arrays and shown at
        // once.
        if (!Radio192037_PlaylistManager.isLoadingOrExpanding(this)) {
            //  Look for the resources that contain the playlist entries.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192037_track_types, R.array.Radio192037_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !hasTrackInfo) {
                    //  Reload only if the saved playlist is older than a day.
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                    loadPlaylist(0);
                }
            }
            else
            {
                Playlist.PlaylistExpander playlistPatternTemp = new Playlist.PlaylistExpander(this);
                playlistPatternTemp.path = "Radio192037/radio_playlist_687175_236164_192037";
                Playlist.PlaylistExpander playlistTemp = playlistPatternTemp
                        .withResources(this, R.array.Radio192037_track_files,
                                R.array.Radio192037_track_titles,
                                R.array.Radio192037_track_descriptions,
                                R.array.Radio192037_track_types);
                playlistTemp.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistTemp.shuffleMode = getPlaylistMode();
                playlistTemp.repeatMode = Playlist.RepeatMode.OFF;
                playlistTemp.className = getClass().getName();
                playlist = playlistTemp.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, the flags are recomputed only on a fresh start, because after
            // recreation they were restored above; the refresh progress is shown while an
            // expansion runs, and its broadcast will deliver the playlist.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192037_track_types, R.array.Radio192037_track_files);
            }
            if (Radio192037_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        //  Use the volume control stream for music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Remembers the display rotation, then colors the controls; -1 asks applyThemeColors to
        // resolve the text color from the toolbar theme.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Binds the audio service with the START action unless a binding exists or is under way, and
     * registers the three receivers, each only when its field is null, since onStop unregisters
     * and nulls them. updatePlaybackUi does nothing while audioService is null; onServiceConnected
     * calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //  Set the player type according to the default obtained from preferences.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        //  Start the music player, if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play hands this activity's playlist to the service before starting it at the playlist's
     * current index (0 without a playlist), so play works even when the service held another list.
     * Prev and next go to the service only when it holds this playlist; otherwise they just move
     * this playlist's selection and redraw the rows.
     */
    @Override
    public void onClick(View src) {
        Intent intent;
        if (src != null) {
            switch (src.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        //  Set the playlist first in case the service was never running.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(
                                audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(
                                audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between SHUFFLE and SEQUENTIAL, judged by getPlaylistMode, and shows a
                // toast for the new mode.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // playlist's mode, or OFF without a playlist; each step shows a toast.
                case R.id.indicator_repeat:
                    switch ((playlist != null) ? playlist.repeatMode : getRepeatModeDefault()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Looks the time view up on first use and again after onStop drops cached views; does nothing
     * when the layout lacks it.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the list position and playback state each time the activity leaves the foreground,
        // so refreshPlaylistView can restore the scroll position later.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return: an EXPANDED status expands again,
        // SAVED reloads the saved file with a one-day maximum age, and any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio192037_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so no second save is started during
        // one already running.
        if (playlistExpandable && !Radio192037_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding and unregistering undo what onStart did; the nulled fields let the next
        // onStart bind and register again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(positionUpdater);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }
        // Cached views are dropped so they are looked up again; clearing trackTitleView also lets
        // updatePlaybackUi rewrite the title after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Selects the index, takes the item from the adapter (so the adapter must exist), gives the
     * service this playlist and sends play with the index. Nulling trackTitleView makes
     * updatePlaybackUi rewrite the title, since it sets the title only when no view is cached.
     * Without a binding it binds using the same play intent. Nothing happens without an item or a
     * service.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(which) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", which);
                startService(intent);
                //  Invalidate the text field.
                trackTitleView = null;
                // Listen for changes in the track information from the audio service
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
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
     * When the service holds a different object whose contents do not match, it returns and the
     * service keeps its list. Otherwise the service's index is kept if it still points at the
     * service's current item; if not, that item is searched in the new list by item, then by URI,
     * with -1 when absent. Example: service at index 4 but playing a track now at index 2 selects
     * 2. A valid index is applied, then the list goes to the service.
     */
    private void mergePlaylists(Playlist otherPlaylist) {

        if ((audioService != null) && (otherPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                AudioItem currentItem;
                int savedIndex;
                if (!(currentPlaylist.isSameObject(this.playlist))) {
                    if (!currentPlaylist.matches(otherPlaylist)) {
                        return;
                    }
                    //  Keep the track that the service is playing selected in the new playlist.
                    savedIndex = currentPlaylist.getCurrentIndex();
                    if ((savedIndex == -1) ||
                        (!AudioItem.sameTrack(
                                currentPlaylist.getItem(savedIndex), audioService.getCurrentItem()))) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            savedIndex = otherPlaylist.indexOf(currentItem);
                            if (savedIndex == -1) {
                                savedIndex = otherPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    if (otherPlaylist.isValidIndex(savedIndex)) {
                        otherPlaylist.setCurrentIndex(savedIndex);
                    }
                }
                // Runs for any non-null service playlist, the same object included, so the new
                // list reports the service's current state.
                otherPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(otherPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter once, with this activity as its click and context-menu listener, and
     * later only swaps its playlist. The scroll position saved by savePlaybackState is restored, 0
     * when none. With needsRefresh set, track 0 starts when the service is stopped, or paused on a
     * different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio192037));
            } else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            //  Restore the list position.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt(SELECTED_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (needsRefresh && playlist != null && audioService != null) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Takes the shuffle mode from this playlist, then from the service, and falls back to
     * SEQUENTIAL; the PLAYLIST_MODE preference is not read here.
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
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
     * stored as 0. Playback state and index are written only with a playlist, and commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                editor = settings.edit();
                if (editor != null) {
                    editor.putInt(SELECTED_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_NAME, playlist.playbackState.name());
                        editor.putInt(SELECTED_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares contents with matches rather than identity, so a reloaded copy of the same playlist
     * still counts as playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public final void onTrackSelected(int which) {
        // Negative indexes are ignored.
        if (which >= 0) {
            playTrack(which);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, gives false.
     */
    private boolean hasTelephony() {
    TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return   (tel == null) ||
                 (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Each entry uses the track index as its item id and a ContextMenuGroups id as its group,
     * which is how onContextItemSelected recovers both. An invalid index adds no entries; a null
     * item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int which) {
    AudioItem item;
        if (playlist != null && playlist.isValidIndex(which)) {
            item = playlist.getItem(which);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuGroups.audioInfoGroupId, which, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(ContextMenuGroups.ringtoneGroupId, which, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(ContextMenuGroups.notificationGroupId, which, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ContextMenuGroups.alarmGroupId, which, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(ContextMenuGroups.shareGroupId, which, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Clears the task and pending item, then does the dialog work on the handler's thread: removes
     * the loading dialog, builds the title and listener statistics, resets the scroll and shows
     * the info dialog. A null result, or one that is TrackResult.empty() by reference, gives only
     * the item title and no statistics.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String value, trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast,
                            trackDescription;
                    removeDialog(ContextMenuGroups.DIALOG_TRACK_INFO_LOADING);
                    if ((info != null) && (info != TrackResult.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // A non-zero status counts as online; the status, current and unique
                        // listeners, peak, maximum and bitrate then follow on separate lines
                        // joined by the platform line separator.
                        value = (info.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackShoutcast =
                                value + newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackShoutcast;
                    trackInfoArtist = trackArtist;
                    trackInfoAlbum = trackAlbum;
                    trackInfoYear = trackYear;
                    trackInfoDescription = trackDescription;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ContextMenuGroups.DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }});
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192037_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A null argument gives false; otherwise true unless it equals lastBadHtml. Example: with
     * lastBadHtml null, any non-null URI is new.
     */
    private boolean isNewBadHtml(String html) {
        boolean differentHtml;

        if (html != null) {
            differentHtml = !html.equals(lastBadHtml);
        } else {
            differentHtml = false;
        }
        return differentHtml;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share prefers the service's now-playing text when the service has a track, skipping the
     * no_track text and appending the URI when the item shows it; otherwise it builds text from
     * this playlist's current item. Refresh saves the list position before expanding. The shuffle
     * items leave success false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    String titleText, value;
    AudioItem audioItem;
        boolean success = false;

        switch (item.getItemId()) {
            case R.id.share:
                Intent intent;
                titleText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    value = audioService.getNowPlayingText();
                    if (value != null &&
                            value.length() > 0 &&
                            !value.equals(getString(R.string.no_track)))
                    {
                        titleText = getString(R.string.listening_to, value);
                    }
                    audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.showsUri()) {
                        if (titleText.length() > 0) titleText += " ";
                        titleText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    titleText = buildTitleText(playlist.getCurrentItem());
                }
                // With no text found, the station name chosen by themeColor is shared instead.
                if (titleText.length() == 0) {
                    //  A URI or title has not been found. Just present information about this class.
                    titleText = getString(R.string.listening_to,
                            StationInfo.getName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, titleText);
                startActivity(intent);
                success = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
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
        }
        if (!success) {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    /**
     * Group ids tag context-menu entries, while the two DIALOG ids are managed-dialog ids passed
     * to showDialog and removeDialog; the two sets are used in separate calls.
     */
    private static final class ContextMenuGroups {
        static final int DIALOG_TRACK_INFO_LOADING = 3;
        static final int DIALOG_TRACK_INFO = 2;
        static final int audioInfoGroupId                = 6;
        static final int cacheAudioDownloadAndPlayGroupId = 11;
        static final int cacheAudioDownloadGroupId        = 12;
        static final int cacheCancelGroupId               = 13;
        static final int goToTrackGroupId                 = 14;
        static final int playTrackGroupId                 = 15;
        static final int pauseTrackGroupId                = 16;
        static final int stopTrackGroupId                 = 17;
        static final int updateTrackGroupId               = 18;
        static final int cacheDeleteTrackFileGroupId      = 19;
        static final int ringtoneGroupId                  = 1;
        static final int notificationGroupId              =  2;
        static final int alarmGroupId                     =  3;
        static final int shareGroupId                     =  4;
    }

    /**
     * The item id is the track index; -1 and unknown groups go to the superclass, and every
     * handled group returns true even when its conditions were not met.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    int index;
    Intent intent;
    boolean success;
    AudioItem track;
    RecyclerView.Adapter adapter;

        index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // For the current track of this playlist in the service, playback is reset and its
                // cache progress set to 0; for any other track only the cache progress is zeroed,
                // and without a cache service nothing changes.
                case ContextMenuGroups.updateTrackGroupId:
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated;
                        if ((playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrent(index)))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Stop and pause act only on the current track of this playlist in the service;
                // for any other track the choice does nothing.
                case ContextMenuGroups.stopTrackGroupId:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) &&
                            (playlist.isCurrent(index)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        //  Just stop the audio
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case ContextMenuGroups.pauseTrackGroupId:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrent(index)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        //  Just pause the audio
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Play and go-to both start the chosen track through playTrack.
                case ContextMenuGroups.playTrackGroupId:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case ContextMenuGroups.goToTrackGroupId:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Only downloadable non-stream tracks are fetched; with the cache service bound
                // the request goes to it directly, otherwise as a DOWNLOAD intent carrying the URI
                // and AUTOPLAY set to true.
                case ContextMenuGroups.cacheAudioDownloadAndPlayGroupId:
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isDownloadable() && !track.kind.isStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(track.uri, false, true);
                                } else {
                                    intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                            track.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Same as the download-and-play case, but with autoplay off.
                case ContextMenuGroups.cacheAudioDownloadGroupId:
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isDownloadable() && !track.kind.isStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(track.uri, false, false);
                                } else {
                                    intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                            track.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service, or with a DELETE intent carrying the
                // URI when it is not bound.
                case ContextMenuGroups.cacheDeleteTrackFileGroupId:
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing is sent.
                case ContextMenuGroups.cacheCancelGroupId:
                    if (playlist != null) {
                        if (cacheService != null) {
                            track = playlist.getItem(index);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;
                // Write-settings access is checked first (API 23 and up), then storage permission
                // inside setRingtoneWithPermission; each step keeps the type and index pending
                // while it waits.
                case ContextMenuGroups.ringtoneGroupId:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case ContextMenuGroups.notificationGroupId:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                // Only records the item and shows the loading dialog; the fetch itself starts in
                // onPrepareDialog for that dialog.
                case ContextMenuGroups.audioInfoGroupId:
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            track.kind.isStream();
                            pendingTrackInfoItem = track;
                            showDialog(ContextMenuGroups.DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                    break;
                case ContextMenuGroups.alarmGroupId:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Builds share text for the chosen track, or shows a toast when the playlist or
                // item is missing, in which case nothing is shared.
                case ContextMenuGroups.shareGroupId:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            track = playlist.getItem(index);
                            if (track != null) {
                                String titleText = buildTitleText(track);
                                if (titleText.length() == 0) {
                                    //  A URI or title has not been found. Just present information about this class.
                                    titleText = getString(R.string.listening_to,
                                            StationInfo.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, titleText);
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
                default:
                    return super.onContextItemSelected(item);
            }
            success = true;
        } else {
            success = super.onContextItemSelected(item);
        }
        return success;
    }

    /**
     * The share item is pinned to the action bar with its icon when showShareAction is set. The
     * refresh item is kept only with needRefreshAction, and a progress request made before the
     * item existed is carried out now.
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Reuses one Toast, updating its text, so a new message replaces the one on screen; empty or
     * null messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the text color to come from the toolbar theme attribute; a resolved theme of 0
     * leaves the previous color. The accent is derived from the theme with the text color as
     * fallback. The text color then tints the play, pause and stop icons and colors the title and
     * time.
     */
    private void applyThemeColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(
                                this, theme));
            }
        } else {
            toolbarTextColor = primaryTextColor;
        }
        toolbarAccentColor = toolbarTextColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(
                            this, theme), toolbarTextColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-stream item, and
     * telephony for the ringtone type only; each failure shows its own toast. A passing item goes
     * with the playlist folder and type to SetRingtoneService. Example: an alarm sound on a device
     * without telephony is allowed, a ringtone is not.
     */
    private void setRingtone(int indexInPlaylist, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(indexInPlaylist) ?
                        playlist.getItem(indexInPlaylist) : null;
                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Keeps the request pending, then offers the system write-settings screen for this package
     * with request code 50, which onActivityResult checks; declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, int track_index) {
        DialogInterface.OnClickListener yesListener;
        DialogInterface.OnCancelListener noListener;

        pendingRequestCode = type;
        pendingTrackIndex = track_index;
        yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }};
        noListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }};
        showConfirmDialog(getString(R.string.write_settings_permission_request), yesListener, noListener);
    }

    /**
     * Codes 1, 2 and 3 are the ringtone types used by setRingtoneWithPermission; an empty result
     * array, as when the request is interrupted, sets nothing. The pending request is cleared
     * afterwards in every case, codes passed to the superclass included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Puts a fresh playlist with this activity's modes into the manager as its current playlist
     * before starting it, and passes the resource array ids, the JSON file name and a
     * save-after-expanding flag. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING; both hide the progress shown here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.Radio192037.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192037_PlaylistManager.class);
        Playlist.PlaylistExpander playlistPatternTemp =
                new Playlist.PlaylistExpander(this);
        playlistPatternTemp.path = "Radio192037/radio_playlist_687175_236164_192037";
        playlistPatternTemp.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistPatternTemp.shuffleMode = getPlaylistMode();
        playlistPatternTemp.repeatMode = Playlist.RepeatMode.OFF;
        playlistPatternTemp.className = getClass().getName();
        Radio192037_PlaylistManager.setCurrentPlaylist(
                playlistPatternTemp.build());
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192037_track_files);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192037_track_titles);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192037_track_descriptions);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192037_track_types);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192037_playlist.json");
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is stored in
     * startProgressWhenReady and carried out there.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private  void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Forces the time view visible so it is not left hidden halfway through a blink; does nothing
     * when the view has not been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up if needed, then sets it and the time text to zero.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Acts only when the service holds this playlist. The title is set from the service only when
     * no title view is cached, so callers clear trackTitleView to force it. While playing, a
     * pending positionUpdater is removed before one is posted, so a single once-a-second chain
     * runs; without a track the time shows 0:00.
     */
    private void updatePlaybackUi() {
        int position;
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        //  Post to update the time display once a second
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(positionUpdater);
                            currentTimeView.postDelayed(positionUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is handed to the manager as its current playlist before the SAVE intent starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.Radio192037.PlaylistManager.action.SAVE",
                null, this, Radio192037_PlaylistManager.class);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192037_playlist.json");
        Radio192037_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * A first argument other than -1 becomes the background of the music_controls layout, and the
     * second argument is passed to applyThemeColors as the text color, where -1 means resolve it
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimaryTextColor, int toolbarBackgroundColor) {
        if (colorPrimaryTextColor != -1) {
            toolbarColor = colorPrimaryTextColor;
            LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
            if (l != null) {
                l.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarBackgroundColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Keys match those read in onCreate. The dialog's scroll offset is stored only while the
     * dialog is showing and its scroll view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View v;
            if (trackInfoView != null) {
                v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs are built once per id and then reused, and onPrepareDialog refills them each
     * time. Closing the info dialog with OK or cancel clears showingTrackInfo. Cancelling the
     * loading dialog cancels the task and removes the dialog so the next request builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    Dialog built;

        switch (id) {
            case ContextMenuGroups.DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                built = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;
            case ContextMenuGroups.DIALOG_TRACK_INFO_LOADING:
                ProgressDialog loadingTrackInfo = new ProgressDialog(this);
                built = loadingTrackInfo;
                loadingTrackInfo.setMessage(getString(R.string.getting_track_info));
                loadingTrackInfo.setIndeterminate(true);
                loadingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(
                                    ContextMenuGroups.DIALOG_TRACK_INFO_LOADING);
                        }
                    }});
                break;
            default:
                built = super.onCreateDialog(id);
        }
        return built;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ContextMenuGroups.DIALOG_TRACK_INFO:
                // Fills the info dialog from the trackInfo fields. Each section's heading, divider
                // and text are shown together when its text is non-empty and hidden together
                // otherwise; an empty title shows track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView listTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (listTitle != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                listTitle.setText(trackInfoTitle);
                            } else {
                                listTitle.setText(getString(
                                        R.string.track_has_no_title));
                            }
                        }
                        View listHeading, listLine;
                        listHeading = trackInfoView.findViewById(R.id.artist_heading);
                        listLine = trackInfoView.findViewById(R.id.artist_line);
                        listTitle = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (listHeading != null) {
                                listHeading.setVisibility(View.VISIBLE);
                            }
                            if (listLine != null) {
                                listLine.setVisibility(View.VISIBLE);
                            }
                            if (listTitle != null) {
                                listTitle.setText(trackInfoArtist);
                                listTitle.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (listHeading != null) {
                                listHeading.setVisibility(View.GONE);
                            }
                            if (listLine != null) {
                                listLine.setVisibility(View.GONE);
                            }
                            if (listTitle != null) {
                                listTitle.setVisibility(View.GONE);
                            }
                        }
                        listHeading = trackInfoView.findViewById(R.id.album_heading);
                        listLine = trackInfoView.findViewById(R.id.album_line);
                        listTitle = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (listHeading != null) {
                                listHeading.setVisibility(View.VISIBLE);
                            }
                            if (listLine != null) {
                                listLine.setVisibility(View.VISIBLE);
                            }
                            if (listTitle != null) {
                                listTitle.setText(trackInfoAlbum);
                                listTitle.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (listHeading != null) {
                                listHeading.setVisibility(View.GONE);
                            }
                            if (listLine != null) {
                                listLine.setVisibility(View.GONE);
                            }
                            if (listTitle != null) {
                                listTitle.setVisibility(View.GONE);
                            }
                        }
                        listHeading = trackInfoView.findViewById(R.id.year_heading);
                        listLine = trackInfoView.findViewById(R.id.year_line);
                        listTitle = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (listHeading != null) {
                                listHeading.setVisibility(View.VISIBLE);
                            }
                            if (listLine != null) {
                                listLine.setVisibility(View.VISIBLE);
                            }
                            if (listTitle != null) {
                                listTitle.setText(trackInfoYear);
                                listTitle.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (listHeading != null) {
                                listHeading.setVisibility(View.GONE);
                            }
                            if (listLine != null) {
                                listLine.setVisibility(View.GONE);
                            }
                            if (listTitle != null) {
                                listTitle.setVisibility(View.GONE);
                            }
                        }
                        listHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        listLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        listTitle = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (listHeading != null) {
                                listHeading.setVisibility(View.VISIBLE);
                            }
                            if (listLine != null) {
                                listLine.setVisibility(View.VISIBLE);
                            }
                            if (listTitle != null) {
                                listTitle.setText(trackInfoShoutcast);
                                listTitle.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (listHeading != null) {
                                listHeading.setVisibility(View.GONE);
                            }
                            if (listLine != null) {
                                listLine.setVisibility(View.GONE);
                            }
                            if (listTitle != null) {
                                listTitle.setVisibility(View.GONE);
                            }
                        }
                        listHeading = trackInfoView.findViewById(R.id.description_heading);
                        listLine = trackInfoView.findViewById(R.id.description_line);
                        listTitle = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (listHeading != null) {
                                listHeading.setVisibility(View.VISIBLE);
                            }
                            if (listLine != null) {
                                listLine.setVisibility(View.VISIBLE);
                            }
                            if (listTitle != null) {
                                listTitle.setText(trackInfoDescription);
                                listTitle.setVisibility(View.VISIBLE);
                                final ScrollView scrolltext = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrolltext != null) {
                                    //  Post so the scroll happens after layout
                                    scrolltext.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrolltext.scrollTo(0, trackInfoScrollY);
                                        }});
                                }
                            }
                        } else {
                            if (listHeading != null) {
                                listHeading.setVisibility(View.GONE);
                            }
                            if (listLine != null) {
                                listLine.setVisibility(View.GONE);
                            }
                            if (listTitle != null) {
                                listTitle.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Showing the loading dialog starts the fetch for pendingTrackInfoItem. A stream whose
            // URI equals the last failed source is not fetched again and gets empty info; other
            // streams go to StreamInfoTask. Other items use AssetInfoTask for local assets and
            // RemoteInfoTask otherwise. With no pending item a no_track toast is shown.
            case ContextMenuGroups.DIALOG_TRACK_INFO_LOADING: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.kind.isStream()) {
                        if (!isNewBadHtml(item.uri)) {
                            showTrackInfo(item, TrackResult.empty());
                        } else {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.ResultListener listener =
                                    new StreamInfoTask.ResultListener() {
                                        @Override
                                        public void onResult(TrackResult result)
                                        {
                                            showTrackInfo(item, result);
                                        }
                                        @Override
                                        public void onError(String source, int errorCode) {
                                            switch (errorCode) {
                                            // Only error codes -3 and -1 record the source text.
                                            case StreamInfoTask.ERROR_HTTP:
                                            case StreamInfoTask.ERROR_NO_STATUS:
                                                lastBadHtml = source;
                                                break;
                                            default:
                                                break;
                                            }
                                            // Posted so the loading dialog is removed and the
                                            // toast shown on the handler's thread.
                                            handler.post(new TrackInfoErrorRunnable(Radio192037.this));
                                        }};
                            // Stored in trackInfoTask before execute so the loading dialog's
                            // cancel listener and onDestroy can reach it.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    // A null result leaves artist, album and year empty, and items
                                    // that are not streams get no listener statistics.
                                    @Override
                                    public void onTrackInfo(TrackInfo providedTrackInfo) {
                                        removeDialog(ContextMenuGroups.DIALOG_TRACK_INFO_LOADING);
                                        trackInfoTask = null;
                                        trackInfoTitle = item.title;
                                        if (providedTrackInfo != null) {
                                            trackInfoArtist = providedTrackInfo.artist;
                                            trackInfoAlbum = providedTrackInfo.album;
                                            trackInfoYear = providedTrackInfo.year;
                                        } else {
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        pendingTrackInfoItem = null;
                                        showDialog(ContextMenuGroups.DIALOG_TRACK_INFO);
                                    }
                                };
                        if (item.isLocalAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // The asset path is prefixed with the playlist folder when that is
                                // non-empty. Example: folder "music" and URI "song.mp3" open
                                // "music/song.mp3"; a null or empty folder opens "song.mp3".
                                String originalPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath =
                                        (folder != null) && !("".equals(folder)) ?
                                                folder + "/" + originalPath :
                                                originalPath;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // When openFd fails, for example on a missing asset, the fetch
                                // state is cleared and metadata_not_available is shown for the URI
                                // instead of the info dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(
                                                    ContextMenuGroups.DIALOG_TRACK_INFO_LOADING);
                                            Toast.makeText(Radio192037.this,
                                                    getString(R.string.metadata_not_available,
                                                    item.uri),
                                                    Toast.LENGTH_LONG).show();
                                        }});
                                }
                            }
                        } else {
                            // Kept in trackInfoTask before execute, as for the other tasks, so a
                            // cancel can reach it.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item the loading dialog is removed and no_track is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(
                                        ContextMenuGroups.DIALOG_TRACK_INFO_LOADING);
                                Toast.makeText(Radio192037.this, R.string.no_track, Toast.LENGTH_LONG).show();
                            }});
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Cancels any running track-info fetch and drops the pending item and service reference.
     */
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

    /**
     * Holds the activity explicitly because it is static; run removes the loading dialog and shows
     * the unable_to_get_track_info toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio192037 radio;

        TrackInfoErrorRunnable(Radio192037 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(ContextMenuGroups.DIALOG_TRACK_INFO_LOADING);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
