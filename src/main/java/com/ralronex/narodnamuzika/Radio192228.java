/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls that
 * drive a bound AudioService through started-service intents, while the service reports state,
 * position, titles and errors back through broadcasts that update the controls. The playlist comes
 * either straight from resource arrays or through a playlist manager service that loads, expands
 * and saves it as JSON and answers with broadcasts; a static slot in that manager carries the list
 * in both directions. onStart binds the service and registers the receivers, and onStop undoes
 * both. The playlist field is shared by the receivers, click handlers and service connection,
 * which reconcile it with the service's copy. Long-press menus fetch track info through async
 * tasks shown in managed dialogs, share text, manage cached downloads and set sounds after a
 * write-settings and storage permission flow.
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
 * Acts as the click handler for the transport buttons and as the adapter's row-tap and
 * context-menu callbacks; updateTrackList passes this activity to the adapter for all three roles.
 */
public class Radio192228 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Station index, resolved through StationInfo in onCreate while it is still -1. Share actions
     * later use it to look up the station name when no track text is available.
     */
    int themeColor = -1;
    /**
     * Primary swatch color, stored by onToolbarSwatchReady and painted onto the music controls
     * bar.
     */
    private int toolbarColor;

    // Permission requests
    private int pendingPermissionRequest = -1;
    /**
     * Paired with pendingPermissionRequest: the sound type (1 ringtone, 2 notification, 3 alarm)
     * and track index that wait on a permission grant. A value of -1 in both means nothing is
     * pending. Both are set before any dialog or request is shown and cleared when the flow ends
     * by grant, denial, cancel or a failed settings check.
     */
    private int pendingTrackId = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    /**
     * Turns the audio service's broadcasts into UI updates. State changes switch the play/pause
     * buttons, reset or blink the time display and redraw the rows; position broadcasts move the
     * seek bar and time; text broadcasts set the title; errors show their message in the title. It
     * is registered in onStart and unregistered in onStop, so it only runs while the activity is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore all broadcasts while the audio service is playing another playlist
            if (!isPlayingThisPlaylist())
            {
                // Every action is dropped here when the service holds another playlist.
                // isPlayingThisPlaylist is also false while the service is unbound or no local
                // playlist exists, so in that case nothing on this screen changes either.
                return;
            }

            // State Changed
            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the new state
                String stringState = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                // Parse it
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringState);

                // valueOf throws a NullPointerException when the state extra is missing and an
                // IllegalArgumentException when it names no PlaybackState constant, so the sender
                // must pass one of the enum names.
                switch (state)
                {
                    // A stop resets progress to zero, shows the play button, halts the blinking
                    // with the time made visible again, and clears the title unless it already
                    // reads the no-track text.
                    case Stopped:
                        // The seek bar is looked up again here because onStop sets the field to
                        // null.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Service has been stopped, so clear the status text
                            setTrackTitle("");
                        }

                        break;

                    // While a track prepares, the title comes from the service and the pause
                    // button shows at once. Progress is reset to zero because the new track's
                    // position is not yet known, and blinking from an earlier pause is stopped.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackUi restarts the one-second progress loop. The blinker is
                    // stopped and the time forced visible, since a pause may have left it
                    // invisible in the middle of a blink.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows the play button and starts blinking the time. The progress loop
                    // ends by itself here, because progressUpdater only reposts while the service
                    // reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }

                        break;

                    default:
                        break;

                }   // switch (State)

                // Rows are redrawn after any state change so the adapter can show the current
                // track's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            // Position Changed
            else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                // With a seek bar both the bar and the time move; without one only the time text
                // changes. The position extra defaults to 0 when absent.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

                else
                {
                    int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            // Now Playing Text Changed
            else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

                // A missing or empty text falls back to the no-track string. A non-empty text is
                // blanked instead when the service is already stopped and the title holds
                // something other than the no-track string, so an old announcement does not come
                // back after a stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                else
                {
                    // If we have stopped and have some status text, clear the announcement

                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                // Update the display
                setTrackTitle(nowPlayingText);
            }

            // Track Changed
            else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // Error
            else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    };

    /**
     * Handles results from the playlist manager service. A loaded or expanded playlist replaces
     * the local one and is pushed to the audio service, a failed load triggers a rebuild from
     * resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Playlist loaded
            if ("com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Don't replace the playlist if the same playlist is playing

                boolean wasAudioServicePlayingOurPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Repeat is set to OFF for a loaded list while shuffle keeps the current mode.
                // wasAudioServicePlayingOurPlaylist, computed just above, reads the old playlist
                // field before it is replaced; it is true when the service has no playlist or
                // holds one matching ours, and false while the service is unbound.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                // The manager hands the result over through its static slot rather than the
                // intent. A null there leaves the current playlist, list and service untouched.
                Playlist newPlaylist = Radio192228_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlist already points at the new list here, so updateServicePlaylist
                    // compares the service's list against it and carries the playing index across.
                    updateServicePlaylist(playlist);

                    updateTrackList();

                    // Writes the loaded list back through the manager, which first puts it into
                    // the same static slot through setCurrentPlaylist.
                    savePlaylist();

                    // Now play the list
                    if (wasAudioServicePlayingOurPlaylist)
                    {
                        // updateServicePlaylist returns without setting anything when the service
                        // holds a different list that does not match the new one; this call then
                        // sets the new list on the service whenever it was playing ours before the
                        // swap.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // The blinker is restarted when the swapped-in list is paused, so the time
                    // keeps blinking to match the Paused state.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }

            else if ("com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved file could be loaded, the list is rebuilt from the resource
                // arrays; that request also asks the manager to save the result.
                refreshPlaylistFromResources();
            }

            // Playlist expanded
            else if ("com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Don't replace the playlist if the same playlist is playing

                boolean wasAudioServicePlayingOurPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Same replacement as for a loaded list, except nothing is saved here, because the
                // expand request already asks the manager to save after expanding, and the refresh
                // spinner is hidden even when the slot held no playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist newPlaylist = Radio192228_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    updateTrackList();

                    // Now play the list
                    if (wasAudioServicePlayingOurPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshMenu();
            }

            else if ("com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            // Error
            else if ("com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stringStatus = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (stringStatus != null)
                {
                    // Only ERROR_EXPANDING changes the UI, by stopping the refresh spinner.
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. The controls check it
     * for null, since clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Set only when cacheConnection connects. While it is null, download and delete requests are
     * sent to AudioCacheService as started-service intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the message instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Default colors, replaced by applyThemeColors with the toolbar theme's or the swatch's text
     * color.
     */
    private int textColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnect; serviceBinding
     * marks a bind in flight so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;

    /**
     * Feature switches for the context menu: each adds one entry in onCreateTrackContextMenu and
     * is checked again when that entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True when the resource playlist is expandable by the manager; then the list is loaded, saved
     * and refreshed through the manager service and the refresh menu item is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the list and the service are ready, in whichever of
     * updateTrackList or onServiceConnected comes last.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the instance is retained for a configuration change and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when no refresh is offered.
     * refreshSpinning remembers a request to show progress made while the item was null;
     * needsRefresh decides whether the item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needsRefresh;

    /**
     * State of the track info dialog (id 2). The strings fill its sections and, with the scroll
     * offset, are saved in onSaveInstanceState so the dialog can be shown again after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching; it is saved across recreation, and
     * onPrepareDialog(3) starts the fetch from it.
     */
    AudioItem pendingTrackItem;

    /**
     * Running info task, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * HTML kept from a failed stream info fetch; isNewHtml compares a track's uri with it to
     * decide whether to query again. Declared volatile, so a write made on another thread is
     * visible to later reads.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingDialogHolder;
    /**
     * Cache sync task, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Flipped on every blinker tick to alternate the time's visibility.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; task callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and compared with the no-track string to decide whether a stop or a stopped
     * service clears the title.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Builds the lowercase event name from the activity type text.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally empty
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192228_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private int rotation = -1;

    /**
     * Cancels a running info task so its callbacks do not open dialogs on a destroyed activity,
     * and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track info dialog, inflated here and filled in
     * onPrepareDialog; id 3 is an indeterminate progress dialog shown while info is fetched.
     * Dismissing either clears showingTrackInfo or the pending task, so a later recreation does
     * not bring them back.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3:
            {
                final ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and discards
                // the dialog instance, so the next showDialog(3) builds it anew.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each display of a managed dialog. For id 2 it fills each section from the
     * trackInfo fields and hides a section's heading, divider and text when its value is null or
     * empty. For id 3 it starts the fetch for pendingTrackItem, whose result later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // The title section is never hidden; a null or empty title shows the
                        // placeholder text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }

                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeaderText = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeaderText != null)
                        {
                            artistHeaderText.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (artistHeaderText != null)
                        {
                            artistHeaderText.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeaderText = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeaderText != null)
                        {
                            albumHeaderText.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (albumHeaderText != null)
                        {
                            albumHeaderText.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeaderText = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeaderText != null)
                        {
                            yearHeaderText.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (yearHeaderText != null)
                        {
                            yearHeaderText.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeaderText = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeaderText != null)
                        {
                            shoutcastHeaderText.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (shoutcastHeaderText != null)
                        {
                            shoutcastHeaderText.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeaderText = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeaderText != null)
                        {
                            descriptionHeaderText.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the newly set description has
                                // been laid out; before layout the content may not yet be tall
                                // enough for that offset. trackInfoScrollY comes from the saved
                                // state and is 0 after a fresh fetch.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                    else
                    {
                        if (descriptionHeaderText != null)
                        {
                            descriptionHeaderText.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3:
            {
                // Copied into a final local so the listeners below keep this item after
                // pendingTrackItem is cleared.
                final AudioItem lastItem = pendingTrackItem;

                if (lastItem != null)
                {
                    if (lastItem.kind.isStream())
                    {
                        // A stream is queried with StreamInfoTask only when isNewHtml is true for
                        // its uri; otherwise the dialog opens at once with the title and
                        // description alone.
                        if (isNewHtml(lastItem.uri))
                        {
                            pendingTrackItem = lastItem;

                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                            {
                                @Override
                                public void onResult(TrackResult result)
                                {
                                    showTrackInfo(lastItem, result);
                                }

                                // Only codes -3 and -1 keep the returned HTML (as in
                                // TrackResultListener.6.java); every failure removes dialog 3
                                // with a toast (as in TrackInfoErrorRunnable.12.java).
                                @Override
                                public void onError(String html, int errorCode)
                                {
                                    switch (errorCode)
                                    {
                                        case StreamInfoTask.ERROR_HTTP:
                                        case StreamInfoTask.ERROR_NO_STATUS:
                                            lastBadHtml = html;
                                            break;
                                    }
                                    // Dialog removal and the toast are posted to the handler, so
                                    // they run on the handler's thread whatever thread delivers
                                    // the error.
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                                Toast.makeText(Radio192228.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };

                            // pendingTask is assigned before execute so onDestroy or a dialog
                            // cancel can stop the task.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(lastItem.uri);
                        }

                        else
                        {
                            showTrackInfo(lastItem, TrackResult.empty());
                        }
                    }

                    else
                    {
                        // Non-stream items have their tags read; the same listener serves both the
                        // asset task and the remote task.
                        pendingTrackItem = lastItem;

                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            // Shows the tags read (as in ShowTrackInfoListener.3.java); empty
                            // strings when there are none.
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // Clears the pending state first so a later onPrepareDialog(3) or
                                // save does not restart the fetch, then closes the progress dialog
                                // and opens dialog 2. A null info gives empty artist, album and
                                // year, and the shoutcast section is blank for these items.
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = lastItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = lastItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (lastItem.isLocalAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;

                            try
                            {
                                // The asset path joins the playlist folder and the item uri:
                                // folder "music" with uri "a.mp3" opens "music/a.mp3", while a
                                // null or empty folder opens "a.mp3" as given.
                                String url = lastItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                                AssetFileDescriptor descriptor = getAssets().openFd(path);

                                assetTask.execute(descriptor);
                            }

                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // When the asset cannot be opened, the pending state is cleared
                                // and the dialog still appears, with only the title and
                                // description.
                                pendingTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(lastItem, TrackResult.empty());
                                        }
                                    });
                                }
                            }
                        }

                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            pendingTask = remoteTask;
                            remoteTask.execute(lastItem.uri);
                        }
                    }
                }

                else
                {
                    // With no item to fetch, removal of the progress dialog is posted so it runs
                    // after the current display call has finished.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Completes a stream info fetch. It clears the pending task, then on the handler's thread
     * removes the progress dialog, fills the trackInfo fields and shows dialog 2. A result other
     * than null or the one from TrackResult.empty() appends the current song title after a blank
     * line when there is one, and fills the shoutcast section; otherwise that section is blank.
     * Artist, album and year are emptied in both cases.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    if (result != null && result != TrackResult.empty())
                    {
                        String lineSep = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        }

                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline, any other value as online. Example:
                        // status 1, 12 current, 40 unique, 55 peak, 100 max and 128 bitrate give
                        // five lines joined by the platform line separator, the second line
                        // formatted from 12 and 40.
                        String status = result.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        int currentListeners = result.currentListeners;
                        int listenerCapacity = result.uniqueListeners;
                        int peakListeners = result.peakListeners;
                        int maxListeners = result.maxListeners;
                        int bitrate = result.bitrate;

                        trackInfoShoutcast =
                                status + lineSep +
                                        getString(R.string.metadata_current_listeners, currentListeners, listenerCapacity) + lineSep +
                                        getString(R.string.metadata_peak_listeners, peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, bitrate);
                    }

                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Now show the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the text is non-null and differs from lastBadHtml; while lastBadHtml is null,
     * every non-null text counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Dispatches the control buttons and indicators by view id. Playback requests go to the bound
     * service as started-service intents built from the action strings it supplies; while the
     * service is unbound, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int vId = v.getId();

            if (vId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this playlist before each play so it plays these tracks
                    // even if another list was loaded; the index sent is the playlist's current
                    // one, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final String action = audioService.getPlayAction();

                    Intent intent = new Intent(action, null, this, audioService.getClass());

                    final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (vId == R.id.pause)
            {
                if (audioService != null)
                {
                    final String action = audioService.getPauseAction();

                    final Intent intent = new Intent(action, null, this, audioService.getClass());

                    startService(intent);
                }
            }

            else if (vId == R.id.stop)
            {
                if (audioService != null)
                {
                    final String action = audioService.getStopAction();
                    final Intent intent = new Intent(action, null, this, audioService.getClass());

                    startService(intent);
                }
            }

            else if (vId == R.id.prev)
            {
                // Only when the service holds this playlist does previous go through it; otherwise
                // the local cursor moves and the rows are redrawn to show the new current track,
                // without starting playback. Next below follows the same rule.
                if (isPlayingThisPlaylist())
                {
                    final String action = audioService.getPreviousAction();
                    final Intent intent = new Intent(action, null, this, audioService.getClass());

                    startService(intent);
                }

                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (vId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    final String action = audioService.getNextAction();

                    final Intent intent = new Intent(action, null, this, audioService.getClass());

                    startService(intent);
                }

                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            // Will set both in the play service and in our local list
            else if (vId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode, including null,
                // turns into SEQUENTIAL on the next tap.
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Turn on shuffle mode
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }

                // Turn off shuffle mode
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (vId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no playlist or no mode set.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                    case OFF:
                        // Repeat on single track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Repeat on all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, and the playlist's playback state and current index, in
     * this activity's private preferences. When no row is fully visible the layout manager returns
     * -1, which is stored as 0. updateTrackList reads listIndex back to restore the scroll
     * position.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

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
     * Builds the controls and the list, restores dialog and title state, then obtains the
     * playlist: from the manager's saved file when expandable, directly from the resource arrays
     * otherwise, or from a manager result still to come when a load or expansion is already
     * running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192228_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is swapped for the radio controls layout; View.NO_ID keeps the inflated
            // layout's own id instead of replacing it.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Set the button listeners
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

        // Create the list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // need not relayout for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = StationInfo.getIndex(this);
        }

        boolean retrievingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // These keys mirror the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a fetch was running; it becomes pendingTrackItem so
            // onPrepareDialog(3) fetches again when the progress dialog is shown again.
            final AudioItem currentTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (currentTrackItem != null)
            {
                retrievingTrackInfo = true;
                pendingTrackItem = currentTrackItem;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Carries a spinner request that arrived before the menu existed until
            // onCreateOptionsMenu can show it.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // When the manager is idle, the playlist is obtained now. When it is busy, its broadcast
        // will deliver the result to PlaylistManagerReceiver, so only the refresh flags are
        // settled here.
        if (!Radio192228_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(Radio192228.this, R.array.Radio192228_track_types, R.array.Radio192228_track_files);

            if (playlistExpandable)
            {
                // The playlist can be refreshed, so the refresh menu item will appear
                needsRefresh = true;

                // The saved file may be up to one day old (86,400,000 ms) in the normal case;
                // while track info is shown or being fetched, an age of 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !retrievingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;

                // Load the playlist
                loadPlaylistFile(maxAgeMillis);
            }

            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with repeat off and the current shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192228/radio_playlist_687175_236164_192228";

                expander = expander.withResources(this, R.array.Radio192228_track_files, R.array.Radio192228_track_titles,
                        R.array.Radio192228_track_descriptions, R.array.Radio192228_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getCurrentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();

                playlist = expander.build();

                updateTrackList();
            }
        }

        else
        {
            // After recreation, playlistExpandable and needsRefresh already came from the bundle;
            // only a fresh start computes them again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(Radio192228.this, R.array.Radio192228_track_types, R.array.Radio192228_track_files);

                needsRefresh = playlistExpandable;
            }

            // If the playlist is being expanded, show the progress indicator
            if (Radio192228_PlaylistManager.isExpanding(Radio192228.this))
            {
                showRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are loaded into the content ad layout of this screen.
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // Rotation of the default display at creation time.
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme's text color until a palette swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Called when the toolbar palette is ready. A primaryColor of -1 leaves the controls
     * background unchanged; the swatch text color is then applied to the buttons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Picks the text color (the theme default when given -1, else the swatch color), tints the
     * play, pause and stop icons with it using SRC_IN so only their shapes are recolored, and
     * colors the title and time text. toolbarTint becomes the theme accent for that text color
     * when the theme attribute resolves.
     */
    private void applyThemeColors(int swatchTextColor)
    {
        if (swatchTextColor == -1)
        {
            // Default to the text color of the toolbar theme
            final int textId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (textId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textId));
            }
        }

        else
        {
            textColor = swatchTextColor;
        }

        toolbarTint = textColor;

        final int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), textColor);
        }

        ImageView buttonImage = (ImageView)findViewById(R.id.play);
        if (buttonImage != null)
        {
            buttonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.pause);
        if (buttonImage != null)
        {
            buttonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }

        buttonImage = (ImageView)findViewById(R.id.stop);
        if (buttonImage != null)
        {
            buttonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Resolves the shuffle mode from the local playlist first, then from the bound service, and
     * falls back to SEQUENTIAL when neither exists. The playlist's field is returned as it is,
     * even when null.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }

            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }

            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, which may be
     * different objects, stores it under PLAYLIST_MODE in the shared AudioActivity preferences,
     * and shows the message if one is given; menu callers pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the mode as a user preference
        SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the key is
     * REPEAT_MODE. repeatMode must not be null, since name() is called on it.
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

        // Save the mode as a user preference
        SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast: it is created with empty text on first use, then given each new message
     * and shown.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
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
     * A row tap plays the tapped index; negative indexes are ignored.
     */
    @Override
    public void onTrackSelected(int itemIndex)
    {
        if (itemIndex >= 0)
        {
            playTrackAt(itemIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry uses the track index as its item id and the
     * action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), so
     * onContextItemSelected can recover both. An invalid index or missing playlist leaves the menu
     * empty, and the info entry is only added when the item exists.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex)
    {
        final boolean indexValid = (playlist != null && playlist.isValidIndex(itemIndex));

        if (indexValid)
        {
            final AudioItem item = playlist.getItem(itemIndex);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }

            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when the device has telephony; notification and alarm
            // depend only on their switches.
            if (ringtoneEnabled && hasPhone())
            {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reverses the encoding of onCreateTrackContextMenu: the item id is the track index and the
     * group id the action. An id of -1 and unknown groups go to the base class; every known group
     * reports handled, even when its switch is off or no item is found.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        Intent intent = null;

        int itemIndex = item.getItemId();
        if (itemIndex != -1)
        {
            switch (item.getGroupId())
            {
                // Ringtone
                case 1:
                {
                    // On Android 6.0 and later, setting a sound first needs write access to system
                    // settings; without it the user is asked through requestSettingsPermission,
                    // which resumes in onActivityResult.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackWithPermission(1, itemIndex);
                        }

                        else
                        {
                            requestSettingsPermission(1, itemIndex);
                        }
                    }

                    break;
                }

                // Notification sound
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackWithPermission(2, itemIndex);
                        }

                        else
                        {
                            requestSettingsPermission(2, itemIndex);
                        }
                    }

                    break;
                }

                // Alarm sound
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackWithPermission(3, itemIndex);
                        }

                        else
                        {
                            requestSettingsPermission(3, itemIndex);
                        }
                    }

                    break;
                }

                // Share
                case 4:
                {
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemIndex);

                            if (audioItem != null)
                            {
                                // The share text comes from buildTrackText; an empty result falls
                                // back to the station name found through themeColor.
                                String shareText = buildTrackText(audioItem);
                                if (shareText.length() == 0)
                                {
                                    String themeColorName = StationInfo.getName(this, themeColor);
                                    shareText = getString(R.string.listening_to, themeColorName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }

                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                // Track info
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            if (audioItem.kind.isStream())
                            {
                                // Both kinds only record the item and show dialog 3;
                                // onPrepareDialog(3) then picks the stream, asset or remote fetch.
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }

                            else
                            {
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }

                    break;
                }

                // Download and play
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            // Downloads apply only to downloadable, non-stream items. With the
                            // cache service bound it is called directly; otherwise a DOWNLOAD
                            // intent starts it, with AUTOPLAY true here and false for the plain
                            // download entry below.
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.kind.isStream())
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.requestDownload(audioItem.uri, false, true);
                                    }

                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);

                                        // Start the service
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }

                    break;
                }

                // Download
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.kind.isStream())
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.requestDownload(audioItem.uri, false, false);
                                    }

                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);

                                        // Start the service
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }

                    break;
                }

                // Cancel download
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                // Start
                case 14:
                {
                    playTrackAt(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Play
                case 15:
                {
                    playTrackAt(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Pause
                case 16:
                {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; autoplay is switched off before the request is
                    // sent.
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                            if (playingThisPlaylist)
                            {
                                if (playlist.isCurrent(itemIndex))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);

                                    final String action = audioService.getPauseAction();

                                    final Intent pauseIntent = new Intent(action, null, this, audioService.getClass());

                                    startService(pauseIntent);
                                }
                            }
                        }
                    }

                    break;
                }

                // Stop
                case 17:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                            if (playingThisPlaylist)
                            {
                                if (playlist.isCurrent(itemIndex))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);

                                    final String action = audioService.getStopAction();

                                    final Intent stopIntent = new Intent(action, null, this, audioService.getClass());

                                    startService(stopIntent);
                                }
                            }
                        }
                    }

                    break;
                }

                // Delete
                case 18:
                {
                    // Resets playback when the row is the current track of the playing list, and
                    // sets the row's cache progress to 0 whenever the cache service is bound. The
                    // rows are redrawn if either happened.
                    if (audioService != null && playlist != null)
                    {
                        boolean playerIsPlaying = false;

                        boolean sameList = playlist.matches(audioService.getPlaylist());
                        if (sameList)
                        {
                            if (playlist.isCurrent(itemIndex))
                            {
                                playerIsPlaying = true;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();

                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                }
                            }
                        }

                        if (!playerIsPlaying)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                        }

                        if (playerIsPlaying || audioCacheService != null)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Delete the cached file
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Deletion goes straight to the bound cache service; otherwise a
                                // DELETE intent starts it with the item's uri.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }

                            else
                            {
                                final Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);

                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }

        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the options menu, pins share to the action bar with its icon or removes it, and
     * keeps the refresh item only when needsRefresh. A spinner requested before the menu existed
     * is started here once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshMenu();
            }
        }

        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Share prefers the service's now-playing text plus the item uri
     * when the item shows one, then the playlist's current track, then the station name. Refresh
     * stores the list position first and rebuilds from resources. Items left unhandled fall
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        // Handle item selection
        switch (menuItem.getItemId())
        {
            case R.id.share:
            {
                String shareText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        // The no-track placeholder is not shared as a title.
                        if (!trackTitle.equals(getString(R.string.no_track)))
                        {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.showsUri())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText = shareText + " ";
                            }

                            shareText += audioItem.uri;
                        }
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // buildTrackText wraps the result in the listening-to string, so this text is
                    // not re-wrapped below unless it comes back empty.
                    shareText = buildTrackText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    String themeColorName = StationInfo.getName(this, themeColor);
                    shareText = getString(R.string.listening_to, themeColorName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    final String action = audioService.getStopAction();

                    final Intent intent = new Intent(action, null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.refresh:
            {
                // Save the playlist state before recreating it
                savePlaylistState();

                refreshPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // Turn on shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // Turn off shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    /**
     * Binds to AudioService once per start, registers the three receivers and refreshes the
     * controls. onStop undoes each of these, so the two methods must stay in step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode is read again on each start, so a changed preference takes effect
        // on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding blocks a second bind while the first is still connecting; onStop clears
        // it together with serviceBound.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            final Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE extra travel on the bind intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for AudioService broadcasts
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI
        updatePlaybackUi();
    }

    /**
     * Request codes are the sound type (1 ringtone, 2 notification, 3 alarm) passed by
     * saveTrackWithPermission. A grant applies that type to pendingTrackId; empty result arrays
     * mean the request was cancelled. The pending state is cleared after every code, including
     * those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Happens no matter what
        pendingPermissionRequest = -1;
        pendingTrackId = -1;
    }

    /**
     * Saves dialog state and the title so onCreate can restore them. The scroll offset is read
     * from the dialog only while it is showing; otherwise no offset is written and onCreate reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the list position and playback index whenever the activity leaves the foreground, and
     * ends the retained-instance mark.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Marks the instance as retained for a configuration change; the mark stays until the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the stopped state, an expandable list is brought up to date from the
     * manager's status: EXPANDED rebuilds from resources, SAVED reloads the file with a one-day
     * age limit, and other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Radio192228_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylistFromResources();
            }

            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAgeMillis);
            }
        }
    }

    /**
     * Undoes onStart: saves the list unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds and unregisters, stops the time loop and blinker, and drops cached
     * views so they are looked up again. hideRefreshMenu also clears refreshSpinning.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio192228_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the AudioService
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (currentTimeView != null)
        {
            // The progress loop may be posted on either the time view or the seek bar, so it is
            // removed from both.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * True only when the service is bound, a local playlist exists and it matches the service's
     * playlist; the test is matches, not object identity.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThisPlaylist = false;

        if (audioService != null && playlist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (playlist.matches(audioServicePlaylist))
            {
                playingThisPlaylist = true;
            }
        }

        return playingThisPlaylist;
    }

    // Hands the reloaded playlist to the audio service, keeping its current track where possible
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing while unbound or when given null. When the service holds a different list
        // object that does not match the new one, it returns without replacing it. Otherwise the
        // old current index is kept if its item is still the service's current item; else that
        // item is searched in the new list by item, then by uri. An index still invalid leaves the
        // new list's own index unchanged.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();

                if (!oldPlaylist.isSameObject(playlist))
                {
                    if (!oldPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    int newIndex = oldPlaylist.getCurrentIndex();

                    if (newIndex == -1 || !AudioItem.sameTrack(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newIndex = newPlaylist.indexOf(currentItem);

                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }

                        else
                        {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Update the playback state of the rebuilt one
                newPlaylist.playbackState = audioService.getState();
            }

            // Set the new one in the audio service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes title, time and play/pause only while the service holds this playlist. The title
     * is set only when no title view is cached, a position of -1 shows 0:00, and the progress loop
     * starts only while playing.
     */
    private void updatePlaybackUi()
    {
        // Set the current track and update the time (but not the seek bar)
        if (audioService != null && isPlayingThisPlaylist())
        {
            boolean hasCurrentTrack = (audioService.hasTrack());

            if (hasCurrentTrack)
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

                else
                {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Post a delayed progress update
                    if (currentTimeView != null)
                    {
                        // Starts the one-second progress loop. updatePlaybackUi may run many
                        // times, so a pending post is removed first and one loop runs at a time.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }

            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * On connect, takes the service from the binder, refreshes the UI and blink state, then
     * reconciles playlists. A matching non-empty service list replaces the local one so both share
     * one object and the adapter shows it; an empty or missing service list is replaced by ours; a
     * non-matching one is left alone. A pending autoplay then plays track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // If the reference yields null, audioService stays null and the checks below skip the
            // rest of the work while serviceBound is still set.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // When reconnecting to a paused player of this playlist, start the blinker.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect the service opens this activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();

            cacheServiceBound = true;

            audioCacheService.openFile("Radio192228_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            pendingDialogHolder = null;
        }
    };

    /**
     * True when the cache service is bound, the url is non-empty, and the service's local path for
     * it exists on disk.
     */
    private boolean isCachedFilePresent(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Places the playlist in the manager's static slot before sending SAVE, because the intent
     * carries only the file name.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192228.PlaylistManager.action.SAVE",
                null, this, Radio192228_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192228_playlist.json");
        Radio192228_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Starts an EXPAND request. A skeleton playlist with the asset path, the current shuffle mode
     * and repeat off goes into the manager's static slot, and the intent carries the resource
     * arrays and file name and asks for a save when done. The spinner runs until PLAYLIST_EXPANDED
     * or an expansion error arrives.
     */
    private void refreshPlaylistFromResources()
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192228.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192228_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192228/radio_playlist_687175_236164_192228";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192228_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192228_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192228_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192228_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192228_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192228_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshMenu();
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets refreshSpinning
     * so onCreateOptionsMenu shows it later.
     */
    private void showRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }

        else
        {
            // Start the progress once the menu item exists
            refreshSpinning = true;
        }
    }

    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Attaches the playlist to the list, creating the adapter on the first call and swapping its
     * playlist afterwards, then scrolls to the saved listIndex, 0 when none was saved. A pending
     * autoplay starts track 0 only if the service is stopped, or paused on another list, and is
     * consumed either way.
     */
    private void updateTrackList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_radio192228));
            }

            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set the saved index in the list
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto play the playlist if we have requested that
            if (pendingAutoPlay && playlist != null && audioService != null)
            {
                boolean samePlaylists = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists))
                {
                    playTrackAt(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Composes share text: the title, then artist, album and year in parentheses, comma-separated
     * and skipping empty ones, then the uri when the item shows it. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)". With no title the uri alone is used, else
     * an empty string; the result is then placed inside the listening-to string.
     */
    private String buildTrackText(AudioItem audioItem)
    {
        String trackText;

        if (audioItem != null)
        {
            trackText = audioItem.title;
            if (trackText != null && trackText.length() > 0)
            {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // See if we have any metadata for this track, and if so add it
                if (hasArtist || hasAlbum || hasYear)
                {
                    String shareText = trackText + " (";

                    if (hasArtist)
                    {
                        shareText += artistName;

                        if (hasAlbum)
                        {
                            shareText += ", " + albumName;
                        }

                        if (hasYear)
                        {
                            shareText += ", " + year;
                        }
                    }

                    else if (hasAlbum)
                    {
                        shareText += albumName;

                        if (hasYear)
                        {
                            shareText += ", " + year;
                        }
                    }

                    else if (hasYear)
                    {
                        shareText += year;
                    }

                    trackText = shareText + ")";
                }

                if (audioItem.showsUri())
                {
                    if (trackText.length() > 0)
                    {
                        trackText = trackText + " ";
                    }

                    trackText += audioItem.uri;
                }
            }

            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                trackText = audioItem.uri;
            }

            else
            {
                trackText = "";
            }
        }

        else
        {
            trackText = "";
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Request 50 returns from the system write-settings screen. If access is now granted and a
     * sound request is pending, it resumes; without access the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingTrackId != -1)
                    {
                        saveTrackWithPermission(pendingPermissionRequest, pendingTrackId);
                    }
                }

                else
                {
                    pendingPermissionRequest = -1;
                    pendingTrackId = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores the request, then asks the user to open the write-settings screen. Cancel, back or
     * any button other than OK clears the pending request.
     */
    private void requestSettingsPermission(int type, int itemIndex)
    {
        pendingPermissionRequest = type;
        pendingTrackId = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's own entry on that screen.
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));

                        // Checked again in onActivityResult
                        final int requestId = 50;
                        startActivityForResult(intent, requestId);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackId = -1;
            }
        };

        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxFileAge in milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxFileAge)
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192228.PlaylistManager.action.LOAD",
                null, this, Radio192228_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192228_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);

        startService(intent);
    }

    /**
     * Checks write access to external storage before a sound is set. Without it, a rationale
     * dialog or the system prompt is shown, with the type as request code so
     * onRequestPermissionsResult knows which sound to set. With it, the sound is set at once and
     * the pending request is cleared.
     */
    private void saveTrackWithPermission(int type, int itemIndex)
    {
        pendingPermissionRequest = type;
        pendingTrackId = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Radio192228.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackId = -1;
                    }
                };

                showConfirmDialog(message, buttonListener, cancelListener);
            }

            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }

        else
        {
            // We already have the permission, so do the operation
            switch (type)
            {
                case 1:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackId = -1;
        }
    }

    /**
     * Validates and hands off one track: external storage must be mounted, the playlist and index
     * valid, the item not a live stream, and a ringtone needs telephony. Each failure shows a
     * toast, most naming the sound type; otherwise SetRingtoneService receives the item, folder
     * and type.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType)
    {
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!storageMounted)
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

        else if (playlist != null)
        {
            AudioItem audioItem = null;

            boolean indexValid = playlist.isValidIndex(trackIndex);
            if (indexValid)
            {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null)
            {
                // A live stream cannot be used as a sound
                if (audioItem.kind.isStream())
                {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                // No ringtone on a device without a phone
                else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }

                else
                {
                    final Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }

            else
            {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings()
    {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Returns true when no TelephonyManager is available; otherwise a phone type of
     * PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName = "";

        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; back or an
     * outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);

        // Display the dialog
        builder.create().show();
    }

    // Blinks the current time while paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips visibility: starting with blinkVisible false, the first tick hides
            // the time and the next shows it.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The time view is looked up on first use, since broadcasts can arrive before any other code
     * has found it.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Updates the position once a second while playing: the seek bar and time when a seek bar is
     * cached, else the time only, with -1 shown as 0:00. It reposts itself only while the service
     * reports playing, so a pause or stop ends the loop without an explicit removal.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Post a delayed progress update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                else
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Post a delayed progress update
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Records the text in statusText before touching the view, so the text is kept for saving even
     * when the view is not found.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Shows pause and hides play only when playing is requested and the service holds this
     * playlist; in every other case play shows and pause hides.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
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
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Play the audio
    private void playTrackAt(int itemIndex)
    {
        // Sets the current index, looks the item up through the adapter, and sends the service's
        // play action with that index. Nothing is sent when the adapter has no item there or the
        // service is unbound. The cached title view is dropped so updatePlaybackUi sets the title
        // again, and an unbound service is bound with the same intent.
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioItem audioItem = null;

        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (listAdapter != null)
        {
            audioItem = listAdapter.getItem(itemIndex);
        }

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);

            // Get the play action and create the intent
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());

            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", itemIndex);

            startService(intent);

            trackTitleView = null;

            // Bind if not bound yet, else update the UI directly
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }

            else
            {
                updatePlaybackUi();
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads the activity's fields without a
         * null check.
         */
        Radio192228 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;

            // For each item: the downloaded flag is cleared when caching is off or the file is
            // gone; a QUEUED item is downloaded when auto download is on; PLAYING or STREAMING on
            // anything other than the current item of this playlist becomes STOPPED; and the
            // current item takes STREAMING, PLAYING or PAUSED from the service. Without a service
            // only the downloaded flags are checked. The loop stops early on cancel.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFilePresent(url)))
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.kind.isStream())
                                    {
                                        activity.audioCacheService.requestDownload(audioItem.uri, false, false);
                                    }
                                }

                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playingThisPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }

                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }

                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).downloaded
                                    && !(storageAvailable && activity.isCachedFilePresent(url)))
                            {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            else
            {
                changed = false;
            }

            // Reports whether any cache state changed; onPostExecute redraws the rows only then,
            // and only when the task was not cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
