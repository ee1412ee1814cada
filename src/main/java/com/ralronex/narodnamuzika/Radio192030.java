/*
 * Runs a radio playlist screen: it builds or loads a list of tracks, shows it in a RecyclerView,
 * and hands playback to a bound AudioService through start intents, then mirrors the service's
 * state in the play, pause, time and title views. onStart binds the audio service and registers
 * three broadcast receivers, and onStop unregisters them and unbinds; when the binding completes,
 * the connection callback reconciles this activity's playlist with the service's. Loading, saving
 * and expanding the playlist run in Radio192030_PlaylistManager, started by intents, and their
 * results come back as broadcasts that replace the playlist, resync the service and rebind the
 * list adapter. Context menu choices lead to setting a track as a ringtone-style sound behind a
 * write-settings then storage permission chain, to sharing, to cache actions, and to a track info
 * flow: a progress dialog starts a background info task whose result fills the fields that the
 * info dialog displays.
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
 * Implements the adapter's click and context-menu callbacks and View.OnClickListener, so the
 * PlaylistAdapter built in setupList and the play, pause and stop buttons wired in onCreate all
 * report back to this activity.
 */
public class Radio192030 extends AndromoActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener, View.OnClickListener
{
    /**
     * Returned as the analytics activity type and lowercased by getEventName, which gives
     * "radio_event".
     */
    private static final String EVENT_TYPE = "Radio";

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreate from Playlist.isExpandable, or restored from the saved bundle while the
     * manager is still busy; when true, onRestart reloads or re-expands the playlist and onStop
     * saves it.
     */
    private boolean playlistIsExpandable;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; dialog and
     * toast work from task callbacks is routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Starts at -1 meaning no station index yet; onCreate fills it from StationInfo.getIndex, and
     * the share paths use it to name the station when there is no track text.
     */
    int listeningTheme = -1;
    /**
     * True while the track info dialog should be visible; set when info arrives, cleared by the
     * dialog's OK button or cancel, saved across recreation, and it makes onCreate load the
     * playlist with no maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog;
     * TrackInfoErrorRunnable removes dialog 3, the same value as TRACK_PROGRESS_DIALOG.
     */
    final static int TRACK_INFO_DIALOG = 2;
    final static int TRACK_PROGRESS_DIALOG = 3;

    /**
     * Background color for the music controls bar, taken from onToolbarSwatchReady whenever it
     * delivers a color other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * The one file name given to the manager for LOAD, SAVE and EXPAND, so a playlist saved after
     * expansion is the one that later loads read back.
     */
    static private final String PLAYLIST_FILENAME = "Radio192030_playlist.json";
    static private boolean sEnabled = true;
    /**
     * On connect it stores the service, refreshes the UI, and reconciles playlists: if the service
     * holds a non-empty playlist that matches ours, the activity adopts the service's object so
     * both share one instance; if the service holds none, ours is handed over.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the service is read through
            // serviceReference.get(), and the null checks that follow cover a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it reflects whatever playlist this
            // activity held at bind time.
            refreshPlaybackUi();

            // If player paused, start flashing timer
            if (null != audioService && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused player blinks its time label; the blink stops again on a Playing,
                // Stopped or Preparing broadcast, or in onStop.
                if (null != blinkTimer)
                    blinkTimer.start();
            }

            // Update the playlist with the service's playlist
            if (playlist != null && audioService != null) {
                // An empty service playlist is treated like a missing one, so the activity's list
                // is pushed into the service in the else branch.
                Playlist svcList = audioService.getPlaylist();
                if (svcList != null  && svcList.size() != 0) {
                    // Check if they're equal
                    if (playlist.matches(svcList)) {
                        // Playlists are the same, use the service's one
                        playlist = svcList;
                        audioService.playerType = 3;
                        // getDefaultPlayMode always returns false, so the service is told not to
                        // auto-play.
                        audioService.setAutoPlay(getDefaultPlayMode());
                        // recyclerView is assigned in onCreate before any binding can complete,
                        // and its adapter exists once setupList has run.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.setPlaylist(svcList);
                    }
                }
                else {
                    // The service has no tracks yet - give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(getDefaultPlayMode());
                }

                // A refresh waiting for the service starts track 0 once, and the flag is cleared
                // so later reconnects do not restart playback.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy, so
            // methods that test audioService for null still see the old object.
            serviceBound = false;
        }
    };

    /**
     * On connect it stores the cache service, marks it bound and opens the cache data file; on
     * disconnect it drops the cache listener as well.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile("Radio192030_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * The last text passed to setTrackTitle; it is saved and restored across recreation and
     * compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * When true, the next service connection or the next setupList starts track 0 and resets the
     * flag; onCreate sets it to false.
     */
    private boolean pendingPlaylistRefresh;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Toggles the current-time label between visible and invisible on each tick, giving a blinking
     * effect while paused; blinkVisible holds the state to show on the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            // Before setTimeText has found the time label the view is null, and the tick neither
            // changes visibility nor flips blinkVisible.
            if (null != timeCurrentView) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service position once per second, and
     * reschedules itself only while the service reports playing, so the chain stops on its own
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads "0:00"
                    // while the bar receives -1.
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on whichever view exists, seekBar when present and
                    // the time label otherwise; onStop removes callbacks from both.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else {
                    int position = audioService.getPosition();
                    if (-1 != position)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Assigned in onCreate with no null check, so the layout must contain R.id.recycler; several
     * handlers call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu then calls showRefreshProgress, which clears it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists, and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Each of the three receivers is non-null exactly while registered: onStart creates and
     * registers it, onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Inflated once in onCreateDialog, filled by onPrepareDialog on every show, and read by
     * onSaveInstanceState for the description scroll offset.
     */
    View trackInfoView;
    /**
     * The track whose info is being fetched; parcelled into the saved bundle, so a recreated
     * activity can show the progress dialog again and restart the fetch in onPrepareDialog.
     */
    AudioItem pendingItem;

    /**
     * As initialized, the context menu offers only track info and share; the ringtone,
     * notification and alarm entries are added only when their flags are true.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean blinkVisible = false;

    /**
     * Volatile, so a value written by an info task callback is seen by the UI thread;
     * hasNewBadHtml compares a track uri against it and, when they are equal, the stream fetch is
     * skipped and an empty result is shown.
     */
    volatile String lastBadHtml;

    /**
     * The running info task, or null; the progress dialog's cancel and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * The track info fields are written by showTrackInfo or the file-tag listener, rendered by
     * onPrepareDialog, and saved and restored by name in the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * -1 means no request pending; otherwise 1, 2 or 3 selects ringtone, notification or alarm,
     * and the same number is used as the runtime permission request code. The index is the
     * playlist position of the chosen row.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * The default play mode from PodcastPreferences, refreshed on every onStart; it is separate
     * from the service's playerType field, which this activity sets to 3.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private Playlist playlist;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyColorTheme, which onCreate calls with -1 so the toolbar
     * theme's text color is used.
     */
    private int toolbarTextColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBindRequested blocks a second bindService from onStart while a bind is pending; both
     * flags are cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private CacheListener cacheListener;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Cancelled and cleared in onStop, so no sync scan outlives the visible screen.
     */
    private CacheSyncTask cacheTask;


    /**
     * True only when the cache service is connected, the uri is non-empty and a file exists at the
     * path the service maps it to; a null or empty uri returns false without asking the service.
     */
    private static boolean this_isCached(Radio192030 act, String uri) {
        return act.audioCacheService != null && uri != null && uri.length() > 0
                && new File(act.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Always false; passed to the service's setAutoPlay wherever this activity hands over its
     * playlist.
     */
    private static boolean getDefaultPlayMode() {
        return false;
    }

    /**
     * Formats "title (album, artist, year)" using only the parts that are non-empty, adds the uri
     * when the item shows it, and wraps the result in R.string.listening_to. For example title
     * "Song", album empty, artist "Band" and year "1999" give "Song (Band, 1999)"; album "A" with
     * artist "B" gives "Song (A, B)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText;
        if (null != item) {
            nowPlayingText = item.title;
            if (null != nowPlayingText && nowPlayingText.length() > 0) {
                String album   = item.album;
                String artist  = item.artist;
                String year    = item.year;
                boolean hasAlbum  = null != album  && album.length() > 0;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasYear   = null != year   && year.length() > 0;
                // The parenthesis is opened only when at least one part exists, so a bare title
                // never gets an empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist)
                            nowPlayingText += ", " + artist;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasYear)
                        nowPlayingText += year;

                    nowPlayingText += ")";
                }

                if (item.showsUri()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else if (null != item.uri && item.uri.length() > 0)
                nowPlayingText = item.uri;
            else
                nowPlayingText = "";
        }
        else
            nowPlayingText = "";
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Raw AsyncTask that reconciles the cache service's per-track records with the playlist and
     * the service's playback state, returns whether anything changed, and refreshes the list only
     * then. activity must be assigned before execute, since doInBackground dereferences it at
     * once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192030 activity;

        protected final Boolean doInBackground(Object... params) {
            boolean dirty = false;
            if (null != activity.playlist && null != activity.audioCacheService) {
                // autoDelete takes the cache-enabled setting, autoDownload the auto-download
                // setting; both are read once per run.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (null != activity.audioService) {
                    // With a different playlist in the service, the current track is
                    // AudioItem.empty() and no row is treated as current.
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on each item, so onStop's cancel(true) ends the
                    // scan between tracks.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentTrack);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Clear the downloaded flag of items whose cached file should not be kept
                                if (cacheItem.downloaded && !(autoDelete && this_isCached(activity, uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are requested for download only when auto-download
                                // is on and the item is downloadable and not a stream; other items
                                // keep their queued state.
                                if (autoDownload && CacheItem.CacheState.QUEUED == state) {
                                    // Don't try to download streaming items
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((CacheItem.CacheState.PLAYING == state ||
                                        CacheItem.CacheState.STREAMING == state) && (!playingCurrentPlaylist || !current)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; dirty is set even when the state
                            // was already the same.
                            if (playingCurrentPlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-flag cleanup runs, using the same keep
                    // rule as above.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(autoDelete && this_isCached(activity, uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                dirty = true;
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        /**
         * The adapter is refreshed only when the task was not cancelled, some record changed and
         * the list view still exists; doInBackground always returns a Boolean, so the cast holds.
         */
        @Override protected final void onPostExecute(Object result) {
            if (!isCancelled() && (Boolean)result && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Applies the manager's broadcasts: a loaded or expanded playlist replaces the current one and
     * is pushed to the service, a failed load triggers expansion, and expansion end or an
     * expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it checks the service
                // against the old list; a service with no playlist counts as playing it.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode is also read before the swap, so the new playlist inherits the
                // old one's shuffle mode, while repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the playlist over through this static slot rather than in the
                // intent; a null slot leaves the current playlist untouched.
                Playlist playlist1 = Radio192030_PlaylistManager.getCurrentPlaylist();

                if (null != playlist1) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before setupList, so the adapter receives the list with its current
                    // index already aligned to the track the service is playing.
                    syncPlaylistWithService(playlist);

                    setupList();
                    // A loaded playlist is saved straight back; the expanded branch below does not
                    // save, because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // If the service is paused, start the blinking timer
                    if (null != audioService && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (null != blinkTimer)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so a fresh one is expanded from the resource
                // arrays; its result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist1 = Radio192030_PlaylistManager.getCurrentPlaylist();

                if (null != playlist1) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not the manager supplied a playlist, so the spinner never stays
                // on after an expansion broadcast.
                hideRefreshProgress();
            }
            else if ("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (null != statusStr) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Updates the controls from AudioService broadcasts, but every broadcast is ignored unless the
     * service is playing this activity's playlist, so playback started from another list leaves
     * this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intent is a broadcast from AudioService
            String action = intent.getAction();

            // Only react while the service plays the current playlist
            if (isPlayingCurrentPlaylist()) {

                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    // The player type extra is read and its value discarded.
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                    switch (playbackState) {
                        // Playing shows the pause button, restarts the progress chain through
                        // refreshPlaybackUi, and ends any blink with the time label left visible.
                        case Playing:
                            refreshPlaybackUi();
                            updateControlVisibility(true);
                            if (null != blinkTimer && null != timeCurrentView) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updateControlVisibility(false);
                            if (null != blinkTimer)
                                blinkTimer.start();
                            break;

                        case Stopped:
                            // seekBar is null after onStop, so it is looked up again here before
                            // being reset to 0.
                            if (null == seekBar)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (null != seekBar)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            updateControlVisibility(false);
                            if (null != blinkTimer && null != timeCurrentView) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // After a stop the title is blanked unless it already reads the
                            // no_track text.
                            if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        // Preparing shows the service's now-playing text and resets the time to
                        // "0:00" before the track starts.
                        case Preparing:
                            if (null != audioService)
                                setTrackTitle(audioService.getNowPlayingText());
                            updateControlVisibility(true);
                            if (null != blinkTimer && null != timeCurrentView) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (null != seekBar)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws all rows so their per-track indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // After a seek, we need to update the UI
                    if (null != seekBar) {
                        // A missing extra reads as position 0, so the bar and label show the
                        // start.
                        int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; otherwise, if the service is stopped and the
                    // title does not already read no_track, the new text is dropped and the title
                    // blanked. For example, a stopped service sending "Song" while the title shows
                    // "Song" produces "".
                    if (null == nowPlayingText || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else {
                        if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (null != errorMsg) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Pushes newPlaylist to the service while keeping the service's current track selected in it.
     * When the service holds a different object whose list does not match, it returns without
     * touching the service; otherwise the service's index is reused if its item is still the
     * current item, else the current item is searched by item and then by uri.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist svcList = audioService.getPlaylist();
            if (null != svcList) {
                Playlist.prepare();
                // When the service already holds the current playlist object, no index is copied;
                // only the playback state is carried over.
                if (!svcList.isSameObject(playlist)) {
                    if (!svcList.matches(newPlaylist))
                        return;
                    // Keep the service's current track selected in the new playlist
                    int svcIndex = svcList.getCurrentIndex();
                    // Example: the service's list is at index 4 but its item differs from the
                    // service's current item; the current item is then located in newPlaylist,
                    // first with indexOf and, failing that, by uri.
                    if (-1 == svcIndex || !AudioItem.sameTrack(svcList.getItem(svcIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (null != current) {
                            svcIndex = newPlaylist.indexOf(current);
                            // If index lookup failed, try URI
                            if (-1 == svcIndex)
                                svcIndex = newPlaylist.indexOfUri(current.uri);
                        } else
                            svcIndex = -1;
                    }
                    // -1 or an out-of-range result leaves newPlaylist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(svcIndex))
                        newPlaylist.setCurrentIndex(svcIndex);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, when it held this playlist object, or when
            // the lists matched.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (null == shuffleMode) {
            if (null != playlist)
                shuffleMode = playlist.shuffleMode;
            else {
                if (null != audioService)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible), the playback state name
     * and the current index to the activity's private preferences; setupList reads listIndex back
     * to restore the scroll position. Nothing is written before the layout manager exists.
     */
    private void savePreferences() {
        if (null != layoutManager) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == listIndex)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause returns
                    // or before the refresh starts expansion.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the playlist matches the service's;
     * it gates the receiver, the play/pause visibility and the prev/next routing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        return isPlayingCurrentPlaylist;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings permission, so this always returns
        // true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a cellular device; PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet, returns false, which hides the ringtone menu entry and refuses ringtones in
     * setItemAsSound.
     */
    private boolean hasCellularNetwork() {
        boolean hasCellularNetwork;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null == tm)
            hasCellularNetwork = true;
        else
            hasCellularNetwork = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasCellularNetwork;
    }

    /**
     * Before onCreateOptionsMenu has stored the refresh item, the request is remembered in
     * startProgressWhenActionReady and applied when the menu is built.
     */
    private void showRefreshProgress() {
        if (null != refreshMenuItem) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else
            startProgressWhenActionReady = true;
    }

    private void hideRefreshProgress() {
        if (null != refreshMenuItem) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }
    
    /**
     * Does nothing unless the service is playing this playlist; otherwise it refreshes the title,
     * time and play/pause buttons from the service and restarts the once-per-second progress chain
     * while playing.
     */
    private void refreshPlaybackUi() {
        // Service active and playing the current playlist?
        if (null != audioService && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when the title view reference has been
                // cleared, as onStop and playTrack do; otherwise the text already shown is kept.
                if (null == trackTitleView)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                if (-1 != pos) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }
                // Update playback position and progress bar
                if (audioService.isPlaying() && null != timeCurrentView) {
                    // Existing callbacks are removed first so repeated refreshes never run two
                    // progress chains at once.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);	// 1 sec
                }
            }
            else {
                setTimeText("0:00");
            }

            // Is it playing?
            updateControlVisibility(audioService.isPlaying());
        }
    }
    
    /**
     * Puts the current playlist in the manager's static slot and then starts the SAVE action with
     * the shared file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.action.SAVE", null, this, Radio192030_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio192030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int adapterPos) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (adapterPos >= 0) {
            playTrack(adapterPos);
            String eventName = Radio192030.getEventName();
            String nodeName = getActivityTitleForAnalytics();
        }
    }

    private static String getEventName() {
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Each entry's group id names its action and its item id carries the row position, which
     * onContextItemSelected reads back. A row whose item is null gets a generic header and no info
     * entry, while the flag-gated entries are still added.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int adapterPos) {
        if (null != playlist && playlist.isValidIndex(adapterPos)) {
            AudioItem item = playlist.getItem(adapterPos);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterPos, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a cellular radio, matching the check setItemAsSound
            // repeats.
            if (ringtoneEnabled && hasCellularNetwork())
                menu.add(1, adapterPos, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, adapterPos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, adapterPos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, adapterPos, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192030_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the R.array.activity_000_classes string array.
        String [] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission passes when opening the system
        // write-settings screen. Once that permission is held, the remembered request continues to
        // the storage permission step; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                    handleStoragePermission(pendingRequestType, pendingRequestIndex);
            }
            else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons. Play pushes the playlist into the service and starts it at
     * the playlist's current index (0 without a playlist); pause and stop send the service's own
     * actions; prev and next go through the service only when it plays this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        String eventName = getEventName();
                        String nodeName = getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause: {
                    if (null != audioService) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.stop:
                    if (null != audioService) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (null != playlist) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (null != playlist) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // SEQUENTIAL switches to SHUFFLE, and any other mode switches back to
                    // SEQUENTIAL, each with a toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                {
                    // Each press moves on from the playlist's current repeat mode.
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
                break;
            }
        }
    }

    /**
     * Dispatches a track context entry by group id, with the row position carried in the item id;
     * an item id of -1 or an unknown group goes to the superclass. Groups 1 to 3 enter the
     * permission chain, which ends in setItemAsSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        String eventName;
        String nodeName;
        if (-1 != index) {
            handled = true;

            switch (item.getGroupId()) {

                case 1:
                    if (ringtoneEnabled) {
                        // Permissions will be checked in handler
                        if (canWriteSettings()) {
                            handleStoragePermission(1, index);
                        } else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, index);
                        } else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, index);
                        } else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (null != playlist) {
                            AudioItem item1 = playlist.getItem(index);
                            if (null != item1) {
                                // The shared text comes from buildNowPlayingText for the selected
                                // row, falling back to the station name when that text is empty.
                                String nowPlayingText = buildNowPlayingText(item1);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, StationInfo.getName(this, listeningTheme));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (null != intent)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if (null != playlist) {
                        AudioItem item1 = playlist.getItem(index);
                        if (null != item1) {
                            boolean isStreaming = item1.kind.isStream();
                            // Only the item is stored here; the fetch itself starts in
                            // onPrepareDialog when the progress dialog is shown.
                            pendingItem = item1;
                            showDialog(TRACK_PROGRESS_DIALOG);
                        }
                    }
                    break;

                // Groups 11 and 12 download a downloadable, non-stream track, with and without
                // auto-play; without a bound cache service the request is sent as a DOWNLOAD
                // intent carrying the same uri and flag.
                case 11:
                    if (null != playlist) {
                        AudioItem item1 = playlist.getItem(index);
                        if (null != item1 && item1.isDownloadable() && !item1.kind.isStream()) {
                            boolean autoPlay = true;
                            if (null != audioCacheService)
                                audioCacheService.requestDownload(item1.uri, false, autoPlay);
                            else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", autoPlay);
                                startService(intent);
                            }

                            eventName = getEventName();
                            nodeName = getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (null != playlist) {
                        AudioItem item1 = playlist.getItem(index);
                        if (null != item1 && item1.isDownloadable() && !item1.kind.isStream()) {
                            boolean autoPlay = false;
                            if (null != audioCacheService)
                                audioCacheService.requestDownload(item1.uri, false, autoPlay);
                            else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", autoPlay);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; with none bound,
                    // nothing happens.
                    if (null != playlist && null != audioCacheService) {
                        AudioItem item1 = playlist.getItem(index);
                        if (null != item1)
                            audioCacheService.cancelDownload(item1.uri);
                    }
                    break;

                case 14: {
                    playTrack(index);
                    eventName = getEventName();
                    nodeName = getActivityTitleForAnalytics();
                }
                break;

                case 15: {
                    playTrack(index);
                    eventName = getEventName();
                    nodeName = getActivityTitleForAnalytics();
                }
                break;

                // Pause (16) and stop (17) act only when the selected row is the current track of
                // the playlist the service is playing.
                case 16:
                {
                    if ((null != audioService) && (null != playlist)) {
                        if (isPlayingCurrentPlaylist() && playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;

                case 17: {
                    if ((null != audioService) && (null != playlist)) {
                        if (isPlayingCurrentPlaylist() && playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;

                case 18:
                {
                    // Restart resets the service's playback and the cached progress for the
                    // current track; for any other row only the cached progress is set to 0, which
                    // needs the cache service. The rows are redrawn only when something was reset.
                    boolean result = false;
                    if (null != audioService && null != playlist) {
                        if (isPlayingCurrentPlaylist() && playlist.isCurrent(index)) {
                            // Restart the current track from the beginning
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            if (null != audioCacheService)
                                audioCacheService.setProgress(playlist.getUri(index), 0);

                            result = true;
                        }
                        else {
                            if (null != audioCacheService) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                result = true;
                            }
                        }

                        if (result) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                // Deletes the track's cached file through the bound cache service, or through a
                // DELETE intent when none is bound.
                case 19:
                    if (null != playlist) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (null != audioCacheService)
                                audioCacheService.deleteCachedFile(item1.uri);
                            else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the controls, list and saved state, then obtains a playlist: an expandable one is
     * loaded through the manager, any other is built synchronously from the resource arrays, and
     * while the manager is still busy nothing is started and the playlist arrives later by
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Radio192030_activity_title);

        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        // The stub is inflated before these lookups, so the buttons from radio_controls can be
        // found.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        if (null != stopButton)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningTheme == -1)
            listeningTheme = StationInfo.getIndex(this);

        boolean haveDialog = false;

        // Every key read here is written by onSaveInstanceState under the same name.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog is being restored if an info fetch was pending or the info dialog was open.
            haveDialog = null != pendingItem || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text re-shows the title before the service reconnects.
            if (null != statusText)
                setTrackTitle(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;
        
        if (!Radio192030_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio192030_track_types, R.array.Radio192030_track_files);
            if (playlistIsExpandable) {
                // A playlist that is restored with an open dialog loads with max age 0; otherwise
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms, is passed as the maximum age.
                needRefreshAction = true;
                // No maximum age while a track info dialog is being restored
                loadPlaylist(!showingTrackInfo && !haveDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable playlist needs no manager round trip, so it is built here and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192030/radio_playlist_687175_236164_192030";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio192030_track_files,
                        R.array.Radio192030_track_titles, R.array.Radio192030_track_descriptions,
                        R.array.Radio192030_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.className = getClass().getName();
                playlist = tracks.build();
                setupList();
            }
        }
        else {
            // A fresh start computes the flags; a recreated activity keeps the values restored
            // from the bundle.
            if (null == savedInstanceState)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio192030_track_types, R.array.Radio192030_track_files);

            if (Radio192030_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)(getSystemService(WINDOW_SERVICE))).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 means the toolbar theme's text color is used for the controls.
        applyColorTheme(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's OK button and cancel both clear
     * showingTrackInfo; the progress dialog's cancel stops the running task and removes the
     * dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Inflate the track info contents
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Create the dialog
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case TRACK_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while no task is recorded leaves the dialog and pendingItem
                        // unchanged.
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_PROGRESS_DIALOG);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown in the toolbar with the share
        // icon; otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists, and its reference is stored so
        // the spinner can be started and stopped later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info task and drops the pending item and the service reference; unbinding and
     * unregistering have already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh:
            // The list position is saved first, so setupList scrolls back to the same row once the
            // expanded playlist arrives.
            savePreferences();
            expandPlaylist();
            String eventName = getEventName();
            String nodeName = getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shares the service's now-playing text (unless it is empty or the no_track text),
            // plus the uri when the item shows it; without a service track, the text comes from
            // the playlist's current item, and the station name is the final fallback.
            case R.id.share:
            {
                String nowPlayingText = "";
                if (null != audioService && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (null != currentTitle && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, currentTitle);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (null != item1 && item1.showsUri()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += item1.uri;
                    }
                }
                else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, StationInfo.getName(this, listeningTheme));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
            }
            handled = true;
            break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle items report false, so the superclass also sees the selection after
                // the mode has been set.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            // Always just shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and playback state current even if the
        // process is later killed.
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Prepares the dialog contents each time a managed dialog is shown: the info dialog is filled
     * from the trackInfo fields, and the progress dialog starts the fetch suited to the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Each section below (artist, album, year, stream status and description) shows
                // its heading, divider and text only when its value is non-empty, and hides all
                // three otherwise.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (null != titleTextView) {
                        if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View line = trackInfoView.findViewById(R.id.artist_heading);
                    View line2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != line2)
                            line2.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != line2)
                            line2.setVisibility(View.GONE);
                        if (null != textView)
                            textView.setVisibility(View.GONE);
                    }

                    line = trackInfoView.findViewById(R.id.album_heading);
                    line2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != line2)
                            line2.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != line2)
                            line2.setVisibility(View.GONE);
                        if (null != textView)
                            textView.setVisibility(View.GONE);
                    }

                    line = trackInfoView.findViewById(R.id.year_heading);
                    line2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != line2)
                            line2.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != line2)
                            line2.setVisibility(View.GONE);
                        if (null != textView)
                            textView.setVisibility(View.GONE);
                    }

                    line = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != line2)
                            line2.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != line2)
                            line2.setVisibility(View.GONE);
                        if (null != textView)
                            textView.setVisibility(View.GONE);
                    }

                    line = trackInfoView.findViewById(R.id.description_heading);
                    line2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != line2)
                            line2.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // Posted so the scroll happens after the description has been laid
                                // out, restoring the offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != line2)
                            line2.setVisibility(View.GONE);
                        if (null != textView)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case TRACK_PROGRESS_DIALOG:
                if (null != pendingItem) {
                    final AudioItem pending = pendingItem;
                    // A stream is queried by StreamInfoTask unless its uri equals lastBadHtml, in
                    // which case an empty result is shown straight away without a request.
                    if (pending.kind.isStream()) {
                        if (hasNewBadHtml(pending.uri)) {
                            pendingItem = pending;
                            pendingTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(TrackResult result) {
                                    showTrackInfo(pending, result);
                                }

                                // Only codes -3 and -1 keep the error HTML (as in
                                // Radio192030$15); every failure closes dialog 3 with a toast.
                                @Override
                                public void onError(String errorHtml, int review) {
                                    switch (review) {
                                        case StreamInfoTask.ERROR_HTTP:
                                        case StreamInfoTask.ERROR_NO_STATUS:
                                            lastBadHtml = errorHtml;
                                            break;
                                    }
                                    // Failures are handed to the handler, where
                                    // TrackInfoErrorRunnable removes the progress dialog and shows
                                    // an error toast.
                                    if (null != handler)
                                        handler.post(new TrackInfoErrorRunnable(Radio192030.this));
                                }
                            });

                            ((StreamInfoTask) pendingTask).execute(pending.uri);
                        } else
                            showTrackInfo(pending, TrackResult.empty());
                    } else {
                        pendingItem = pending;
                        TrackInfoListener receiver = new TrackInfoListener() {
                            // Fills the fields from the file's tags, blank when it has none, as
                            // in Radio192030$16.
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(TRACK_PROGRESS_DIALOG);
                                pendingTask = null;
                                trackInfoTitle = pending.title;
                                if (info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = pending.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                pendingItem = null;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };

                        // Local assets are read through an asset file descriptor; any other file
                        // goes to RemoteInfoTask with its uri.
                        if (pending.isLocalAsset()) {
                            pendingTask = new AssetInfoTask(receiver);

                            try {
                                String filename = pending.uri;
                                // The playlist folder, when set and non-empty, prefixes the asset
                                // name, e.g. folder "music" and uri "a.mp3" give "music/a.mp3".
                                String audioDir = playlist != null ? playlist.folder : null;
                                if (null != audioDir && !"".equals(audioDir))
                                    filename = audioDir + '/' + filename;
                                ((AssetInfoTask) pendingTask).execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(TRACK_PROGRESS_DIALOG);
                                            showTrackInfo(pending, TrackResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            pendingTask = new RemoteInfoTask(receiver);
                            ((RemoteInfoTask) pendingTask).execute(pending.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the dialog removes
                    // itself; the removal is posted, so it runs after this show has completed.
                    if (null != handler) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(TRACK_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pendingRequestType values passed to requestPermissions; a grant
     * sets the sound for the remembered row. An empty result array means the request was
     * cancelled, and every path clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(RingtoneManager.TYPE_RINGTONE, pendingRequestIndex);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(RingtoneManager.TYPE_NOTIFICATION, pendingRequestIndex);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(RingtoneManager.TYPE_ALARM, pendingRequestIndex);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's last status is reapplied: EXPANDED expands
        // again, SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (playlistIsExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio192030_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Saves the pending item, the info dialog state and contents, the spinner and refresh flags,
     * and the status text; the scroll offset is read from the dialog only while it is open,
     * otherwise the stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (null != pendingItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View sView = trackInfoView.findViewById(R.id.scrollview);
            if (null != sView) {
                trackInfoScrollY = sView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service at most once per start cycle and registers each receiver only if it
     * is not already registered. refreshPlaybackUi here uses whatever service reference is held;
     * the connection callback refreshes again once the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            // Bind to the audio service
            serviceBindRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            // The service is told player type 3, the same value this activity writes to
            // audioService.playerType.
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            // Covers every AudioService broadcast AudioServiceReceiver tests for, including
            // TRACK_CHANGED, which it does not act on.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
                registerReceiver(ringtoneReceiver, filter);
        }
        
        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
                registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds the service, unregisters all three receivers and stops the timers.
     * The cached title and seek bar references are dropped, so they are looked up again later and
     * refreshPlaybackUi takes the title from the service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Radio192030_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (null != audioServiceReceiver) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (null != blinkTimer)
            blinkTimer.stop();
        if (null != seekBar)
            seekBar.removeCallbacks(progressUpdater);
        if (null != timeCurrentView)
            timeCurrentView.removeCallbacks(progressUpdater);

        trackTitleView = null;
        seekBar = null;
        
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int controlsColor, int textColor) {
        // -1 means no controls color was supplied, and the current background is kept; the text
        // color is always applied.
        if (controlsColor != -1) {
            controlsBackgroundColor = controlsColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (null != musicControls)
                musicControls.setBackgroundColor(controlsBackgroundColor);
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time text with the toolbar
     * text color: the given one, or the toolbar theme's when -1 is passed. The accent color is
     * computed from the theme and stored.
     */
    private void applyColorTheme(int toolbarTextColor) {
        if (-1 != toolbarTextColor) {
            this.toolbarTextColor = toolbarTextColor;
        }
        else {
            // Use the toolbar theme's text color
            int itemsTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (0 != itemsTheme)
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, itemsTheme));
        }

        accentColor = this.toolbarTextColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (0 != resId)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.toolbarTextColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (null != imageView)
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (null != imageView)
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (null != textView)
            textView.setTextColor(this.toolbarTextColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (null != textView)
            textView.setTextColor(this.toolbarTextColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (null != imageView)
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Remembers the request, then ensures WRITE_EXTERNAL_STORAGE: with it already granted the
     * sound is set at once; otherwise the request goes through the system dialog, preceded by a
     * rationale dialog when Android asks for one, and the result arrives in
     * onRequestPermissionsResult with the type as request code.
     */
    private void handleStoragePermission(final int itemsTheme, int index) {
        pendingRequestType = itemsTheme;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener, so only the positive button
                                // continues; any other button clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192030.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                     }
                                }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, itemsTheme);
            }
        } else {
            // Permission has already been granted
            switch (pendingRequestType) {
                case 1:
                    setItemAsSound(RingtoneManager.TYPE_RINGTONE, pendingRequestIndex);
                    break;

                case 2:
                    setItemAsSound(RingtoneManager.TYPE_NOTIFICATION, pendingRequestIndex);
                    break;

                case 3:
                    setItemAsSound(RingtoneManager.TYPE_ALARM, pendingRequestIndex);
                    break;

                default:
                    break;
            }

            // Reset pending request info
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Clears the pending fetch at once, then on the handler closes the progress dialog and fills
     * the info fields. A real stream result appends the song title after a blank line, e.g. "Radio
     * X", blank line, "Song", and builds the online or offline status, listeners, peak, maximum
     * and bitrate lines.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult info) {
        pendingTask = null;
        pendingItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_PROGRESS_DIALOG);

                    // A null result, or one identical by reference to TrackResult.empty(), leaves
                    // only the item's title and no stream status.
                    if (info != null && info != TrackResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder shoutcastBuilder = new StringBuilder();
                        shoutcastBuilder.append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcastBuilder.append(lineSep);
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcastBuilder.append(lineSep);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcastBuilder.append(lineSep);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcastBuilder.append(lineSep);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener serves OK and Cancel and must tell them apart by the button id;
     * dismissing the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Closes dialog 3 and reports that track info could not be obtained (moved in from
     * Radio192030$18).
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        /**
         * Holds the activity so run can remove its dialog and show a toast with it as context.
         */
        final Radio192030 radio;

        TrackInfoErrorRunnable(Radio192030 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows exactly one of play and pause: pause only while playing and the service plays this
     * playlist, play otherwise. The stop button is left as it is.
     */
    private void updateControlVisibility(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (null != playButton) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (null != pauseButton) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null value or one equal to lastBadHtml, true otherwise.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Remembers the request, asks for confirmation, and opens the system write-settings screen for
     * this package with request code 50; onActivityResult resumes the chain from there. Declining
     * or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(final int itemsTheme, int index) {
        pendingRequestType = itemsTheme;
        pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Initializes playback parameters, starts the service, then begins playback
     */
    private void playTrack(int position) {
        if (null != playlist) {
            // The selection moves even when no service is bound, so the list reflects the chosen
            // row either way.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is read from the adapter at the same position; without an adapter, an item or
        // a service, nothing plays.
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (null != track && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the reference makes refreshPlaybackUi show the service's title for the new
            // track.
            trackTitleView = null;

            // If we need to bind to the service, do it - otherwise just refresh the UI
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    /**
     * Places an empty playlist skeleton with the current shuffle mode in the manager's slot, sends
     * the resource array ids and file name with save-after-expanding set, and shows the spinner
     * until a PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192030_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192030/radio_playlist_687175_236164_192030";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192030_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192030_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192030_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192030_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192030_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Sends the chosen track, its playlist folder and the sound type to SetRingtoneService, but
     * only when external storage is mounted, the index is valid, the item is not a live stream
     * and, for a ringtone, the device has a cellular radio; each failed condition shows its own
     * toast.
     */
    private void setItemAsSound(int soundType, int index) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (null != playlist) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (null != item) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularNetwork() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException, and the callers in this activity pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    /**
     * Applies the mode to the service and to the local playlist, stores its name under REPEAT_MODE
     * in the shared AudioActivity preferences, and shows a toast only for a non-empty message; the
     * options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != toastMessage && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, then stores its name under PLAYLIST_MODE alongside the repeat mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
        if (null != svcList)
            svcList.shuffleMode = shuffleMode;

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (null != toastMessage && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the view is not found yet, so it can still be saved and
        // restored.
        statusText = title;
        if (null == trackTitleView)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (null != trackTitleView)
            trackTitleView.setText(title);
    }

    private void setTimeText(String time) {
        if (null == timeCurrentView)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (null != timeCurrentView)
            timeCurrentView.setText(time);
    }


    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.action.LOAD", null, this, Radio192030_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * scrolls to the row savePreferences stored (0 when none was saved).
     */
    private void setupList() {
        if (recyclerView != null) {
            if (null == recyclerView.getAdapter())
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192030));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (null != adapter)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (null != layoutManager)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                // A pending refresh starts track 0 if the service is stopped, or paused on another
                // playlist; either way the flag is cleared, so it fires at most once.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }
}
