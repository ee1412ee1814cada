/*
 * Runs the radio screen: it lists the stations in a RecyclerView, sends play, pause and stop
 * requests to a bound AudioService, and mirrors the service's state in the controls strip. The
 * playlist is built directly from resource arrays. When it is expandable,
 * Radio192222_PlaylistManager loads, expands and saves it instead, and that manager's broadcasts
 * replace the playlist field and pass it on to the service. onStart binds the audio service and
 * registers three broadcast receivers. onStop unbinds the service, unregisters the receivers,
 * cancels the cache sync task and clears the cached title and seek bar views. Ringtone,
 * notification and alarm requests go through a write-settings step and then a storage-permission
 * step. Track info is fetched behind progress dialog 3 and shown in dialog 2.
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

public class Radio192222 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent activity
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private static boolean firstRunPending = true;
    /**
     * -1 means no station index has been chosen yet. onCreate then fills it from
     * StationInfo.getIndex, and the share fallback text passes it to StationInfo.getName.
     */
    int themeColor = -1;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState saves it, and
     * onPrepareDialog reapplies it after the description text is set. Each newly fetched result
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. setTrackInfo or RemoteTrackInfoListener
     * fills them, and an empty or null value hides the whole matching section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), because onPrepareDialog
     * reads it to start the fetch. If it is non-null when state is saved, the next onCreate treats
     * a fetch as still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. Cancelling dialog 3 cancels it, and so does onDestroy. Finished
     * callbacks clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info request reported an error. A later request for the same
     * uri skips the network and shows an empty result. volatile makes the value written by the
     * listener visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, saved across recreation. The receivers compare it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Stays null until onCreateOptionsMenu finds the refresh item. Spinner requests made before
     * then are recorded in refreshProgressPending instead.
     */
    private MenuItem refreshMenuItem;
    private CacheListener cacheSession;
    /**
     * Looked up lazily by setTimeText. It also hosts the progressUpdater posts while no seek bar
     * is known.
     */
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cleared in onStop and in playTrackAt. updatePlaybackUi re-reads the title from the service
     * only while this field is null, so clearing it forces a fresh title.
     */
    private TextView trackTitleView;
    private boolean cacheServiceBound;
    private int toolbarSwatchColor;
    /**
     * Created on the thread that builds the activity. Track-info callbacks use it to move dialog
     * work onto that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Only resetPlaybackUi looks this up, and onStop clears it again. Until it is found, progress
     * updates touch just the time text.
     */
    private SeekBar seekBar;
    /**
     * Display rotation captured in onCreate; -1 means no display was available.
     */
    private int lastRotation = -1;
    /**
     * True while dialog 2 is showing. Its OK button or cancel clears it. It is saved so that a
     * recreated screen knows the dialog was open.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerMode streamSource = PlayerMode.STREAM;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean refreshOnRestart;
    /**
     * Whether the playlist comes from Radio192222_PlaylistManager rather than straight from the
     * resource arrays. It decides whether onStop and onRestart save or reload the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean refreshProgressPending;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * Pending permission work: request code 1, 2 or 3 with the row index it is for. -1 means none.
     * The code always sets and clears both fields together.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionItemId = -1;
    /**
     * One reused toast, so a new message replaces the text of the one already on screen instead of
     * stacking.
     */
    private Toast toast = null;
    /**
     * serviceBound and serviceStartRequested stop onStart from binding twice. onStop clears both
     * after unbinding, so the next start binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags gate both the context menu entries that onCreateTrackContextMenu adds and the
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Phase of the time blink: each tick shows the time when this is true, hides it otherwise,
     * then flips the flag.
     */
    private boolean blinkOn = false;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceReference holds the AudioService;
            // any other binder fails the cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist is reconciled. This way they reflect
            // whatever the service was already doing.
            updatePlaybackUi();
            // A paused session blinks the frozen time.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }
            // When the service already holds a non-empty playlist that matches this one, the
            // screen adopts the service's instance and points the adapter at it. A non-empty list
            // that does not match is left alone. An empty or missing list is replaced by this
            // screen's playlist.
            if ((playlist != null) && (audioService != null)) {
                // Use the service's playlist if it already has one.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // 3 is the same player type this screen puts in every intent and
                        // assignment to the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending restart request starts the first track only after the service and the
                // playlist are both known.
                if (refreshOnRestart) {
                    playTrackAt(0);
                    refreshOnRestart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Keeps the cache service and opens this screen's own cache file in it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile("Radio192222_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache session is dropped when the cache service disconnects.
            cacheSession = null;
        }
    };

    // Brings the cache states of the playlist's items in line with the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read. It must be set before execute, because
         * doInBackground dereferences it at once.
         */
        Radio192222 owner;

        /**
         * Walks the playlist off the main thread and returns Boolean true when any cache entry was
         * changed, so that onPostExecute redraws the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Storage availability and the auto-download setting are read once per pass rather
                // than once per item.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service plays another list, currentItem is an empty placeholder, so
                    // isCurrent is false for every row.
                    boolean sameList = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so the cancel(true) issued in
                    // onStop ends the pass between items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem listItem = owner.playlist.getItem(index);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            boolean isCurrent = listItem.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // An entry marked downloaded loses that mark when storage is
                                // unavailable or its file is no longer on disk. For example, after
                                // the cache folder is wiped, every such row reverts to not
                                // downloaded.
                                if (cacheItem.downloaded && !(storageAvailable && owner.isCachedFile(uri))) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto download is on,
                                // and only for downloadable items that are not streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.kind.isStream()) {
                                        owner.audioCacheService.requestDownload(listItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrent)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. Any other service state leaves it untouched.
                            if (sameList && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded flags are checked against
                    // the files on disk.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem listItem = owner.playlist.getItem(index);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            if (owner.audioCacheService.hasItem(uri) && owner.audioCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && owner.isCachedFile(uri))) {
                                owner.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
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
            // Runs on the main thread. A cancelled task or a pass without changes leaves the
            // adapter alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.playlistRecycler != null) {
                RecyclerView.Adapter adapter = owner.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the five broadcasts registered in onStart.
            String action = intent.getAction();
            // Only respond while the service plays this activity's playlist.
            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // valueOf needs the exact name of a PlaybackState constant. A missing or
                    // unknown extra throws, because Enum.valueOf rejects null and unknown names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing shows the pause button if this list is playing. It stops any
                        // blink and resets the seek bar and time to zero while the new track
                        // loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // On Stopped the controls reset. The title is blanked unless it already
                        // shows the no_track placeholder, so the placeholder survives a stop.
                        case Stopped:
                            resetPlaybackUi();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        // Paused shows the play button and starts blinking the frozen time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so that the row indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position is shown on the seek bar when one is known and is always
                    // formatted into the time text.
                    int position;
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. A real text that arrives
                    // while the service is stopped is shown as blank instead, unless the current
                    // title is the placeholder, which matches the blanking done on Stopped.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    newText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(newText);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message changes
                    // nothing.
                    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service receives the new playlist only when it already plays a matching list or
            // has none. A null service also sets this false, which protects the setPlaylist call
            // further down.
            boolean needUpdateService = true;
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    needUpdateService = false;
                }
                // Every load resets repeat to OFF. Shuffle carries over through getShuffleMode,
                // which prefers the old playlist's mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode extra = getShuffleMode();
                // The manager hands the playlist over through its static current playlist, not
                // through the intent.
                Playlist newList = Radio192222_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = extra;
                    // The service's position is copied into the new list before the adapter shows
                    // it, so the highlighted row matches what is playing. savePlaylistFile then
                    // writes the list back out.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();
                    if (needUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the screen falls back to expanding the
                // list from the resource arrays.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    needUpdateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode extra = getShuffleMode();
                Playlist newList = Radio192222_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = extra;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (needUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only a failed expansion stops the spinner; other error statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Builds a "listening to" text describing a track, for sharing with other apps.
     * @param  item   the AudioItem we're interested in.
     * @return    a human-readable description.
     */

    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)", leaving out empty parts, then appends the uri when
        // the item shows it, and wraps the result in listening_to. For example, title Song, artist
        // A, no album, year 1999 gives "Song (A, 1999)". Without a title, only the uri is used.
        String currentTrackInfo = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                currentTrackInfo += title;
                String artist = item.artist;
                String album =item.album;
                String year = item.year;
                boolean haveArtist = artist != null && (artist.length() > 0);
                boolean haveAlbum = album != null && (album.length() > 0);
                boolean haveYear = year != null && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    currentTrackInfo += " (";
                    if (haveArtist) {
                        currentTrackInfo += artist;
                        if (haveAlbum) {
                            currentTrackInfo += ", " + album;
                        }
                        if (haveYear) {
                            currentTrackInfo += ", " + year;
                        }
                    } else if (haveAlbum) {
                        currentTrackInfo += album;
                        if (haveYear) {
                            currentTrackInfo += ", " + year;
                        }
                    } else if (haveYear) {
                        currentTrackInfo += year;
                    }
                    currentTrackInfo += ")";
                }
                if (item.showsUri()) {
                    if (currentTrackInfo.length() > 0) currentTrackInfo += " ";
                    currentTrackInfo += item.uri;
                }
            } else {
                // An item without a title falls back to its bare uri, and the showsUri check is
                // skipped.
                String uri  = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    currentTrackInfo = item.uri;
                }
            }
        }
        currentTrackInfo = getString(R.string.listening_to, currentTrackInfo);
        return currentTrackInfo;
    }

    // Sets the chosen sound once storage permission is granted, asking for it first if needed.
    private void requestStoragePermission(int requestCode, int itemId) {
        // The code and row index are stored before anything asynchronous happens. The rationale
        // dialog and onRequestPermissionsResult both read them later.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItemId = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the app explains first. OK then
            // asks for the permission with the stored code; Cancel or dismissing forgets the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192222.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionItemId = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemId = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are the same values as the context-menu groups and map to ringtone,
            // notification sound and alarm. With permission already granted, the sound is set
            // immediately.
            switch (requestCode) {
                case 1:
                    setMediaAsRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaAsRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAsRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionItemId = -1;
        }
    }

    private static String getAnalyticsEventName() {
        // Lowercases "Radio" and appends "_event", giving "radio_event".
        String eventName = "Radio".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Gets the shuffle mode to use for the playlist.
     * @return    the shuffle mode.
     */

    private Playlist.ShuffleMode getShuffleMode() {
        // Fallback order: the current playlist's mode, then the service's mode, then SEQUENTIAL.
        Playlist.ShuffleMode extra = null;
        if (extra == null) {
            if (playlist != null) {
                extra = playlist.shuffleMode;
            } else if (audioService != null) {
                extra = audioService.getShuffleMode();
            } else {
                extra = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return extra;
    }

    /**
     * <p>Hands the playlist to Radio192222_PlaylistManager and starts saving it to a JSON file.</p>
     */

    private void savePlaylistFile() {
        // The playlist is published through the manager's static setter before the save service
        // starts, so the manager has something to write to Radio192222_playlist.json.
        Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.action.SAVE", null,
                this, Radio192222_PlaylistManager.class);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192222_playlist.json");
        Radio192222_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void requestSettingsPermission(int requestCode, int itemId) {
        // The pending code and row are kept while the user visits the system settings screen;
        // onActivityResult resumes from them.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItemId = itemId;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system write-settings screen for this package with request
                        // code 50. onActivityResult then continues with the storage-permission
                        // step.
                        Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionIntent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemId = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionItemId = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the layout of this screen.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192222_activity_title);

        // The controls placeholder is replaced by radio_controls. NO_ID leaves the inflated root
        // with the id from its own layout, and a failed inflation hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // The buttons are looked up after the stub is inflated, so controls that come from
        // radio_controls can be found. This activity handles all their clicks in onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton =  findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler gets its layout manager here, but no adapter. refreshPlaylistView attaches
        // the adapter once a playlist exists.
        playlistRecycler = (RecyclerView)findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationInfo.getIndex(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the fetched track info, dialog flags and title text, using the keys that
        // onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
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
            // Whether the refresh progress should start once the refresh action is ready.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshOnRestart = false;
        // If the manager is still loading or expanding for an earlier instance, no new request is
        // started, because its broadcast will deliver the playlist. Only the flags are recomputed
        // on a fresh start, and the spinner is shown while an expansion is under way.
        boolean isPlaylistManagerActive = Radio192222_PlaylistManager.isLoadingOrExpanding(this);

        if (!isPlaylistManagerActive) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192222_track_types,
                    R.array.Radio192222_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist file younger than 86,400,000 ms may be loaded. While track info
                // is shown or being fetched, 0 is passed instead.
                long maxAge = 24*60*60*1000;    // 24 hours = Number of milliseconds in a day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistFromFile(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192222/radio_playlist_687175_236164_192222";
                builder = builder.withResources(this, R.array.Radio192222_track_files,
                        R.array.Radio192222_track_titles,
                        R.array.Radio192222_track_descriptions,
                        R.array.Radio192222_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192222_track_types,
                    R.array.Radio192222_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192222_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // We should always use STREAM_MUSIC track stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        // The current rotation is recorded for later comparison.
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to use the theme's colors until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again at every start, so a change made in another screen
        // takes effect.
        streamSource = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to AudioService
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            // Only bind here; the service is started when playback is requested.
            Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null,
                    this, AudioService.class);
            // Bind with BIND_AUTO_CREATE, which creates the service if needed; onServiceConnected
            // then reconciles playlists.
            serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null. onStop unregisters and clears all three, so
        // every start is paired with exactly one registration.
        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This refreshes the controls from a service reference kept from an earlier connection; it
        // does nothing while there is none.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved each time the screen leaves the
        // foreground, so refreshPlaylistView can scroll back to the saved position later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding, which saves it anyway.
        if (playlistExpandable) {
            if (!Radio192222_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        // Stop the cache sync task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbinding clears both flags, so the next onStart binds again. audioService itself
            // stays set until onDestroy.
            unbindService(audioServiceConnection);
            serviceBound = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeBlinkTimer != null) {
            timeBlinkTimer.stop();
        }
        // Clearing the cached views makes the next start look them up again and reload the title
        // from the service.
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed and any deferred spinner request is dropped.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel any pending track info request.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Dropping the item means a later dialog 3 has nothing left to fetch.
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a fresh
        // expansion, SAVED reloads the file with the one-day age limit, and any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio192222_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24*60*60*1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service every time, so the service always plays what
            // this screen shows. It starts at the playlist's current index, or 0 without a
            // playlist.
            if(viewId == R.id.play) {
                if(this.audioService != null) {

                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int playlistIdx = 0;
                    if (playlist != null) {
                        playlistIdx = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlistIdx);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                }
            }
            else {
                Intent intent;
                // Pause and stop use the action strings the service itself supplies, so the
                // request reaches that service's own handlers.
                if(viewId == R.id.pause) {
                    if(this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                else {
                    if(viewId == R.id.stop) {
                        if(this.audioService != null) {
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    else {
                        // When the service is playing this list, it handles Previous itself.
                        // Otherwise only the playlist's cursor moves and the list redraws, with no
                        // playback. Without a playlist, a toast is shown.
                        if(viewId == R.id.prev) {
                            if(this.isPlayingThisPlaylist()) {
                                intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                                this.startService(intent);
                            }
                            else if(this.playlist != null) {
                                this.playlist.previous();
                                RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        else if(viewId == R.id.next) {
                            // Next follows the same rule as Previous, advancing with the MANUAL
                            // reason when the service is not playing this list.
                            if(this.isPlayingThisPlaylist()) {
                                intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                                this.startService(intent);
                            }
                            else if(this.playlist != null) {
                                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        else if(viewId == R.id.indicator_shuffle) {
                            // Any mode other than SEQUENTIAL counts as shuffled, so a toggle from
                            // it goes back to SEQUENTIAL.
                            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                            }
                            else {
                                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                            }
                        }
                        else if(viewId == R.id.indicator_repeat) {
                            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A missing playlist or
                            // repeat mode counts as OFF, so the first press selects ONE_TRACK.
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
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // -1 means the item is not tied to a row and is passed to the base class. Otherwise the
        // group id selects the action and the item id is the row index.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need write-settings access on Android 6 and later, then
                // storage permission. Both steps can be asynchronous and continue in
                // onActivityResult and onRequestPermissionsResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String trackText = describeTrack(selectedItem);
                                // If the description comes back empty, the station name is shared
                                // instead.
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, StationInfo.getName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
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
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.kind.isStream();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads it to start the info fetch.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Streams and non-downloadable items are skipped. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent starts the cache service.
                        // Group 11 asks for autoplay after the download, group 12 does not.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(selectedItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(selectedItem.uri, false, false);
                                // This break leaves the switch early, skipping the intent, and
                                // still reports the item as handled.
                                break;
                            }
                            Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing; anything else is ignored.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean listChanged;
                        // Resetting the current row also resets the player. Any other row only has
                        // its saved progress zeroed, which needs the cache service. The list
                        // redraws only when something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            listChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            listChanged = true;
                        } else {
                            listChanged = false;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound, the file is deleted directly;
                                // otherwise a DELETE intent starts the service.
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class, returning its result directly instead
                    // of claiming the item.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled, the share item is promoted to an action with its icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh makes sense. A spinner request that arrived
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle items leave handled false, so the base class still sees them after the
            // mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items change only an existing playlist; without one, the item falls
                // through to the base class.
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String currentText = "";
                // With a track loaded in the service, the share text is its now-playing text. The
                // placeholder is excluded, and the uri is appended when the item shows it.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Don't share the "no track" placeholder.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        currentText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUri()) {
                            if (currentText.length() > 0) {
                                currentText += " ";
                            }
                            currentText += currentItem.uri;
                        }
                    }
                } else {
                    // Without a service track, the share text describes the playlist's current
                    // item, if any.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            currentText = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }
                // With nothing else to share, the station name is used.
                if (currentText.length() == 0) {
                    String stationName = StationInfo.getName(this, themeColor);
                    currentText = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192222_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this,  "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves the first completely visible item of the list and the playlist's playback state.
     */

    private void savePlaybackState() {
        // -1 from findFirstCompletelyVisibleItemPosition, meaning no row is fully visible, is
        // stored as 0. Preferences are private to this activity, and commit writes synchronously.
        if (layoutManager != null) {
            int currentItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentItem == -1) {
                currentItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below Android 6 there is no runtime write-settings check, so the answer is always true.
        long canWrite = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = (Settings.System.canWrite(this) ? 1 : 0);
        }
        return canWrite != 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission. A grant applies the stored row index, a
        // refusal does nothing, and the pending request is cleared whatever the result.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsRingtoneOrSound(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsRingtoneOrSound(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsRingtoneOrSound(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionItemId = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used to open the write-settings screen. If access is now granted, the
        // stored request moves on to the storage-permission step; if not, it is forgotten.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequestCode != -1) && (pendingPermissionItemId != -1)) {
                    requestStoragePermission(pendingPermissionRequestCode, pendingPermissionItemId);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts expanding the playlist in Radio192222_PlaylistManager.
     */

    private void expandPlaylist() {
        // An empty playlist shell with this screen's path and modes is published through the
        // manager's static setter. The intent then carries the resource array ids the manager uses
        // to fill it, and asks for a save after expanding.
        Intent expandIntent = new Intent("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192222_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Radio192222/radio_playlist_687175_236164_192222";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.className = getClass().getName();
        Radio192222_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192222_track_files);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192222_track_titles);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192222_track_descriptions);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192222_track_types);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192222_playlist.json");
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    private void startRefreshSpinner() {
        // Without a menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // The keys match those read in onCreate. The dialog's scroll offset is read live only
        // while the dialog is showing; otherwise the stored value is kept.
        if (pendingTrackItem != null) {
            outstate.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in a view kept in trackInfoView so that onPrepareDialog can
        // fill it. Dialog 3 is the indeterminate progress shown while info is fetched.
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a recreated screen does
                                // not reopen the dialog.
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
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and forgets the item. The
                        // dialog is removed so that the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog call. Dialog 2 is refilled from the trackInfo
        // fields each time, and dialog 3 starts a new fetch each time.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text view. An empty
                // value hides all three together.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the text is laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Streams ask StreamInfoTask for their statistics. Assets are opened from the playlist
            // folder, and other files go to RemoteInfoTask. Each task is stored in trackInfoTask
            // so that it can be cancelled.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    // Skip streams whose info request failed last time.
                    if (differsFromLastHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackResultListener listener = new TrackResultListener(item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // A stream whose last request failed shows the dialog with an empty result
                        // right away, which means title and description only.
                        showTrackInfoDialog(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    RemoteTrackInfoListener listener = new RemoteTrackInfoListener(item);
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset names are relative to the playlist folder when it has one; for
                            // example, folder "a" and uri "b.mp3" open "a/b.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new AssetLoadErrorRunnable(item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                // With no item to fetch, the progress dialog is removed in a posted runnable,
                // after the prepare call has returned.
                mainHandler.post(new NoPendingTrackRunnable());
            }
        }
    }

    private boolean differsFromLastHtml(final String uri) {
        // A null uri counts as not differing, so no stream request is made for it.
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    private boolean isCachedFile(final String uri) {
        // True only when the cache service is bound, the uri is non-empty and the file at the
        // cache path exists on disk.
        boolean doesExist = (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                (new File(audioCacheService.getPath(uri))).exists();
        return doesExist;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void loadPlaylistFromFile(final long maxAgeMilliSecs) {
        // Asks the manager to load Radio192222_playlist.json, passing the maximum age in
        // milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.action.LOAD", null,
                this, Radio192222_PlaylistManager.class);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192222_playlist.json");
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(serviceIntent);
    }

    @Override
    protected void onToolbarSwatchReady(int titleBarSwatchColor, int screenSwatchColor) {
        // -1 means no title-bar swatch; the controls background is then left unchanged.
        if (titleBarSwatchColor != -1) {
            toolbarSwatchColor = titleBarSwatchColor;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(screenSwatchColor);
    }

    // Shows the pause button while this playlist is playing, otherwise the play button.
    private void updatePlayPauseButtons(boolean forceSetTo_showPauseButton) {
        // The pause button is shown only when the caller asks for it and the service is playing
        // this list. For example, passing true while the service plays another list still shows
        // the play button.
        boolean showPauseButton = forceSetTo_showPauseButton && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares playlists only, not the playback state, so a paused or stopped service with a
        // matching list still counts.
        if (audioService != null) {
            if (playlist != null) {
                Playlist idPlaylist = audioService.getPlaylist();
                if (playlist.matches(idPlaylist)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showToast(String toastMessage) {
        // Null or empty messages are ignored.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The initial toolbar colors are replaced by applyThemeColors, which onCreate always calls.
     */
    private int toolbarColor = -536870913;

    private int toolbarTextColor = -536870913;

    private void applyThemeColors(int _windowSwatchColor) {
        // -1 takes the text color of the toolbar theme when that attribute resolves. Otherwise the
        // previous color is kept. Any other value is the window swatch and is used directly.
        if (_windowSwatchColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));

            }
        } else {
            toolbarColor = _windowSwatchColor;
        }

        toolbarTextColor = toolbarColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);

        }
        // The play, pause and stop icons and the title and time texts are all tinted with
        // toolbarColor.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows an Alert Dialog to allow the user to confirm a significant
     * action, for example, changing the system ringtone.
     *
     * @param message  the message to display to the user.
     * @param listener a DialogInterface.OnClickListener to receive the
     *                 user's choice.
     * @param cancelListener called when the dialog is cancelled.
     */

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button code; dismissing
        // the dialog calls cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setMediaAsRingtoneOrSound(int index, int type) {
        // Setting a sound requires mounted external storage. Streams are refused. A ringtone is
        // refused when isMobileNetwork finds no phone radio. Otherwise SetRingtoneService receives
        // the item, its folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves the item null and shows the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isMobileNetwork() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        String ringtoneTypeStr = "";
        // Only the three sound types have labels; any other value throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeStr;
    }

    private void setTrackInfo(final AudioItem item, final TrackResult result) {
        // Only the instance returned by TrackResult.empty() counts as no result, because the
        // comparison is by identity.
        if ((result != null) && (result != TrackResult.empty())) {
            String nl = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song. Without one, the item title is used alone.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online. The statistics are formatted one per line.
            String onlineStatus = (result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = onlineStatus + nl
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + nl + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + nl + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream results have no tags, so artist, album and year are cleared and their sections
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private class NoPendingTrackRunnable implements Runnable {
        @Override
        public void run() {
            // Removes the progress dialog when there was no item to fetch.
            removeDialog(3);
        }
    }

    private class AssetLoadErrorRunnable implements Runnable {
        private final AudioItem item;

        AssetLoadErrorRunnable(AudioItem item) {
            super();
            this.item = item;
        }

        @Override
        public void run() {
            // Reports the failure, then still opens the info dialog with the item's own title and
            // description.
            Toast.makeText(Radio192222.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
            showTrackInfoDialog(item, TrackResult.empty());
        }
    }

    // Receives the stream statistics of a live stream.
    private class TrackResultListener implements StreamInfoTask.ResultListener {
        /**
         * Item being described; the dialog shows its title and description beside the stream's
         * statistics.
         */
        private final AudioItem item;

        TrackResultListener(final AudioItem item) {
            super();
            this.item = item;
        }

        @Override
        public void onResult(TrackResult result) {
            showTrackInfoDialog(item, result);
        }

        @Override
        public void onError(String html, int errorCode) {
            // The failing uri is remembered so that the next info request for this stream skips
            // the network.
            lastBadHtml = item.uri;
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Radio192222.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // Receives the tags of an asset or a remote file.
    private class RemoteTrackInfoListener implements TrackInfoListener {
        /**
         * Item being described; its description fills the dialog, since tags carry none.
         */
        private final AudioItem item;

        RemoteTrackInfoListener(final AudioItem item) {
            super();
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // A null result is handled like a failed asset load.
            if (info == null) {
                onTrackInfoFailed();
                return;
            }
            // The fields are written as soon as the result arrives; the dialog swap is posted to
            // the main thread.
            trackInfoTask = null;
            pendingTrackItem = null;
            trackInfoTitle = info.title;
            trackInfoArtist = info.artist;
            trackInfoAlbum = info.album;
            trackInfoYear = info.year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is closed before dialog 2 opens, with its scroll
                        // reset to the top.
                        removeDialog(3);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }

        private void onTrackInfoFailed() {
            trackInfoTask = null;
            pendingTrackItem = null;
            if (mainHandler != null) {
                mainHandler.post(new AssetLoadErrorRunnable(item));
            }
        }
    }

    private void showTrackInfoDialog(final AudioItem item, final TrackResult result) {
        // The task references are cleared immediately. The dialog work is posted so that it runs
        // on the main thread even when the result arrives on another thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     removeDialog(3);
                                     setTrackInfo(item, result);
                                     trackInfoScrollY = 0;
                                     showingTrackInfo = true;
                                     showDialog(2);
                                     differsFromLastHtml(item.uri);
                                 }
                             }
            );
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // Both the screen's playlist and the service's playlist are updated, since they may be
        // different objects. The mode is saved under PLAYLIST_MODE in the shared settings.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist idPlaylist;
        if (audioService != null) {
            idPlaylist = audioService.getPlaylist();
        } else {
            idPlaylist = null;
        }
        if (idPlaylist != null) {
            idPlaylist.shuffleMode = newMode;
        }
        SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The service changes its own repeat mode through its setter. The mode is also saved under
        // REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service without a list simply receives the new one. A list that matches keeps the
        // service's position. A list that does not match returns early, leaving the service
        // untouched.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist idPlaylist = audioService.getPlaylist();
            if (idPlaylist != null) {
                Playlist.prepare();
                // When it is the same object, only the playback state is copied below.
                if (idPlaylist.isSameObject(playlist)) {
                    // Do nothing.
                    // audioService has the same playlist as this activity.
                } else if (idPlaylist.matches(newPlaylist)) {
                    // Have to find the entry in the new playlist file
                    // which corresponds to audioService's current position
                    int position = idPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index is the
                    // service's current track. Otherwise the new list is searched by item, then by
                    // uri. For example, a track playing at index 5 that sits at index 3 in the
                    // reloaded file moves the cursor to 3.
                    if ((position == -1) || !AudioItem.sameTrack(idPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        position = -1;
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                } else {
                    return;
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void playTrackAt(int index) {
        // The cursor moves even if nothing plays. Playback needs an adapter item at that index and
        // a non-null service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // The play intent names the track index. If the screen is no longer bound, the
                // same intent is used to bind again so that the controls follow playback.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi fetch the new title.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void updatePlaybackUi() {
        // Acts only when the service plays this list. With a track loaded, it shows the title if
        // it is not cached, and the position, with -1 shown as 0:00.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Any earlier pending update is removed first, so repeated calls keep a
                        // single one-second progress chain.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void stopTimeBlink() {
        // Stopping the blink may leave the time hidden mid-cycle, so it is made visible again.
        if (timeBlinkTimer != null) {
            timeBlinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and time, then reposts itself one second later while the service
        // is playing; when playback stops, the chain ends.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // A -1 position falls to the minimum, since a progress bar clamps values
                        // to its range.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar, only the time text is updated and the chain continues on
                    // the time view.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void resetPlaybackUi() {
        // This is the only place the seek bar is looked up; it then resets the bar and time to
        // zero.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void setTimeText(String text) {
        // The time view is found on first use and cached afterwards.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    private void startTimeBlink() {
        // Nothing blinks until the time view has been found; the time is shown when the blink
        // starts.
        if ((timeBlinkTimer != null) && (timeCurrentView != null)) {
            timeBlinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the visibility of the current time on every tick.
    private BlinkTimer timeBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // blinkOn starts false, so the first tick hides the time, the second shows it, and
                // so on.
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean isMobileNetwork() {
        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device counts as mobile; only PHONE_TYPE_NONE returns
        // false.
        boolean isMobile = true;
        if (mTelephonyManager != null) {
            if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isMobile = false;
            }
        }
        return isMobile;
    }

    private void refreshPlaylistView() {
        // The first call creates the adapter with this activity as its click and context-menu
        // listener. Later calls only swap the playlist.
        if (playlistRecycler != null) {
            if (playlistRecycler.getAdapter() == null) {
                playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio192222));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls to the index saved by savePlaybackState, or to 0 when none was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int currentItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(currentItem);
                }
            }
            // A pending restart plays the first track only when the service is stopped, or paused
            // on another list. The flag clears only once a service is known.
            if (refreshOnRestart) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean sameList = playlist.matches(audioService.getPlaylist());
                        if (    audioService.isStopped() ||
                                ((audioService.isPaused()) && (!sameList)) ) {
                            playTrackAt(0);
                        }
                        refreshOnRestart = false;
                    }
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found yet, so the saved state still
        // holds the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null) {
            // An invalid index leaves the menu empty. The info entry needs an item, and the
            // ringtone entry also needs a phone radio.
            if (playlist.isValidIndex(itemId)) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && isMobileNetwork()) {
                    menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, itemId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int itemId) {
        // Negative ids are ignored; any other row starts playing through playTrackAt.
        if (itemId >= 0) {
            playTrackAt(itemId);
            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }
}
