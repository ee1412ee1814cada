/*
 * Shows a playlist of radio tracks in a RecyclerView, with play, pause and stop controls that
 * drive a bound AudioService. In onCreate the playlist is either built at once from resource
 * arrays or loaded or expanded by the Radio192224_PlaylistManager service. The manager hands the
 * result back through its static loaded-playlist slot and a broadcast, which
 * PlaylistManagerReceiver handles by installing the playlist, reconciling it with the service's
 * playlist and refreshing the list. Between onStart and onStop the activity is bound to the
 * service and registered for its broadcasts, which AudioServiceReceiver turns into time, title and
 * button updates. Context-menu actions such as setting a ringtone or showing track info go through
 * permission or progress dialogs; pendingPermissionType, pendingPermissionItem and
 * pendingTrackItem carry the request across those steps.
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

/**
 * The activity is its own click listener for the playback buttons and also the track-click and
 * context-menu listener of the PlaylistAdapter, which refreshRecyclerView creates by passing this
 * three times.
 */
public class Radio192224 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;

    /**
     * Registered in onStart and unregistered in onStop, so it only changes the screen while the
     * activity is started. It acts only while isPlayingPlaylist() holds, so broadcasts about some
     * other playlist the service is playing leave this screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The state extra must hold the exact name of a PlaybackState constant;
                    // Enum.valueOf throws on a missing or unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Stopped:
                            // The seek bar is looked up here because onStop drops the cached
                            // reference; this Stopped branch is the only place the field is filled
                            // from the layout.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updateControlVisibility(false);
                            // Stopping the blink and forcing the time view visible keeps it from
                            // staying hidden if the blink happened to be in its hidden phase.
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already shows the no-track text, so a
                            // stopped player shows either nothing or that text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Preparing:
                            // While preparing, the service's now-playing text is shown before any
                            // audio starts, and the Pause button replaces Play.
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updateControlVisibility(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updatePlaybackUi restarts the once-a-second progressUpdater, so the
                            // time text starts moving again after a pause or a prepare.
                            updatePlaybackUi();
                            updateControlVisibility(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updateControlVisibility(false);
                            // A paused track makes the current time blink; the BlinkTimer toggles
                            // the time view's visibility each time it runs its runnable.
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so each row can show the new
                    // playback state; recyclerView is assigned in onCreate before any receiver is
                    // registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // With a seek bar both the bar and the text follow the position; without one
                    // only the text moves. TimeFormatter.format turns the position into text such
                    // as "1:11".
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));

                    } else {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // A null or empty text becomes the no-track string. A non-empty text is
                    // blanked while the service is stopped and the title is not already the
                    // no-track text, matching what the Stopped case shows.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);

                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here.

                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a broadcast without the message extra
                    // changes nothing.
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Receives notification when a file is set as a ringtone, notification,
     * or alarm sound.  Actually just a stub now.
     */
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
     * Handles the replies of the playlist manager service to startPlaylistLoad,
     * startPlaylistExpand and savePlaylistToFile. The playlist itself does not travel in the
     * intent; it is read from Radio192224_PlaylistManager.getLoadedPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one. With no service it is false, which also keeps the
                // setPlaylist call below from running on a null service; with a service that has
                // no playlist it is true.
                boolean wasPlaying = audioService == null ? false :
                        audioService.getPlaylist() == null ?
                                true : audioService.getPlaylist().matches(playlist);

                // Repeat is reset to OFF on every load, while the shuffle mode is carried over;
                // getPlaylistMode reads the field before it is replaced, so moving this after the
                // assignment would pick up the loaded playlist's own mode instead.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio192224_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field already points at the loaded playlist here, so syncServicePlaylist
                    // can carry the service's current index and state over to it.
                    syncServicePlaylist(playlist);

                    refreshRecyclerView();
                    // Saving right after a load also stores this playlist back into the manager's
                    // static slot.
                    savePlaylistToFile();
                    // If the service was on the old playlist, or had none, it is pointed at the
                    // new one.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // After a load the blink is resumed if the service is paused on this playlist,
                    // since the receiver's own Paused branch will not run again.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }

                }

            } else if ("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist exists - start expanding.
                startPlaylistExpand();

            } else if ("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same test as for a loaded playlist: false without a service, true when the
                // service has no playlist, otherwise whether its playlist matches the one about to
                // be replaced.
                boolean wasPlaying = audioService == null ? false :
                                     audioService.getPlaylist() == null ?
                                         true : audioService.getPlaylist().matches(playlist);

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Gets the expanded playlist and hands it to the service if it was using the old one.
                Playlist retrievedPlaylist = Radio192224_PlaylistManager.getLoadedPlaylist();
                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshRecyclerView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation started by startPlaylistExpand is stopped even when no
                // expanded playlist could be retrieved.
                stopRefreshAnimation();

            } else if ("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {


            } else if ("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field. The extra must name a PlaylistStatus
                // constant exactly; only ERROR_EXPANDING stops the refresh animation, other errors
                // leave it to onStop or the next expand.
                String statusText = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Background task that updates the cache state for each individual track
    // in the list.
    final class CacheStateTask extends AsyncTask<Object, Void, Object> {
        /**
         * The activity whose playlist and services are scanned; it must be set before execute,
         * since doInBackground reads it without a null check.
         */
        Radio192224 activity;

        // Runs in a worker thread.
        @Override protected final Object doInBackground(Object... params) {
            // Set by every setDownloaded or setStatus call, so onPostExecute redraws the list only
            // when some cache entry was changed.
            boolean tracksChanged = false;

            // Without both a playlist and a cache service nothing is scanned and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made during the scan takes
                // effect on the next run.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isPlaying means the service is on this playlist, not that audio is sounding;
                    // otherwise currentItem is AudioItem.empty(), which no row should match.
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks for cancellation before each item; a cancelled run still
                    // returns, but onPostExecute ignores its result.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Items the cache service has never seen are skipped for the download
                            // checks but can still get a playback state below.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded entry is marked not downloaded when its file is
                                // missing. With caching off fileExists stays false, so for example
                                // every downloaded entry is reset when keepDownloads is false.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepDownloads) {
                                        // A null or empty URI counts as a missing file; otherwise
                                        // the file is looked up at the cache service's path for
                                        // that URI.
                                        fileExists = activity.audioCacheService != null &&
                                                uri != null && uri.length() > 0 &&
                                                new File(activity.audioCacheService.getPath(uri)).
                                                        exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        tracksChanged = true;
                                    }
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items are downloaded automatically only when
                                // auto-download is on and the item is downloadable and not a
                                // stream; the request passes false as its third argument, where
                                // the "Download and play" menu action passes true.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    // Auto-downloads the item only if it is the downloadable type.
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(item.uri,
                                                false, false);
                                    }

                                } else if (itemState == CacheItem.CacheState.PLAYING ||
                                           itemState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        tracksChanged = true;
                                    }
                                }
                            }

                            // Sets the correct playing/streaming/paused state of the audio service.
                            if (isPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        tracksChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        tracksChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    tracksChanged = true;
                                }
                            }
                        }
                    }

                } else { // End of if (activity.audioService != null)
                    // Without the audio service only the missing-file check is made; playback
                    // states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepDownloads) {
                                        fileExists = activity.audioCacheService != null &&
                                                uri != null && uri.length() > 0 &&
                                                new File(activity.audioCacheService.getPath(uri)).
                                                        exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        tracksChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } // End of if (activity.audioService == null)

            } else { // End of if (activity.playlist != null && activity.audioCacheService != null)
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            // Boxed to fit the Object result type; onPostExecute casts it back to Boolean.
            Boolean result = new Boolean(tracksChanged);
            return result;
        }

        // Runs in the UI thread.
        @Override protected final void onPostExecute(Object resultObject) {
            Boolean tracksChanged = (Boolean) resultObject;
            // A cancelled task does not touch the adapter, so no redraw follows a cancel from
            // onStop.
            if (!isCancelled()) {
                if (tracksChanged.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        // Runs in the UI thread.
        @Override protected final void onCancelled() {

        }
    }

    private CacheListener cacheBinding;

    /**
     * Context-menu group ids; the first three also serve as permission request codes in
     * requestStoragePermissionAndSet and are matched in onRequestPermissionsResult, where
     * unmatched codes go to the base class, so they must not clash with codes the base class uses.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Ids for the managed dialogs created in onCreateDialog, filled in onPrepareDialog and closed
     * with removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // The bound audio service.
    private AudioService audioService;

    // The playlist shown by this activity.
    private Playlist playlist;

    // The index of the station used for the share text.
    int stationIndex = -1;

    // Track information that is shown in the popup dialogs.
    int trackInfoScrollY;
    /**
     * Filled by showTrackInfo or the TrackInfoListener, read by onPrepareDialog and saved in
     * onSaveInstanceState so the track info dialog can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being looked up; non-null means a lookup is in progress. It is saved
     * as "GettingTrackInfo", and on restore it makes onCreate request a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    // The menu item that refreshes the playlist.
    private MenuItem refreshMenuItem;
    /**
     * Set when an expand starts before the refresh menu item exists, so onCreateOptionsMenu can
     * start the animation later; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from whether
     * the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True when Playlist.isExpandable reports that the resource playlist must go through the
     * manager service; it controls the load in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;

    // The recycler view with its layout manager.
    protected RecyclerView recyclerView;
    /**
     * Used to scroll to, and to record, the top visible row kept under "listIndex" in the
     * activity's preferences.
     */
    protected LinearLayoutManager layoutManager;

    // Receivers for intents broadcasted by the services.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receiver fields are null while unregistered: onStart creates and registers them only when
     * null, and onStop unregisters and nulls them, so each is registered once per start.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Both views are found lazily; the seek bar is cleared in onStop and looked up again only in
     * the Stopped branch of AudioServiceReceiver, so until then progress shows in the time text
     * alone.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Cleared in playTrackAt and onStop; updatePlaybackUi treats null as a sign that the title
     * must be set again from the service.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // The view of the track info dialog.
    private View trackInfoView;

    // The current context menu type and item index.  These determine what needs
    // to be done if permissions have to be asked before proceeding with the
    // requested action.
    private int pendingPermissionType = -1;
    /**
     * Both are -1 when no sound request is pending; every path that finishes or abandons a request
     * resets them to -1.
     */
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on each onStart.
     */
    private PlayerMode preferredStreamType = PlayerMode.STREAM;

    /**
     * When true, the next service connection or refreshRecyclerView starts track 0 and clears it;
     * onCreate sets it false.
     */
    private boolean pendingAdapterRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is shown; its OK button and cancel clear it, and onCreate
     * restores it to decide the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Holds the message from a StreamInfoTask HTTP or no-status error; isNewBadHtml compares a
     * stream URI with it, and a match makes the lookup show empty metadata instead of starting a
     * task. Marked volatile so the error callback's write is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Mirror of the title text, saved as "StatusText" and compared with the no-track string by the
     * receiver.
     */
    private String statusText;

    /**
     * A single toast is reused, so a new message replaces the shown one instead of queueing behind
     * it.
     */
    private Toast toast = null;

    // The colors used in styling the controls on the toolbar background.
    private int primaryColor = -536870913;
    /**
     * accentColor starts equal to primaryColor; applyThemeColors recomputes both.
     */
    private int accentColor = -536870913;
    /**
     * Set in onToolbarSwatchReady from any swatch color other than -1 and used as the background
     * of the controls.
     */
    private int toolbarSwatchColor;

    // Indicates if the activity is bound to the audio service or is binding to it.
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * True from bindService until onStop, so a second onStart before the connection arrives does
     * not bind again.
     */
    private boolean serviceBinding = false;
    /**
     * These menu switches are assigned only here: ringtone, notification and alarm entries are
     * off, and the share entry and share action are on.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick; starting from false, the first tick hides the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    private AudioCacheService audioCacheService;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateTask cacheStateTask;

    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run shows the time if blinkVisible is true and hides it otherwise, then flips
            // the flag, so consecutive runs alternate.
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

    // Updates the scrubber and the time text with the playback track position.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The runnable reschedules itself every 1000 ms only while the service reports
            // playing, so the chain ends by itself on pause or stop; updatePlaybackUi starts it
            // again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows 0:00, while
                    // the seek bar is given the value as it is.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar when there is one, otherwise on the time view;
                        // onStop removes the runnable from both.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through its serviceReference; the result is
            // null-checked below before it is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // Restores the blink for a service that was already paused on this playlist when the
            // activity bound to it.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Reconciles the two playlists: if the service already holds a non-empty playlist
            // matching this one, the activity adopts the service's instance so both share one
            // index and state; if the service has none or an empty one, it gets this playlist. A
            // service playing a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist trackedPlaylist = audioService.getPlaylist();
                if (trackedPlaylist != null && trackedPlaylist.size() != 0) {
                    if (playlist.matches(trackedPlaylist)) {
                        playlist = trackedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        RecyclerView recyclerView = Radio192224.this.recyclerView;
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(trackedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A play request deferred until the service was bound starts track 0 here.
                if (pendingAdapterRefresh) {
                    playTrackAt(0);
                    pendingAdapterRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The cache file is opened each time the cache service connects.
            audioCacheService.openFile("Radio192224_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Both the bound flag and cacheBinding are cleared when the cache service goes away.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Builds the "listening to" text for the given item from its title, artist,
     * album, year and, if it should be shown, its URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // Without a title the URI stands in alone; with neither, the formatted text is built
            // from an empty string.
            if (title == null || title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                text = title;

                // Makes an element containing the artist, album, and year if any
                // of them are not null or empty.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Appends the URI if it should be shown.
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        // The result is always the listening_to format string with the built text inserted.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Asks for permission to write to external storage if it has not been granted,
     * showing a rationale dialog when the system suggests it.  If the permission is
     * already granted, sets the item as the requested sound.
     *
     * @param type The context menu type, MENU_RINGTONE, MENU_NOTIFICATION, or MENU_ALARM.
     * @param itemId The index of the item in the playlist.
     */
    private void requestStoragePermissionAndSet(int type, int itemId) {
        // The pending request is stored first, so the rationale dialog, onRequestPermissionsResult
        // and onActivityResult know which item and sound type to continue with.
        pendingPermissionType = type;
        pendingPermissionItem = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks before the system request; declining or cancelling clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shows an explanation; the permission is requested if the user agrees.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int option) {
                        switch (option) {
                            case DialogInterface.BUTTON_NEGATIVE: // Cancel
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: // Yes
                                // The request code is the pending menu type, so
                                // onRequestPermissionsResult can pick the sound type from it.
                                ActivityCompat.requestPermissions(Radio192224.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);

            } else {
                // Without a rationale the system request is made at once, again using the menu
                // type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else { // permission is granted
            // Set the sound at the given position.
            switch (type) {
                case MENU_RINGTONE:
                    setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION:
                    setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM:
                    setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Starts the playlist manager service to load the saved playlist.
     *
     * @param maxAgeMillis The maximum age in milliseconds.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // The manager service is asked to load "Radio192224_playlist.json" no older than
        // maxAgeMillis; its answer arrives as a broadcast handled by PlaylistManagerReceiver.
        Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.action.LOAD", null,
                this, Radio192224_PlaylistManager.class);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192224_playlist.json");
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(serviceIntent);
    }

    /**
     * Fills in the track information fields from the item and the stream metadata,
     * then shows the track info dialog on the UI thread.
     *
     * @param item The item that specifies the asset or stream information.
     * @param tag The stream metadata, or null or empty if there is none.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult tag) {
        // Called when a lookup has finished, so the task and the pending item are cleared before
        // the dialog is shown.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Posted to the handler because the stream lookup may call back off the UI thread,
            // while dialogs must be changed on it.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    // TrackResult.empty() is compared by identity. With metadata whose song title
                    // is "X", the dialog title becomes the item title, two line separators and
                    // "X".
                    if (tag != null && tag != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (tag.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + tag.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream status block: online when status is non-zero, then
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (tag.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, tag.currentListeners, tag.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, tag.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, tag.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, tag.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata carries no artist, album or year, so those sections are
                    // cleared and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    String streamUri = item.uri;
                    isNewBadHtml(streamUri);
                }
            });
        }
    }

    /**
     * Displays a message asking for permission to perform an action, with
     * yes/cancel buttons handled by the given listeners.
     *
     * @param message The message displayed in the dialog.
     * @param positiveListener The button callback listener.
     * @param cancelListener The cancel handler for the back key or touching outside the window.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE; the cancel listener handles back or touching outside.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows either the Play or the Pause button.
     *
     * This must run in the UI thread.
     *
     * @param isPlaying If true, then the player is currently playing.
     */
    private void updateControlVisibility(boolean isPlaying) {
        // A playing service is shown as stopped when it is on another playlist, so Play stays
        // visible; when both buttons exist exactly one of them is visible.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param htmlUrl The URL to check.
     * @return true if the URL is not null and differs from the last bad HTML URL.
     */
    private boolean isNewBadHtml(String htmlUrl) {
        // onPrepareDialog uses it to decide between starting a StreamInfoTask and showing empty
        // metadata.
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Sets the shuffle mode on the playlists and stores it in the preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Both the activity's playlist and the service's, which may be the same object, get the
        // mode; it is also stored as "PLAYLIST_MODE" with a synchronous commit.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and stay silent; only the shuffle button passes a message to
        // toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist and stores it in the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through setRepeatMode while the playlist's field is set
        // directly; the mode is stored as "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current
     * track index and playback state from the service's playlist when it matches.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a playlist. If the service has no playlist, the new
        // one is handed over without any index or state carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist trackedPlaylist = audioService.getPlaylist();
            if (trackedPlaylist != null) {
                Playlist.prepare();
                // Callers assign the field before calling, so this compares the service's playlist
                // with newPlaylist itself; when they are the same object only the state is copied.
                if (!trackedPlaylist.isSameObject(playlist)) {
                    // A service playing an unrelated playlist keeps it; the method returns without
                    // handing the new one over.
                    if (!trackedPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it still points at the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item and then by URI. For example, index 3 holding a different track with
                    // the current one at 5 in the new playlist gives 5.
                    int index = trackedPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(
                            trackedPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks for permission to write system settings, showing a dialog that leads
     * to the system settings screen.
     *
     * @param type The context menu type, MENU_RINGTONE, MENU_NOTIFICATION, or MENU_ALARM.
     * @param itemId The index of the item in the playlist.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        // The pending request is stored so onActivityResult can continue with the storage step
        // once the user returns from the settings screen.
        pendingPermissionType = type;
        pendingPermissionItem = itemId;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int option) {
                switch (option) {
                    case DialogInterface.BUTTON_NEGATIVE: // Cancel
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: // Yes
                        // Opens the system write-settings screen for this package; the result
                        // comes back with REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, positiveListener, cancelListener);
    }

    /**
     * If a toast is already being shown, changes its text.
     * Otherwise, creates the toast and shows it.
     *
     * @param messageText The text to use in the toast.
     */
    private void showToast(String messageText) {
        // Null or empty text shows nothing.
        if (messageText != null && messageText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * Colors the playback controls and texts.  A swatch color of -1 takes the
     * color from the toolbar theme.
     */
    private void applyThemeColors(int swatchColor) {
        // -1 takes the text color of the toolbar theme; without that theme attribute primaryColor
        // keeps its previous value. Any other value is used directly.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchColor;
        }
        // The accent color defaults to the primary color and is derived from it when the toolbar
        // theme exists.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Updates the primary color of the controls and time view.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the service to set the specified sound item as a ringtone, notification
     * or alarm sound.
     *
     * @param position The index into the playlist referring to the desired track.
     * @param ringtoneType The type of the sound to set, 1, 2, or 4.
     */
    private void setItemAsSound(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for ringtones a phone radio; each failure shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            } else {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                } else if (item.kind.isStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                } else {
                    // Sends the item, folder, and ringtone type to the service.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist's folder and the sound type go to SetRingtoneService,
                    // which reports back with the broadcasts SetRingtoneReceiver listens for.
                    serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(serviceIntent);
                }
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current time indicator text.
     *
     * This must run in the UI thread!
     *
     * @param text The text to show, such as "0:00" or "1:11".
     */
    private void setCurrentTimeText(String text) {
        // The view is found on first use and cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts the service to play the specified track, binding to it if it isn't bound.
     *
     * @param position The index of the track in the playlist.
     */
    private void playTrackAt(int position) {
        // The playlist's index changes even when nothing is started below, because the adapter or
        // the service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is fetched from the adapter, not the playlist, so playback waits until the list
        // has an adapter.
        AudioItem item = adapter == null ? null : adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            // The play action is sent to the service's own class with the track index as an extra.
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the view makes updatePlaybackUi set the title again from the service.
            trackTitleView = null;

            // If the service is not yet bound, it is bound with the same play intent and
            // onServiceConnected refreshes the screen; otherwise the screen is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets the status text shown in the track title view.
     *
     * This must run in the UI thread!
     *
     * @param messageText The text to show.
     */
    private void setTrackTitleText(String messageText) {
        // The text is stored even when the view cannot be found, so onSaveInstanceState still
        // saves it.
        statusText = messageText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(messageText);
        }
    }

    /**
     * Gets the display name of a ringtone type: ringtone, notification sound
     * or alarm sound.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        // Callers pass only the three RingtoneManager types; any other value throws.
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
     * Gets the analytics event name, "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts the playlist manager service to expand the playlist from its resources.
     */
    private void startPlaylistExpand() {
        // The intent uses the application context, while the playlist built here from the path and
        // modes alone is stored in the manager's static slot before the service starts.
        Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192224_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192224/radio_playlist_687175_236164_192224";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass().getName();
        Playlist loadedPlaylist = expander.build();
        Radio192224_PlaylistManager.setLoadedPlaylist(loadedPlaylist);

        // Passes the resources of the track information to the service.
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192224_track_files);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192224_track_titles);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192224_track_descriptions);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192224_track_types);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192224_playlist.json");
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast, or onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the recycler view adapter if it doesn't exist yet.  Otherwise,
     * just gives the adapter the current playlist.
     */
    private void refreshRecyclerView() {
        // The adapter is created once; later calls only hand it the current playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_radio192224);

                recyclerView.setAdapter(adapter);

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the top row stored under "listIndex" by savePlaybackPosition, 0 if
            // none was stored.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int topItem = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topItem);
                }
            }

            // A deferred play request starts track 0 when the service is preparing, or is paused
            // on another playlist; the flag is cleared either way.
            if (pendingAdapterRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                pendingAdapterRefresh = false;
            }
        }
    }

    /**
     * Gets the current shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            // The mode is taken from the activity's playlist first, then from the service, and
            // defaults to SEQUENTIAL.
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Writes out the preferences that should be restored when the activity
     * is restored.
     */
    private void savePlaybackPosition() {
        // Saves the top visible track.
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0; nothing is
            // stored without a layout manager.
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == RecyclerView.NO_POSITION) {
                topItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
                    if (playlist != null) {
                        // Playback state and current index are stored with the list position when
                        // there is a playlist.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return true if the audio service is bound and plays this activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        // True only when a bound service plays a playlist that matches this activity's.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns true if Settings.System.canWrite() returns true or for SDK version < 23.
     *
     * @return True if WRITE_SETTINGS permission has been granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 WRITE_SETTINGS is granted at install time, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh animation, or remembers to start it once the menu
     * item exists.
     *
     * This must run in the UI thread!
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view serves as the animation; without the item the
        // start is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Stops the refresh animation and clears the pending flag.
     *
     * This must run in the UI thread!
     */
    private void stopRefreshAnimation() {
        // The pending flag is cleared even when there is no menu item, so a later menu creation
        // does not restart the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Updates the Play and Pause buttons, the time text and the track title text.
     */
    private void updatePlaybackUi() {
        // Nothing is updated unless the service plays this activity's playlist.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title comes from the service only when the view reference was dropped, as
                // playTrackAt and onStop do.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                // Removing before posting keeps a single progress chain; the time view was found
                // by setCurrentTimeText just above.
                if (isPlaying && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }

            } else {
                setCurrentTimeText("0:00");
            }
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist to a file through the playlist manager service.
     */
    private void savePlaylistToFile() {
        // The playlist goes to the service through the manager's static slot, not the intent; the
        // PLAYLIST_SAVED reply is ignored.
        Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.action.SAVE", null,
                this, Radio192224_PlaylistManager.class);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192224_playlist.json");
        Radio192224_PlaylistManager.setLoadedPlaylist(this.playlist);

        startService(serviceIntent);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row without a position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Fills the context menu of a track: track info, ringtone, notification sound,
     * alarm sound and share, as enabled.  The menu item's id is the track index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track index and its group id the action, which
        // onContextItemSelected reads back. Track info is offered only for a non-null item, and
        // the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu) {
                if (hasCellularPhone()) {
                    menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationMenu) {
                menu.add(MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the activity title used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192224_activity_title);
    }

    /**
     * Gets the analytics activity type, which is "Radio".
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return The string array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray()  {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return False
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks if the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Indicates if this activity uses a toolbar.
     *
     * @return true if this activity uses a toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After returning from the write settings screen, continues the pending
     * ringtone request if the permission was granted, or clears it otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Grant is judged by canWriteSettings rather than resultCode; when granted the pending
        // request continues with the storage-permission step, which may show another dialog.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int viewId = view == null ? 0 : view.getId();
        if (view != null) {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the playlist's own index moves and the list is redrawn.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
            }
        }
    }

    /**
     * Handles a track context menu selection.  The item id is the index of the
     * track in the playlist and the group id is the action.
     *
     * @param item The MenuItem selected within the context menu.
     *
     * @return true if the item selection was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The menu item's id is the track index set in onCreateTrackContextMenu; -1 skips the
        // switch and goes to the base class.
        int index = item.getItemId(); // -1 is an invalid index

        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Sound actions first need WRITE_SETTINGS, then storage permission; the selection
                // counts as handled even when the menu switch is off.
                case MENU_RINGTONE:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(MENU_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(MENU_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;
                case MENU_NOTIFICATION:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(MENU_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(MENU_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;
                case MENU_ALARM:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(MENU_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(MENU_ALARM, index);
                        }
                    }
                    handled = true;
                    break;
                case MENU_SHARE:
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem itemAlias = playlist.getItem(index);
                            if (itemAlias != null) {
                                // The share text is the item's listening-to text, falling back to
                                // the station's name when that text is empty.
                                String message = buildNowPlayingText(itemAlias);
                                if (message.length() == 0) {
                                    String name = StationInfo.getName(this, stationIndex);
                                    message = getString(R.string.listening_to, name);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case MENU_TRACK_INFO:
                    // Shows the progress dialog, which starts the metadata lookup.
                    if (playlist != null) {
                        AudioItem itemAlias = playlist.getItem(index);
                        if (itemAlias != null) {
                            itemAlias.kind.isStream();
                            pendingTrackItem = itemAlias;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    handled = true;
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(index);
                        if (streamItem != null) {
                            if (streamItem.isDownloadable()) {
                                if (!streamItem.kind.isStream()) {
                                    // With the cache service bound the download is requested
                                    // directly with autoplay; otherwise a DOWNLOAD intent with
                                    // AUTOPLAY true starts the service. Streams and
                                    // non-downloadable items are skipped.
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(streamItem.uri, false, true);
                                    } else {
                                        // Sends the request to the service.
                                        Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", streamItem.uri);
                                        serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                        startService(serviceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(index);
                        if (streamItem != null) {
                            if (streamItem.isDownloadable()) {
                                if (!streamItem.kind.isStream()) {
                                    // Same as download-and-play, but without autoplay.
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(streamItem.uri, false, false);
                                    } else {
                                        // Sends the request to the service.
                                        Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", streamItem.uri);
                                        serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13: // Cancel download
                    // A download can be cancelled only through a bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem streamItem = playlist.getItem(index);
                        if (streamItem != null) {
                            audioCacheService.cancelDownload(streamItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14: // Play now
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16: // Pause now
                    // Pause and stop act only when the index is the current track of the playlist
                    // the service is playing.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 17: // Stop now
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 18: // Reset now
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean needNotification = false;
                            // For the current track playback is reset as well as its stored
                            // progress; for any other track only the progress is set to 0 in the
                            // cache. The list is redrawn when either happened.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                                needNotification = true;

                            } else if (audioCacheService != null) {
                                String eventUri = playlist.getUri(index);
                                audioCacheService.setProgress(eventUri, 0);
                                needNotification = true;
                            }

                            if (needNotification) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(index);
                        if (streamItem != null) {
                            // The cached file is deleted directly with a bound cache service,
                            // otherwise through a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(streamItem.uri);
                            } else {
                                // Sends the request to the service.
                                Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", streamItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192224_activity_title);

        // Inflates the radio playback controls into the stub, hiding the stub
        // if nothing was inflated.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout; if nothing is inflated
        // the stub is hidden.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controls = controlStub.inflate();
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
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

        // The recycler must exist in the layout, since it is used without a null check here and in
        // the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station index is looked up once and used for the share fallback text.
        if (stationIndex == -1) {
            stationIndex = StationInfo.getIndex(this);
        }

        boolean gettingInfo = false;
        // Restores the track info dialog fields, the title text and the refresh state saved by
        // onSaveInstanceState.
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
                setTrackTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAdapterRefresh = false;
        // If the manager is still busy from an earlier instance its pending broadcast delivers the
        // playlist, so no new request is made.
        boolean isSaveOrExpand = Radio192224_PlaylistManager.isLoadingOrExpanding(this);
        if (!isSaveOrExpand) {
            // An expandable playlist is loaded from its saved file by the manager; otherwise it is
            // built at once from the four resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192224_track_types, R.array.Radio192224_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads the saved playlist; forces a reload if track info is being shown or fetched.
                long maxAgeMillis = showingTrackInfo || gettingInfo ? 0L : 24L * 60L * 60L * 1000L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192224/radio_playlist_687175_236164_192224";
                expander = expander.withResources(this, R.array.Radio192224_track_files,
                        R.array.Radio192224_track_titles, R.array.Radio192224_track_descriptions,
                        R.array.Radio192224_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                refreshRecyclerView();
            }

        } else {
            // On a fresh start the refresh item follows whether the playlist is expandable; after
            // recreation both values come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192224_track_types,
                        R.array.Radio192224_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192224_PlaylistManager.isExpanding(this)) {
                // Makes sure that the refresh item will be animated.
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 colors the controls from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch color.
        applyThemeColors(-1);
    }

    /**
     * Creates the track info dialog or the progress dialog shown while the
     * track info is retrieved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int option) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup and drops the pending
                // item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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

    /**
     * Creates the options menu, showing the share action and the refresh item
     * as configured.
     *
     * @param menu The menu that is to be created.
     *
     * @return The base class's return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is always shown as an action; with showShareAction off it is removed.
        if (showShareAction) {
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

        // The refresh item is kept only when needed; a refresh started before the menu existed is
        // animated now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels the track info task and releases references.
     */
    @Override
    protected void onDestroy() {
        // Cancels a running lookup so it cannot show a dialog on a destroyed activity.
        super.onDestroy();

        // Stops the async task if running.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the share, stop, refresh, shuffle, repeat and go-to-current-track
     * selections.  Other selections go to the base class.
     *
     * @param item The item that was selected.
     *
     * @return If the selection was handled, true.  Otherwise, the base class's result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.share: {
                String text = "";

                // Shares the current track's name if there is one.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String stationName = StationInfo.getName(this, stationIndex);
                    text = getString(R.string.listening_to, stationName);
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is expanded again, so the
                // refreshed list scrolls back to it.
                savePlaybackPosition();

                // Expands the playlist again; the refresh animation stops when the
                // manager service reports back.
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle items leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items count as handled only with a playlist.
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        // Base class handles the remaining actions
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list position and playback state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause keeps the list position for refreshRecyclerView.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the track info fields, or starts the task
     * that retrieves the track info for the progress dialog.
     *
     * @param id The dialog ID.
     * @param dialog The dialog to prepare for use.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream status, description) is shown with its
            // heading and line only when its text is non-empty, and hidden otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            // A missing or empty title falls back to the track_has_no_title text.
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restores the saved scroll position.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollView2 = scrollView;
                                // The scroll is posted so it runs after the dialog is laid out,
                                // restoring the position saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView2.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

            }
        } else if (id == DIALOG_GETTING_INFO) {

            // Starts an async task that gets the stream or track metadata.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Streams are looked up with a StreamInfoTask unless the URI matches lastBadHtml,
                // in which case empty metadata is shown.
                if (item.kind.isStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.ResultListener postExecutor = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult tag) {
                                showTrackInfo(item, tag);
                            }

                            @Override
                            public void onError(String exceptionMessage, int errorCode) {
                                // HTTP and no-status errors store the message in lastBadHtml; in
                                // every error case the progress dialog closes and a toast is shown
                                // on the UI thread.
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = exceptionMessage;
                                        break;
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                            Toast.makeText(Radio192224.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(postExecutor);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }

                } else {
                    this.pendingTrackItem = item;

                    // The listener closes the progress dialog, clears the task and pending item,
                    // and shows artist, album and year when info was found, or blanks otherwise.
                    TrackInfoListener postExecutor = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(DIALOG_GETTING_INFO);
                            trackInfoTask = null;
                            pendingTrackItem = null;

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
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isLocalAsset()) {
                        // Reads the metadata from the asset file in the playlist folder.
                        AssetInfoTask task = new AssetInfoTask(postExecutor);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined to the URI: folder
                            // "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
                            // uses the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(postExecutor);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            } else {
                // With no pending item the dialog is removed; the removal is posted so it runs
                // after showDialog returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting permissions.  If the permission was
     * granted, sets the pending item as the requested sound.
     *
     * @param requestCode Request code for the permission.
     * @param permissions The requested permission.
     * @param grantResults The grant result for the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the outcome, including for codes passed to the
        // base class.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Expands or reloads the playlist, depending on the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an expanded status expands again, a saved
        // status loads with a 24-hour age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio192224_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();

            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24L * 60L * 60L * 1000L);

            }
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and the refresh and status state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup in progress is saved so onCreate knows to reload the playlist.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the dialog is shown; otherwise the key is absent
        // and restores as 0.
        if (showingTrackInfo) {
            // Stores the scroll position of the track info dialog.
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Writes out the refreshing state to restart the animation in onCreateOptionsMenu.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        preferredStreamType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds to the audio service.
        if (!serviceBound && !serviceBinding) {
            // Binds once per start; PLAYER_TYPE 3 matches the playerType this activity sets on the
            // service.
            serviceBinding = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService is not cleared in onStop, so on a restart this can refresh from the earlier
        // binding before the new connection arrives.
        updatePlaybackUi();

    }

    /**
     * Saves the playlist if needed, unbinds from the audio service and
     * unregisters the broadcast receivers.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // The playlist is saved only when expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio192224_PlaylistManager.isSavingOrExpanding(Radio192224.this)) {
                savePlaylistToFile();
            }
        }

        // Stops the background task.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinds from the service if it was bound.
        if (serviceBound) {
            // Unbinding resets both flags so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkController != null) {
            blinkController.stop();
        }

        // Drops the cached view references.
        trackTitleView = null;
        seekBar = null;

        // Gives up on a refresh
        stopRefreshAnimation();
    }

    /**
     * Sets the background of the music controls to the toolbar color and
     * colors the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int headerColor) {
        // A swatch color of -1 leaves the controls' background as it is; the header color still
        // recolors the controls, with -1 meaning the toolbar theme.
        if (color != -1) {
            toolbarSwatchColor = color;

            LinearLayout infoContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (infoContainer != null) {
                infoContainer.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        applyThemeColors(headerColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the activity's layout.
        int layoutId = R.layout.audio_main;
        setContentView(layoutId);
    }

}
