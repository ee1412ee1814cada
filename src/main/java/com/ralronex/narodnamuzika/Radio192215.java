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

public class Radio192215 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Background pass that reconciles the cache service's records for every playlist item with the
     * files on disk and with the audio service's playback state, returning a Boolean that says
     * whether any record changed. The activity field must be assigned before execute, because both
     * callbacks dereference it without a null check.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Outer activity whose playlist, services and recycler view the task reads; it is assigned
         * from outside rather than through a constructor.
         */
        Radio192215 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast holds; onPostExecute
            // does not run for a cancelled task, and the isCancelled check below is a second
            // guard.
            Boolean changed = (Boolean) result;

            // The adapter is redrawn only when the pass reported a change, so a pass that found
            // everything consistent costs no redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set to true by any write to the cache service below, and becomes the task's result.
            boolean changed;

            // Both the playlist and a bound cache service are needed; without either the pass does
            // nothing and reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage availability and the auto-download setting are read once per pass rather
                // than once per item, so every item in one pass is judged by the same values.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound the pass also writes playing, streaming and paused
                // marks; without it, only stale downloaded flags are cleared.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is playing a different list, AudioItem.empty() is compared
                    // instead of a real track, and the samePlaylist check at the current-track
                    // step keeps that branch off in any case.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // The item count is read once, and the loop checks isCancelled on each step so
                    // onStop can cut a long pass short.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            // Only items the cache service already knows about are reconciled
                            // here; unknown items are left without a record.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A downloaded flag is cleared when storage is unavailable or the
                                // file is gone. For example, with storage mounted but the file
                                // deleted, hasCachedFile returns false, the condition holds, the
                                // flag is cleared and the pass reports a change.
                                if (cacheItem.downloaded && !(storageAvailable && activity.hasCachedFile(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED item is requested, with the same
                                // arguments as the group-12 menu action, only when it is
                                // downloadable and not a live stream; streams are never fetched
                                // this way.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's mark is set from the live service state:
                            // streaming gives STREAMING, playing gives PLAYING, paused gives
                            // PAUSED, and any other state leaves the record unchanged. These
                            // writes report a change even when the mark was already the same, so
                            // the list is redrawn after each pass while a track is active.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked, using the
                    // same rule as the first branch.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(storageAvailable && activity.hasCachedFile(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            // Boxed because the untyped AsyncTask passes its result as an Object to onPostExecute.
            return new Boolean(changed);
        }
    }

    /**
     * Broadcast actions sent by Radio192215_PlaylistManager; onStart registers them and
     * PlaylistManagerReceiver handles them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192215.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192215.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192215.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * IDs for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog: 3 is the progress dialog shown while details are fetched, and 2 is the dialog
     * that displays them.
     */
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Ringtone type values sent as the RINGTONE_TYPE extra and accepted by getRingtoneTypeName.
     * They differ from the 1-3 request codes used in the permission flow, so the two sets must not
     * be swapped.
     */
    private static final int FILE_TYPE_RINGTONE = 1;
    private static final int FILE_TYPE_NOTIFICATION = 2;
    private static final int FILE_TYPE_ALARM = 4;

    /**
     * Bundle keys under which onSaveInstanceState stores each track-info text, restored in
     * onCreate so an open info dialog can be refilled after recreation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Key for the parcelled pendingTrackInfoItem; when present on restore it makes onCreate treat
     * a dialog as showing, so a fetch can resume.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key under which lastErrorHtml survives recreation.
     */
    private static final String LAST_DETAILS_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Key for progressVisible, a refresh spinner that was requested before the menu existed.
     */
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Name of the file the cache service opens as soon as it connects.
     */
    private static final String CACHE_FILENAME = "Radio192215_cache.dat";
    /**
     * Name of the file the playlist manager loads, expands into and saves.
     */
    private static final String PLAYLIST_FILENAME = "Radio192215_playlist.json";

    /**
     * Preferences key for the first fully visible row, written by saveListPosition and read back
     * by refreshTrackList.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Assigned as the path of every playlist expander built here.
     */
    private static final String PREFERENCES_KEY = "Radio192215/radio_playlist_687175_236164_192215";

    /**
     * Static, so one helper is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker sNavigationHelper = new AndromoActivity.ParentChecker();
    private static boolean sFirstLaunch = true;

    /**
     * Set when the service connects and cleared in onDestroy; every use checks it for null first,
     * since the service may not be bound yet.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * onStop uses it to decide whether to unbind.
     */
    private boolean serviceBound;

    /**
     * Cache service reference; when it is null, the download and delete actions fall back to
     * starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private CacheRefreshTask cacheTask;
    private boolean cacheServiceBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener loadingTask;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Current playlist; it may be replaced by the service's own instance on connect or by a list
     * delivered through a playlist-manager broadcast.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Texts for the track-info dialog, filled by showTrackTags or showTrackInfo and saved across
     * recreation; an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Volatile, because it is written by the stream-info error callback and read by
     * isDifferentErrorHtml and onSaveInstanceState.
     */
    volatile String lastErrorHtml;

    /**
     * View inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True from the moment details are ready until the info dialog is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description, captured on save and reapplied when the dialog is
     * prepared.
     */
    int trackInfoScrollY;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * When true, the first track is played once the service connects or the list is refreshed, and
     * then the flag is cleared; onCreate sets it false.
     */
    private boolean needsInitialTrack;
    /**
     * Decides whether the list goes through the playlist manager (load, expand, save) or is built
     * directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True after a configuration-change retain request, reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * -1 until onCreate reads the station index; it selects the station name used in share
     * messages.
     */
    int localeIndex = -1;
    /**
     * Request code (1-3) and list position kept across the permission dialogs and the system
     * settings screen; -1 means nothing is pending, and every ending of the flow resets both to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingAction = -1;

    /**
     * Last text shown as the track title; it is saved in the bundle and compared against the
     * no-track string to decide whether to blank it.
     */
    private String statusText;
    private int toolbarColor;

    private TextView currentTimeView;

    private SeekBar seekBar;
    /**
     * Refresh menu item, which is null until onCreateOptionsMenu finds it or when refresh is not
     * offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh action is offered at all; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can expand
     * the action once the item is available.
     */
    private boolean progressVisible;
    /**
     * Single Toast reused by showToast, so a new message replaces the one showing instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Defaults until applyThemeColors replaces them with the toolbar theme's colors.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;

    /**
     * Keeps onStart from issuing a second bindService while one is still pending; onStop resets it
     * together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * Gate which context-menu entries are added and which handlers act; as initialised, only
     * sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Current phase of the blink, flipped on every timer tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; background callbacks use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Item whose details are being fetched; it is non-null only while the progress dialog should
     * be fetching, and is saved across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running details task, if any; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Builds the analytics event name by lowercasing "Radio" and appending "_event", giving
     * "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Toggles the elapsed-time text on every tick so it blinks while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode preferredStreamType = PlayerMode.STREAM;

    /**
     * Connection for AudioService: it adopts or seeds the service's playlist and brings the
     * controls up to date once the binder arrives.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; later steps check the result for null
            // before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Updates title, time and buttons first, so an already running service is reflected at
            // once.
            updatePlaybackState();

            // Resumes the blinking time when the service is paused on this list, since onStop
            // stopped the blink timer.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no list, or an empty one, is given this activity's list without
                // starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // A matching service list is adopted as the shared instance and pushed into
                    // the adapter, so the rows show the service's current index. A different
                    // non-empty list is left alone, so whatever the service is playing is not
                    // replaced.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Plays the first track once, now that the service can accept the request.
                if (needsInitialTrack) {
                    playTrack(0);
                    needsInitialTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cache records are opened from CACHE_FILENAME right after binding, so other calls
            // into the service find them loaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loading task is dropped together with the connection.
            loadingTask = null;
        }
    };

    /**
     * Updates the seek bar and elapsed time from the service position and reschedules itself every
     * 1000 ms while the service is playing, so the chain ends by itself on pause or stop. A
     * position of -1 shows "0:00"; for example, a position giving TimeFormatter output such as
     * "1:05" is shown as is. onStop removes the callback from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The next tick is posted on whichever view is present, and onStop removes
                        // the callback from both.
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192215_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingAction != -1) {
                    requestStoragePermission(pendingRequestCode, pendingAction);
                }
            } else {
                pendingRequestCode = -1;
                pendingAction = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int itemId = v.getId();

            if (itemId == R.id.play) {
                if (audioService != null) {
                    Intent intent;

                    // The service is given this list before play, so the index in the intent
                    // refers to this list's items.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of the list is sent, or 0 when there is no list.
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // When the service plays another list, skipping only moves this list's selection,
                // so nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (itemId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (itemId == R.id.indicator_shuffle) {
                // Only SEQUENTIAL turns shuffle on; any other mode, including a null one, switches
                // to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or a
                // null mode counts as OFF, so the first tap gives ONE_TRACK.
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
        boolean handled;
        int position = item.getItemId();

        if (position != -1) {
            Intent intent;

            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one chain: with write-settings access the
                // storage permission is requested next; otherwise the write-settings dialog comes
                // first and onActivityResult resumes the chain.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        AudioItem audioItem;
                        String message;

                        intent = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // The share text is the formatted track line; the station-name
                                // text is used only when that line comes back empty.
                                message = buildNowPlayingText(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationInfo.getName(this, localeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            // Storing the item before showDialog matters, because onPrepareDialog
                            // reads pendingTrackInfoItem to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                // Group 11 requests a download and group 12 the same download without autoplay,
                // shown by the AUTOPLAY extra in the fallback intent. Live streams and
                // non-downloadable items are skipped, and when the cache service is not bound it
                // is started with a DOWNLOAD intent instead.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true);
                                } else {
                                    intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, false);
                                } else {
                                    intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this list and the row is
                // playable, so they never touch another list's playback.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets a track's progress: when the service plays this list, playback is reset
                // and the cached progress set to 0. When it plays another list, only the cached
                // progress is zeroed, and only if the cache service is bound. The rows are redrawn
                // only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateProgress;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            updateProgress = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updateProgress = true;
                        } else {
                            updateProgress = false;
                        }

                        if (updateProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly, or by starting the cache service with a DELETE
                // intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(intent);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showDialog;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192215_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // With NO_ID the inflated root keeps the id from its own layout rather than being given a
        // new one; if inflation returns nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View radioControls = stub.inflate();

            if (radioControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached, and each is routed to onClick.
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

        // The layout must provide R.id.recycler; later code uses recyclerView without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Reads the station index only once per instance.
        if (localeIndex == -1) {
            localeIndex = StationInfo.getIndex(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(LAST_DETAILS_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // True when a details fetch was pending or the info dialog was open; it forces a fresh
            // playlist load below.
            showDialog = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressVisible = savedInstanceState.getBoolean(START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            showDialog = false;
        }

        needsInitialTrack = false;

        // When the manager is idle: an expandable list is loaded, accepting a saved copy up to one
        // day old, while other lists are built synchronously from the resource arrays. When the
        // manager is busy, no new request is sent; on a fresh launch the flags are recomputed, and
        // while it expands the spinner is requested.
        if (!Radio192215_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192215_track_types, R.array.Radio192215_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || showDialog) {
                    // A max age of 0 asks for a fresh load when a dialog is being restored.
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // Built from the title, file, description and type arrays, with repeat off and the
                // current shuffle mode, then attached to the list at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PREFERENCES_KEY;
                Playlist.PlaylistExpander expander = builder.withResources(
                        this,
                        R.array.Radio192215_track_files,
                        R.array.Radio192215_track_titles,
                        R.array.Radio192215_track_descriptions,
                        R.array.Radio192215_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();

                playlist = expander.build();

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192215_track_types, R.array.Radio192215_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio192215_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
                        })
                        .create();
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The task is cancelled and the dialog removed, so a later showDialog
                        // builds a new one and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressVisible) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null) {
                        if (title.length() > 0) {
                            // The no-track placeholder is not shared as a title.
                            if (!title.equals(getString(R.string.no_track))) {
                                message = getString(R.string.listening_to, title);
                            }
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.showsUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();

                            message = buildNowPlayingText(audioItem);
                        }
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationInfo.getName(this, localeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to it.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also sees these selections.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items are reported as handled only when there is a list.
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

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and current track on every pause, so they survive the process
        // being killed.
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View divider;

        switch (id) {
            case GET_TRACK_INFO_DIALOG_ID: {
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    if (item.kind.isStream()) {
                        // A stream whose address equals the stored lastErrorHtml skips the network
                        // and shows the item's own title and description only.
                        if (isDifferentErrorHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {

                                @Override
                                public void onResult(TrackResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                    // Only the codes -3 and -1 are kept, as the last error text.
                                    switch (errorCode) {
                                        case StreamInfoTask.ERROR_HTTP:
                                        case StreamInfoTask.ERROR_NO_STATUS:
                                            lastErrorHtml = html;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Task state is cleared here, but the dialog removal and toast
                                    // are posted to the handler so they run on the UI thread.
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                                Toast.makeText(Radio192215.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackTags(item, info);
                            }
                        };

                        if (item.isLocalAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String infoFilename = item.uri;
                                // An asset inside the list's folder is opened as folder/name; an
                                // empty folder means the asset root.
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    infoFilename = folder + "/" + infoFilename;
                                }

                                // openFd can throw before the task runs; the catch then clears the
                                // task state and posts a display of the title and description
                                // alone.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(infoFilename)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, the dialog is removed through the handler, so the
                    // removal runs after the current show call finishes.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                break;
            }

            case TRACK_INFO_DIALOG_ID:
                // A section with a null or empty value hides its heading, divider and text; the
                // title instead falls back to a fixed string, so the dialog is never blank.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the view is laid out
                                // with the new text; scrolling earlier would act on a view not yet
                                // sized.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean success = super.onPrepareOptionsMenu(menu);
        return success;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingAction, FILE_TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingAction, FILE_TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingAction, FILE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingAction = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio192215_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackInfoItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        bundle.putString(LAST_DETAILS_HTML, lastErrorHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS, progressVisible);
        bundle.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        preferredStreamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The bind intent carries the START action and player type; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio192215_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Dropping the cached title view makes the next updatePlaybackState set the title again,
        // since it writes the title only when this view is null.
        trackTitleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int actionBarCompatColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(actionBarCompatColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.ralronex.narodnamuzika.R.layout.audio_main);
    }

    /**
     * Builds the listening text for one item. The title is followed by the non-empty album, artist
     * and year in brackets, then by the address when showsUri is set. For example, title T, album
     * A and year Y give "T (A, Y)"; with no title the address alone is used, and with neither the
     * text inside is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String message;

        if (audioItem != null) {
            message = audioItem.title;

            if (message != null && message.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";

                    if (hasAlbum) {
                        message += album;

                        if (hasArtist) {
                            message += ", " + artist;
                        }

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                }

                if (audioItem.showsUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                message = audioItem.uri;
            } else {
                message = "";
            }
        } else {
            message = "";
        }

        return getString(R.string.listening_to, message);
    }

    private boolean hasTelephony() {
        // A device with no TelephonyManager counts as having telephony; only a phone type of NONE
        // returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean hasCachedFile(String url) {
        // Needs a bound cache service and a non-empty address; the file path comes from the cache
        // service.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Asks the manager to load the saved list; it answers with PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.action.LOAD", null, this, Radio192215_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Moves the list cursor, then sends a play request for that index when the adapter has the
     * item and the service is known. The item is read from the adapter, so with no adapter set
     * nothing plays.
     */
    private void playTrack(int position) {
        AudioItem audioItem;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = adapter.getItem(position);
        } else {
            audioItem = null;
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view lets updatePlaybackState write the new track's title.
            trackTitleView = null;

            if (serviceBound) {
                updatePlaybackState();
            } else {
                // When not bound, the play intent itself is used to bind, so the connection
                // callback updates the controls when it arrives.
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            SharedPreferences.Editor editor;
            SharedPreferences preferences;

            // If no row is fully visible, the first row is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The view is looked up lazily, and the text is silently dropped when the layout has no time
     * view.
     */
    private void setCurrentTimeText(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean isDifferentErrorHtml(String url) {
        // True for a non-null address that differs from the stored lastErrorHtml text; a null
        // address gives false.
        return url != null && !url.equals(lastErrorHtml);
    }

    /**
     * Records the choice, then either shows a rationale dialog, asks for the storage permission
     * with the file type as the request code, or, when already granted, sets the sound at once and
     * clears the pending values.
     */
    private void requestStoragePermission(int filetype, int position) {
        pendingRequestCode = filetype;
        pendingAction = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                Object requestListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingAction = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, so onRequestPermissionsResult
                                // receives the same 1-3 value.
                                ActivityCompat.requestPermissions(Radio192215.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                        }
                    }
                };

                Object cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingAction = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), (DialogInterface.OnClickListener) requestListener, (DialogInterface.OnCancelListener) cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, filetype);
            }
        } else {
            // Request codes 1-3 map to the ringtone, notification and alarm sound types.
            switch (filetype) {
                case 1:
                    setRingtone(position, FILE_TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, FILE_TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, FILE_TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingAction = -1;
        }
    }

    /**
     * Records the choice and asks the user to open the system write-settings screen; OK launches
     * it with request code 50, and any other button or a cancel drops the choice.
     */
    private void requestWriteSettingsPermission(final int filetype, final int position) {
        pendingRequestCode = filetype;
        pendingAction = position;

        String message = getString(R.string.write_settings_permission_request);

        Object listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingAction = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };

        Object cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingAction = -1;
            }
        };

        showConfirmDialog(message, (DialogInterface.OnClickListener) listener, (DialogInterface.OnCancelListener) cancelListener);
    }

    /**
     * Requires mounted external storage. Live streams are refused, and a ringtone is refused on a
     * device without telephony; otherwise SetRingtoneService is started with the item, the list
     * folder and the type.
     */
    private void setRingtone(int position, int fileType) {
        String storageState = Environment.getExternalStorageState();

        if ("mounted".equals(storageState)) {
            AudioItem audioItem;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(fileType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && fileType == FILE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", fileType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for any value other than the three FILE_TYPE constants,
            // so the callers must pass those values and not request codes.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(fileType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the shuffle mode to both this list and the service's list, which may be separate
     * objects, and stores its name under PLAYLIST_MODE in shared preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat on the service through its setter and on this list directly, and stores the
     * mode's name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener and are told apart by the which argument; back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Called by the tag listener for non-stream items: closes the progress dialog, fills the
     * fields from the tags and the item, and opens the info dialog.
     */
    private void showTrackTags(AudioItem item, TrackInfo info) {
        // With no info, artist, album and year are set to empty strings so no values from an
        // earlier track are shown.
        removeDialog(GET_TRACK_INFO_DIALOG_ID);
        trackInfoTask = null;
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
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        pendingTrackInfoItem = null;
        showDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Clears the task state at once, then on the UI thread closes the progress dialog and fills
     * the fields. A real result appends the song title after two line separators and builds a
     * status block with online or offline state, current and unique listeners, peak and maximum
     * listeners, and bitrate. A null or empty result shows the item title only.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                        + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                        + newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
                                        + newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);
                    // Its result is not used here.
                    isDifferentErrorHtml(item.uri);
                }
            });
        }
    }

    private void updatePlayControls(boolean playing) {
        // Pause is shown only while playing this list; in every other case play is shown, so the
        // two buttons never appear together.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Forcing the view visible keeps the time from staying hidden if the blink stopped in its
        // off phase; with no time view, the timer keeps running.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist object is handed over through a static field before the SAVE intent is sent, so
     * the manager reads the same instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.action.SAVE", null, this, Radio192215_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio192215_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Places an empty list with this screen's settings in the manager, then asks it to fill that
     * list from the resource arrays and save the result; the answer comes back as
     * PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192215_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = PREFERENCES_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        Radio192215_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192215_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192215_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192215_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192215_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        expandRefreshAction();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                // When the service already holds this very object, its index is current and only
                // the state is copied. A different list that does not match the new one makes the
                // method return, leaving the service's list untouched.
                if (!serviceList.isSameObject(playlist)) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }

                    int currentIndex = serviceList.getCurrentIndex();

                    // The service list's index is kept only if its item matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by address. For example, a track at index 4 before a
                    // reload that is found at index 2 afterwards becomes the new list's index 2.
                    if (currentIndex == -1 || !AudioItem.sameTrack(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service state, so row indicators drawn from the new list show the
                // right state.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Attaches an adapter on first use, or swaps its list, and scrolls to the saved row. It plays
     * the first track when needsInitialTrack is set and the service is preparing, or is paused on
     * another list.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192215));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                int index = preferences.getInt(LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (needsInitialTrack && playlist != null && audioService != null) {
                boolean matchingLists = playlist.matches(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !matchingLists)) {
                    playTrack(0);
                }

                needsInitialTrack = false;
            }
        }
    }

    /**
     * Sets the control bar's text and icon color, taking it from the toolbar theme when given -1
     * and otherwise using the passed color. The accent comes from the theme and falls back to the
     * text color.
     */
    private void applyThemeColors(int actionBarCompatColor) {
        if (actionBarCompatColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (resId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            toolbarTextColor = actionBarCompatColor;
        }

        toolbarAccentColor = toolbarTextColor;

        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (resId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarTextColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turns a FILE_TYPE constant into its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int fileType) {
        String type;

        switch (fileType) {
            case FILE_TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case FILE_TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case FILE_TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + fileType);
        }

        return type;
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise the request is kept
     * in progressVisible for onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in every case, so a later menu creation does not bring back a spinner that was
        // dismissed.
        progressVisible = false;
    }

    /**
     * Takes the mode from this list, then from the service, then uses SEQUENTIAL. A list whose
     * mode is null returns null, because the service is not consulted once a list exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * False while the service is unbound or there is no list; most control updates depend on this
     * check.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            isPlaying = playlist.matches(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Acts only when the service plays this list. It sets the title only when no title view is
     * cached, shows the position or "0:00", and while playing restarts the progress chain; the
     * callback is removed first so only one chain runs.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Before API 23 no separate permission is needed, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the service's broadcasts only while the service plays this list, so events from
     * another list leave the screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The state arrives as the enum constant's name and is parsed back with
                    // valueOf.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayControls(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayControls(false);
                            stopBlinking();

                            // On stop, the title is blanked unless it already shows the no-track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackState();
                            updatePlayControls(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayControls(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change, so each row's play indicator
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;

                    if (seekBar != null) {
                        position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track string; when the service is stopped, other
                    // text is replaced by an empty title unless the no-track string is already
                    // shown.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces this one, with repeat off
     * and the old shuffle mode, and is synced with the service. A failed load falls back to
     * expanding from resources, and an expansion error collapses the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before the list is replaced, so it compares the service's list with the
                // old list; it is also true when the service holds no list.
                boolean matchingLists = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio192215_PlaylistManager.getLoadedPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // A list that was just loaded is saved again right away; an expanded list is
                    // not, because the expand request already asked the manager to save.
                    savePlaylist();

                    if (matchingLists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackState();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean matchingLists = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio192215_PlaylistManager.getLoadedPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (matchingLists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Collapsed even when no list was delivered, so the spinner cannot stay up.
                collapseRefreshAction();
            } else if ("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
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
        }
    }
}
