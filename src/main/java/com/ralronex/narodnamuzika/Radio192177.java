/*
 * Runs a radio-style player screen: a RecyclerView of playlist rows, play/pause/stop controls and
 * a now-playing line, all driven by a bound AudioService and, where bound, an AudioCacheService.
 * The playlist is either built at once from resource arrays or, when expandable, requested from
 * Radio192177_PlaylistManager by LOAD/EXPAND/SAVE intents whose outcome returns as broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers; onStop
 * saves, unbinds and unregisters them, so the other handlers assume that window. Track info flows
 * from the context menu through the progress dialog, whose preparation starts a lookup task, to
 * the info dialog that renders the shared trackInfo fields.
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
 * The activity is its own click listener for the control buttons and is passed to PlaylistAdapter
 * as both track-click and context-menu listener, so taps and long-presses on rows arrive in
 * onTrackSelected and onCreateTrackContextMenu.
 */
public class Radio192177 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only when audioConnection connects and cleared in onDestroy; binding is asynchronous, so
     * every use checks for null first.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects; delete and download actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so no reconciliation runs while the screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheListener cacheState;
    /**
     * serviceBound is set once connected and serviceStarting as soon as a bind is requested;
     * onStart checks both so a bind already in flight is not requested twice, and onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;

    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * When true, the first point that has both a playlist and a bound service (refreshPlaylistView
     * or onServiceConnected) plays track 0 and clears it; onCreate resets it to false.
     */
    private boolean pendingTrackPlay;

    /**
     * Both start from a fixed colour value and are overwritten by applyColors, which onCreate
     * calls with -1 and onToolbarSwatchReady calls again.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;

    /**
     * -1 means the station is not resolved yet; onCreate fills it from StationInfo, and share text
     * falls back to that station's name when no track label can be built.
     */
    int defaultStationResId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view, so the views looked up below exist only after this
        // call.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192177_activity_title);

        // The player controls live in a ViewStub that is swapped for the radio_controls layout
        // here; it is hidden if inflation returns nothing.
        ViewStub controlView = (ViewStub)findViewById(R.id.music_controls);
        if (controlView != null) {
            controlView.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id declared in radio_controls instead of
            // taking the stub's id.
            controlView.setInflatedId(View.NO_ID);
            View v = controlView.inflate();
            if (v == null) controlView.setVisibility(View.GONE);
        }

        // Each button is looked up only if not already cached, the same lazy pattern
        // updatePlaybackButtons uses; a missing button simply gets no listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; fixed size is set because the list's own size
        // does not depend on how many rows the adapter holds.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (defaultStationResId == -1) defaultStationResId = StationInfo.getIndex(this);

        // Becomes true when a track-info lookup was in progress at the last save, which later
        // forces a fresh playlist load with maxAge 0.
        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys here must stay identical to the ones
        // written there, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status line is pushed back into the title view so the text survives
            // rotation even before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingTrackPlay = false;

        // While the manager is idle, an expandable playlist is requested asynchronously from the
        // saved JSON, and a fixed one is built synchronously from the four parallel resource
        // arrays.
        if (!Radio192177_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192177_track_types, R.array.Radio192177_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;
                // A track-info dialog depends on the current items, so the saved copy is refused
                // (age 0) whenever one is showing or being restored.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                else {
                    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; an older saved
                    // playlist is not used.
                    maxAge = 24 * 60 * 60 * 1000;
                }

                // The result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver, which replaces the playlist field.
                loadPlaylist(maxAge);
            }
            else {
                // On a fresh instance both playlist and audioService are still null here, so
                // getPlaylistOrder gives SEQUENTIAL for this build.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio192177/radio_playlist_687175_236164_192177";

                Playlist.PlaylistExpander expander = pe.withResources(this, R.array.Radio192177_track_files,
                    R.array.Radio192177_track_titles,
                    R.array.Radio192177_track_descriptions,
                    R.array.Radio192177_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();

                // Creates the adapter on first use and restores the saved scroll position.
                refreshPlaylistView();
            }
        }
        else {
            // A load or expand is already running, so no request is sent; the list will arrive by
            // broadcast. Only a fresh start recomputes the flags, while a recreation keeps the
            // restored ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192177_track_types, R.array.Radio192177_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the menu is not built yet, startRefreshSpin only sets refreshPending and
            // onCreateOptionsMenu starts the spinner later.
            if (Radio192177_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys then adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bdv = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bdv);

        // The current rotation is recorded in displayRotation when a default display is available.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyColors to take the text colour from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of activities this screen may treat as parents, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192177_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the saved playlist by calling the playlist manager service.
     *
     * @param maxAge The maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The manager loads the named JSON only if it is younger than maxAge milliseconds; on
        // failure it broadcasts PLAYLIST_NOT_LOADED, which triggers refreshPlaylistFromResources.
        Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.action.LOAD", null, this, Radio192177_PlaylistManager.class);
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192177_playlist.json");
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Refreshes the playlist from the resources, by calling the playlist manager service.
     */
    private void refreshPlaylistFromResources() {
        // The application context is used for the intent so the request does not hold this
        // activity.
        Intent expandIntent = new Intent("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192177_PlaylistManager.class);

        // A skeleton playlist with path, order and repeat mode is placed on the manager through
        // its static setPlaylist before the intent is sent; the resource ids in the extras tell
        // the manager where the items come from.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio192177/radio_playlist_687175_236164_192177";

        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistOrder();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.className = getClass().getName();
        Radio192177_PlaylistManager.setPlaylist(pe.build());

        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192177_track_files);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192177_track_titles);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192177_track_descriptions);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192177_track_types);

        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192177_playlist.json");
        // After expanding, the manager writes the same file LOAD reads, so the next start within a
        // day can load instead of expanding again.
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING
        // stops it.
        startRefreshSpin();
    }

    /**
     * Re-populates the playlist view with the playlist data
     * and scrolls to the saved list position.
     */
    private void refreshPlaylistView() {
        // Called before the list exists would otherwise throw; nothing is shown in that case.
        if (trackList == null) return;

        // The adapter is created once; later calls only swap its playlist so the RecyclerView
        // keeps its state.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192177));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restores the first fully visible row saved by savePlaybackState under "listIndex",
        // defaulting to the top.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // A pending request plays track 0 only when the service is stopped, or paused on a
        // different list; a paused service already on this list is left so it can resume where it
        // was.
        if (pendingTrackPlay && playlist != null && audioService != null) {
            boolean sameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }

            pendingTrackPlay = false;
        }
    }

    private boolean retainingInstance;

    private boolean playlistExpandable;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    private int displayRotation = -1;

    /**
     * Produces "radio_event": the lowercased "Radio" followed by "_event".
     */
    private static String getAnalyticsEventName() {
        StringBuilder trackingLabelBuilder = new StringBuilder();
        String radioModeText = "Radio";
        trackingLabelBuilder.append(radioModeText.toLowerCase());
        trackingLabelBuilder.append("_event");
        return trackingLabelBuilder.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar with its own icon when enabled and removed from the
        // menu otherwise.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; its reference lets the spin
        // methods expand and collapse its action view, and a spin requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpin();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class overload that takes the inflater and a flag, so inherited
        // menu entries are added after these.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one showWriteSettingsDialog uses; if the user granted write-settings, the
        // remembered request continues into setTrackAs, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setTrackAs(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true marks the item as handled here; anything left false is passed to the base class at
        // the end.
        boolean result = true;
        switch (item.getItemId()) {
            // Share text is picked in order: the service's now-playing text plus the item URI when
            // the item shows it, else a label for the playlist's current item, else the station
            // name. Example: now playing "Song A" with a shown URI gives the listening_to text for
            // "Song A", a space, then the URI.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not a real title, so it is never shared.
                    if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationInfo.getName(this, defaultStationResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                break;
            }
            // Stop is requested by sending the service its own stop action as an intent rather
            // than by a direct method call.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;
            case R.id.refresh:
                // The scroll position and playback state are stored before the list is rebuilt
                // from resources.
                savePlaybackState();
                refreshPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            // Shuffle items return false so the base class also sees them after the order is
            // changed.
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            // With a playlist the early break leaves result true; only a missing playlist reports
            // the item as unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }

                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }

                result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }

                result = false;
                break;
            // Only shows a message; no scrolling happens.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the local playlist, then persists its enum name under
     * REPEAT_MODE in the shared "AudioActivity" preferences with a synchronous commit; a toast
     * appears only for a non-empty message, so menu calls pass null and the indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * The local list and the service's list can be different objects, so both are updated; the
     * order is stored by enum name under PLAYLIST_MODE the same way repeat mode is.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = order;
        }

        SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The current list is handed to the manager statically before the SAVE intent so the save
     * writes this instance to the same JSON file LOAD reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.action.SAVE", null, this, Radio192177_PlaylistManager.class);
        saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192177_playlist.json");
        Radio192177_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here means the list position is kept even if the process is ended while in the
        // background.
        savePlaybackState();

        retainingInstance = false;
    }

    private void savePlaybackState() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example an empty list, and that is stored as 0. Nothing is written when the layout
        // manager is missing.
        int topVisibleIndex = 0;
        if (layoutManager != null) {
            topVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisibleIndex == -1) topVisibleIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisibleIndex);

                    if (playlist != null) {
                        // The playback state is stored by enum name next to the current index,
                        // which may be -1 when no track is current.
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the context-menu group that setTrackAs passed to requestPermissions,
        // so 1, 2 and 3 map to ringtone, notification and alarm; only the first grant result is
        // checked.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case CONTEXT_MENU_ALARM_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a later grant cannot replay an
        // old track.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ids for showDialog; onCreateDialog builds each once and onPrepareDialog refreshes it on
     * every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Text of the info dialog, written by applyTrackInfo or the file-info listener, kept across
     * recreation by onSaveInstanceState and rendered by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is in flight, and it is saved
     * so a recreated activity can tell.
     */
    AudioItem pendingInfoItem;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills its
                // children and onSaveInstanceState reads its scroll offset; both OK and cancel
                // mark the dialog as no longer showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog; cancelling it cancels the running lookup and
                // removes the dialog so its next show is built fresh.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
        }

        // Unknown ids are left to the base class.
        if (dialog != null) return dialog;

        return super.onCreateDialog(id);
    }

    /**
     * True while the info dialog is up; it changes which playlist age onCreate accepts.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose lookup returned nothing; isNewBadHtml compares against it so
     * that stream is not queried again, and it survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running would otherwise call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are added with the track index as item id and the action as group id, so both are
        // recovered here; an id of -1 goes straight to the base class.
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Setting a sound needs the feature flag, then the write-settings grant (asked
                // through a dialog when missing), then storage permission inside setTrackAs.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setTrackAs(CONTEXT_MENU_RINGTONE, id);
                        }
                        else {
                            showWriteSettingsDialog(CONTEXT_MENU_RINGTONE, id);
                        }
                    }

                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setTrackAs(CONTEXT_MENU_NOTIFICATION_SOUND, id);
                        }
                        else {
                            showWriteSettingsDialog(CONTEXT_MENU_NOTIFICATION_SOUND, id);
                        }
                    }

                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setTrackAs(CONTEXT_MENU_ALARM_SOUND, id);
                        }
                        else {
                            showWriteSettingsDialog(CONTEXT_MENU_ALARM_SOUND, id);
                        }
                    }

                    break;
                // The label is built for the chosen row, not the playing one; a missing playlist
                // or item shows an error toast and sends nothing.
                case CONTEXT_MENU_SHARE_TRACK:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null) {
                                String shareText = buildTrackLabel(item2);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationInfo.getName(this, defaultStationResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
                // Only remembers the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual lookup.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            item2.kind.isStream();
                            pendingInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                // Play and pause both route to playTrack for the chosen index.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_PAUSE:
                    playTrack(id);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;
                // Acts only when the service holds this same list and the chosen row is its
                // current track; the service's pause action intent is sent with autoplay turned
                // off first.
                case CONTEXT_MENU_RESUME:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrent(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }

                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrent(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }

                    break;
                // For the current track of the playing list the service rewinds and the cached
                // progress is zeroed; for any other row only the cached progress is zeroed, which
                // needs a bound cache. The list is redrawn only when something changed.
                case CONTEXT_MENU_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean updateMenu;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayback();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }

                            updateMenu = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            updateMenu = true;
                        }
                        else {
                            updateMenu = false;
                        }

                        if (updateMenu) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // With a bound cache the file is deleted directly; otherwise a DELETE intent
                // carries the URI in FROM_URI.
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            }
                            else {
                                String action = "com.ralronex.narodnamuzika.AudioCache.action.DELETE";
                                Intent intent2 = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                startService(intent2);
                            }
                        }
                    }

                    break;
                // Only downloadable, non-stream items are fetched; the last argument of
                // requestDownload and the AUTOPLAY extra both carry true so playback starts when
                // the file is ready.
                case CONTEXT_MENU_DOWNLOAD_AUTOPLAY: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item2.uri, false, true);
                            }
                            else {
                                String action = "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD";
                                Intent intent2 = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                intent2.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent2);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }
                // Same as the autoplay download but with autoplay false, so the file is only
                // stored.
                case CONTEXT_MENU_DOWNLOAD_ONLY: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item2.uri, false, false);
                            }
                            else {
                                String action = "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD";
                                Intent intent2 = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                intent2.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }

                    break;
                }
                // Cancelling needs a bound cache; there is no intent fallback, so nothing happens
                // while it is unbound.
                case CONTEXT_MENU_STOP_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }

                    break;
                }
                // Groups not listed here are left to the base class instead of being reported
                // handled.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indexes are ignored; any other tap plays that row.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Nothing is added for an invalid index. Every item uses trackIndex as its item id so
        // onContextItemSelected knows which row was pressed.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem menuItem = playlist.getItem(trackIndex);
            int titleId = R.string.audio_context_menu_title;
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);

                menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(titleId);
            }

            // The ringtone entry also needs a phone radio, matching the check
            // startSetRingtoneService makes later.
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context-menu group ids; 1, 2 and 3 also serve as permission request codes in setTrackAs and
     * onRequestPermissionsResult, so they must not collide with other codes this activity passes
     * on.
     */
    static final int CONTEXT_MENU_SHARE_TRACK = 4;
    static final int CONTEXT_MENU_RINGTONE = 1;
    static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    static final int CONTEXT_MENU_ALARM_SOUND = 3;
    static final int CONTEXT_MENU_TRACK_INFO = 6;
    static final int CONTEXT_MENU_DOWNLOAD_AUTOPLAY = 11;
    static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    static final int CONTEXT_MENU_PLAY = 14;
    static final int CONTEXT_MENU_PAUSE = 15;
    static final int CONTEXT_MENU_RESUME = 16;
    static final int CONTEXT_MENU_STOP = 17;
    static final int CONTEXT_MENU_RESTART = 18;
    static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Builds "title (artist, album, year)" with only the parts present, then appends the URI when
     * the item shows it. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". A blank title falls back to the URI alone, a null item to an empty label, and the
     * result is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = label + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text = text + year;
                    }

                    label = text + ")";
                }

                if (item.showsUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
                else {
                    label = "";
                }
            }
        }
        else {
            label = "";
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * The request is remembered first so the permission callback and the dialogs can continue or
     * cancel it. Without storage permission it asks, with a rationale dialog when Android suggests
     * one; with permission it starts the service at once and clears the pending request.
     */
    private void setTrackAs(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale
                (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Radio192177.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * -1 in both means no request is waiting; every path that finishes or refuses a request resets
     * them together.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult checks; cancel or back clears the pending request.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * by back goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) return;

        int id = view.getId();
        // The service is given this playlist before the play action; the extra carries the
        // playlist's current index, or 0 when there is no playlist, with the same player type 3
        // used elsewhere.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) index = playlist.getCurrentIndex();
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
                intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // isPlayingPlaylist guarantees a non-null service, so when the service holds this list
            // it moves tracks itself; otherwise only the local cursor moves and the rows are
            // redrawn.
            boolean playing = isPlayingPlaylist();
            if (playing) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else if (id == R.id.next) {
            boolean playing = isPlayingPlaylist();
            if (playing) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, showing a toast with the new state.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap then sets ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Only the three RingtoneManager types have labels; any other value throws, and callers here
     * pass only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * messages.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio for ringtones; only when all pass is SetRingtoneService started
     * with the item, folder and type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String ringtoneLabel = getRingtoneTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                if (audioItem.kind.isStream()) {
                    String ringtoneLabel = getRingtoneTypeLabel(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream, ringtoneLabel);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else {
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * A missing telephony service counts as having one; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasPhoneService = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhoneService;
    }

    /**
     * The request state is cleared at once, and the UI work is posted to the main handler so it
     * runs on the main thread even when called from a task callback.
     */
    private void showTrackInfoDialog(AudioItem item2, TrackResult result) {
        final AudioItem item4 = item2;
        final TrackResult result2 = result;
        trackInfoTask = null;
        pendingInfoItem = null;
        Handler handler = mainHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item4, result2);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item4.uri);
                }
            });
        }
    }

    /**
     * Result objects are compared with TrackResult.empty() by reference. With data the title gets
     * the song title after a blank line, and a five-line server block is built: online when status
     * is non-zero, listeners, peak, max and bitrate. Artist, album and year are blanked so those
     * sections hide.
     */
    private void applyTrackInfo(AudioItem item, TrackResult result) {
        if (result != null && result != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder().append(result.status != 0? getString(R.string.metadata_status_online): getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The same dialog instance is reused, so every section's heading, divider and text are set
        // visible or gone on each show; a non-empty value shows the section and an empty or null
        // one hides it.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, restoring the offset kept
                        // across rotation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingInfoItem;

            if (item != null) {
                // A stream whose last lookup returned nothing is not queried again; the info
                // dialog opens at once with an empty result.
                if (item.kind.isStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingInfoItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            public void onError(String html, int errorCode) {
                                // The progress dialog closes and a toast tells of the failure.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio192177.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            // A null or empty result records the URI as bad, so the next request
                            // for it skips the network.
                            public void onResult(TrackResult result) {
                                if (result == null || result == TrackResult.empty()) {
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfoDialog(item, result);
                            }
                        };

                        // Stored so the progress dialog's cancel listener and onDestroy can cancel
                        // it.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfoDialog(item, TrackResult.empty());
                    }
                }
                else {
                    pendingInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Dialog 3 is dismissed and the request cleared first, so a late
                            // error cannot touch the dialog about to open.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            trackInfoTitle = item.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            }
                            else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            stopRefreshSpin();
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Bundled assets are opened from the playlist folder: folder "music" and URI
                    // "a.mp3" open "music/a.mp3", while a null or empty folder uses the URI alone.
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String file = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Anything not bundled is looked up from its URI by RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // With no request to serve, for example after recreation, the progress dialog is
                // removed instead of being left open.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Null is never new; any other URI counts as new unless it equals the last stream that
     * returned nothing.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The local playlist's order wins, then the service's; with neither, SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            }
            else if (audioService != null) {
                order = audioService.getShuffleMode();
            }
            else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Mirrors the text last put into the title view; receivers compare it with the no_track text
     * to decide whether to blank it.
     */
    String statusText;
    /**
     * True when a spin was asked for before the refresh menu item existed.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when present, so its absence on restore means no lookup
        // was running.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * True when the bound service holds a list matching this screen's, whether or not audio is
     * currently playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Maps the URI to its cache path and checks the file exists; false when the cache is unbound
     * or the path is empty.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
     * A broadcast receiver to adjust the view to change in the playlist and playback status.
     * The intent filters are in onStart (i.e. registration) and onStop (deregistration).
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is working on this screen's playlist.
            boolean playingPlaylist = isPlayingPlaylist();

            if (playingPlaylist) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold an exact PlaybackState name, since valueOf accepts
                    // nothing else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, switches to the pause button, ends
                        // blinking and zeroes both seek bar and time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlaybackButtons(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");

                            break;
                        // Stopped resets the position and shows the play button; the title is
                        // blanked unless it already shows the no_track text.
                        case Stopped:
                            resetPosition();

                            updatePlaybackButtons(false);

                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        // Playing refreshes the title and time and restarts the one-second
                        // progress updates.
                        case Playing:
                            updateNowPlaying();

                            updatePlaybackButtons(true);

                            stopBlinking();

                            break;
                        // Paused shows the play button and makes the time blink.
                        case Paused:
                            updatePlaybackButtons(false);

                            startBlinking();

                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn on every state change so their play markers follow the
                    // service.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        boolean stopped = audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped;
                        if (stopped) {
                            String noTrack = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(noTrack)) {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            // The service instance is taken from the binder's serviceReference, then the UI is
            // brought up to date and blinking resumes if it is paused on this list.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // A service with no list gets this one without autoplay. A service already on a
            // matching list keeps its own instance, which this screen and its adapter adopt so
            // both share one current index and state. A non-matching list is left alone.
            if (playlist != null && audioService != null) {
                Playlist activeList = audioService.getPlaylist();
                if (activeList == null || activeList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.matches(activeList)) {
                        playlist = activeList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) adapter.setPlaylist(activeList);
                    }
                }

                // A play requested before the service connected starts now with track 0.
                if (pendingTrackPlay) {
                    playTrack(0);

                    pendingTrackPlay = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            // Once bound, the cache opens this screen's own data file.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            cacheService.openFile("Radio192177_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // The cache state is dropped with the connection.
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * The current index is set first, then the row is fetched from the adapter; nothing is sent
     * without an adapter row or a service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem audioItem = adapter == null? null: adapter.getItem(index);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);

            // updateNowPlaying rewrites the title only when this view is null, so clearing it
            // forces the new title to show.
            trackTitleView = null;

            // audioService can still be set after onStop or a disconnect cleared serviceBound, so
            // the same play intent is used to bind again.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Works only while the service holds this list. A position of -1 shows "0:00"; while playing,
     * older progress posts are removed and a new one is scheduled after 1000 ms so a single update
     * chain runs on this view.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action and player type 3; BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; onStop unregisters and nulls it so the next
        // onStart registers again.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the service's state right away when it was already bound.
        updateNowPlaying();
    }

    /**
     * Created when the activity is constructed, so it posts to the main thread.
     */
    private final Handler mainHandler = new Handler();
    private Toast toast = null;

    // Toggles the visibility of the current time text while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Flips on every tick, so the time text alternates visible and invisible.
     */
    private boolean blinkVisible = false;

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Always leaves the time visible after stopping, so a pause that ends mid-blink does not hide
     * it.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows "0:00".
     */
    private void resetPosition() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * The play button shows only when this list is not playing and the pause button only when it
     * is; the stop button is not touched.
     */
    private void updatePlaybackButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the service off the main thread and reports
     * whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object,Integer,Boolean> {
        Radio192177 owner;

        protected Boolean doInBackground(Object... parameters) {
            boolean result;

            // Nothing to reconcile without a playlist and a bound cache.
            if (owner.playlist == null || owner.cacheService == null) {
                result = false;
            }
            else {
                // A downloaded entry keeps that flag only when cache checking is on and the file
                // is present; with checking off every downloaded flag is cleared.
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean hasListChanges = false;

                if (owner.audioService != null) {
                    boolean playingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list an empty item is used, so no row
                    // matches.
                    AudioItem nowPlayingItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();

                    for (int index = 0; index < itemCount; ++index) {
                        // Cancellation is checked before each item so onStop can end the loop
                        // early.
                        if (isCancelled()) break;

                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            boolean isMatch = item.isSameAs(nowPlayingItem);
                            if (owner.cacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.cacheService.getItem(path);
                                if (cacheItem.downloaded && !(checkFiles && owner.isCachedFileAvailable(path))) {
                                    owner.cacheService.setDownloaded(path, false);

                                    hasListChanges = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on;
                                // PLAYING or STREAMING marks left on anything except the current
                                // track become STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        owner.cacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !isMatch) {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        hasListChanges = true;
                                    }
                                }
                            }

                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (playingPlaylist && isMatch) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        hasListChanges = true;
                                    }
                                    else {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        hasListChanges = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    hasListChanges = true;
                                }
                            }
                        }
                    }

                    result = hasListChanges;
                }
                else {
                    // Without a service only the downloaded flags are checked.
                    int itemCount = owner.playlist.size();

                    for (int index = 0; index < itemCount; ++index) {
                        if (isCancelled()) break;

                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            if (owner.cacheService.hasItem(path)
                                && owner.cacheService.getItem(path).downloaded
                                && !(checkFiles && owner.isCachedFileAvailable(path))) {
                                owner.cacheService.setDownloaded(path, false);

                                hasListChanges = true;
                            }
                        }
                    }

                    result = hasListChanges;
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only when something changed and the task was not cancelled.
         */
        protected void onPostExecute(Boolean hasChanges) {
            if (!isCancelled() && hasChanges && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved only while the manager is idle, so the save never runs
        // alongside a load or expand.
        if (playlistExpandable) {
            if (!Radio192177_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both bind flags are cleared so onStart binds again; audioService itself is kept.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTask != null) {
            blinkTask.stop();
        }

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // serviceMatched is taken before the field is replaced, against the old list; a
            // service with no list counts as a match. The loaded list gets repeat OFF and the
            // current order, is handed to the service, shown, saved again, and the UI is
            // refreshed.
            if ("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceMatched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentOrder = getPlaylistOrder();
                Playlist activeList = Radio192177_PlaylistManager.getPlaylist();
                if (activeList != null) {
                    playlist = activeList;

                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentOrder;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (serviceMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from resources.
                refreshPlaylistFromResources();
            }
            else if ("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but without saving or a UI refresh, and the spinner stops
                // even when the manager returned no list.
                boolean serviceMatched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentOrder = getPlaylistOrder();
                Playlist activeList = Radio192177_PlaylistManager.getPlaylist();
                if (activeList != null) {
                    playlist = activeList;

                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentOrder;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    if (serviceMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpin();
            }
            else if ("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; the STATUS extra must be an exact
                // PlaylistStatus name.
                String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Lets the service switch to a rebuilt list without losing its place. Example: the service
     * holds an earlier matching copy positioned at index 4 whose item is the playing one, so the
     * new list is set to 4. If that item differs, it is found in the new list by item, then by
     * URI.
     */
    private void attachPlaylistToService(Playlist newList) {
        if (audioService == null || newList == null) return;

        Playlist serviceList = audioService.getPlaylist();

        if (serviceList != null) {
            Playlist.prepare();
            // Callers assign the field before calling, so this compares against the new list
            // itself; a service on an unrelated, non-matching list keeps it.
            if (!serviceList.isSameObject(playlist)) {
                if (!serviceList.matches(newList)) return;

                int newIndex = serviceList.getCurrentIndex();
                if (newIndex == -1 || !AudioItem.sameTrack(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
                    AudioItem activeItem = audioService.getCurrentItem();
                    if (activeItem != null) {
                        newIndex = newList.indexOf(activeItem);
                        if (newIndex == -1) newIndex = newList.indexOfUri(activeItem.uri);
                    }
                    else {
                        newIndex = -1;
                    }
                }

                if (newList.isValidIndex(newIndex)) newList.setCurrentIndex(newIndex);
            }

            // The new list takes the service's playback state so rows show the right markers.
            newList.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newList);
        audioService.playerType = 3;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can be saved and shown
     * later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looked up once and reused; nothing happens when the layout has no time view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Re-posts itself every 1000 ms on the seek bar, or on the time view when there is no seek
     * bar, while the service is playing; the chain ends at the first run after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Without the menu item the request is only remembered, and onCreateOptionsMenu starts it when
     * the item exists.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * The pending flag is cleared too, so a spin that never started is not started later.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After returning, the manager's last status decides: EXPANDED re-expands from resources,
        // SAVED reloads with the one-day limit, and any other status leaves the list alone.
        if (playlistExpandable) {
            AdManager.refreshAds();

            PlaylistStatus status = Radio192177_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int activityColor) {
        // -1 means no swatch colour; otherwise the control strip takes it as background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout contentView = (LinearLayout) findViewById(R.id.music_controls);
            if (contentView != null) contentView.setBackgroundColor(toolbarColor);
        }

        applyColors(activityColor);
    }

    /**
     * -1 takes the text colour from the toolbar theme when one resolves; the tint is the theme's
     * accent colour with the text colour as fallback. Play, pause and stop icons and the title and
     * time text take the text colour.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
            }
        }
        else {
            textColor = color;
        }

        tintColor = textColor;
        int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleResId), textColor);
        }

        ImageView controlButton = (ImageView) findViewById(R.id.play);
        if (controlButton != null) controlButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        controlButton = (ImageView) findViewById(R.id.pause);
        if (controlButton != null) controlButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) trackTitleText.setTextColor(textColor);
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) timeText.setTextColor(textColor);
        controlButton = (ImageView) findViewById(R.id.stop);
        if (controlButton != null) controlButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * From API 23 the write-settings grant is checked at run time; older versions have no such
     * grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }
}
