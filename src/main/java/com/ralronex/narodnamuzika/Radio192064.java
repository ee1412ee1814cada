/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending intents to a bound AudioService while AudioServiceReceiver feeds state, position and
 * title broadcasts back into the controls. The playlist either comes straight from resource arrays
 * or, when expandable, is loaded, expanded and saved by Radio192064_PlaylistManager, which answers
 * through PlaylistManagerReceiver. The playlist field is shared state: the adapter, the service
 * and the manager are all kept pointing at it. onStart binds the service and registers the
 * receivers, and onStop undoes both. Context menu actions add track-info dialogs fed by async
 * lookups and a two-step permission flow for setting ringtones.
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
 * Acts as the click listener for the player buttons and as the adapter's track-selection and
 * context-menu listener. Every playback request goes through startService intents built from the
 * bound AudioService's action strings, so nothing plays until audioServiceConnection has delivered
 * the service.
 */
public class Radio192064 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Created in onCreate before any playlist is shown. refreshPlaylistView attaches or updates
     * the PlaylistAdapter on it, and playTrackAt and the receivers read the adapter back from it.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackPosition to record the first fully visible row and by
     * refreshPlaylistView to scroll back to that row, so list position survives leaving the
     * screen.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and cleared in onStop so a running cache pass cannot outlive the visible activity.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Replaced by the service's own instance when the two match on connection, and by the
     * manager's instance after a load or expand broadcast. Most playback decisions compare it
     * against audioService.getPlaylist() through isPlayingThisPlaylist.
     */
    private Playlist playlist;

    /**
     * -1 marks "not yet set"; onCreate fills it from StationInfo.getIndex, and it is only passed
     * on to StationInfo.getName to build the fallback share text.
     */
    int accentColor = -1;

    private CacheListener cacheSync;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the fixed key "material".
     */
    private static ParentChecker navHelper = new ParentChecker();

    private int toolbarColor;

    private static boolean autoplayEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Refreshed in every onStart from PodcastPreferences, so a change made elsewhere takes effect
     * on return to this screen.
     */
    private PlayerMode playerStyle = PlayerMode.STREAM;

    /**
     * Created once by showToast and then reused, so a new shuffle or repeat message replaces the
     * text of the visible toast instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarColors from the toolbar theme or the toolbar swatch; it tints the
     * play, pause and stop icons and the title and time texts.
     */
    private int defaultTextColor = 0xDFFFFFFF;
    /**
     * Derived in applyToolbarColors from the theme's accent, falling back to defaultTextColor when
     * the toolbar theme attribute does not resolve.
     */
    private int themedTextColor = 0xDFFFFFFF;

    private TextView trackTitleView;
    /**
     * Mirrors whatever setTrackTitle last shown, is saved under "StatusText" and restored in
     * onCreate, and is compared with the no_track string to decide whether a stopped player should
     * blank the title.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; onStop only
     * unbinds while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart and playTrackAt do not issue a second bind while the first
     * connection is still pending; onStop clears it with serviceBound.
     */
    private boolean serviceBindRequested = false;

    private AudioCacheService audioCacheService;
    /**
     * Flipped by cacheServiceConnection; audioCacheService itself is what the menu and cache code
     * actually test for null.
     */
    private boolean cacheServiceBound;

    /**
     * These four flags decide which context-menu entries are added and whether their selection is
     * acted on; as initialised, only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Means "start the refresh animation once the menu item exists". startRefreshAnimation sets it
     * when refreshMenuItem is still null, and onCreateOptionsMenu consumes it; it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;

    /**
     * When true, whichever comes first of onServiceConnected and refreshPlaylistView plays track 0
     * and clears it; onCreate resets it to false on every creation.
     */
    private boolean autoPlayPending;

    /**
     * True when the playlist must be built by Radio192064_PlaylistManager rather than straight
     * from resource arrays; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is only set where the playlist is expandable,
     * and otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Null until onCreateOptionsMenu runs, and null again when the refresh item is removed; the
     * animation helpers fall back to the refreshInProgress flag in that case.
     */
    private MenuItem refreshMenuItem;

    /**
     * Holds a ringtone request (type 1, 2 or 3 plus list position) across permission dialogs, the
     * system write-settings screen and the permission callback; -1 in either field means no
     * request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The item whose info is being looked up. It is set before showDialog(3) because
     * onPrepareDialog reads it to start the lookup, and it is saved as a parcelable so a recreated
     * activity can resume the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * every result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by StreamListener.onError for HTTP and no-status failures and saved under
     * "LastBad7Html"; onPrepareDialog compares a stream's uri with it and, when they are equal,
     * shows the dialog with an empty result instead of starting another lookup. volatile makes the
     * write visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK button and cancel
     * clear it, and it is saved so onCreate knows a dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Set true when the activity hands out a non-configuration instance and reset in every
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * The track-info fields below are the whole content of dialog 2: onPrepareDialog copies them
     * into the views, hides any section whose text is empty, and onSaveInstanceState keeps them so
     * a recreated dialog shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog(2) and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Flipped by every blink tick, so successive ticks alternate between showing and hiding the
     * time.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity; lookup callbacks post through it so dialog
     * changes run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Filled from the default display's rotation in onCreate.
     */
    private int lastRotation = -1;

    // toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // When currentTimeView is still null the tick does nothing and blinkOn does not
                // flip, so the first visible tick always starts from the same phase.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192064_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent navigation candidates come from the activity_000_classes string array rather than
        // being hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share line for one item. With a title, any non-empty artist, album and year are
     * joined by ", " inside parentheses: title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)". If showsUri() is true the uri follows after a space. Without a title the
     * uri alone is used, or an empty string. The result is always passed through the listening_to
     * format, also for a null item.
     */
    private String getListeningToText(AudioItem item) {
        String message = "";
        if (item != null) {
            message = item.title;

            if (message != null && message.length() > 0) {
                String performer = item.artist;
                String album = item.album;
                String year = item.year;

                boolean havePerformer = false;
                boolean haveAlbum = false;
                boolean haveYear = false;

                if (performer != null && performer.length() > 0) {
                    havePerformer = true;
                }
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }

                // Only the present parts are joined, so there is never a leading or doubled comma;
                // with only an album "Best" the suffix is " (Best)".
                if (havePerformer || haveAlbum || haveYear) {
                    message += " (";
                    if (havePerformer) {
                        message += performer;
                        if (haveAlbum) {
                            message += ", " + album;
                            if (haveYear) {
                                message += ", " + year;
                            }
                        } else if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveAlbum) {
                        message += album;
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveYear) {
                        message += year;
                    }
                    message += ")";
                }

                if (item.showsUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                // This branch does not consult showsUri(); an untitled item shows its uri whenever
                // one exists.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                } else {
                    message = "";
                }
            }
        }

        // Formatting happens even for an empty message, so callers get the listening_to text with
        // an empty argument rather than an empty string.
        message = getString(R.string.listening_to, message);
        return message;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row without a valid adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            String name = getEventName();
            final String itemName = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: { // set as ringtone
                    if (ringtoneAllowed) {
                        // Writing system settings is checked first: with it granted the
                        // storage-permission step runs, otherwise the user is sent to the system
                        // settings screen and the save resumes in onActivityResult.
                        if (canWriteSettings()) {
                            saveTrackWithPermission(1, position);
                        } else {
                            requestWriteSettingsThenSave(1, position);
                        }
                    }
                 }   break;
                case 2: { // set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, position);
                        } else {
                            requestWriteSettingsThenSave(2, position);
                        }
                    }
                }   break;
                case 3: { // set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, position);
                        } else {
                            requestWriteSettingsThenSave(3, position);
                        }
                    }
                }   break;
                case 4: { // share
                    if (shareAllowed) {
                        // shareIntent stays null on any lookup failure, so the toast is shown and
                        // no chooser opens.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String message = getListeningToText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }   break;

                // Only the item is recorded here; showing dialog 3 makes onPrepareDialog start the
                // actual lookup.
                case 6: { // show track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            boolean streamingItem = audioItem.kind.isStream();

                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }   break;

                // Streams are skipped. A bound cache service takes the request directly; otherwise
                // AudioCacheService is started with a DOWNLOAD intent carrying the uri and
                // AUTOPLAY true, so the download happens whether or not the service is bound.
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable()) {
                            boolean streamingItem = audioItem.kind.isStream();

                            if (!streamingItem) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                final String name = getEventName();
                                final String itemName = getActivityTitleForAnalytics();
                            }
                        }
                    }
                }   break;

                // Same path as download-and-play, but with autoplay false in both the direct call
                // and the intent.
                case 12: { // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable()) {
                            boolean streamingItem = audioItem.kind.isStream();

                            if (!streamingItem) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }   break;

                // Cancelling has no intent fallback, so it only works while the cache service is
                // bound.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }   break;

                case 14: { // play
                    playTrackAt(position);

                    final String name = getEventName();
                    final String itemName = getActivityTitleForAnalytics();
                }   break;

                case 15: { // play
                    playTrackAt(position);

                    final String name = getEventName();
                    final String itemName = getActivityTitleForAnalytics();
                }   break;

                // Pausing acts only when the service is playing this playlist and the chosen row
                // is its current track; auto-play is turned off before the pause intent is sent.
                case 16: { // pause
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = isPlayingThisPlaylist();
                        if (playingThisPlaylist && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }   break;

                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = isPlayingThisPlaylist();
                        if (playingThisPlaylist && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }   break;

                // For the current track of a playing playlist, playback is reset and its cached
                // progress set to 0; for any other row only the cached progress is zeroed, and
                // that needs the cache service. The list is redrawn only when one of these
                // happened.
                case 18: { // refresh
                    if (audioService != null && playlist != null) {
                        boolean restartService = false;
                        boolean playingThisPlaylist = isPlayingThisPlaylist();

                        if (playingThisPlaylist && playlist.isCurrent(position)) {
                            restartService = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            restartService = true;
                        }

                        if (restartService) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }   break;

                // Like the downloads, deleting falls back to a DELETE intent to AudioCacheService
                // when the service is not bound.
                case 19: { // delete local copy
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }   break;

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192064_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The null checks keep any button already found; the listeners are attached only to
        // buttons that exist in the layout.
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

        // The RecyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationInfo.getIndex(this);
        }

        boolean restoringTrackInfo;
        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open dialog both count as restoring track info, which changes
            // the age limit passed to loadPlaylist below.
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back before any service connection can supply a fresh one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from disk and arrives
        // later through PlaylistManagerReceiver; a fixed playlist is built synchronously from the
        // four resource arrays and shown at once.
        if (!Radio192064_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192064_track_types,
                    R.array.Radio192064_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a freshly started activity only accepts a saved playlist up to a day old
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192064/radio_playlist_687175_236164_192064";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio192064_track_files,
                        R.array.Radio192064_track_titles,
                        R.array.Radio192064_track_descriptions,
                        R.array.Radio192064_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy no second request is sent; its broadcast will deliver the
            // playlist. The flags are recomputed only for a fresh start, because a saved bundle
            // already carried them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192064_track_types, R.array.Radio192064_track_files);
            }
            // An expansion already running restarts the refresh animation, deferred through
            // refreshInProgress if the menu does not exist yet.
            if (Radio192064_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so the colours come from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a real colour.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // A refresh requested before the menu existed starts its animation here, once
        // refreshMenuItem is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        final boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        boolean baseHandled = false;

        switch (item.getItemId()) {
            case R.id.share: {
            // Share text comes from the service's now-playing text, ignoring the no_track
            // placeholder, plus the uri when the item shows it. Without a service track it comes
            // from the playlist's current item, and when nothing produced text it falls back to
            // the station name.
            String message = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }

                final AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.showsUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += playingItem.uri;
                }
            } else if (playlist != null) {
                int position = playlist.getCurrentIndex();

                if (position != -1) {
                    message = getListeningToText(playlist.getCurrentItem());
                }
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
            }   break;
            case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
            }   break;
            // The list position is saved first, because expansion replaces the playlist and
            // refreshPlaylistView scrolls back to the stored index.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();

                final String name = getEventName();
                final String itemName = getActivityTitleForAnalytics();
                handled = true;
            }   break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }   break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }   break;
            case R.id.repeat_mode_off: {
                // Repeat items are only consumed while a playlist exists; otherwise they go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }   break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }   break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }   break;
            // The repeat indicator steps on from the playlist's current repeat mode.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }   break;
       }

        if (!handled) {
            baseHandled = super.onOptionsItemSelected(item);
        }

        handled = handled || baseHandled;

        return handled;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so the
                    // TRACK_INDEX extra is read against the right list; without a playlist, index
                    // 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    String name = getEventName();
                    final String itemName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When isPlayingThisPlaylist() is true, audioService is known to be non-null.
                // Otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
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
            } else if (id == R.id.indicator_shuffle) {
                // toggle shuffle mode and show toast message
                final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                // Anything other than SEQUENTIAL counts as shuffling, so the toggle always lands
                // on one of the two modes.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // toggle repeat mode (off, single, all) and show toast message
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }   break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }   break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }   break;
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is only stored when a lookup is pending; onCreate then reads null and treats it
        // as no lookup.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio192064_PlaylistManager.readStatus(this);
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

        // Play mode is re-read on every start.
        playerStyle = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The START action and PLAYER_TYPE extra travel with the bind intent, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered here and unregistered in onStop, so broadcasts only reach the activity while
        // it is started.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save the list position and the player state
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio192064_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags reset together, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        // The progress updater may have been posted on either view, so it is removed from both.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clearing trackTitleView makes the next updatePlaybackUi set the title again, since it
        // only sets the title when this field is null, and forces a fresh view lookup.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * On connection the service reference is taken from the binder, the controls are refreshed and
     * the activity's playlist is reconciled with the service's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iServiceBinder) {
            ServiceBinder binder = (ServiceBinder) iServiceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // verify state and display properly
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // A service paused on this playlist gets the blinking time straight away, the
                    // same as a Paused broadcast would give.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            // verify that current playlist is the same as that held by the service
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A non-empty service playlist that matches is adopted as the shared instance so
                // the activity, adapter and service track the same current index. An empty or
                // missing one is replaced by the activity's playlist. A non-empty playlist that
                // does not match is left alone.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play waits for the service, because playTrackAt does nothing
                // without it.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When connected, the cache service opens this activity's own cache file,
     * "Radio192064_cache.dat".
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iServiceBinder) {
            ServiceBinder binder = (ServiceBinder) iServiceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.openFile("Radio192064_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSync = null;
        }
    };

    /**
     * Handles the manager's answers. Loaded and expanded playlists replace the activity's, are
     * handed to the service and shown. A failed load falls back to expanding from resources, and
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or its playlist matches the one about to be swapped out. Repeat is
                // forced to OFF, while shuffle is read from the old playlist so the new one keeps
                // it.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist currentPlaylist = Radio192064_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // immediately save the loaded playlist
                    savePlaylist();

                    // hang onto the loaded playlist in the player service now it's saved
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was stored, for example a saved copy older than the requested
                // age, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as after a load, but without an explicit save, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist currentPlaylist = Radio192064_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name for valueOf; only ERROR_EXPANDING
                // has an effect here.
                String statusAsString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusAsString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }   break;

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

            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns the service's broadcasts into control changes. Everything is ignored unless the
     * service is playing this activity's playlist, so another playlist's playback never touches
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }

            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateAsString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name, as valueOf does not accept other
                // text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
                switch (state) {
                    // Preparing shows the pause button and the new title, stops the blink with the
                    // time visible, and resets the seek bar and time to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }   break;
                    case Stopped: {
                        // onStop cleared seekBar, so it is looked up again before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears the title unless it is already the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }   break;
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }   break;
                    // Paused is the only state that starts the blinking time; every other state
                    // stops it with the time left visible.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }   break;
                    default:
                        break;
                }

                // Each state change redraws all rows so per-row play state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is shown with TimeFormatter whether or not the seek bar exists;
                    // only the seek bar update depends on it.
                    int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String nowPlayingText = TimeFormatter.format(position);
                    setCurrentTimeText(nowPlayingText);
                } else {
                    int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    String nowPlayingText = TimeFormatter.format(position);
                    setCurrentTimeText(nowPlayingText);
                }
            } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText;

                nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the service is stopped, a
                // non-placeholder title is blanked instead of replaced, which matches the Stopped
                // handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                // A service error replaces the track title with the error message, when one is
                // given.
                String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands one track to SetRingtoneService after checking, in order, for mounted external
     * storage, a playlist, a valid item, that the item is not a live stream, and telephony when
     * the type is ringtone. Each failed check ends in its own toast instead of the service call.
     */
    private void setTrackAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        // can't do it with a live stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The playlist folder goes along with the item, since the item's uri
                            // alone does not locate the file.
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
            }   break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
            }   break;
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
            }   break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return name;
    }

    /**
     * Looks the time view up lazily, because it lives in the inflated control bar and may be
     * missing from the layout.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        final String itemName = "Radio";
        final String name = itemName.toLowerCase() + "_event";
        return name;
    }

    /**
     * Makes the row current, then starts the service on it. The item is taken from the adapter, so
     * without an adapter or a service nothing plays. An unbound service is bound with the same
     * play intent and the controls update on connection; a bound one updates immediately.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // look up the item through the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi write the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                // we'll play and update the ui later
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the title in statusText even when the view is missing, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Refreshes the seek bar and time from the service and re-posts itself every 1000 ms while the
     * service is playing, so it stops on its own after a pause or stop. A position of -1 shows
     * 0:00. It posts on the seek bar when one exists, else on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String nowPlayingText = TimeFormatter.format(position);
                        setCurrentTimeText(nowPlayingText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // read updated values from audio service
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // read updated values from audio service
                    if (audioService.isPlaying()) {
                        // This branch assumes currentTimeView was found by the setCurrentTimeText
                        // call just above.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Writes the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state name and current index, into the activity's private preferences. commit()
     * writes synchronously, so the values are stored before onPause returns.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int sectionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (sectionIndex == -1) {
                sectionIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", sectionIndex);

                    // save the list index, the current track and the last known playing state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts an EXPAND request to the manager with the four resource array ids and the playlist
     * file name, asking it to save after expanding, and starts the refresh animation. First an
     * empty playlist with this activity's path, shuffle mode, repeat OFF and class name is set as
     * the manager's current playlist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192064_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192064/radio_playlist_687175_236164_192064";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Playlist emptyPlaylist = expander.build();
        Radio192064_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192064_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192064_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192064_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192064_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192064_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * With the menu item present the animation starts now and the pending flag is cleared;
     * otherwise the flag holds the request until onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Attaches the adapter on first use, otherwise swaps the playlist into the existing one, then
     * scrolls to the row saved by savePlaybackPosition. A pending auto-play starts track 0 when
     * the service is stopped, or when it is paused on another playlist; && binds tighter than ||
     * in that test.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio192064);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences previous = getPreferences(MODE_PRIVATE);
        if (previous != null) {
            int restoredIndex = previous.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoredIndex);
            }
        }

        if (autoPlayPending && playlist != null && audioService != null) {
            boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The manager saves its static current playlist, so that must be set before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.action.SAVE", null, this,
                Radio192064_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192064_playlist.json");

        Radio192064_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The age limit travels as MAX_AGE_MILLISECS; the answer arrives as a LOADED or NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent;

        intent = new Intent("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.action.LOAD", null, this,
                Radio192064_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192064_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    // hands the playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.prepare() runs before the comparison. When the service holds a different,
        // non-matching list, the method returns without handing over. When it holds a matching
        // list, the service's current item is located in the new list, first by item, then by uri,
        // and made current there; a service index of -1 or pointing at another item triggers that
        // search. The service's playback state is copied over in both cases.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Callers assign the new playlist to the playlist field first, so this usually
                // compares the service's list with newPlaylist itself.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // update current track position in new playlist
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        // current track in service is different. find that track
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(audioItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Clears the task and pending item at once, then does the dialog work through the handler. A
     * non-empty result adds the stream's song title after two line separators and builds the
     * status block: online when status is non-zero, then listeners, peak, max and bitrate, one per
     * line. An empty or null result shows only the item's title. Artist, album and year are always
     * blank for streams.
     */
    private void showTrackInfo(AudioItem audioItem, TrackResult trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (trackInfo != null && trackInfo != TrackResult.empty()) {
                        String eol = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            String archivedStreamTitle = trackInfo.getSongTitle();
                            trackInfoTitle = audioItem.title + eol + eol + archivedStreamTitle;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        String status;
                        if (trackInfo.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        String listeners = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        trackInfoShoutcast = status + eol + listeners + eol + peak + eol + max + eol + bitrate;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }   break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the item; with no
                // task running it leaves the dialog as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
            }   break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }   break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each section's heading, divider line and text are shown together only when its
                // text is non-empty, and all three are hidden otherwise; a missing title shows
                // track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the stored offset is applied after the new description
                                // has been laid out; scrolling earlier would be clamped to the old
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }   break;

            case 3: {
                final AudioItem pendingItem = pendingTrackInfoItem;

                // Streams are queried with StreamInfoTask unless their uri equals lastBadHtml,
                // local assets with AssetInfoTask on an opened file descriptor, and anything else
                // with RemoteInfoTask. Without a pending item a toast reports the failure.
                if (pendingItem != null) {
                    boolean streamingItem = pendingItem.kind.isStream();

                    if (streamingItem) {
                        if (isDifferentFromLastBadHtml(pendingItem.uri)) {
                            pendingTrackInfoItem = pendingItem;

                            StreamListener listener = new StreamListener(this, pendingItem);

                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(pendingItem.uri);
                        } else {
                            showTrackInfo(pendingItem, TrackResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = pendingItem;

                        final TrackInfoCallback trackInfoListener = new TrackInfoCallback(this, pendingItem);

                        if (pendingItem.isLocalAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = task;

                            try {
                                String assetPath = pendingItem.uri;

                                // A non-empty playlist folder is prefixed: folder "music" with uri
                                // "a.mp3" opens the asset "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // A failed open clears the lookup state and posts the fallback
                                // that shows the dialog with only the title and description.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                            trackInfoTask = task;

                            task.execute(pendingItem.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new NoItemRunnable(this));
                    }
                }
            }   break;
        }
    }

    /**
     * False for a null uri, so a missing uri never counts as different.
     */
    private boolean isDifferentFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the
     * service's path for it exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        Object customInstance = super.onRetainCustomNonConfigurationInstance();
        return customInstance;
    }

    /**
     * A swatch text colour of -1 means taking the text colour from the toolbar theme, keeping the
     * previous colour if the theme attribute does not resolve. Play, pause and stop are tinted
     * with SRC_IN so only their shapes take the colour, and the title and time texts get it as
     * text colour.
     */
    private void applyToolbarColors(int swatchTitleTextColor) {
        if (swatchTitleTextColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            defaultTextColor = swatchTitleTextColor;
        }

        themedTextColor = defaultTextColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    defaultTextColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(defaultTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTitleTextColor) {
        if (swatchBackgroundColor != -1) {
            toolbarColor = swatchBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTitleTextColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // if request is cancelled, the result array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, continue to save
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                // if request is cancelled, the result array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, continue to save
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                // if request is cancelled, the result array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, continue to save
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }   break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String messageText, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    // request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void saveTrackWithPermission(int ringtoneType, int position) {
        // Types 1, 2 and 3 match the context-menu group ids and the permission request codes.
        // Storage permission is checked here; when it is missing the save continues in
        // onRequestPermissionsResult or in the rationale dialog, and when present it runs at once
        // and the pending request is cleared.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String[] permissions;

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        permissions = new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };

                                        // pendingRingtoneType doubles as the request code so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Radio192064.this,
                                                permissions, pendingRingtoneType);
                                    }   break;

                                    // Listing default before BUTTON_NEGATIVE makes every button
                                    // except OK drop the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                    }   break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                // saving will continue when the permission callback is called
            }
        } else {
            switch (ringtoneType) {
                case 1: {
                    setTrackAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }   break;
                case 2: {
                    setTrackAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }   break;
                case 3: {
                    setTrackAsRingtone(position, RingtoneManager.TYPE_ALARM);
                }   break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request and asks the user to allow writing system settings. OK opens this
     * package's system settings page with request code 50, which onActivityResult uses to resume;
     * any other answer or a cancel drops the request.
     */
    private void requestWriteSettingsThenSave(final int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                Radio192064.this.startActivityForResult(intent, 50);
                            }   break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }   break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android M apps cannot be refused this, so the check is only made from M on.
     */
    private boolean canWriteSettings() {
        boolean canWritePermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWritePermission = false;
            }
        }

        return canWritePermission;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1) {
                        if (pendingTrackIndex != -1) {
                            saveTrackWithPermission(pendingRingtoneType, pendingTrackIndex);
                        }
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }   break;

            default: {
            }   break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // true unless the device reports no telephony
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The pause button shows only while playback is active on this playlist, and the play button
     * shows in every other case, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean streaming = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (streaming) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (streaming) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are ignored instead of flashing an empty toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Applies the mode to the activity's playlist and to the service's playlist, then stores its
     * name under "PLAYLIST_MODE" in the shared AudioActivity preferences; the toast appears only
     * when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Unlike shuffle, the service is updated through its own setRepeatMode; the mode name is
     * stored under "REPEAT_MODE" in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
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
     * False without a bound service or a playlist; otherwise it relies on Playlist.matches against
     * the service's current playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylist = false;
        if (audioService != null && playlist != null) {
            thisPlaylist = playlist.matches(audioService.getPlaylist());
        }
        return thisPlaylist;
    }

    /**
     * Does nothing unless the service plays this playlist. It shows the service's position (0:00
     * for -1 or no track) and restarts the one-second progress updater while playing. The title is
     * written only when the cached title view is null, which is why callers clear trackTitleView
     * before calling it.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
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
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        // Removing before posting keeps a single updater chain when this method
                        // runs several times.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // brings the cache state of the playlist's tracks in line with the player
    final class CacheUpdateTask extends AsyncTask {
        Radio192064 activity;

        /**
         * Walks the playlist until it ends or the task is cancelled. A downloaded flag is cleared
         * when caching is off or the file is missing, and queued non-stream downloadable items are
         * re-requested when auto-download is on. PLAYING or STREAMING marks on tracks that are not
         * current become STOPPED, and the current track gets PLAYING, STREAMING or PAUSED from the
         * service. Without a service only the downloaded flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // one, so isCurrent is decided against it rather than against the service's
                    // track.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(keepCachedFiles && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(keepCachedFiles && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The Boolean result lets onPostExecute skip redrawing when nothing changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // The track-info listeners and runnables the lookup above uses (moved in from the pieces
    // Radio192064$15 to $18).
    static final class StreamListener implements StreamInfoTask.ResultListener {

        /**
         * Stream lookup callbacks are routed into showTrackInfo, which posts its dialog work
         * through the activity's handler.
         */
        final Radio192064 radio;
        final AudioItem item;

        StreamListener(Radio192064 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult result) {
            radio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // HTTP and no-status failures record the failure message in lastBadHtml; every other
            // error code leaves it unchanged.
            switch (code) {
            case StreamInfoTask.ERROR_HTTP:
            case StreamInfoTask.ERROR_NO_STATUS:
                radio.lastBadHtml = message;
                break;
            default:
                break;
            }
            // Any failure closes the waiting dialog and tells the user.
            if (radio.handler != null) {
                radio.handler.post(new NoItemRunnable(radio));
            }
        }
    }

    /**
     * Fills the track-info fields from a file lookup and shows dialog 2 right away, without
     * posting through the handler.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        final Radio192064 radio;
        final AudioItem item;

        TrackInfoCallback(Radio192064 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is removed before the info dialog is shown, so the two never
            // appear at once.
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.trackInfoTitle = item.title;
            // A null result still opens the dialog, using the item's title and description with
            // blank artist, album and year.
            if (info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.pendingTrackInfoItem = null;
            radio.showDialog(2);
        }
    }

    /**
     * Posted when the asset's file descriptor cannot be opened, so the user still gets a dialog.
     */
    static final class AssetErrorRunnable implements Runnable {

        final Radio192064 radio;
        final AudioItem item;

        AssetErrorRunnable(Radio192064 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback that shows the dialog with only the item's title and description.
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.pendingTrackInfoItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /**
     * Posted when no item is pending and after any stream lookup error; it closes the progress
     * dialog and shows the unable_to_get_track_info toast.
     */
    static final class NoItemRunnable implements Runnable {

        final Radio192064 radio;

        NoItemRunnable(Radio192064 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
