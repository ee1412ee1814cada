/*
 * Runs a radio playlist screen: it lists one playlist's tracks, drives AudioService through start
 * intents, and mirrors service broadcasts back into the play, pause and time controls. The
 * playlist is built at once from resource arrays or, when those are expandable, loaded, expanded
 * and saved by Radio192196_PlaylistManager, whose broadcasts replace it. onStart binds the service
 * and registers three receivers, and onStop undoes both, so service calls are guarded by null
 * checks. Context actions on a row carry its position as the menu item id and lead to track-info
 * dialogs, sharing, caching or the ringtone permission flow.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Listens for taps on the player buttons and, through PlaylistAdapter, for row taps and row
 * context menus; refreshPlaylistView creates the adapter with this activity passed for all three
 * listener roles.
 */
public class Radio192196 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position, so both must allow it to be null
     * before that dialog was first created.
     */
    private View trackInfoView;

    /**
     * Background color of the player controls, taken from the toolbar swatch when one arrives.
     */
    private int toolbarColor;
    /**
     * Tint for the control icons and for the title and time texts; the initializer lasts only
     * until applyThemeColors finds a theme or swatch color.
     */
    private int textColor = -536870913;
    private int textColorAlt = -536870913;

    /**
     * The playlist this screen shows; null until built in onCreate or delivered by the playlist
     * manager, and possibly replaced by the service's own matching instance on connection, after
     * which both share one current index and playback state.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; saved across recreation
     * and, together with a pending fetch, decides the playlist load age in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the info dialog's scroll view, written to the bundle only while the dialog
     * shows and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog, filled by setTrackInfo and saved in the bundle so a recreated
     * activity can rebuild the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ids for the legacy managed dialogs: showDialog creates each once through onCreateDialog and
     * runs onPrepareDialog before every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids of context-menu items; every item's id is the row position, so
     * onContextItemSelected reads the action from the group and the track from the id.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE_MEDIA = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_CACHE_MEDIA = 11;
    private static final int CONTEXT_CACHE_MEDIA_NO_PLAY = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_PAUSE_TRACK = 15;
    private static final int CONTEXT_MEDIA_PAUSE = 16;
    private static final int CONTEXT_MEDIA_STOP = 17;
    private static final int CONTEXT_RESET_PROGRESS = 18;
    private static final int CONTEXT_DELETE_CACHED = 19;

    /**
     * Request codes of the set-sound flow: stored in pendingRequestCode, passed to
     * requestPermissions, and mapped back to a RingtoneManager type in onRequestPermissionsResult
     * and requestStorageAccess.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Keys in the activity's private preferences written by savePlaybackPosition;
     * refreshPlaylistView reads PREF_LIST_INDEX back to restore the list's scroll position.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * These two keys live in the SETTINGS_NAME preferences file, not in getPreferences, and hold
     * the enum names written by setShuffleMode and setRepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String SETTINGS_NAME = "com.ralronex.narodnamuzika.AudioActivity";

    /**
     * Bundle keys for onSaveInstanceState and the restore in onCreate; each string only has to
     * match between the save and the restore.
     */
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * -1 marks the value as not yet resolved; onCreate fills it from StationInfo.getIndex, and
     * both share paths pass it to StationInfo.getName for the generic message.
     */
    int defaultStationColor = -1;

    /**
     * Set only in cacheServiceConnection; while null, caching and deleting fall back to starting
     * AudioCacheService with an intent, cancel-download does nothing, and progress reset leaves
     * the cache record alone.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheListener cacheListener;

    /**
     * Volatile, so every read sees the latest write from any thread; restored from the bundle and
     * compared by isLastBadChanged with a stream URL before a stream-info fetch starts.
     */
    volatile String lastBadHtml;
    /**
     * Action and row carried across the asynchronous settings and permission steps; -1 in either
     * means no request is pending, and each exit of the flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, and left set on disconnect, so serviceBound is the flag for a live binding.
     */
    private AudioService audioService;
    /**
     * Item whose info is being fetched; saved as a Parcelable so that after recreation onCreate
     * treats the info dialog as pending and onPrepareDialog can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, cancelled from the progress dialog's cancel listener or in onDestroy,
     * and cleared by showTrackInfo when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Reused by showToast so each new message replaces the text of one Toast instead of queueing
     * another.
     */
    private Toast toast = null;

    /**
     * The buttons are looked up lazily and again whenever null, so callers work both before and
     * after the controls stub is inflated.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Also the host view on which positionUpdater is posted when no seek bar is present.
     */
    private TextView currentTimeView;
    /**
     * Assigned only when a Stopped broadcast arrives and cleared in onStop; while null, position
     * updates touch only the time text.
     */
    private SeekBar seekBar;
    /**
     * Nulled by playTrack and onStop; updatePlaybackUi rewrites the title only when this is null,
     * so nulling it is how a fresh now-playing title is forced.
     */
    private TextView trackTitleView;
    /**
     * Cancelled and dropped in onStop, so its onPostExecute sees isCancelled and skips the list
     * refresh.
     */
    private TrackCacheTask cacheTask;

    /**
     * serviceStarting blocks a second bindService while one is in flight; onStop resets both after
     * unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Switches for which entries onCreateTrackContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the action bar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean shareInActionBar = true;
    /**
     * True when the resource arrays need the playlist manager; saved across recreation and
     * consulted by onStop to save and by onRestart to reload or re-expand.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are ready; refreshPlaylistView and
     * onServiceConnected each act on it and clear it.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * shows it then, and saved state keeps the request across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item found in onCreateOptionsMenu; its action view is expanded and collapsed as the
     * spinner for playlist loading and expanding.
     */
    private MenuItem refreshMenuItem;

    /**
     * Current phase of the paused-time blink, flipped on each blinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread constructing the activity, so runnables posted to it, such as
     * showTrackInfo's, run on the main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Inflates the controls, sets up the list, restores saved dialog and status state, then either
     * builds the playlist at once or asks the playlist manager for it; the restore must come first
     * because the chosen load age depends on showingTrackInfo and the pending info item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192196_activity_title);

        // The controls sit in a ViewStub filled with radio_controls; with NO_ID as the inflated
        // id, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups run after inflation so the ids inside radio_controls resolve.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView: it is used without a null check here, in
        // playTrack and in the broadcast receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultStationColor == -1)
        {
            defaultStationColor = StationInfo.getIndex(this);
        }

        boolean canShowTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);

            // A fetch that was still running counts as a dialog to show, even if showingTrackInfo
            // was false when saved.
            canShowTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);

            // Restores the title text at once; setTrackTitle records statusText again.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        startPlaybackPending = false;

        // When the manager is already loading, its result broadcast will deliver the playlist, so
        // no new load or build starts here.
        if (!Radio192196_PlaylistManager.isLoading(this))
        {
            //need refresh action if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192196_track_types, R.array.Radio192196_track_files);

            // Expandable arrays go through the manager, and the playlist stays null until
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh launch has both flags false and passes DateUtils.DAY_IN_MILLIS
                // (86,400,000 ms); a recreation with the info dialog showing or pending passes 0.
                long maxAge = (!showingTrackInfo && !canShowTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // Non-expandable arrays become the playlist synchronously; on a first launch both
                // playlist and audioService are null, so getShuffleMode yields SEQUENTIAL.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192196/radio_playlist_687175_236164_192196";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio192196_track_files, R.array.Radio192196_track_titles, R.array.Radio192196_track_descriptions, R.array.Radio192196_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Only a first creation recomputes expandability here; a recreation keeps the values
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192196_track_types, R.array.Radio192196_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu usually does not exist yet, so showRefreshAction only records the
            // request in progressStartPending.
            if (Radio192196_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAdView(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch color, so theme colors apply until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * -1 for either value means the swatch did not supply it; the background changes only for a
     * real color, while the text colors are reapplied every time, falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb)
    {
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null)
            {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTextRgb);
    }

    /**
     * Picks the control text color from a swatch or the toolbar theme, derives textColorAlt from
     * the theme accent, and tints the play, pause and stop icons and the title and time texts.
     */
    private void applyThemeColors(int swatchTextRgb)
    {
        // With no swatch and no toolbar_theme attribute, textColor keeps whatever value it already
        // had.
        if (swatchTextRgb == -1)
        {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            textColor = swatchTextRgb;
        }

        textColorAlt = textColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        // These locals shadow the button fields and are looked up afresh, so tinting works before
        // the fields are assigned; SRC_IN keeps each icon's shape and replaces its colors with
        // textColor.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(textColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * 50 is the request code requestWriteSettingsAccess uses for the system write-settings screen.
     * The result code is ignored: canWriteSettings rechecks the grant, and if granted the pending
     * action moves on to the storage step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStorageAccess(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes requestPermissions: a grant of the first permission runs setAsSound for the row in
     * pendingTrackIndex, and an empty result array means the request was cancelled. Pending state
     * is cleared afterwards in every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Storage step of the set-sound flow, reached once write-settings access exists. Without
     * WRITE_EXTERNAL_STORAGE it either explains first and then requests, or requests at once, and
     * onRequestPermissionsResult finishes under the same code; with the permission already held it
     * runs setAsSound directly and clears the pending state.
     */
    private void requestStorageAccess(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Requests with the stored pendingRequestCode, so the answer
                                    // reaches onRequestPermissionsResult under the code recorded
                                    // above.
                                    ActivityCompat.requestPermissions(Radio192196.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Codes other than the three set-sound ones do nothing here but still clear the
            // pending state.
            switch (requestCode)
            {
                case PERMISSION_REQUEST_SET_RINGTONE:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_SET_ALARM:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * From API 23 (M) changing system sounds needs the grant that Settings.System.canWrite
     * reports; older releases have no such grant and count as allowed.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * First step of the set-sound flow when system settings are not writable: after confirmation
     * it opens the platform write-settings screen for this app, and onActivityResult with code 50
     * resumes with the stored action and row.
     */
    private void requestWriteSettingsAccess(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                            startActivityForResult(settingsIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Checks, in order, mounted external storage, an existing playlist, a valid row with a
     * non-null item, a non-stream item and, for ringtones only, a phone radio, showing a toast and
     * returning at the first failure. Then it starts SetRingtoneService with the item, the
     * playlist folder and the sound type; SetRingtoneReceiver is registered for its RINGTONE_SET
     * and ERROR broadcasts.
     */
    private void setAsSound(int pos, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null)
        {
            if (playlist.isValidIndex(pos))
            {
                item = playlist.getItem(pos);
            }

            if (item != null)
            {
                if (item.kind.isStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are still allowed on devices without a phone
                // radio; only the ringtone is refused.
                if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
        startService(ringtoneIntent);
    }

    /**
     * Gives the localized name used in the failure toasts of setAsSound; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String soundTypeName(int type)
    {
        String soundTypeName = "";

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                soundTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                soundTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                soundTypeName = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundTypeName;
    }

    /**
     * PHONE_TYPE_NONE means the device has no voice radio; with no TelephonyManager available the
     * answer is true, so the ringtone option stays offered.
     */
    private boolean hasCellularService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int type = telephonyManager.getPhoneType();

            return type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192196_activity_title);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    // Fixed feature switches of this player screen
    private static boolean isSeekingEnabled()
    {
        return false;
    }

    private static boolean hasTimeDisplay()
    {
        return true;
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    private static boolean isCachingEnabled()
    {
        return false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position goes
     * to playTrack.
     */
    @Override
    public final void onTrackSelected(int pos)
    {
        if (pos >= 0)
        {
            playTrack(pos);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the menu only for a valid row of an existing playlist, so an invalid position gives
     * an empty menu. Every item uses the row position as its id; the track-info entry needs a
     * non-null item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                final AudioItem item = playlist.getItem(position);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasCellularService())
                {
                    menu.add(CONTEXT_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed)
                {
                    menu.add(CONTEXT_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed)
                {
                    menu.add(CONTEXT_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed)
                {
                    menu.add(CONTEXT_SHARE_MEDIA, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Class names of the possible parent screens, read from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Creates the adapter on the first call, with this activity as tap and context-menu listener,
     * and afterwards only swaps the playlist into it. It then scrolls to the row saved by
     * savePlaybackPosition, defaulting to 0, and serves a pending playback start.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192196));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                int listIndex = settings.getInt(PREF_LIST_INDEX, 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Starts track 0 when the service is stopped, or paused on another playlist; playing,
            // or paused on this playlist, leaves playback alone. The pending flag is cleared
            // either way once both playlist and service exist.
            if (startPlaybackPending && playlist != null && audioService != null)
            {
                boolean thisIsCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !thisIsCurrentPlaylist))
                {
                    playTrack(0);
                }

                startPlaybackPending = false;
            }
        }
    }

    /**
     * Shuffle mode with this precedence: this screen's playlist, then the service's current mode,
     * then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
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
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, using commit so the write is done on return; it runs
     * from onPause and before a manual refresh.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist cursor to the row, then, only if the adapter has an item there and the
     * service is known, hands the playlist to the service and starts its play action with the row
     * as TRACK_INDEX. Without a service only the cursor moves.
     */
    private void playTrack(int currentTrack)
    {
        AudioItem audioItem = null;

        if (playlist != null)
        {
            playlist.setCurrentIndex(currentTrack);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            audioItem = adapter.getItem(currentTrack);
        }

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", currentTrack);

            startService(playIntent);

            // Clearing the cached title view makes the next updatePlaybackUi write the new
            // now-playing text.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind and onServiceConnected runs
            // updatePlaybackUi; serviceStarting keeps onStart from binding a second time
            // meanwhile.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Refreshes controls only while the service holds this screen's playlist. The title is
     * rewritten only if trackTitleView is null; the time shows the service position, or 0:00 for
     * -1 or no track. While playing it restarts the one-second positionUpdater, removing any
     * queued copy first so only one chain runs.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows pause and hides play only when the service plays this screen's playlist. Example: the
     * service plays another playlist, so isPlaying is true but this check is false and the play
     * button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingThisPlaylist)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingThisPlaylist)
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
     * statusText is stored before the view lookup so the text survives in saved state even when
     * the view is absent.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * True when the service's playlist matches this screen's, whatever the playback state; callers
     * that care about playing check isPlaying themselves.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlaying = false;

        if (audioService != null && playlist != null)
        {
            if (playlist.matches(audioService.getPlaylist()))
            {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

    /**
     * Item id -1 means no track and goes to super. Any other id is a row position and the group id
     * picks the action; handled is true for every known group even when a precondition stops it,
     * and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
            case -1:
            {
                //no track selected
                handled = super.onContextItemSelected(item);
                break;
            }
            default:
            {
                handled = true;

                switch (item.getGroupId())
                {
                    // Only records the item and opens the progress dialog; the fetch itself starts
                    // in onPrepareDialog, which runs before the dialog shows.
                    case CONTEXT_TRACK_INFO:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);

                            if (audioItem != null)
                            {
                                audioItem.kind.isStream();

                                pendingTrackInfoItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                        break;
                    }
                    // Writable settings go straight to the storage permission; otherwise the
                    // write-settings screen comes first and its result resumes the flow. The
                    // notification and alarm cases below follow the same two steps.
                    case CONTEXT_SET_RINGTONE:
                    {
                        if (ringtoneAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestStorageAccess(PERMISSION_REQUEST_SET_RINGTONE, id);
                            }
                            else
                            {
                                requestWriteSettingsAccess(PERMISSION_REQUEST_SET_RINGTONE, id);
                            }
                        }
                        break;
                    }
                    case CONTEXT_SET_NOTIFICATION:
                    {
                        if (notificationAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestStorageAccess(PERMISSION_REQUEST_SET_NOTIFICATION, id);
                            }
                            else
                            {
                                requestWriteSettingsAccess(PERMISSION_REQUEST_SET_NOTIFICATION, id);
                            }
                        }
                        break;
                    }
                    case CONTEXT_SET_ALARM:
                    {
                        if (alarmAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestStorageAccess(PERMISSION_REQUEST_SET_ALARM, id);
                            }
                            else
                            {
                                requestWriteSettingsAccess(PERMISSION_REQUEST_SET_ALARM, id);
                            }
                        }
                        break;
                    }
                    // Shares plain text about the selected row through ACTION_SEND; with sharing
                    // disabled nothing happens, and a missing playlist or item shows a toast
                    // instead of sending.
                    case CONTEXT_SHARE_MEDIA:
                    {
                        Intent sendIntent = null;

                        if (shareAllowed)
                        {
                            if (playlist != null)
                            {
                                final AudioItem selectedItem = playlist.getItem(id);
                                if (selectedItem != null)
                                {
                                    String nowPlaying = buildNowPlayingText(selectedItem);

                                    if (nowPlaying.length() == 0)
                                    {
                                        //not playing; share generic message
                                        nowPlaying = getString(R.string.listening_to, StationInfo.getName(this, defaultStationColor));
                                    }

                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                        break;
                    }
                    // Only downloadable, non-stream items are cached. A bound cache service gets
                    // the request directly with true as the last argument; otherwise
                    // AudioCacheService is started with the DOWNLOAD action and the AUTOPLAY extra
                    // true.
                    case CONTEXT_CACHE_MEDIA:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                boolean canCacheItem = false;

                                if (audioItem.isDownloadable())
                                {
                                    if (!audioItem.kind.isStream())
                                    {
                                        canCacheItem = true;
                                    }
                                }

                                if (canCacheItem)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.requestDownload(audioItem.uri, false, true);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);

                                        startService(cacheIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; without it this action does
                    // nothing.
                    case CONTEXT_CANCEL_DOWNLOAD:
                    {
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }

                        break;
                    }
                    // Same as caching above, but with false both as the direct call's last
                    // argument and in the AUTOPLAY extra.
                    case CONTEXT_CACHE_MEDIA_NO_PLAY:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                boolean canCacheItem = false;

                                if (audioItem.isDownloadable())
                                {
                                    if (!audioItem.kind.isStream())
                                    {
                                        canCacheItem = true;
                                    }
                                }

                                if (canCacheItem)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.requestDownload(audioItem.uri, false, false);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);

                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached file directly when bound, otherwise through a DELETE
                    // intent to AudioCacheService.
                    case CONTEXT_DELETE_CACHED:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                }
                                else
                                {
                                    Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);

                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    }
                    case CONTEXT_PLAY_TRACK:
                    {
                        playTrack(id);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case CONTEXT_PAUSE_TRACK:
                    {
                        playTrack(id);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; both send their action as a start intent.
                    case CONTEXT_MEDIA_PAUSE:
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                            if (isCurrentPlaylist && playlist.isCurrent(id))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    }
                    case CONTEXT_MEDIA_STOP:
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                            if (isCurrentPlaylist && playlist.isCurrent(id))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    }
                    // For the service's current track the player is reset and, when bound, the
                    // cache progress set to 0; for any other row only the cache progress is reset,
                    // which needs the bound cache service. The list is redrawn only when something
                    // changed.
                    case CONTEXT_RESET_PROGRESS:
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean needUiRefresh = false;
                            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                            if (isCurrentPlaylist && playlist.isCurrent(id))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();

                                if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                }

                                needUiRefresh = true;
                            }
                            else
                            {
                                if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                    needUiRefresh = true;
                                }
                            }

                            if (needUiRefresh)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            }
        }

        return handled;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds AudioService with the START action unless already bound or binding, then registers the
     * state, ringtone and playlist receivers, each only if not registered, since onStop
     * unregisters and nulls all three. The closing updatePlaybackUi does nothing until the service
     * is connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode is reread on every start, so a changed preference applies when the
        // screen returns.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent startIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Only expandable playlists react: a stored EXPANDED status triggers a fresh expansion, SAVED
     * a load with a one-day maximum age, and any other status nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio192196_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist before the SAVE
     * intent starts, under the same file name the load and expand intents use.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.action.SAVE", null, Radio192196.this, Radio192196_PlaylistManager.class);
        saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192196_playlist.json");
        Radio192196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Records the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache task, unbinds, unregisters all three receivers, and stops the time updates and blink.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio192196_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            // serviceStarting is reset too, so a bind still in flight does not block the next
            // onStart.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(positionUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(positionUpdater);
        }
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        // Forgetting these views makes the next updatePlaybackUi rewrite the title and keeps
        // positionUpdater off the seek bar until a Stopped broadcast finds it again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and drops any deferred request to show it.
        hideRefreshAction();
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves dialog, status and refresh state for onCreate to restore. The pending item is written
     * only when present and the scroll offset only while the info dialog shows; otherwise onCreate
     * reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Legacy managed dialogs: each id is created once and reused, with onPrepareDialog run before
     * every show. The info dialog clears showingTrackInfo on OK or cancel; the progress dialog's
     * cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(Radio192196.this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog getTrackInfoDlg = new ProgressDialog(Radio192196.this);
                dialog = getTrackInfoDlg;
                getTrackInfoDlg.setMessage(getString(R.string.getting_track_info));
                getTrackInfoDlg.setIndeterminate(true);
                getTrackInfoDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Acts only while a task runs, clearing task and pending item and removing
                        // the dialog so its next show builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields and hides the heading,
     * rule and text of any empty one; for the progress dialog, starts the fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to its content, so scrolling at once
                            // could stop short.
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Streams query stream info only when their URL differs from lastBadHtml and otherwise
            // show an empty result at once; files use an asset task for bundled assets and a
            // remote task for the rest.
            AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null)
            {
                if (audioItem.kind.isStream())
                {
                    // Example: lastBadHtml null and a non-null URL give true, so the stream task
                    // runs; a URL equal to lastBadHtml skips it.
                    if (isLastBadChanged(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = audioItem;
                    FileInfoCallback callback = new FileInfoCallback(this, audioItem);

                    if (audioItem.isLocalAsset())
                    {
                        //local file
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try
                        {
                            String uri = audioItem.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, task and pending item are dropped
                            // and the error handler is posted to run after dialog preparation
                            // rather than inside it.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoErrorHandler(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        //remote file
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                // With no item to describe, a handler reporting the missing track is posted.
                if (handler != null)
                {
                    handler.post(new NoTrackHandler(this));
                }
            }
        }
    }

    /**
     * Pins the share item with its icon when shareInActionBar is set, otherwise removes it; keeps
     * the refresh item only when needRefreshAction is set and shows the spinner if a request was
     * deferred. Dropping the refresh item also nulls refreshMenuItem, so later spinner requests
     * are deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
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
     * True only for a non-null URL that differs from lastBadHtml; a null URL always gives false.
     */
    private boolean isLastBadChanged(String currentUrl)
    {
        boolean isLastBad7Changed = false;

        if (currentUrl != null && !currentUrl.equals(lastBadHtml))
        {
            isLastBad7Changed = true;
        }

        return isLastBad7Changed;
    }

    /**
     * Play, pause and stop need a connected service and send start intents; play hands over this
     * playlist and its current index, or 0 without a playlist. Previous and next go to the service
     * when it holds this playlist; otherwise they move the playlist cursor locally and redraw the
     * list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            if (v.getId() == R.id.play)
            {
                if (audioService != null)
                {
                    //set up service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (v.getId() == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (v.getId() == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (v.getId() == R.id.prev)
            {
                // isPlayingThisPlaylist being true implies audioService is non-null, so the
                // service is used here without its own check.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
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
            }
            else if (v.getId() == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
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
            }
            else if (v.getId() == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (v.getId() == R.id.indicator_repeat)
            {
                // A missing playlist or repeat mode counts as OFF; each tap cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeat)
                {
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

    /**
     * Applies the mode to the service and this playlist, stores its enum name under REPEAT_MODE in
     * the SETTINGS_NAME file, and shows message only when non-empty, so menu calls passing null
     * stay silent.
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

        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which may be the same
     * object once onServiceConnected adopted it, then stores the enum name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        // From here on the local variable shadows the field and refers to the service's playlist.
        Playlist playlist = null;

        if (audioService != null)
        {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Items this method leaves unhandled, including the shuffle entries and the repeat entries
     * without a playlist, are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String nowPlaying = "";

                // With a service track, shares the now-playing text unless it equals no_track,
                // then appends the item URI when showsUri allows. Example: text "Song" with the
                // URI shown gives the listening_to text for "Song", a space, then the URI.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.showsUri())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.uri;
                    }
                }
                else
                {
                    // Without a service track, the playlist's current row is described instead, if
                    // one is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        final AudioItem selectedItem = playlist.getCurrentItem();

                        nowPlaying = buildNowPlayingText(selectedItem);
                    }
                }

                if (nowPlaying.length() == 0)
                {
                    //not playing; share generic message
                    nowPlaying = getString(R.string.listening_to, StationInfo.getName(this, defaultStationColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Saving first keeps the scroll position that refreshPlaylistView restores when
                // the expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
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
            // This item only reports that there is no current track to go to.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean handled = false;

        handled = handled || super.onPrepareOptionsMenu(menu);

        return handled;
    }

    /**
     * Asks the manager to load the saved playlist file with a maximum acceptable age;
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts,
     * expanding on the latter.
     */
    private void loadPlaylistWithMaxAge(long milliseconds)
    {
        Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.action.LOAD", null, Radio192196.this, Radio192196_PlaylistManager.class);
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192196_playlist.json");
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with a settings-only playlist through setCurrentPlaylist, sends the ids of
     * the four resource arrays with SAVE_AFTER_EXPANDING set, and shows the refresh spinner until
     * the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192196_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192196/radio_playlist_687175_236164_192196";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // getShuffleMode still reads the current playlist or service here, so the expanded
        // playlist keeps the shuffle choice in effect.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio192196_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192196_track_files);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192196_track_titles);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192196_track_descriptions);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192196_track_types);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192196_playlist.json");
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null)
            {
                Playlist.prepare();

                // At the receiver call sites the field already holds newPlaylist, so this asks
                // whether the service holds a different object; if so it must match newPlaylist or
                // the service is left untouched.
                if (!activePlaylist.isSameObject(playlist))
                {
                    if (!activePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    int index = activePlaylist.getCurrentIndex();

                    // The old index is kept only if it still points at the service's current item;
                    // otherwise that item is searched in the new playlist by identity, then by
                    // URI. Example: old index 2 names another track and the item sits at 5 in the
                    // new list, so 5 is selected; not found gives -1, leaving the index unchanged.
                    if (index == -1 || !AudioItem.sameTrack(activePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state so it reports the same state
                // as the service.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this screen's
     * playlist; broadcasts during any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
                {
                    String audioState = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state string, so the STATE extra
                    // must name a PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(audioState))
                    {
                        // Preparing shows pause early, stops the blink with the time visible, and
                        // resets seek bar and time to zero.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing:
                        {
                            isSeekingEnabled();
                            hasTimeDisplay();
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }
                        // Stopped finds the seek bar, zeroes position and time, shows play, and
                        // blanks the title unless it already shows the no_track text.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    setTrackTitle("");
                                }
                            }

                            break;
                        }
                        // Paused starts the blink; the other states stop it and force the time
                        // visible so it is not left hidden.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Every state change redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing SEEK_POSITION extra counts as position 0.
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        hasTimeDisplay();
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    showsNowPlayingText();
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped any other text is
                    // blanked unless the title already shows no_track; example: stopped, title
                    // "Song A", new text "Song B" gives an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Binding callbacks for AudioService, used by both onStart and playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceReference; a null result is allowed
            // for by the checks below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            hasTimeDisplay();
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles playlists: a non-empty service playlist matching this one replaces the
            // field, so both share one object with its index and state; an empty or absent one
            // receives this screen's playlist; a non-matching non-empty one is left in the
            // service.
            if (playlist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();

                if (activePlaylist != null && activePlaylist.size() != 0)
                {
                    if (playlist.matches(activePlaylist))
                    {
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }

                isCachingEnabled();

                // A pending start waits until here when the service connects after the playlist
                // was ready.
                if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service opens this screen's file, Radio192196_cache.dat;
     * disconnection clears the bound flag and the listener.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.openFile("Radio192196_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheListener = null;
            isCachingEnabled();
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();
        }
    }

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
    }

    /**
     * Applies playlist-manager results: a loaded or expanded playlist replaces the field, a
     * missing saved file triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds one matching the old field.
                boolean thisIsCurrentPlaylist = audioService != null
                    && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                // Repeat is always reset to OFF, while shuffle is read before replacement and so
                // carries over from the old playlist or the service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio192196_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is sent straight back to the manager to be saved.
                    savePlaylist();

                    if (thisIsCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekingEnabled();
                    hasTimeDisplay();
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }

                    isCachingEnabled();
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean thisIsCurrentPlaylist = audioService != null
                    && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio192196_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (thisIsCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingEnabled();
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing STATUS extra is ignored; an unknown name would make valueOf throw.
                PlaylistStatus status = null;

                String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the spinner by expanding the refresh item's action view; without the item the request
     * waits in progressStartPending for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always drops a deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * A result other than the instance TrackResult.empty() returns (compared by reference) adds
     * its song title below the item title plus status, listener and bitrate lines; otherwise only
     * the item title is used. Artist, album and year are always blank, so onPrepareDialog hides
     * those sections.
     */
    private void setTrackInfo(AudioItem audioItem, TrackResult trackResult)
    {
        if (trackResult != null && trackResult != TrackResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            if (trackResult.getSongTitle().length() > 0)
            {
                // Example: title "Radio A" and song "Song B" give "Radio A", two line separators,
                // then "Song B".
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            // A status of 0 reads as offline, any other value as online.
            trackInfoShoutcast = (trackResult.status != 0
                ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline)) + lineSeparator +
                getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, trackResult.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears task and pending item at once, then on the main thread removes the progress dialog,
     * fills the fields, resets the scroll to the top, marks the dialog as showing and shows it.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(audioItem, trackResult);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isLastBadChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ignores null or empty messages and creates the Toast lazily on first use.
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
     * Polls the service position once a second while it plays, reposting itself on the seek bar
     * when present and otherwise on the time view; it stops rescheduling once the service is not
     * playing, and -1 shows 0:00.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
                else
                {
                    hasTimeDisplay();

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; state broadcasts start it on
     * Paused and stop it on other states, and onStop stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkOn)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);

                    }
                    blinkOn = !blinkOn;
                }
            }
        });

    /**
     * Reconciles cache records with the playlist on a background thread; owner must be set before
     * execute, and each row first checks isCancelled so the cancel in onStop ends the loop early.
     */
    final class TrackCacheTask extends AsyncTask<Object, Void, Boolean>
    {
        Radio192196 owner;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean needListRefresh = false;

            if (owner.playlist != null && owner.cacheService != null)
            {
                // With cautious set, a record marked downloaded keeps that mark only if a file
                // exists at the cache service's path for its URI.
                final boolean cautious = CacheSettings.isCacheEnabled();
                final boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    boolean thisIsCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());

                    // Outside the service's playlist, AudioItem.empty() is used as the current
                    // item for the comparisons below.
                    AudioItem currentAudioItem = (thisIsCurrentPlaylist)
                        ? owner.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String itemUri = audioItem.uri;
                            boolean itemIsCurrentTrack = audioItem.isSameAs(currentAudioItem);

                            if (owner.cacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded)
                                {
                                    boolean validDownloadedFile = false;
                                    if (cautious)
                                    {
                                        if (owner.cacheService != null && itemUri != null && itemUri.length() > 0)
                                        {
                                            File cacheFile = new File(owner.cacheService.getPath(itemUri));
                                            validDownloadedFile = cacheFile.exists();
                                        }
                                    }

                                    if (!validDownloadedFile)
                                    {
                                        owner.cacheService.setDownloaded(itemUri, false);
                                        needListRefresh = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads resume only when auto-download is on and the
                                // item is downloadable and not a stream; rows still marked playing
                                // or streaming that are not the current track become STOPPED.
                                if (resumeDownloads && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable())
                                    {
                                        if (!audioItem.kind.isStream())
                                        {
                                            owner.cacheService.requestDownload(audioItem.uri, false, false);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!thisIsCurrentPlaylist || !itemIsCurrentTrack)
                                    {
                                        owner.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        needListRefresh = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (thisIsCurrentPlaylist && itemIsCurrentTrack)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        needListRefresh = true;
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        needListRefresh = true;
                                    }

                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    needListRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded marks are checked.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String itemUri = audioItem.uri;
                            if (owner.cacheService.hasItem(itemUri))
                            {
                                CacheItem item = owner.cacheService.getItem(itemUri);
                                if (item.downloaded)
                                {
                                    boolean validDownloadedFile = false;
                                    if (cautious)
                                    {
                                        if (owner.cacheService != null && itemUri != null && itemUri.length() > 0)
                                        {
                                            File cacheFile = new File(owner.cacheService.getPath(itemUri));
                                            validDownloadedFile = cacheFile.exists();
                                        }
                                    }

                                    if (!validDownloadedFile)
                                    {
                                        owner.cacheService.setDownloaded(itemUri, false);
                                        needListRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                if (owner.cacheService != null)
                {
                }
            }

            return new Boolean(needListRefresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list once on the main thread when any record changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (!isCancelled() && result && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Formats an item for sharing: title, then album, artist and year in parentheses in that
     * order, comma-separated and skipping empty parts, then the URI if showsUri. Example: title
     * "Song", artist "Art", no album or year gives "Song (Art)". An empty title falls back to the
     * URI, and with neither an empty string goes into listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackTitle = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                trackTitle = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";

                    if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasArtist)
                        {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackTitle += artist;

                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (item.showsUri())
                {
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                trackTitle = item.uri;
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }
}
