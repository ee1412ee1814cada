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
import android.content.res.Resources;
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
 * Acts as its own click listener for the transport buttons and as the playlist adapter's listener
 * for row taps and row context menus, which is why refreshPlaylistView passes this three times
 * when it builds the adapter.
 */
public class Radio192221 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Ids for the two managed dialogs: DIALOG_REMOTE_TRACK_INFO is the indeterminate progress
     * dialog whose preparation starts the lookup, and DIALOG_TRACK_INFO shows the finished details
     * once a lookup reports back.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_REMOTE_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids; onContextItemSelected dispatches on the group while the item id
     * carries the playlist position. The first three share their values 1, 2 and 3 with the
     * ringtone types that saveWithPermission takes and uses as permission request codes.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_PLAY_SINGLE = 14;
    private static final int GROUP_PLAY_LOOP = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CACHE_RESET = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * Preference file holding the shuffle and repeat modes; it is separate from getPreferences,
     * which holds the list scroll index and playback state.
     */
    private static final String PREFS_NAME = "com.ralronex.narodnamuzika.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Radio";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; passed to the playlist manager as the maximum
     * age of a saved playlist on normal start and on restart, while onCreate passes 0 when a
     * track-info dialog is being restored.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
    private static final String EXTRA_TRACK_INDEX = "com.ralronex.narodnamuzika.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ralronex.narodnamuzika.extra.PLAYER_TYPE";
    private static final String ACTION_SET_RINGTONE_ITEM = "com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM";
    private static final String ACTION_SET_RINGTONE_FOLDER = "com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER";
    private static final String ACTION_SET_RINGTONE_TYPE = "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_BROADCAST_RINGTONE_SET = "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_BROADCAST_RINGTONE_ERROR = "com.ralronex.narodnamuzika.SetRingtoneService.ERROR";

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; used only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it outlives an
     * unbind in onStop; callers null-check it or go through isPlayingPlaylist, which does.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Reflects the cache service connection; while it is null, the cache menu actions fall back to
     * sending intents to AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheListener dataLoader;
    /**
     * Background cache-status pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold the text shown by DIALOG_TRACK_INFO; they are saved and restored with the
     * instance so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a lookup is pending. It is saved as
     * "GettingTrackInfo" and, when restored, makes onCreate load the playlist with a zero maximum
     * age.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Written by the stream-info error callback, which does its UI work through the handler, and
     * read by differsFromLastHtml; volatile so that write is seen by the thread that next reads
     * it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * whether onCreate loads through the manager, whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * A request to play track 0 once both the playlist and the service are ready; whichever of
     * onServiceConnected or refreshPlaylistView sees it first consumes it.
     */
    private boolean pendingAutoPlay;

    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; expanding its action view serves as
     * the busy indicator.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a showRefreshAction request made before the menu existed so onCreateOptionsMenu
     * can honour it; also saved with the instance.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while DIALOG_TRACK_INFO should be shown; the dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private Playlist playlist;

    /**
     * -1 until onCreate fills it from StationInfo.getIndex; later passed to StationInfo.getName to
     * build the fallback share text.
     */
    int accentColor = -1;
    /**
     * A ringtone request held across permission dialogs and the settings screen; -1 in both fields
     * means none, and each outcome resets them.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode preferredStreamType = PlayerMode.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting text colour; applyThemeColor overwrites it from the toolbar theme or the swatch
     * colour.
     */
    private int textColor = -536870913;
    private int toolbarColor;
    private int toolbarTintColor = -536870913;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop's unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so a second bind is not issued before the connection arrives;
     * onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * With these three false, onCreateTrackContextMenu adds no ringtone, notification or alarm
     * items, and onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuItemVisible = true;
    /**
     * Which way the next blinker tick flips the time label.
     */
    private boolean blinkVisible = false;

    /**
     * Last text given to setTrackTitle; saved with the instance and compared with the no_track
     * string when playback stops.
     */
    private String statusText;

    /**
     * Created on the thread that constructs the activity, so runnables posted from the lookup
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService: on connect it updates the UI, resumes blinking for a paused
     * session, and reconciles this screen's playlist with the one the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder hands the service over through serviceReference; the result is
            // null-checked below before use.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist gets the blinking time label straight
            // away, as the Paused broadcast went out before this screen was listening.
            if ((audioService != null) && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
            // Reconciliation rule: if the service holds a non-empty playlist matching this one,
            // the screen adopts the service's object so index and state agree; if the service
            // holds nothing, it gets this playlist. A non-empty, non-matching service playlist is
            // left alone and keeps playing.
            if ((playlist != null) && (audioService != null))
            {
                Playlist currentTracks = audioService.getPlaylist();
                if ((currentTracks != null) && (currentTracks.size() != 0))
                {
                    if (playlist.matches(currentTracks))
                    {
                        // Replacing the field with the service's object means later index changes
                        // here and in the service act on the same playlist.
                        playlist = currentTracks;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentTracks);
                        }
                    }
                }
                else
                {
                    // Player type 3 is also what onStart puts in EXTRA_PLAYER_TYPE, and auto-play
                    // is switched off so handing over the playlist does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Deferred auto-play fires here when the playlist was ready before the connection
                // came up.
                if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            // Opens the cache data file for this screen every time the cache service connects.
            audioCacheService.openFile("Radio192221_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The data loader depends on the cache service, so it is dropped with the connection.
            dataLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible; it is started while
     * paused and stopped on Preparing, Playing, Stopped and in onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick gives the on/off alternation; a tick before the label
                // is found changes nothing, not even the flag.
                blinkVisible = !blinkVisible;
            }
        }
    }
    );

    /**
     * Reads the service position into the seek bar when one was found and into the time label,
     * then reposts itself after 1000 ms only while the service is playing, so the loop ends by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);

                        String elapsed = TimeFormatter.format(progress);
                        setTimeText(elapsed);
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the label is updated and the repost goes through the
                    // label view instead.
                    int time = audioService.getPosition();
                    if (time != -1)
                    {
                        String elapsed = TimeFormatter.format(time);
                        setTimeText(elapsed);
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text "title (artist, album, year) uri" and wraps it in the listening_to
     * string. Example: title "Song", empty artist, album "Live", year "1999" gives "Song (Live,
     * 1999)". A missing title falls back to the uri alone; a null item or empty title and uri
     * still formats the empty string.
     */
    private String describeItem(AudioItem trackItem)
    {
        String message = "";
        if (trackItem != null)
        {
            message = trackItem.title;
            if ((message != null) && (message.length() > 0))
            {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Parentheses appear only when at least one of artist, album or year is non-empty,
                // and a ", " separator is written only between parts that are present.
                if (haveArtist || haveAlbum || haveYear)
                {
                    message += " (";
                    if (haveArtist)
                    {
                        message += artist;
                        if (haveAlbum)
                        {
                            message += (", " + album);
                        }
                        if (haveYear)
                        {
                            message += (", " + year);
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            message += album;
                            if (haveYear)
                            {
                                message += (", " + year);
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                message += year;
                            }
                        }
                    }
                    message += ")";
                }
                // The uri follows after a space only for items that ask for it, and only on the
                // titled path.
                if (trackItem.showsUri())
                {
                    if (message.length() > 0) { message += " "; }
                    message += trackItem.uri;
                }
            }
            else
            {
                // An untitled item is described by its uri, or by nothing when that is empty too.
                if ((trackItem.uri != null) && (trackItem.uri.length() > 0))
                {
                    message = trackItem.uri;
                }
                else
                {
                    message = "";
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Records the request as pending, then checks WRITE_EXTERNAL_STORAGE. If it is missing, it
     * either explains first or asks directly, using the ringtone type (1, 2 or 3) as the request
     * code so onRequestPermissionsResult can map the answer back. If granted, it acts at once and
     * clears the pending state.
     */
    private void saveWithPermission(int ringtoneType, int position)
    {
        pendingType = ringtoneType;
        pendingItemIndex = position;
        int storagePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED)
        {
            // The system reports that an explanation should be shown, typically after an earlier
            // refusal; the request then follows only if the user accepts the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String reason = getString(R.string.file_save_permission_request);
                showConfirmDialog(reason,
                        new DialogInterface.OnClickListener()
                        {
                            public final void onClick(DialogInterface dialog,
                                                      int which)
                            {
                                // showConfirmDialog routes both buttons to this listener, so
                                // Cancel arrives here as BUTTON_NEGATIVE and takes the default
                                // branch, dropping the request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions =
                                        {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };
                                        // pendingType still equals the ringtoneType this call
                                        // stored, so the request code is 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Radio192221.this,
                                                permissions,
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else
            {
                String[] permissions =
                {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(this,
                        permissions,
                        ringtoneType);
            }
        }
        else
        {
            // Types 1, 2 and 3 map to RingtoneManager ringtone, notification and alarm; any other
            // value does nothing, but the pending state is cleared all the same.
            switch (ringtoneType)
            {
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * from resources instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadPlaylist = new Intent("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.action.LOAD",
                null,
                Radio192221.this,
                Radio192221_PlaylistManager.class);
        loadPlaylist.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192221_playlist.json");
        // maxAge 0 is what onCreate sends when restoring a track-info dialog; the usual value is
        // one day.
        loadPlaylist.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylist);
    }

    /**
     * Finishes a stream-info lookup: it clears the pending-lookup fields and, through the handler,
     * replaces the progress dialog with the details dialog filled from the stream result, or from
     * the item alone when the result is missing or empty.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null)
        {
            // All dialog work is posted to the handler, so it runs on the handler's thread
            // whichever thread the task reports on.
            handler.post(new Runnable()
                        {
                            public final void run()
                            {
                                // The progress dialog is discarded rather than dismissed, so the
                                // next showDialog for it builds a fresh one and runs a new lookup.
                                removeDialog(DIALOG_REMOTE_TRACK_INFO);
                                // Compared with == against TrackResult.empty(), which is also what
                                // onPrepareDialog passes when a uri matches lastBadHtml.
                                if ((result != null) && (result != TrackResult.empty()))
                                {
                                    String newLine = System.getProperty("line.separator");
                                    String title = result.getSongTitle();
                                    // The title is the item title, a blank line, then the stream's
                                    // song title; for example, "Radio X" and "Song" become "Radio
                                    // X", two line separators, then "Song". An empty song title
                                    // leaves just the item title.
                                    if (title.length() > 0)
                                    {
                                        trackInfoTitle = (item.title + newLine + newLine +
                                                result.getSongTitle());
                                    }
                                    else
                                    {
                                        trackInfoTitle = item.title;
                                    }
                                    // A non-zero status reads as online and zero as offline.
                                    String streamStatus = (result.status != 0) ?
                                            getString(R.string.metadata_status_online) :
                                            getString(R.string.metadata_status_offline);
                                    // The current-listeners format takes two numbers, current then
                                    // unique listeners.
                                    String currentListeners = getString(R.string.metadata_current_listeners,
                                            result.currentListeners,
                                            result.uniqueListeners);
                                    String peakListeners = getString(R.string.metadata_peak_listeners,
                                            result.peakListeners);
                                    String maxListeners = getString(R.string.metadata_max_listeners,
                                            result.maxListeners);
                                    String bitRate = getString(R.string.metadata_bitrate,
                                            result.bitrate);
                                    // Five lines: status, current listeners, peak, maximum and bit
                                    // rate, joined by the platform line separator.
                                    trackInfoShoutcast = (streamStatus +
                                                    newLine +
                                                    currentListeners +
                                                    newLine +
                                                    peakListeners +
                                                    newLine +
                                                    maxListeners +
                                                    newLine +
                                                    bitRate
                                    );
                                }
                                else
                                {
                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                }
                                // Stream results carry no artist, album or year, so those sections
                                // are emptied and onPrepareDialog hides them.
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                                differsFromLastHtml(item.uri);
                            }
                        }
            );
        }
    }

    /**
     * Builds an OK/Cancel confirmation. Both buttons report to onOk and callers tell them apart by
     * the which argument, while back or outside dismissal goes to onCancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onOk,
                                   DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onOk);
        builder.setNegativeButton(android.R.string.cancel, onOk);
        builder.setOnCancelListener(onCancel);
        AlertDialog confirmation = builder.create();
        confirmation.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only while playing and while the service holds this screen's playlist; in
        // every other case Play is shown.
        boolean show = isPlaying && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the string is non-null and differs from lastBadHtml, the value the stream-info
     * task last reported with ERROR_HTTP or ERROR_NO_STATUS. onPrepareDialog passes a stream uri,
     * and a match shows the empty result instead of starting a new lookup.
     */
    private boolean differsFromLastHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for it with
     * REQUEST_CODE_WRITE_SETTINGS; onActivityResult resumes the pending request through
     * saveWithPermission if access was granted.
     */
    private void requestWriteSettings(final int ringtoneType, final int position)
    {
        pendingType = ringtoneType;
        pendingItemIndex = position;
        String reason = getString(R.string.write_settings_permission_request);
        showConfirmDialog(reason,
                new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog,
                                              int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permit =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: uri makes the system settings screen open on this
                                // app's own entry.
                                String packageName = "package:com.ralronex.narodnamuzika";
                                permit.setData(Uri.parse(packageName));
                                startActivityForResult(permit, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            // Cancel reaches this branch too, since both buttons share this
                            // listener.
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist (often the
     * same object), persists it under PLAYLIST_MODE with a synchronous commit, and shows a toast
     * only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        // With no service, only the local playlist and the stored preference change.
        Playlist currentTracks = ((audioService != null) ? audioService.getPlaylist() : null);
        if (currentTracks != null)
        {
            currentTracks.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service through its setter, then on the local playlist, then
     * persists it under REPEAT_MODE; a null or empty message means no toast, which is how the
     * options-menu items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty messages; otherwise reuses the single Toast so back-to-back messages
     * replace each other.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out the text colour, tints the play, pause and stop icons with SRC_IN and colours the
     * title and time labels. themeColor -1 means derive it from the toolbar_theme attribute;
     * onCreate passes -1, and onToolbarSwatchReady passes the swatch title colour.
     */
    private void applyThemeColor(int themeColor)
    {
        if (themeColor == -1)
        {
            // A style of 0 means the theme does not set the attribute, so textColor keeps its
            // previous value.
            int style = ThemeUtils
                    .resolveAttr(this, R.attr.toolbar_theme);
            if (style != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
            }
        }
        else
        {
            textColor = themeColor;
        }
        // The tint starts as the text colour and is replaced by the toolbar theme's accent when
        // that theme exists, with the text colour as the accent lookup's fallback.
        toolbarTintColor = textColor;
        int style = ThemeUtils
                .resolveAttr(this, R.attr.toolbar_theme);
        if (style != 0)
        {
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, style),
                    textColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates and then sends the request to SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type; SetRingtoneReceiver gets the outcome. Each failed check
     * shows its own long toast and stops.
     */
    private void setAsRingtoneOrSound(int position, int audioCategory)
    {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise the toast names the sound type via
        // getRingtoneTypeName.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // An out-of-range position yields null here and the "could not get selected item"
                // toast.
                AudioItem selected = (playlist.isValidIndex(position)
                        ? playlist.getItem(position)
                        : null);
                if (selected != null)
                {
                    // Live streams cannot become sounds, so they get the live-stream toast.
                    if (!selected.kind.isStream())
                    {
                        // Ringtones also need a phone radio: with phone type NONE the ringtone is
                        // refused, while notification and alarm sounds go ahead.
                        if (!isCellularNetwork() &&
                                (audioCategory == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        else
                        {
                            Intent request = new Intent(this, SetRingtoneService.class);
                            request.putExtra(ACTION_SET_RINGTONE_ITEM, selected);
                            request.putExtra(ACTION_SET_RINGTONE_FOLDER, playlist.folder);
                            request.putExtra(ACTION_SET_RINGTONE_TYPE, audioCategory);
                            startService(request);
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(audioCategory)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(audioCategory)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Finds the time label on first use and ignores the call while the layout lacks it.
     */
    private void setTimeText(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView =
                    (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Makes position the current index, then looks up the row through the adapter. Only with both
     * a row item and a service does it hand the playlist to the service and start the play action
     * with that index. It binds if the connection is down; otherwise it refreshes the UI at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        // The position is resolved through the adapter, so it refers to the rows as displayed.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position)
                : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent play = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            play.putExtra(EXTRA_TRACK_INDEX, position);
            startService(play);
            // Clearing the cached title view makes updatePlaybackUi reload the now-playing text,
            // since it only sets the title when this view is null.
            trackTitleView = null;
            // After a disconnect the reference can still be set while the connection is down;
            // binding again lets onServiceConnected refresh the UI.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(play, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Keeps the text in statusText as well, so it is saved with the instance even when the label
     * view is absent.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException, and the callers in this class pass only the three constants.
     */
    private String getRingtoneTypeName(int typeName)
    {
        String name;
        switch (typeName)
        {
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
                throw new IllegalArgumentException("Invalid type: " + typeName);
        }
        return name;
    }

    /**
     * Lower-casing "Radio" and appending "_event" gives "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist description from the asset path, the current shuffle mode and repeat OFF,
     * stores it with the manager, then sends EXPAND with the four resource array ids and a request
     * to save afterwards. The busy indicator stays on until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent expand = new Intent("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio192221_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192221/radio_playlist_687175_236164_192221";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        // The built playlist is stored with the manager before the EXPAND intent is sent.
        Radio192221_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192221_track_files);
        expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192221_track_titles);
        expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192221_track_descriptions);
        expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192221_track_types);
        expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192221_playlist.json");
        // Because saving is requested here, the EXPANDED handler does not call savePlaylist again.
        expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls back to the saved "listIndex" (0 if none) and consumes any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio192221));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // Activity-private preferences written by savePlaybackPosition.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay && (playlist != null) && (audioService != null))
            {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                // Auto-play starts track 0 when the service is stopped, or when it is paused on a
                // different playlist; a service playing something, or paused on this playlist, is
                // left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The mode comes from the local playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index, into the activity preferences. Runs in onPause and before a refresh, and does nothing
     * without a layout manager.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example a single row taller than the
            // list; 0 is stored instead.
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist matching this screen's; it decides whether
     * transport controls and service broadcasts apply to this screen.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) apps need no runtime grant to write system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as cellular; only phone type NONE counts as non-cellular.
     */
    private boolean isCellularNetwork()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view as a busy indicator, or defers that until
     * onCreateOptionsMenu when the item is not found yet.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // The menu is not built yet; start the progress once it is.
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if present and clears any deferred request either way, so a menu
     * built later does not start it.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only while the service plays this playlist. It sets the title when the label was
     * cleared, shows the position or 0:00, restarts the one-second updater if playing, and syncs
     * the play/pause buttons.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is loaded only when the label view is null, which playTrack and onStop
                // arrange; otherwise the broadcasts keep it current.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                // The updater is removed before it is posted, so repeated calls leave one loop
                // running instead of several.
                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager, then sends SAVE; the PLAYLIST_SAVED reply is ignored by
     * the receiver.
     */
    private void savePlaylist()
    {
        Intent save = new Intent("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.action.SAVE",
                null,
                this,
                Radio192221_PlaylistManager.class);
        save.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192221_playlist.json");
        Radio192221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    // Hands a reloaded playlist to the audio service, carrying over the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no playlist in the service, the new one is handed over as it is, with no index or
        // state carried.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();
                // When the service already holds this same playlist object, only the playback
                // state is carried over and the index is left as it is.
                if (!oldPlaylist.isSameObject(newPlaylist))
                {
                    // A reloaded list that does not match the service's leaves the service on its
                    // own playlist.
                    if (!oldPlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The old index is kept when the old list's item at that index is still the
                    // service's current item; otherwise the current item is searched for in the
                    // new list.
                    int index = oldPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.sameTrack(oldPlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem queueItem = audioService.getCurrentItem();
                        if (queueItem != null)
                        {
                            // Searched by item first, then by uri. For example, if the service
                            // plays "a.mp3" and the old index 4 no longer points at it, finding it
                            // at row 2 of the new list makes 2 the current index.
                            index = newPlaylist.indexOf(queueItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(queueItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An unresolved -1 or out-of-range result leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // In both the same-object and matched cases the service's playback state is copied
                // onto the new playlist before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // PlaylistAdapter.TrackClickListener implementation

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as those of rows not bound to an item, are ignored.
        if (position >= 0)
        {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // PlaylistAdapter.TrackContextMenuListener implementation

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each added item uses the row position as its id, which onContextItemSelected reads back
        // as the index; an invalid position adds nothing.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item needs the flag and a phone radio, the same check
            // setAsRingtoneOrSound repeats.
            if (ringtoneMenuEnabled && isCellularNetwork())
            {
                menu.add(GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // AndromoActivity implementation

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192221_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the write-settings request is handled. If access is now granted and a request is
     * pending, it goes back through saveWithPermission, which may still ask for storage
     * permission; if access is still missing, the request is dropped.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        switch (request)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((pendingType != -1) && (pendingItemIndex != -1))
                    {
                        saveWithPermission(pendingType, pendingItemIndex);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                // No-op.
                break;
        }
        // The superclass sees every result, including the one handled above.
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode controls; play, pause and stop go to the service as intents,
     * and the previous/next buttons act on the service only when it plays this playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands this playlist to the service before starting it, so the button always
                // plays this screen's list from its current index, or index 0 without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent play = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    play.putExtra(EXTRA_TRACK_INDEX, currentIndex);
                    play.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(play);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on another playlist or absent, previous only moves the local
                // index and redraws the rows; nothing starts playing.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        android.support.v7.widget.RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        android.support.v7.widget.RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any mode other
                // than SEQUENTIAL switches to SEQUENTIAL.
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                Playlist.ShuffleMode newMode;
                String message;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(newMode, message);
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.RepeatMode newMode;
                String message;
                switch (currentMode)
                {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, message);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, message);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, message);
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id, with the row position carried in the item id; an id of -1 or an
     * unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean done = true;
        int index = menuItem.getItemId();
        if (index != -1)
        {
            switch (menuItem.getGroupId())
            {
                // Each sound group rechecks its enable flag, then asks for write-settings access
                // if it is missing; otherwise saveWithPermission handles storage permission and
                // the actual request.
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                // Shares describeItem's text as plain text; if that comes back empty, the station
                // name from StationInfo is used instead.
                case GROUP_SHARE:
                    if (shareMenuEnabled)
                    {
                        Intent share = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(index);
                            if (item != null)
                            {
                                String message = describeItem(item);
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to,
                                            StationInfo.getName(this, accentColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }
                    break;
                // Remembers the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the lookup.
                case GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            trackItem.kind.isStream();
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_REMOTE_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_CACHE_DELETE:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            // With a cache service reference the call is direct; without one the
                            // same request is sent as an intent to AudioCacheService.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            }
                            else
                            {
                                Intent deleteCacheFile = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteCacheFile.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                startService(deleteCacheFile);
                            }
                        }
                    }
                    break;
                case GROUP_CACHE_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        // Downloads are only requested for downloadable items that are not
                        // streams; AUTOPLAY false means the file is only fetched.
                        if ((trackItem != null) && trackItem.isDownloadable() && (!trackItem.kind.isStream()))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownload(trackItem.uri, false, false);
                            }
                            else
                            {
                                Intent download = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                download.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                // The same request with AUTOPLAY true asks for playback once the download is done.
                case GROUP_CACHE_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if ((trackItem != null) && trackItem.isDownloadable() && (!trackItem.kind.isStream()))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownload(trackItem.uri, false, true);
                            }
                            else
                            {
                                Intent download = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                download.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(download);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case GROUP_CACHE_RESET:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;
                        // When the service plays this playlist and the row is playable, playback
                        // is reset along with the cached progress; otherwise only the cached
                        // progress is zeroed, and only if the cache service is connected.
                        boolean popCancel = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(index);
                        if (popCancel)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(
                                        playlist.getUri(index),
                                        0
                                );
                            }
                            changed = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(
                                        playlist.getUri(index),
                                        0
                                );
                                changed = true;
                            }
                        }
                        // Rows are redrawn only if something was reset.
                        if (changed)
                        {
                            android.support.v7.widget.RecyclerView.Adapter adapter
                                    = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case GROUP_CACHE_CANCEL:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Both play groups start the row through playTrack in the same way.
                case GROUP_PLAY_SINGLE:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PLAY_LOOP:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is on this playlist and the row is
                // playable.
                case GROUP_PAUSE:
                    if (audioService != null)
                    {
                        if ((playlist != null) &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null)
                    {
                        if ((playlist != null) &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                default:
                    done = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
        {
            done = super.onContextItemSelected(menuItem);
        }
        return done;
    }

    /**
     * Sets up the controls and the list, restores dialog and menu state, then obtains the playlist
     * by one of three paths: waiting for a load already running, asking the manager to load, or
     * building it from resources right here. Ads, volume stream and theme colours are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192221_activity_title);
        // The stub is inflated before the transport buttons are looked up, so those lookups can
        // see the views it adds.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
        {
            accentColor = StationInfo.getIndex(this);
        }

        boolean needRefresh = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog from before recreation makes the load below
            // use a zero maximum age.
            needRefresh = (trackInfoItem != null) ||
                    showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once instead of waiting for the service.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoPlay = false;
        // A load from an earlier instance is still running, so no second one is started; its
        // broadcast will deliver the playlist.
        if (Radio192221_PlaylistManager.isLoading(this))
        {
            // Only a fresh start needs to work out expandability here; after recreation it came
            // from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192221_track_types,
                        R.array.Radio192221_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress gets the busy indicator, deferred until the menu exists.
            if (Radio192221_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192221_track_types,
                    R.array.Radio192221_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Example: a restored open info dialog gives maxAge 0, and a normal start gives
                // 86,400,000 ms.
                long maxAge = (showingTrackInfo || needRefresh) ? 0 : MAX_PLAYLIST_AGE_MILLISECS;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio192221/radio_playlist_687175_236164_192221";
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown immediately.
                expander = expander.withResources(this,
                        R.array.Radio192221_track_files,
                        R.array.Radio192221_track_titles,
                        R.array.Radio192221_track_descriptions,
                        R.array.Radio192221_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColor derive the colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Inflates the details layout; OK and cancel both clear showingTrackInfo so the dialog
            // is not restored after recreation.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public final void onClick(DialogInterface dialog,int which) {
                                showingTrackInfo = false;
                            }
                        }
                );
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                );
                dialog = builder.create();
                break;
            // Indeterminate progress shown while a lookup runs; onPrepareDialog starts the lookup
            // each time it is shown.
            case DIALOG_REMOTE_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task with interruption and discards the dialog, so the next
                // showDialog builds a new one and starts a new lookup.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoLoader != null)
                                {
                                    trackInfoLoader.cancel(true);
                                    trackInfoLoader = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_REMOTE_TRACK_INFO);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows the share item as an always-visible action with its icon, or removes it. The refresh
     * item is kept only when refreshNeeded, and a deferred busy-indicator request is honoured once
     * the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuItemVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is reset to null when the item is removed, so showRefreshAction defers
        // instead of touching a missing item.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup with interruption and drops the service reference after the
     * superclass teardown.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu; an item left unhandled falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.share:
                {
                    String playing = "";
                    // With a loaded service track, the share text uses the service's now-playing
                    // text, unless it is empty or the no_track placeholder, plus the uri when the
                    // item asks for it.
                    if ((audioService != null) && audioService.hasTrack())
                    {
                        playing = audioService.getNowPlayingText();
                        if ((playing == null) || (playing.length() == 0) ||
                                playing.equals(getString(R.string.no_track)))
                        {
                            playing = "";
                        }
                        else
                        {
                            playing = getString(R.string.listening_to ,playing);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if ((current != null) && current.showsUri())
                        {
                            if (playing.length() > 0) { playing += " "; }
                            playing += current.uri;
                        }
                    }
                    else
                    {
                        // Without a service track it describes the playlist's current item,
                        // provided an index is set.
                        if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        {
                            playing = describeItem(playlist.getCurrentItem());
                        }
                    }
                    // An empty result falls back to the station name, so the share intent always
                    // carries some text.
                    if (playing.length() == 0)
                    {
                        playing = getString(R.string.listening_to,
                                StationInfo.getName(this, accentColor));
                    }
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, playing);
                    startActivity(share);
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass())
                    );
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items return false, so the superclass also sees them after the mode is
            // set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items count as handled only when there is a playlist; otherwise the
            // superclass gets them.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass is consulted only when handled is false.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll and playback position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO it fills the prepared view from the trackInfo fields. For
     * DIALOG_REMOTE_TRACK_INFO it starts the right lookup for trackInfoItem: StreamInfoTask for
     * streams, AssetInfoTask for local assets, RemoteInfoTask for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // The view is filled only while the dialog is meant to be showing, so a stale dialog
            // left after dismissal is not refilled.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream and description each show their heading, divider and
                // text together only when the text is non-empty, and all three are hidden
                // otherwise.
                View horizontalRule = trackInfoView.findViewById(R.id.artist_heading);
                View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (horizontalRule != null)
                    {
                        horizontalRule.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (horizontalRule != null)
                    {
                        horizontalRule.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                horizontalRule = trackInfoView.findViewById(R.id.album_heading);
                horizontalLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (horizontalRule != null)
                    {
                        horizontalRule.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (horizontalRule != null)
                    {
                        horizontalRule.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                horizontalRule = trackInfoView.findViewById(R.id.year_heading);
                horizontalLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (horizontalRule != null)
                    {
                        horizontalRule.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (horizontalRule != null)
                    {
                        horizontalRule.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                horizontalRule = trackInfoView.findViewById(R.id.shoutcast_heading);
                horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (horizontalRule != null)
                    {
                        horizontalRule.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (horizontalRule != null)
                    {
                        horizontalRule.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                horizontalRule = trackInfoView.findViewById(R.id.description_heading);
                horizontalLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (horizontalRule != null)
                    {
                        horizontalRule.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the text has been laid out.
                            scrollView.post(
                                new Runnable()
                                {
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if (horizontalRule != null)
                    {
                        horizontalRule.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_REMOTE_TRACK_INFO)
        {
            // Read into a final local so the listeners below keep the item even after the field is
            // cleared.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                TrackInfoListener listener;
                if (item.kind.isStream())
                {
                    // A uri that differs from the last failure starts a network lookup; one that
                    // matches skips it and shows the item with the empty result.
                    if (differsFromLastHtml(item.uri))
                    {
                        trackInfoItem = item;
                        StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener()
                        {
                            public final void onResult(TrackResult result)
                            {
                                showTrackInfo(item, result);
                            }

                            // HTTP and no-status errors record the failing value so later requests
                            // for it skip the lookup; every error removes the progress dialog and
                            // shows a toast through the handler.
                            public final void onError(String html, int code)
                            {
                                switch (code)
                                {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                }
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                        {
                                            public final void run()
                                            {
                                                removeDialog(DIALOG_REMOTE_TRACK_INFO);
                                                Toast.makeText(Radio192221.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    );
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                    else
                    {
                        // showTrackInfo posts its work to the handler, so the dialog swap happens
                        // after this preparation returns.
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    listener = new TrackInfoListener()
                    {
                        // Clears the pending-lookup state, then fills the fields from the returned
                        // info, with empty strings when info is null, and opens the details dialog
                        // with the scroll reset.
                        public final void onTrackInfo(TrackInfo info)
                        {
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_REMOTE_TRACK_INFO);
                            trackInfoTitle = item.title;
                            if (info != null)
                            {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            else
                            {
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
                    if (item.isLocalAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoLoader = assetInfoTask;
                        try
                        {
                            String uri = item.uri;
                            // Assets live under the playlist folder when one is set; for example,
                            // folder "Radio192221" and uri "a.mp3" open "Radio192221/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                            {
                                uri = (folder + "/" + uri);
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
                            assetInfoTask.execute(fileDescriptor);
                        }
                        catch (IOException ignored)
                        {
                            // A missing or unreadable asset clears the lookup state and removes
                            // the progress dialog through the handler, with no toast.
                            ignored.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                        {
                                            public final void run()
                                            {
                                                removeDialog(DIALOG_REMOTE_TRACK_INFO);
                                                trackInfoItem = null;
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTrackInfoTask = new RemoteInfoTask(listener);
                        trackInfoLoader = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no item the progress dialog is removed right away; the removal is posted so
                // it happens after showDialog returns rather than during this dialog's own
                // preparation.
                if (handler != null)
                {
                    handler.post(new Runnable()
                        {
                            public final void run()
                            {
                                removeDialog(DIALOG_REMOTE_TRACK_INFO);
                                trackInfoItem = null;
                            }
                        }
                    );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types saveWithPermission used. If permission was
     * granted, the pending row is set as ringtone, alarm or notification sound; a refusal does
     * nothing, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int request,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (request)
        {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(request, permissions, grantResults);
                break;
        }
        // Every outcome, including a refusal or an unrelated request code, drops the pending
        // request.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists it resumes ads and reacts to the manager's status: EXPANDED starts
     * a fresh expansion, SAVED reloads with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio192221_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those onCreate reads, including the "LastBad7Html" spelling, so renaming one
     * side breaks restoration.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the last stored value is written.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once per start and registers three receivers for service, ringtone and
     * playlist-manager broadcasts, each null-checked so a repeated onStart does not register
     * twice; onStop undoes all of them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        preferredStreamType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBindRequested stops a second bind while the first is still pending; onStop clears
        // both flags.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent start = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Player type 3 matches what the rest of this class assigns to
            // audioService.playerType.
            start.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(start, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter serviceChanges =
                    new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            serviceChanges.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceChanges.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            serviceChanges.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            serviceChanges.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter alongside its actions.
            serviceChanges.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, serviceChanges);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneChange = new
                    IntentFilter(ACTION_BROADCAST_RINGTONE_SET);
            ringtoneChange.addAction(ACTION_BROADCAST_RINGTONE_ERROR);
            ringtoneChange.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new
                    SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneChange);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter loaded = new
                    IntentFilter("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaded.addAction("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loaded.addAction("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            loaded.addAction("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loaded.addAction("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.ERROR");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new
                    PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, loaded);
            }
        }
        // On a restart audioService still holds the reference from the earlier binding, since only
        // onDestroy clears it, so the UI can refresh before the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Expandable playlists are saved on every stop unless the manager is already saving.
        if (playlistExpandable &&
                !Radio192221_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding only when bound; both flags are cleared so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinker != null)
        {
            blinker.stop();
        }
        // Cached views are dropped so they are looked up again next time, and the null title view
        // makes updatePlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls bar uncoloured; the title colour always goes to
     * applyThemeColor, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int title)
    {
        if (background != -1)
        {
            toolbarColor = background;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(title);
    }

    /**
     * Overridden with an empty body, so the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies the audio_main layout through the superclass's no-argument hook.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Inner classes

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        // BroadcastReceiver implementation

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while registered
            // between onStart and onStop.
            String action = intent.getAction();
            if (ACTION_BROADCAST_RINGTONE_SET.equals(action))
            {
                // Ringtone set.
            }
            else
            {
                if (ACTION_BROADCAST_RINGTONE_ERROR.equals(action))
                {
                    // Ringtone error.
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the screen's
     * one and is synced with the service, a missing saved playlist triggers expansion, and an
     * expansion error hides the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // BroadcastReceiver implementation

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or its playlist matches the one this screen showed until now.
                boolean autoPlay = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new playlist keeps the shuffle mode of the
                // old one while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio192221_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, so the new list carries the service's current
                    // index and state before the rows are redrawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved back at once; the expanded path skips this
                    // because EXPAND already asked for a save.
                    savePlaylist();
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A session already paused on this playlist gets the blinking time label, as
                    // on connect.
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved or too old, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoPlay = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio192221_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The busy indicator is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if (("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.ERROR".equals(action)))
            {
                String statusText = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The status name is turned into the enum with valueOf, which throws for a
                    // name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // BroadcastReceiver implementation

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the screen from the service's broadcasts, but only while the service plays this
     * screen's playlist; all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // BroadcastReceiver implementation

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcast = intent.getAction();
            if (isPlayingPlaylist())
            {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(broadcast))
                {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // The state name becomes the enum with valueOf, which throws when the extra is
                    // missing or unknown.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        // Preparing shows the new title and the pause button, stops the blinking
                        // and resets the seek bar and label to zero before any position arrives.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (timeCurrentView != null))
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Playing goes through updatePlaybackUi, which restarts the one-second
                        // position updater.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (timeCurrentView != null))
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows Play and starts the blinking label; the updater stops by
                        // itself because the service no longer reports playing.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;
                        // Stopped resets the position to zero, shows Play, stops the blinking and
                        // looks up the seek bar if it was not found yet.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (timeCurrentView != null))
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is cleared, unless it is null or already the
                            // no_track text.
                            if (((statusText != null) && !statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their per-track indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(broadcast))
                {
                    // A missing position extra counts as 0 and shows 0:00.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String elapsed = TimeFormatter.format(position);
                        setTimeText(elapsed);
                    }
                    else
                    {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        String elapsed = TimeFormatter.format(position);
                        setTimeText(elapsed);
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcast))
                {
                    String trackName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes the no_track placeholder.
                    if ((trackName == null) || (trackName.length() == 0))
                    {
                        trackName = getString(R.string.no_track);
                    }
                    else
                    {
                        // While the service is stopped, a new non-empty text blanks the title
                        // instead of showing it, unless the title already reads no_track.
                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped))
                        {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                trackName = "";
                            }
                        }
                    }
                    setTrackTitle(trackName);
                }
                else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(broadcast))
                {
                }
                else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(broadcast))
                {
                    // A service error message replaces the title; a null message changes nothing.
                    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the playlist
     * and the service's playback, then redraws the rows if anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio192221 activity;

        // AsyncTask implementation

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object ... params)
        {
            boolean changed = false;
            // Needs both the playlist and the cache service; without them the result is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean removeUnused = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean sameAsAudioService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Only when the service plays this playlist is its current item used;
                    // otherwise isCurrentItem is compared against the empty item.
                    AudioItem nowPlaying = (sameAsAudioService ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each step, so cancelling in onStop ends it
                    // early.
                    for (int j = 0; (j < itemCount) && !isCancelled(); ++j)
                    {
                        AudioItem trackItem = activity.playlist.getItem(j);
                        if (trackItem != null)
                        {
                            String key = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(nowPlaying);
                            if (activity.audioCacheService.hasItem(key))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getItem(key);
                                if (cachedItem.downloaded)
                                {
                                    boolean fileExists = ((activity.audioCacheService != null) && (key != null)) &&
                                            (key.length() > 0) && (new File(activity.audioCacheService.getPath(key))).exists();
                                    // A downloaded flag is cleared unless caching is enabled and
                                    // the file exists. Example: caching on but file missing clears
                                    // it, and caching off clears it even when the file is present.
                                    boolean shouldRemove = removeUnused && fileExists;
                                    if (!shouldRemove)
                                    {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cachedItem.state;
                                // Items queued for download are requested when auto-download is
                                // on, but only if they are downloadable and not streams.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (trackItem.isDownloadable())
                                    {
                                        if (!trackItem.kind.isStream())
                                        {
                                            activity.audioCacheService.requestDownload(trackItem.uri, false, false);
                                        }
                                    }
                                }
                                else
                                {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is not the service's current one is set to STOPPED.
                                    if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                    {
                                        if (!sameAsAudioService || !isCurrentItem)
                                        {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged when stopped.
                            if (sameAsAudioService && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded-flag check runs; playing states are
                    // not touched.
                    int itemCount = activity.playlist.size();
                    for (int j = 0; (j < itemCount) && !isCancelled(); ++j)
                    {
                        AudioItem trackItem = activity.playlist.getItem(j);
                        if (trackItem != null)
                        {
                            String key = trackItem.uri;
                            if (activity.audioCacheService.hasItem(key))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getItem(key);
                                if (cachedItem.downloaded)
                                {
                                    boolean fileExists = ((activity.audioCacheService != null) && (key != null)) &&
                                            (key.length() > 0) && (new File(activity.audioCacheService.getPath(key))).exists();
                                    boolean shouldRemove = removeUnused && fileExists;
                                    if (!shouldRemove)
                                    {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean result tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = ((Boolean)result).booleanValue();
            // Rows are redrawn only for a change and only if the task was not cancelled in the
            // meantime.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    android.support.v7.widget.RecyclerView.Adapter adapter
                            = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
