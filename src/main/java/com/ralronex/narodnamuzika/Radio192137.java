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
 * Serves as the click listener for the control buttons and receives the adapter's
 * TrackClickListener and TrackContextMenuListener callbacks, implemented here by onTrackSelected
 * and onCreateTrackContextMenu; refreshPlaylistAdapter passes this activity to the adapter for all
 * three roles.
 */
public class Radio192137 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Static, so one value is shared by every instance of this activity in the process and is not
     * reset when the activity is recreated.
     */
    private static boolean sFirstLaunch = true;

    // Checks whether the parent activity can be reached.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Preference keys.
    private static final String SCROLL_POSITION_PREF_KEY = "listIndex";
    /**
     * Stored with getPreferences by savePreferences: the playlist's current index under this key
     * and its playback state name under PLAYER_STATE_PREF_KEY, next to the scroll position that
     * refreshPlaylistAdapter reads back.
     */
    private static final String CURRENT_TRACK_PREF_KEY = "currentTrack";
    private static final String PLAYER_STATE_PREF_KEY = "playerState";
    /**
     * Unlike the three keys above, these two are written into the shared preferences file named
     * com.ralronex.narodnamuzika.AudioActivity, by setRepeatMode and setPlaylistMode, each holding
     * the enum constant's name().
     */
    private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";

    // Request code used when asking for the write settings permission.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Theme index used for the fallback share text.
    int themeIndex = -1;

    // Values for saving pending permission request made for manifest.permission.WRITE_EXTERNAL_STORAGE
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, records a ringtone request that waits on a permission
     * dialog or the system settings screen; -1 in both means nothing is pending. Types 1, 2 and 3
     * stand for ringtone, notification and alarm and are also used as the permission request code,
     * which onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private int pendingPermissionTrack = -1;

    // Keys for saved data.
    private static final String TRACK_INFO_DIALOG_KEY = "ShowingTrackInfo";
    /**
     * The AudioItem whose info is being fetched is stored under this key only while a fetch is
     * pending; onCreate treats its presence as a sign that the info dialog flow was in progress.
     */
    private static final String TRACK_INFO_TASK_KEY = "GettingTrackInfo";
    /**
     * Carries lastErrorHtml across recreation, so isNewError compares against the same value
     * afterwards.
     */
    private static final String DIALOG_ERROR_HTML_KEY = "LastBad7Html";
    private static final String DIALOG_TITLE_KEY = "TrackInfoTitle";
    private static final String DIALOG_ALBUM_KEY = "TrackInfoAlbum";
    private static final String DIALOG_ARTIST_KEY = "TrackInfoArtist";
    private static final String DIALOG_YEAR_KEY = "TrackInfoYear";
    private static final String DIALOG_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String DIALOG_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String DIALOG_SCROLL_POSITION_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * These three flags are restored in onCreate, so the refresh action, its pending progress
     * request and whether the playlist comes from the playlist manager survive a configuration
     * change.
     */
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    // Activity type used for the event key.
    private static final String ACTIVITY_TYPE = "Radio";

    // The toolbar swatch color.
    private int toolbarSwatchColor;

    // Status text displayed in the track title view.
    private String statusText;

    // Service holding media player.
    private AudioService audioService;

    // Broadcast receiver for intents broadcast by audio service.
    private AudioServiceReceiver audioServiceReceiver;

    // Service for download and caching audio files.
    private boolean cacheServiceBound;
    /**
     * Assigned in cacheServiceConnection's onServiceConnected. While it is null, the context menu
     * download and delete actions start AudioCacheService with an intent instead, and
     * CacheSyncTask reports no change.
     */
    private AudioCacheService audioCacheService;

    // Broadcast receiver for intents sent by SetRingtoneService.
    private SetRingtoneReceiver setRingtoneReceiver;

    // Broadcast receiver for our PlaylistManager service.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Task that syncs the cache states with the playlist.
    private CacheSyncTask cacheSyncTask;

    // Info window and related fields.
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView: captured in onSaveInstanceState
     * while the dialog shows, restored from the Bundle in onCreate, applied by a posted scrollTo
     * in onPrepareDialog, and reset to 0 whenever fresh info is stored.
     */
    int trackInfoScrollY;
    /**
     * Content of the track info dialog, id 2. Written by showTrackInfoDialog for streams or by the
     * TrackInfoListener for files, saved and restored through the Bundle, and read by
     * onPrepareDialog, which hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track metadata support.
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so it can be cancelled when the progress dialog is cancelled or
     * the activity is destroyed; cleared as soon as a result is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the page text reported by a failed stream info request. Being volatile, a write from
     * the task's error callback is visible to any thread that reads it later; isNewError compares
     * a stream URI against it before a new stream request starts.
     */
    volatile String lastErrorHtml;

    // Toolbar text color used to tint the controls.
    private int toolbarTextColor = -536870913;

    // Accent color derived from the toolbar theme.
    private int toolbarAccentColor = toolbarTextColor;

    // Flag indicating that we've actually bound to the audio service.
    private boolean serviceBound = false;
    /**
     * Set when onStart or playTrack calls bindService and cleared in onStop. serviceBound only
     * turns true in onServiceConnected, so this flag keeps onStart from binding a second time
     * while a connection is still pending.
     */
    private boolean serviceStartRequested = false;

    // Flags determining availability of actions.
    private boolean ringtoneAllowed = false;
    /**
     * These flags are not changed anywhere in this class, so with these values
     * onCreateTrackContextMenu adds only the info and share entries, and onContextItemSelected
     * does nothing for groups 1 to 3.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Whether the share action is shown in the toolbar.
    private boolean showShareAction = true;

    // Playlist loading state.
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate and consumed by onServiceConnected or refreshPlaylistAdapter,
     * whichever sees it true first. Both clear it and both may start track 0;
     * refreshPlaylistAdapter does so only when the service is stopped or paused on another
     * playlist.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs while the activity is recreated
     * for a configuration change; onPause sets it back to false.
     */
    private boolean retainingInstance;

    // Track list support.
    protected RecyclerView recyclerView;
    /**
     * Kept beyond setup because savePreferences reads the first fully visible row from it and
     * refreshPlaylistAdapter scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh action support.
    private MenuItem refreshMenuItem;
    /**
     * True when showRefreshAction ran before the menu existed; onCreateOptionsMenu calls
     * showRefreshAction again once refreshMenuItem is found. Saved in the Bundle so the pending
     * request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onCreate when the playlist is expandable; when false, onCreateOptionsMenu removes the
     * refresh item from the menu.
     */
    private boolean needRefreshAction;

    // Flag indicating we're showing the track info dialog.
    boolean showingTrackInfo;

    // Playlist from which audio will be played.
    private Playlist playlist;

    // Cache listener, cleared when the cache service disconnects.
    private CacheListener playlistHolder;

    // Views controlled by audio service.
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    // Controls.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Media player type set from preferences.
    private PlayerMode playerType = PlayerMode.STREAM;

    // Toast object to reuse.
    private Toast toast = null;

    // Handler used to post UI work.
    private final Handler handler = new Handler();

    // Display rotation at creation time.
    private int lastRotation = -1;

    /**
     * Handler for connection with service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on the main thread once bindService connects. It refreshes the card, resumes
        // blinking if our playlist is paused, then reconciles the activity and service playlists
        // and carries out a pending autoplay.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from the binder's reference, and every later use below
            // still checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Called before the reconciliation below, so it updates the card only when the service
            // already holds a playlist matching ours; otherwise updatePlaybackUi does nothing.
            updatePlaybackUi();

            // Blink the current time if our playlist is paused.
            if (audioService != null && isPlayingOwnPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // When the playlist has not been built or loaded yet, reconciliation waits;
            // PlaylistManagerReceiver later hands the loaded playlist to the service through
            // syncServicePlaylist.
            if (playlist == null || audioService == null) {
                return;
            }

            // Three cases: the service has no playlist or an empty one, so it takes ours; it holds
            // a matching one, so the activity adopts the service's instance; or it holds some
            // other playlist, which is left untouched. In the first two the service gets
            // playerType 3, the value also sent as the PLAYER_TYPE extra, and autoplay off.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // If the service has no playlist, set the activity playlist as its playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else if (playlist.matches(servicePlaylist)) {
                // If the service playlist matches the activity playlist, use the service playlist.
                playlist = servicePlaylist;
                // After adopting the service's object, the activity, the adapter and the service
                // all read the same Playlist instance.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // playTrack needs a bound service and a playlist, which is why a pending autoplay is
            // carried out here, after both exist.
            if ( pendingAutoPlay ) {
                // Start playing from track 0 now that the service has the playlist.
                playTrack(0);
                pendingAutoPlay = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; audioService itself is set to null in
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handler for connection with cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;
            // Opens the cache file named for this activity right after the service reference is
            // stored.
            audioCacheService.openFile("Radio192137_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The cache listener is dropped together with the connection.
            playlistHolder = null;
        }
    };

    /**
     * Async task that syncs the cache states of the playlist items with the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * The task works only through this reference to the activity; it must point at a live
         * Radio192137 before execute(), since doInBackground dereferences it at once.
         */
        Radio192137 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and reconciles each playlist item's cache entry with the file
         * system and the audio service, returning a Boolean that tells onPostExecute whether any
         * entry changed. With a service it also repairs playback states; without one it only
         * checks downloaded flags.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean anythingChanged;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // The downloaded flag survives only when file checking is on and the file exists.
                // With verifyFileStorage false, !(false && ...) is true, so every entry marked
                // downloaded is reset; with it true and the file present, !(true) is false and the
                // flag stays.
                final boolean verifyFileStorage = CacheSettings.isCacheEnabled();
                final boolean cacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Is our playlist the one in the service?
                    boolean audioServicePlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), and
                    // the !audioServicePlaying test below stops every PLAYING or STREAMING entry
                    // whatever isCurrent says.
                    AudioItem currentItem = audioServicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate over the playlist.
                    int size = activity.playlist.size();
                    anythingChanged = false;
                    // isCancelled() is checked on every pass, so cancel(true) from onStop ends the
                    // walk after the item in progress.
                    for ( int i = 0; i < size && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Does the cache have the item . . .
                            if ( activity.audioCacheService.hasItem(uri) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // . . . and says it has the file, but the file can't be confirmed.
                                if ( cacheItem.downloaded && !(verifyFileStorage && activity.cachedFileExists(uri)) ) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    anythingChanged = true;
                                }
                                // If caching is enabled and it's marked as Queued, then add it to the queue.
                                CacheItem.CacheState state = cacheItem.state;
                                if ( cacheQueueEnabled && state == CacheItem.CacheState.QUEUED ) {
                                    // Only downloadable, non-stream items are queued again; a
                                    // QUEUED stream entry stays as it is.
                                    if ( item.isDownloadable() && !item.kind.isStream() ) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                // Mark active downloads and streams as stopped, unless it's the current track.
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!audioServicePlaying || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    anythingChanged = true;
                                }
                            }
                            // Runs after the stop check, so the current track's state is rewritten
                            // from the service: STREAMING while playing a stream, PLAYING while
                            // playing a file, PAUSED when paused; when the service is stopped the
                            // entry keeps whatever state it had.
                            if ( audioServicePlaying && isCurrent ) {
                                if ( activity.audioService.isPlaying()) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        anythingChanged = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        anythingChanged = true;
                                    }
                                }
                                else if ( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service only the downloaded check runs; playback states are
                    // left alone.
                    int size = activity.playlist.size();
                    anythingChanged = false;
                    for ( int i = 0; i < size && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            String uri = item.uri;
                            if ( activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(verifyFileStorage && activity.cachedFileExists(uri)) ) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                anythingChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                anythingChanged = false;
            }
            // Boxed because the task's result type is Object; onPostExecute casts it back to
            // Boolean.
            return new Boolean(anythingChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Update the cache state of the UI.
            Boolean anythingChanged = (Boolean)result;
            // Runs on the main thread. The adapter is refreshed only when the walk changed an
            // entry and the task was not cancelled, so an unchanged cache causes no rebind.
            if ( !isCancelled() && anythingChanged && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Blink the current time when paused.
     */
    private boolean blinkOn = false;

    /**
     * Each tick flips currentTimeView between VISIBLE and INVISIBLE; blinkOn starts false, so the
     * first tick hides the time. The tick rate is set inside BlinkTimer, and stopBlinking makes
     * the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null ) {
                if ( blinkOn ) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Update the progress on the Now Playing card. If audioService.isPlaying, then post this to be called one second later.
     */
    private Runnable progressRunnable = new Runnable() {
        // Reads the service position, shows it on the seek bar when there is one and in the time
        // text, then reposts itself after 1000 ms only while the service is playing, so the chain
        // ends by itself on pause or stop. updatePlaybackUi removes a copy queued on
        // currentTimeView before posting a new one.
        @Override
        public void run() {
            if (audioService != null) {
                if ( progressBar != null ) {
                    int seekPosition = audioService.getPosition();
                    String time;
                    // getPosition returns -1 when there is no position; the bar then receives -1
                    // and the text shows 0:00.
                    if ( seekPosition != -1 ) {
                        progressBar.setProgress(seekPosition);
                        time = TimeFormatter.format(seekPosition);
                    }
                    else {
                        progressBar.setProgress(seekPosition);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    // The repost goes to the seek bar, the view this branch runs on; onStop
                    // removes the runnable from both the seek bar and the time view.
                    if ( audioService.isPlaying() ) progressBar.postDelayed(this, 1000);
                }
                else {
                    int seekPosition = audioService.getPosition();
                    String time;
                    if ( seekPosition != -1 ) {
                        time = TimeFormatter.format(seekPosition);
                    }
                    else {
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    if ( audioService.isPlaying() ) currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    // Various initializers

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192137_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventKey() {
        // Lowercases ACTIVITY_TYPE and appends a suffix, so "Radio" becomes "radio_event".
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    // Various events

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Manage menu item clicks.
     *
     * @param item the menu item.
     * @return true if the click was handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts true so a matched case is reported as handled; cases that set it false, and
        // unknown items, reach the base class through the return expression below.
        boolean handled = true;

        switch (item.getItemId()) {
            // Toolbar menu
            case R.id.share:
                // Share the currently playing track, or the selected track of the playlist.
                String playingTrack = "";
                // Share text is chosen in order: the service's now playing text, unless empty or
                // equal to the no_track string, formatted with listening_to and followed by the
                // item URI when showsUri is true; else the playlist's current item through
                // buildNowPlayingText; else listening_to with the station name.
                if ( audioService != null && audioService.hasTrack() ) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        playingTrack = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.showsUri()) {
                        // A space is added only between two parts, so with no title the shared
                        // text is just the URI.
                        if ( playingTrack.length() > 0 ) playingTrack += " ";
                        playingTrack += audioItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    playingTrack = buildNowPlayingText(playlist.getCurrentItem());
                }
                if ( playingTrack.length() == 0 ) {
                    // themeIndex is resolved once in onCreate through StationInfo.getIndex.
                    playingTrack = getString(R.string.listening_to, StationInfo.getName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingTrack);
                startActivity(shareIntent);
                break;
            // The list position is stored first, so when PLAYLIST_EXPANDED arrives,
            // refreshPlaylistAdapter scrolls the new list back to the same row.
            case R.id.refresh:
                // Save the list position, then expand the playlist again.
                savePreferences();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                break;
            // The shuffle items change the mode without a toast and still return false, so the
            // base class also sees the selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat items act only with a playlist; without one they report not handled, so
            // the base class may process them.
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            // This item shows the no_current_track toast whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    // Commands go to the service as intents started on its own class with the
                    // action string it reports, not as direct method calls.
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Process screen touch.
     */
    @Override
    public void onClick(View view) {
        // Dispatches by view id; each service command needs a service reference, and prev and next
        // fall back to moving the local playlist.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button first hands the activity playlist to the service, then asks
                    // it to play the playlist's current index, or index 0 when there is no
                    // playlist.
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
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing our playlist, the service moves the track; otherwise
                // only the activity playlist's current index moves and the list is redrawn,
                // without starting playback.
                if ( isPlayingOwnPlaylist() ) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if ( isPlayingOwnPlaylist() ) {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null ) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL, and setPlaylistMode shows the message as a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat ) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the mode
                // counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch ( repeatMode ) {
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
    protected void onUserLeaveHint() {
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the base class supplies its retained object; onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a fetch is pending; on recreation a non-null item makes onCreate force
        // a fresh playlist load and lets the managed progress dialog restart the fetch.
        if ( pendingTrackItem != null ) {
            savedInstanceState.putParcelable(TRACK_INFO_TASK_KEY, pendingTrackItem);
        }

        savedInstanceState.putString(DIALOG_ERROR_HTML_KEY, lastErrorHtml);

        // Save on-screen state of info window in case the user is reading it.
        savedInstanceState.putBoolean(TRACK_INFO_DIALOG_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt(DIALOG_SCROLL_POSITION_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(DIALOG_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(DIALOG_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(DIALOG_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(DIALOG_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(DIALOG_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(DIALOG_DESCRIPTION_KEY, trackInfoDescription);

        // Refresh and expandability flags go into the Bundle, so onCreate can keep them instead of
        // recomputing while the playlist manager is busy.
        savedInstanceState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh playlist if expandable.
        if ( playlistExpandable ) {
            // Refresh ads.
            AdManager.refreshAds();

            // Runs only for an expandable playlist, after refreshing ads: an EXPANDED status
            // expands again from resources, SAVED reloads the saved file with one day as the
            // maximum age, and any other status leaves the playlist as it is.
            PlaylistStatus status = Radio192137_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read from preferences again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor waiting for a bind. BIND_AUTO_CREATE creates the
        // service if needed, and the START intent carries PLAYER_TYPE 3, the same value the
        // activity later writes into audioService.playerType.
        if (!serviceBound && !serviceStartRequested) {
            // Bind to the audio service, creating it if needed.
            serviceStartRequested = true;

            Intent intentStart = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intentStart.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

            bindService(intentStart, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all three, so every onStart and onStop pair registers and removes each receiver once.
        if (audioServiceReceiver == null) {
            // Hook up the broadcast receivers for messages sent from the service.
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Hook up the broadcast receiver for messages set from the ringtone service.
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Hook up the broadcast receiver for messages from the playlist service.
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update the UI.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the loaded playlist.
        if ( playlistExpandable ) {
            // The playlist is saved only when it is expandable and the manager is neither saving
            // nor expanding at the moment.
            if ( !Radio192137_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // A running cache sync is cancelled with interruption allowed and then dropped.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Make sure we unbind from AudioService.
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Receivers.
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
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressRunnable);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Null everything out.
        trackTitleView = null;
        // trackTitleView and progressBar are cleared; setTrackTitle and resetProgress find them
        // again when needed, and updatePlaybackUi resets the title only while trackTitleView is
        // null.
        progressBar = null;

        // Collapses the refresh action and clears any pending progress request.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info task is cancelled and both fetch fields are cleared before the service
        // reference is dropped.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, current track and playback state are stored on every pause.
        savePreferences();

        retainingInstance = false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title.
        setToolbarTitle(R.string.Radio192137_activity_title);

        // Inflate the music controls.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from radio_controls into the stub; setInflatedId(NO_ID) lets
        // the inflated root keep its own id. If inflation yields nothing, the stub is hidden.
        if ( musicControlsViewStub != null ) {
            musicControlsViewStub.setLayoutResource(R.layout.radio_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View controls = musicControlsViewStub.inflate();
            if ( controls == null ) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Hookup play button.
        if ( playButton == null ) {
            // The buttons are looked up after the stub is inflated, so views it added can be
            // found, and each gets this activity as its click listener.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        // Cache the pause button.
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        // Cache the stop button.
        if ( stopButton == null ) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if ( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        // Create the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // resizing itself.
        recyclerView.setHasFixedSize(true);

        // Create and assign the layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the theme index once.
        if ( themeIndex == -1 ) {
            themeIndex = StationInfo.getIndex(this);
        }

        // Restore the saved state on recreate.
        boolean restoredTrackInfoData = false;
        // On recreation the dialog, error, status and refresh state come back from the Bundle
        // written in onSaveInstanceState.
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG_KEY);
            lastErrorHtml = savedInstanceState.getString(DIALOG_ERROR_HTML_KEY);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(TRACK_INFO_TASK_KEY);
            // A saved pending item means a fetch was running, which counts as showing track info.
            restoredTrackInfoData |= (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(DIALOG_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(DIALOG_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(DIALOG_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(DIALOG_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(DIALOG_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(DIALOG_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(DIALOG_SCROLL_POSITION_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved status text is shown at once, before any service broadcast arrives.
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        }

        pendingAutoPlay = false;
        boolean trackInfoShowing = showingTrackInfo || restoredTrackInfoData;

        // When the manager is idle the playlist is decided here: expandable resources mean an
        // asynchronous load, otherwise the playlist is built on the spot. When it is busy no new
        // request is sent, and PlaylistManagerReceiver takes the playlist from the manager's
        // broadcasts.
        if ( !Radio192137_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if all the resources are present so we can determine whether the playlist is
            // expandable.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio192137_track_types,
                    R.array.Radio192137_track_files
            );
            if ( playlistExpandable ) {
                // Load the saved playlist, forcing a reload while track info is shown.
                needRefreshAction = true;
                // A zero maximum age forces a fresh load when the info dialog is showing or its
                // fetch was pending; otherwise DAY_IN_MILLIS, 86,400,000 ms, is sent as the
                // maximum age.
                long refreshInterval = (showingTrackInfo || trackInfoShowing) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(refreshInterval);
            }
            else {
                // Build the playlist directly from the list resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built synchronously from the four array resources under this asset path, so the
                // list is usable at once without a broadcast round trip.
                expander.path = "Radio192137/radio_playlist_687175_236164_192137";
                expander = expander.withResources(
                        this,
                        R.array.Radio192137_track_files,
                        R.array.Radio192137_track_titles,
                        R.array.Radio192137_track_descriptions,
                        R.array.Radio192137_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // A newly created instance has neither playlist nor service at this point, so
                // getPlaylistMode yields SEQUENTIAL here.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start expandability is computed; on recreation the flags restored above
            // are kept.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio192137_track_types,
                        R.array.Radio192137_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is running, the refresh action shows progress; with no menu yet the
            // request is remembered for onCreateOptionsMenu.
            if ( Radio192137_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the stream control to use the music channel.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure the AdManager.
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adContainer);

        // Save the initial rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            // lastRotation keeps its -1 when no default display is available.
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme;
        // onToolbarSwatchReady later calls it with the swatch's color.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // Only change this if we've successfully retrieved the swatch color.
        if (swatchColor != -1) {
            // Reached only for a real swatch; -1 means none was found and the controls keep their
            // background.
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if ( controlsView != null ) {
                controlsView.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // Called for every swatch result; a textColor of -1 makes applyThemeColors fall back to
        // the toolbar theme.
        applyThemeColors(textColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 come from setAsRingtoneWithPermission and map to ringtone,
        // notification and alarm. The stored track is used only when the first result is a grant,
        // an empty result array counts as denial, and the pending fields are cleared after every
        // request code, including ones passed to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear out pending status.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track info window and dialog 3 the indeterminate progress shown while
        // info is fetched; both are managed dialogs, so onPrepareDialog runs on each showDialog.
        switch ( id ) {
            case 2:
                // The inflated view is kept in trackInfoView for onPrepareDialog to fill and for
                // onSaveInstanceState to read the scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog by OK or cancel clears showingTrackInfo, so
                                // onSaveInstanceState records it as closed and onPrepareDialog
                                // stops filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Progress dialog shown while the track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the task and removes dialog 3, so the next
                // showDialog(3) creates it anew and onPrepareDialog starts a fresh fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if ( trackInfoTask != null ) {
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
        // For dialog 2 the fields are filled only while showingTrackInfo is true and the view
        // exists.
        if ( id == 2 ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ( titleTextView != null ) {
                    // A null or empty title shows the track_has_no_title string instead.
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Configure the artist field.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                // Each section below follows one rule: a non-empty value shows its heading,
                // divider line and text; a null or empty value hides all three with GONE, so no
                // blank headings remain.
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Configure the album field.
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Configure the year field.
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Configure the shoutcast field.
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Configure the description field.
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the view is laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted so it runs after layout; ScrollView.scrollTo clamps
                                    // to the content size, so scrolling before the text is
                                    // measured would lose the offset.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if ( id == 3 ) {
            // Showing dialog 3 starts the fetch for pendingTrackItem. Because managed dialogs are
            // created and prepared again after recreation, a restored pending item restarts its
            // fetch here.
            final AudioItem item = pendingTrackItem;
            if ( item != null ) {
                if ( item.kind.isStream() ) {
                    // A stream is queried with StreamInfoTask only when isNewError is true for its
                    // URI; otherwise the dialog opens with TrackResult.empty(), showing only the
                    // item's own title and description.
                    if ( isNewError(item.uri) ) {
                        pendingTrackItem = item;

                        // Callback that shows the result once the stream info is read.
                        StreamInfoTask.ResultListener holder = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfoDialog(item, result);
                            }

                            @Override
                            public void onError(String html, int status) {
                                // Only statuses -3 and -1 record the page; every other status is
                                // ignored. Any failure closes the waiting dialog with a toast.
                                switch (status) {
                                case StreamInfoTask.ERROR_HTTP:
                                case StreamInfoTask.ERROR_NO_STATUS:
                                    lastErrorHtml = html;
                                    break;
                                default:
                                    break;
                                }
                                // Posted to the handler, so the dialog removal and toast run as a
                                // separate message on the main looper.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio192137.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };
                        // The task is kept in trackInfoTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(holder);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfoDialog(item, TrackResult.empty());
                    }
                }
                else {
                    pendingTrackItem = item;

                    // Callback that shows the tags once the track info is read; a null result
                    // leaves artist, album and year empty.
                    TrackInfoListener holder = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Clears the fetch state and removes the progress dialog before
                            // storing the tags, so a later showDialog(3) starts fresh.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            // Files carry no stream statistics, so that section is emptied and
                            // onPrepareDialog hides it.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Packaged assets are read through an AssetFileDescriptor by AssetInfoTask;
                    // any other file URI goes to RemoteInfoTask.
                    if ( item.isLocalAsset() ) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(holder);
                        trackInfoTask = assetInfoTask;

                        try {
                            String uri = item.uri;
                            String source = playlist != null ? playlist.folder : null;
                            // The asset path prefixes the playlist folder when there is one:
                            // folder "music" and uri "a.mp3" give "music/a.mp3", while a null or
                            // empty folder leaves "a.mp3".
                            String assetPath = source != null && !"".equals(source) ? source + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When openFd fails, the fetch state is cleared and the dialog still
                            // opens with an empty result, from a posted runnable that runs after
                            // this preparation returns.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if ( handler != null ) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(holder);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if ( handler != null ) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted runnable once preparation is over.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share item is forced into the toolbar with its icon when showShareAction is set,
        // else removed. The refresh item is kept only when needRefreshAction is set, and its
        // reference is stored for showRefreshAction.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set the share action.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // If the refresh action is needed, keep it; otherwise remove it.
        if (needRefreshAction) {
            // Once the item exists, a progress request recorded earlier by showRefreshAction is
            // carried out.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // With the reference cleared, later show and hide calls only update
            // startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored; others start playback through playTrack.
        if ( position >= 0 ) {
            playTrack(position);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the playlist position and its group id selects the action, which
        // is how onContextItemSelected tells them apart. An invalid position gets no entries at
        // all.
        if ( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info flow; it is added only for a real item, while the
                // other entries need only a valid position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching setAsRingtone, which refuses
            // TYPE_RINGTONE without it.
            if ( ringtoneAllowed && hasTelephony() ) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationAllowed ) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmAllowed ) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareAllowed ) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Starts true; only the default branch and a position of -1 defer to the base class.
        boolean itemSelected = true;

        // The item id holds the playlist position that onCreateTrackContextMenu stored.
        final int position = item.getItemId();
        if ( position != -1 ) {
            int group = item.getGroupId();
            switch ( group ) {
                case 1:
                    if ( ringtoneAllowed ) {
                        // Groups 1 to 3 check the system write-settings permission first; without
                        // it requestSettingsPermission sends the user to the settings screen and
                        // onActivityResult resumes the request. With it,
                        // setAsRingtoneWithPermission checks storage access next.
                        if ( canWriteSettings() ) {
                            setAsRingtoneWithPermission(1, position);
                        }
                        else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if ( notificationAllowed ) {
                        if ( canWriteSettings() ) {
                            setAsRingtoneWithPermission(2, position);
                        }
                        else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if ( alarmAllowed ) {
                        if ( canWriteSettings() ) {
                            setAsRingtoneWithPermission(3, position);
                        }
                        else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if ( shareAllowed ) {
                        // A share intent starts only when the item exists; otherwise a toast
                        // explains why and nothing starts.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationInfo.getName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ( audioItem != null ) {
                            audioItem.kind.isStream();
                            // Stores the item and shows dialog 3; onPrepareDialog then starts the
                            // fetch, and dialog 2 follows with the result.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Groups 11 and 12 request a download for downloadable, non-stream items
                        // and differ only in the boolean passed to requestDownload and the
                        // AUTOPLAY extra, true for 11 and false for 12. Without a connected cache
                        // service, the request goes to AudioCacheService as a DOWNLOAD intent on
                        // the application context.
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if ( audioCacheService != null ) {
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            }
                            else {
                                // Start the cache service with a download request.
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if ( audioCacheService != null ) {
                                audioCacheService.requestDownload(audioItem.uri, false, false);
                            }
                            else {
                                // Start the cache service with a download request.
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ( playlist != null && audioCacheService != null ) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ( audioItem != null ) {
                            // Cancelling needs the connected cache service; without it the
                            // selection does nothing.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(position);

                    getEventKey();
                    getActivityTitleForAnalytics();

                    break;
                case 15:
                    playTrack(position);

                    getEventKey();
                    getActivityTitleForAnalytics();

                    break;
                case 16:
                    if ( audioService != null && playlist != null ) {
                        // Pause and stop apply only when the chosen row is the current track of
                        // the playlist the service holds; any other row is ignored.
                        boolean isCurrentItem = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(position);
                        if ( isCurrentItem ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if ( audioService != null && playlist != null ) {
                        boolean isCurrentItem = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(position);
                        if ( isCurrentItem ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if ( audioService != null && playlist != null ) {
                        boolean isCurrentItem = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(position);

                        // If this is the current track playing, then reset its position.
                        boolean found = false;
                        // For the current track, playback restarts from zero and its stored
                        // progress is cleared; for another track only the stored progress is
                        // cleared, which needs the cache service. The list redraws only if one of
                        // these happened.
                        if (isCurrentItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            found = true;
                        }

                        // Reset the saved progress.
                        else if ( audioCacheService != null ) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            found = true;
                        }

                        // If we did anything, then refresh the adapter.
                        if ( found ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ( audioItem != null ) {
                            if ( audioCacheService != null ) {
                                // Deletion goes straight to the cache service when it is
                                // connected, otherwise through a DELETE intent carrying the URI.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                // Start the cache service with a delete request.
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    itemSelected = super.onContextItemSelected(item);
            }
        }
        else {
            itemSelected = super.onContextItemSelected(item);
        }
        return itemSelected;
    }

    /**
     * Start playing the given track of the playlist.
     */
    private void playTrack(int trackPosition) {

        // The playlist index is set before the service check, so even without a service the next
        // play press starts from this track.
        if ( playlist != null ) playlist.setCurrentIndex(trackPosition);

        // The item comes from the adapter; when it returns no item, nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackPosition) : null;
        if ( item != null ) {

            if (audioService == null) {
                return;
            }
            // The service receives the activity playlist before the PLAY intent, so the index
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackPosition);
            this.startService(intent);

            // Clearing the cached title view makes updatePlaybackUi, which sets the title only
            // while that field is null, show the new now playing text.
            trackTitleView = null;

            // Connect if not already connected.
            if (!serviceBound) {
                // If not bound yet, the same play intent is used to bind, and onServiceConnected
                // refreshes the UI later instead.
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void setAsRingtoneWithPermission(int type, int position) {
        // The request is stored first so the rationale dialog and onRequestPermissionsResult can
        // finish it later.
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        // Without WRITE_EXTERNAL_STORAGE the user is asked, through a rationale dialog when the
        // system suggests one; with it the sound is set right away and the pending fields cleared.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            // Permission is not granted. Should we show the request permission rationale?
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is used as the request code, which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(Radio192137.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; other
            // values do nothing.
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }

            // Clear out pending status.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Set the selected item in the list as a ringtone, notification or alarm sound.
     *
     * @param position the selected position.
     * @param type the ringtone type.
     */
    private void setAsRingtone(final int position, final int type) {

        // Bail if there's no external storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The checks run in order: mounted external storage, a playlist, a valid item, not a
            // stream, and telephony when the type is a ringtone. Each failure shows a toast and
            // returns before SetRingtoneService is started.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if ( playlist == null ) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if ( playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        // A position outside the playlist is reported the same way as a missing item.
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Streams aren't allowed.
        if ( item.kind.isStream() ) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones can't be set on devices without telephony.
        if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Pass the item to the SetRingtoneService.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service receives the item, the playlist folder and the RingtoneManager type; its
        // outcome comes back as the RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver is
        // registered for.
        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Set the status text shown on the Now Playing card.
     *
     * @param text the text to display.
     */
    private void setTrackTitle(final String text) {
        // statusText is kept even without a view, so onSaveInstanceState can save it; the view is
        // found lazily because onStop and playTrack clear the cached reference.
        statusText = text;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        // Looked up on first use and cached afterwards.
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;
        // Every caller passes one of the three RingtoneManager types handled here; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

    /**
     * Start blinking the current time.
     */
    private void startBlinking() {
        if ( blinkTimer != null ) {
            // Started when our playlist is paused: from onServiceConnected, the Paused broadcast
            // and the PLAYLIST_LOADED branch.
            blinkTimer.start();
        }
    }

    /**
     * Stop blinking and keep the current time visible.
     */
    private void stopBlinking() {
        if ( blinkTimer != null && currentTimeView != null ) {
            // The timer may have left the view INVISIBLE mid-blink, so it is forced visible;
            // nothing happens while currentTimeView is still null.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reset the progress bar and the current time.
     */
    private void resetProgress() {
        if ( progressBar == null ) {
            // Found again after onStop cleared the reference.
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if ( progressBar != null ) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Handle a broadcast from the service. If it's a state change then just change the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Every broadcast is ignored unless the service is playing the activity's playlist, so
            // playback of a different playlist leaves this card alone.
            String action = intent.getAction();
            if ( !isPlayingOwnPlaylist() ) {
                return;
            }

            if ( "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name: valueOf throws
                // NullPointerException when it is missing and IllegalArgumentException for an
                // unknown name.
                switch ( AudioService.PlaybackState.valueOf(state) ) {
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing shows the pause button, stops blinking and resets the time to
                        // 0:00, while the title takes the service's now playing text.
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if ( progressBar != null ) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets progress and time, shows the play button and blanks the
                        // title unless it is null or already shows no_track.
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Clear the track title text.
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes time, title and the progress chain through
                        // updatePlaybackUi before switching to the pause button.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                }

                // Refresh the list so the playing item is shown.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // After any state change the whole list is redrawn, so row states follow playback.
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ( "com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {

                if (progressBar != null) {
                    // A missing position extra counts as 0.
                    int playPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(playPosition);
                    String time = TimeFormatter.format(playPosition);
                    setCurrentTimeText(time);
                }
                else {
                    int playPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(playPosition);
                    setCurrentTimeText(time);
                }
            }

            else if ( "com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped and the title shows something other than no_track, matching the Stopped
                // case.
                if ( nowPlaying == null || nowPlaying.length() == 0 ) {
                    nowPlaying = getString(R.string.no_track);
                }
                // Keep the title cleared while the service is stopped.
                else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }

            else if ( "com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ( "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                if ( message != null ) {
                    // Service errors replace the track title; a missing message changes nothing.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the results of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( !"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Swap in the playlist when the playlist manager has loaded or expanded it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlaying is computed before the swap, against the old playlist: true when the
            // service has no playlist or one matching ours. The shuffle mode below is likewise
            // read from the old playlist, while repeat is reset to OFF by getRepeatMode.
            if ( "com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Does the service have no playlist or ours?
                boolean isPlaying = ( audioService != null ) && ( audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist) );

                // Apply the repeat and shuffle modes to the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager publishes the playlist through a static getter; a null value leaves
                // the current list untouched.
                Playlist loadedPlaylist = Radio192137_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    // Swap in saved playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new playlist with its current track kept where
                    // possible; a service holding an unrelated playlist keeps its own.
                    syncServicePlaylist(playlist);

                    // Update adapter.
                    refreshPlaylistAdapter();

                    // Save the playlist to the cache file.
                    savePlaylistFile();

                    // Tie the audio service to the loaded playlist.
                    if ( isPlaying ) {
                        // When the service had no playlist or ours, it is tied to the new object
                        // with playerType 3, even where syncServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Set the UI controls.
                    updatePlaybackUi();

                    // After the swap the card follows the service, and a paused service on this
                    // playlist resumes the blinking time.
                    if ( audioService != null && isPlayingOwnPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        startBlinking();
                    }
                }
            }
            else if ( "com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist again.
                expandPlaylist();
            }
            else if ( "com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Does the service have no playlist or ours?
                boolean isPlaying = ( audioService != null ) && ( audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist) );

                // Apply the repeat and shuffle modes to the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The expanded playlist is swapped in the same way as a loaded one but not saved
                // here; expandPlaylist passed SAVE_AFTER_EXPANDING to the manager.
                Playlist loadedPlaylist = Radio192137_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    // Swap in expanded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update adapter.
                    refreshPlaylistAdapter();

                    // Tie the audio service to the loaded playlist.
                    if ( isPlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist was published, collapsing the refresh progress
                // once expansion is reported.
                hideRefreshAction();
            }
            else if ( "com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ( "com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusKey = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if ( statusKey != null ) {
                    // STATUS must be a PlaylistStatus name; only ERROR_EXPANDING has an effect,
                    // collapsing the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch ( status ) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts of the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Store the track info from the result and show the track info dialog.
     */
    private void showTrackInfoDialog(AudioItem item, final TrackResult result) {
        // Clear out pointers to the track item so we know they've been processed.
        trackInfoTask = null;
        pendingTrackItem = null;

        // The dialog work runs in a posted runnable after the fetch fields are cleared; the
        // progress dialog is removed before dialog 2 is shown.
        if ( handler != null ) {
            final AudioItem item2 = item;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A result counts as stream info when it is non-null and not the same
                    // reference as TrackResult.empty(); only then are the title and statistics
                    // extended.
                    if ( result != null && result != TrackResult.empty() ) {
                        // Update our track info strings.
                        String newline = System.getProperty("line.separator");
                        // A song title is appended after two line separators: item title "Station"
                        // and song "Song" give "Station", a blank line, then "Song".
                        if ( result.getSongTitle().length() > 0 ) {
                            trackInfoTitle = item2.title + newline + newline + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item2.title;
                        }
                        // Builds the statistics block: online when status is non-zero, else
                        // offline, then lines for current and unique listeners, peak, maximum and
                        // bitrate, each from a format string.
                        trackInfoShoutcast = (result.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        // Update our track info strings.
                        trackInfoTitle = item2.title;
                        trackInfoShoutcast = "";
                    }
                    // Tag fields are blanked for stream info; only the item's description carries
                    // over.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item2.description;

                    // A new dialog opens at the top, and showingTrackInfo is set so
                    // onPrepareDialog fills it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewError(item2.uri);
                }
            });
        }
    }

    private boolean isNewError(String error) {
        // True only for a non-null string that differs from lastErrorHtml; while lastErrorHtml is
        // null, any non-null URI counts as new.
        return ( error != null && !error.equals(lastErrorHtml) );
    }

    /**
     * Returns true if the cached file of the given uri exists.
     */
    private boolean cachedFileExists(String uri) {
        // A file is confirmed only with a connected cache service and a non-empty URI whose cache
        // path exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Hand the new playlist to the audio service, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. If the service holds a different object, that object
        // must match newPlaylist or nothing changes; then the current track's index is carried
        // over and the service's playback state copied before the hand-over. A service with no
        // playlist simply receives it.
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                // Callers assign the new playlist to the playlist field first, so this compares
                // the service's object with newPlaylist itself; when they are the same object no
                // index work is needed.
                if ( !servicePlaylist.isSameObject(playlist) ) {
                    if ( !servicePlaylist.matches(newPlaylist) ) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used only when it points at the item the service is
                    // actually playing; otherwise that item is searched in newPlaylist, first as
                    // an item, then by URI. Example: index 3 holding the playing item gives 3;
                    // index -1 with the item's URI at position 5 in the new list gives 5.
                    if ( index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index in
                    // place.
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new object reports what the service is
                // doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Initializers

    /**
     * Load the playlist asynchronously.
     *
     * @param refreshInterval the maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long refreshInterval) {
        // Asks the playlist manager to load the saved JSON file. PlaylistManagerReceiver handles
        // the answer: PLAYLIST_LOADED swaps the list in, and PLAYLIST_NOT_LOADED starts an
        // expansion from resources.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.action.LOAD", null, this, Radio192137_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192137_playlist.json");
        // Maximum age in milliseconds: 0 from onCreate while track info is showing, DAY_IN_MILLIS
        // otherwise and from onRestart.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);
        startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context for the intent. Before it starts, the manager receives a
        // playlist built from path, source, modes and class name without the track arrays, and the
        // array resource ids travel as extras.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192137_PlaylistManager.class);

        // Give the manager an initial playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192137/radio_playlist_687175_236164_192137";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192137_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192137_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192137_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192137_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192137_track_types);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192137_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the file after expanding; the
        // PLAYLIST_EXPANDED branch itself does not save.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
        showRefreshAction();
    }

    /**
     * When you need to reset the playlist, call this method.
     */
    private void refreshPlaylistAdapter() {

        // Creates the adapter once, with this activity as its three listeners and the radio row
        // layout; later calls give the existing adapter the new playlist. Then it restores the
        // saved scroll row and settles a pending autoplay.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio192137));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) { adapter.setPlaylist(playlist); }
        }

        // Restore saved preferences.
        SharedPreferences savedPreferences = getPreferences(Context.MODE_PRIVATE);
        if ( savedPreferences != null ) {
            // The row stored by savePreferences, or 0 when none was stored.
            int scrollPosition = savedPreferences.getInt(SCROLL_POSITION_PREF_KEY, 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // If we were waiting for the playlist to load to auto play, then start playing.
        if (pendingAutoPlay && playlist != null && audioService != null ) {
            boolean playlistsEqual = playlist.matches(audioService.getPlaylist());
            // Plays track 0 when the service is stopped, or paused on a different playlist; paused
            // on ours, or playing, leaves it alone. The flag is cleared either way.
            if ( audioService.isStopped()
                    || (audioService.isPaused() && !playlistsEqual)) {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Update the title, time and buttons from the audio service.
     */
    private void updatePlaybackUi() {
        // Acts only while the service holds this activity's playlist.
        if ( audioService != null && isPlayingOwnPlaylist() ) {
            if ( audioService.hasTrack() ) {
                // The title is set only when the cached view is null, which playTrack forces by
                // clearing it.
                if ( trackTitleView == null ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String time;
                int seekPosition = audioService.getPosition();
                if ( seekPosition != -1 ) {
                    time = TimeFormatter.format(seekPosition);
                }
                else {
                    time = "0:00";
                }
                setCurrentTimeText(time);
                if ( audioService.isPlaying()) {
                    if ( currentTimeView != null ) {
                        // Any queued progress update on the time view is removed first, so a
                        // second call does not start a second chain there.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                // Without a track the time shows 0:00 and the title is left as it is.
                setCurrentTimeText("0:00");
            }

            // Show the pause button while playing, the play button otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Methods

    /**
     * Save the playlist file in the background when the activity is stopped.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.action.SAVE", null, this, Radio192137_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192137_playlist.json");
        // The playlist to save is published through the manager's static setter before the SAVE
        // intent is started.
        Radio192137_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Continue the pending ringtone request when returning from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Runs on return from the write-settings screen. With permission granted and a request
        // pending, the flow moves on to the storage check; without it the request is dropped.
        // Every result still reaches the base class.
        if ( requestCode == REQUEST_WRITE_SETTINGS) {
            if ( canWriteSettings()) {

                if ( pendingPermissionType != -1 && pendingPermissionTrack != -1 ) {
                    setAsRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                // The user came back without granting permission. Clear out pending status.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Repeat mode applied to newly loaded playlists.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        // Every loaded or expanded playlist gets repeat OFF, regardless of what setRepeatMode
        // stored.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Shuffle mode applied to playlists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;

        // The mode comes from the playlist, then the service, and is sequential when neither
        // exists.
        if ( playlistMode == null ) {
            if ( playlist != null ) {
                playlistMode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Save the activity state to prefs.
     */
    private void savePreferences() {
        // Save the top item and current track.
        if ( layoutManager != null ) {

            // -1 from findFirstCompletelyVisibleItemPosition means no row is fully visible, as
            // with an empty list; it is stored as 0.
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( scrollPosition == -1 ) {
                scrollPosition = 0;
            }

            SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);
            if ( savedPreferences != null ) {
                SharedPreferences.Editor prefsEditor = savedPreferences.edit();
                if ( prefsEditor != null ) {
                    prefsEditor.putInt(SCROLL_POSITION_PREF_KEY, scrollPosition);
                    if ( playlist != null ) {
                        prefsEditor.putString(PLAYER_STATE_PREF_KEY, playlist.playbackState.name());
                        prefsEditor.putInt(CURRENT_TRACK_PREF_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Builds title (artist, album, year) from the non-empty parts, adds the URI when showsUri is
     * true, and wraps the result with listening_to. Example: title "Song", artist "A", no album
     * and year "1999" give "Song (A, 1999)"; album "B" alone gives "Song (B)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying;
        if ( item != null ) {
            // Build the track/artist/album info string.
            String trackTitle = item.title;
            if ( trackTitle != null && trackTitle.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasArtist || hasAlbum || hasYear ) {
                    trackTitle += " (";
                    if ( hasArtist ) {
                        trackTitle += artist;
                        if ( hasAlbum ) trackTitle += ", " + album;
                        if ( hasYear ) trackTitle += ", " + year;
                    }
                    else if ( hasAlbum ) {
                        trackTitle += album;
                        if ( hasYear ) trackTitle += ", " + year;
                    }
                    else if ( hasYear ) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                nowPlaying = trackTitle;
                // The title is non-empty in this branch, so a space always separates it from the
                // URI.
                if ( item.showsUri()) {
                    if ( nowPlaying.length() > 0 ) { nowPlaying = nowPlaying + " "; }
                    nowPlaying += item.uri;
                }
            }
            else {
                // Without a title the URI alone is used, or an empty string when there is none.
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 ) {
                    nowPlaying = item.uri;
                }
                else {
                    nowPlaying = "";
                }
            }
        }
        else {
            nowPlaying = "";
        }
        // Every path, a null item included, is wrapped by the listening_to format string.
        return getString(R.string.listening_to, nowPlaying);
    }

    private boolean isPlayingOwnPlaylist() {
        // True only when both exist and the activity playlist matches the service's; many UI
        // updates and commands depend on it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 WRITE_SETTINGS needs no runtime grant, so true is returned; from API 23
        // on, Settings.System.canWrite decides.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    private void applyThemeColors(int swatchTextColor) {
        // A text color of -1 means none was supplied: the toolbar theme's text color is used when
        // the theme attribute resolves, else the current value stays.
        if ( swatchTextColor == -1 ) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if ( toolbarTheme != 0 ) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            toolbarTextColor = swatchTextColor;
        }
        // The accent color starts equal to the text color and is replaced by the themed accent
        // when a toolbar theme exists.
        toolbarAccentColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if ( toolbarTheme != 0 ) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
        }

        // Set the play/pause button colors.
        ImageView playView = (ImageView)findViewById(R.id.play);
        // Play, pause and stop icons get the text color through SRC_IN, and the title and time
        // texts use it too, so the controls match the toolbar.
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the track title color.
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }

        // Set the current time color.
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }

        // Set the stop button color.
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Set the mode on our playlist.
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
        }

        // And on the service playlist.
        Playlist servicePlaylist;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // The service's playlist can be a different object than ours, so it receives the mode too.
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the setting.
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        // The mode's name is saved with commit into the shared AudioActivity preferences file.
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(PLAYLIST_MODE_PREF_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // Only the toggle in onClick passes a message; menu selections change the mode without a
        // toast.
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Like setPlaylistMode, but the service is told through its setRepeatMode method rather than
     * through its playlist, and the mode is saved under REPEAT_MODE_PREF_KEY.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Set the mode in the service.
        if ( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }

        // Make sure we manage the playlist repeat mode too.
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        // Save the setting.
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by the which argument; cancelling
     * the dialog reaches cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package; refusing
     * or cancelling clears the pending fields.
     */
    private void requestSettingsPermission(int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This action string is the value of
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS, and the package URI opens
                                // this app's own entry.
                                Intent manage = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                manage.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                // The result returns to onActivityResult with
                                // REQUEST_WRITE_SETTINGS.
                                startActivityForResult(manage, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
            // One Toast is created lazily and reused, so each message sets the text of the same
            // object before showing it.
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing and while the service holds our playlist;
        // otherwise the play button shows, so when both exist exactly one is visible.
        boolean showButtons = isPlaying && isPlayingOwnPlaylist();
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( showButtons ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( showButtons ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Expanding the action view shows the refresh progress; without a menu item yet, the
            // request waits in startProgressWhenReady for onCreateOptionsMenu.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // Try again when we have the menu item.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when present and always drops a pending request, so a later
     * onCreateOptionsMenu does not show progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
