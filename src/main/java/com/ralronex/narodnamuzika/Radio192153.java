/*
 * Drives a radio playlist screen: the playlist is either built from string-array resources or,
 * when those need expanding, obtained from Radio192153_PlaylistManager through start-service
 * requests and broadcasts. Tracks show in a RecyclerView, and playback runs in a bound
 * AudioService that takes commands as intents and reports state, position, title and errors
 * through broadcasts that keep buttons, title and elapsed time in step. Context actions fetch
 * track info, set a track as a system sound after settings and storage permission steps, share
 * text and manage cached downloads. onStart binds and registers receivers and onStop undoes both.
 * Dialog and permission state crosses callbacks in fields kept through saved instance state.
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
 * Implements View.OnClickListener for the control buttons wired in onCreate, plus the adapter's
 * track-click and context-menu callbacks; refreshTrackList passes this activity three times when
 * it creates the PlaylistAdapter.
 */
public class Radio192153 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Station index used to look up the station name for share text; -1 means not set yet, so
     * onCreate fills it from StationInfo.getIndex once per instance.
     */
    int themeColor = -1;
    /**
     * Bound playback service, read from the binder in onServiceConnected. It stays null until the
     * first connection and is set back to null only in onDestroy, so each command path checks it
     * and quietly does nothing while it is missing.
     */
    private AudioService audioService;

    /**
     * Body of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Texts shown by the track info dialog. showTrackInfo or the non-stream lookup listener fills
     * them, and they are written to and read back from the saved state so a recreated activity can
     * show the same dialog. Any null or empty one hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the wait dialog is fetching. The context menu sets it before showDialog,
     * onPrepareDialog starts the lookup from it, and it is cleared when a result arrives or the
     * wait dialog is cancelled. It is saved under GettingTrackInfo so a lookup in progress starts
     * again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Task started by the last lookup, whichever of StreamInfoTask, AssetInfoTask or
     * RemoteInfoTask it was; cancelling the wait dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the stream lookup's error callback and compared by isHtmlChanged against a stream
     * uri; volatile, so a write made on another thread is seen by the thread that next reads it.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTitleText. It is kept even when the title view is missing, so it can
     * be saved and put back in onCreate.
     */
    private String statusText;
    /**
     * True when the track resources need expanding by the playlist manager. In that case the
     * playlist arrives later through broadcasts, onStop saves it to the JSON file and onRestart
     * reloads or expands it; when false the playlist is built synchronously in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; onCreateOptionsMenu removes that item when this is false. Saved
     * and restored across recreation.
     */
    private boolean needRefresh;

    /**
     * Sound type and row that a permission flow is working on, carried across the confirm dialog,
     * the settings screen and the system permission prompt. -1 in both means nothing is pending,
     * and every exit path of the flow sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;

    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Guards against binding twice: onStart binds only when neither flag is set, playTrack sets
     * the request flag when it binds, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Playlist this screen shows. Broadcast handlers replace it with the manager's copy, and
     * onServiceConnected swaps in the service's own instance when the two match, so index changes
     * made by the service show in the list.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or list refresh starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean scrollToFirstOnConnect;

    /**
     * Each receiver is non-null exactly while registered, between onStart and onStop; the null
     * checks in onStart keep it from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Radio192153.PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True while the track info dialog is meant to be open; saved across recreation and cleared by
     * the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog; set to 0 for each newly fetched result.
     */
    int trackInfoScrollY;

    /**
     * Phase of the paused-time blink, flipped on each blinkTimer tick.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread's
     * looper; lookup callbacks use it to change dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Background pass that reconciles cache entries with the disk and with playback; onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set when refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu then expands the item. The flag is saved across recreation.
     */
    private boolean progressStartedWhenReady;
    /**
     * Bound cache service, set by cacheConnection. While it is null, download, queue and remove
     * actions fall back to start-service intents and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Flags gating context-menu entries. With these initial values only share, and track info for
     * rows with an item, are offered.
     */
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuEnabled = true;

    private CacheListener cacheNotifier;

    /**
     * Views looked up lazily on first use. onStop clears seekBar so the next lookup finds the
     * current view, and every use checks for null because the layout may lack a view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Interval in milliseconds between progress ticks while the service is playing.
     */
    private static final long UPDATE_PROGRESS_MILLISECS = 1000L;

    /**
     * Builds the share line for one item: the title, then artist, album and year in brackets, then
     * the uri when the item shows it. For title Song, artist Band, no album and year 1999 the text
     * is Song (Band, 1999). Without a title only the uri is used. The result always goes through
     * the listening_to format, even when the item text stays empty for a null item or one with
     * neither title nor uri.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlaying = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = title;
                // Brackets appear only when at least one of artist, album or year is present, and
                // their parts are joined with commas in that order, skipping the missing ones.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }
                // The uri is appended after a space, and showsUri is consulted only in this titled
                // branch.
                if (currentItem.showsUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Second step of the set-as-sound flow. It records the sound type and row, then asks for
     * WRITE_EXTERNAL_STORAGE, showing a rationale dialog first when the system says one is due;
     * when the permission is already held it sets the sound at once. The request code is the sound
     * type itself, so onRequestPermissionsResult can tell which sound the answer is for.
     */
    private void requestStoragePermission(int soundType, int position) {
        pendingPermissionRequest = soundType;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK goes on to the system prompt; its answer arrives in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio192153.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, and any other button, abandon the flow by clearing both
                                // pending values.
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing with back or an outside tap abandons the flow the same way.
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        soundType);
            }
        } else {
            // Already granted: each REQUEST_CODE value maps to the matching RingtoneManager type.
            // Any other code sets nothing, yet the pending values are still cleared.
            switch (soundType) {
                case REQUEST_CODE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the oldest acceptable age
     * in milliseconds. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand from resources instead. onCreate passes 0 when track info is being
     * restored and the 24-hour limit otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.action.LOAD", null,
                this, Radio192153_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192153_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows stream lookup results. The task and pending item are cleared at once on the calling
     * thread, while the dialog swap is posted to the handler so it runs on the UI thread whatever
     * thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    // A null result or the TrackResult.empty() result, compared with ==, leaves
                    // only the item's title and no status section.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title, the title section becomes the item title, a blank
                        // line, then the song: Radio X and Band - Song give Radio X, an empty
                        // line, then Band - Song.
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online; the listener counts and the
                        // bitrate follow, each on its own line.
                        trackInfoShoutcast = (result.status != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    // Stream results carry no tags, so artist, album and year are blanked and
                    // their sections hide; the scroll starts at the top for each new result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and must switch on which; the cancel listener covers back
     * or outside taps, which trigger neither button.
     */
    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(question)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when the caller reports playing and the service is on this
     * screen's playlist; in every other case play shows and pause hides. Buttons are looked up
     * once and cached, and a layout without them is tolerated.
     */
    private void updateControls(boolean playing) {
        boolean shouldPlay = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null url or one equal to lastBadHtml; onPrepareDialog skips the network lookup
     * on false and shows an empty result instead.
     */
    private boolean isHtmlChanged(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of the set-as-sound flow when the app may not write system settings. After OK,
     * the system settings screen for this package opens for a result, and onActivityResult
     * continues to requestStoragePermission with the saved sound type and row; cancel clears them.
     */
    private void requestSettingsPermission(int soundType, int position) {
        pendingPermissionRequest = soundType;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored, so callers may pass an optional message straight
     * through.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Colors used for the control icons and texts until applyToolbarColors replaces them.
     */
    private int textColor = 0xdfffffff;
    private int toolbarColor;
    private int accentColor = 0xdfffffff;

    /**
     * Recolors the controls to match the toolbar. -1 means no swatch color, so the text color
     * comes from the toolbar theme attribute when it resolves and otherwise keeps its previous
     * value; any other value is used directly. Icons are tinted with SRC_IN, which keeps their
     * shape and replaces their color, and the title and time texts get the same color.
     */
    private void applyToolbarColors(int swatchBodyTextColor) {
        if (swatchBodyTextColor == -1) {
            int res = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (res != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res));
            }
        } else {
            textColor = swatchBodyTextColor;
        }

        // The accent starts as the text color, which is also passed as the fallback when the theme
        // is asked for its accent.
        accentColor = textColor;
        int res = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (res != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, res), textColor);
        }

        ImageView playControl = (ImageView) findViewById(R.id.play);

        if (playControl != null) {
            playControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseControl = (ImageView) findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        ImageView stopControl = (ImageView) findViewById(R.id.stop);
        if (stopControl != null) {
            stopControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets up the screen, restores dialog and refresh state, and obtains the playlist. The
     * controls layout is inflated before the buttons are looked up, because they live inside it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192153_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();

            // If inflation yields no view, the stub area is hidden.
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when its items change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = StationInfo.getIndex(this);
        }

        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote, under the same keys. restoringTrackInfo is true
        // when a lookup was pending or the info dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back into the title view right away.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressStartedWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        scrollToFirstOnConnect = false;

        // When the manager is already loading or expanding, as after a recreation mid-load, no new
        // request is sent and this screen waits for the manager's broadcast.
        boolean loadingOrExpanding = Radio192153_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192153_track_types, R.array.Radio192153_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Max age is 24 hours normally and 0 when track info is open or being restored: a
                // fresh start passes 86400000, and a rotation with the info dialog up passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? CACHE_DURATION_MILLISECS : 0L);
            } else {
                // Resources need no expanding, so the playlist is built synchronously from the
                // four string arrays, with the path, automatic source, repeat off and this class
                // name, and the list is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192153/radio_playlist_687175_236164_192153";
                expander = expander.withResources(this, R.array.Radio192153_track_files,
                                               R.array.Radio192153_track_titles,
                                               R.array.Radio192153_track_descriptions,
                                               R.array.Radio192153_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // On a new instance neither playlist nor audioService is set yet, so
                // getPlaylistMode yields SEQUENTIAL here.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // On a first start while the manager is busy the flags are computed fresh; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192153_track_types, R.array.Radio192153_track_files);
                needRefresh = playlistExpandable;
            }
            // The menu may not exist yet, in which case showRefreshAction only records that
            // progress should show.
            if (Radio192153_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display's current rotation in the rotation field.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Label for a RingtoneManager type, used in toasts. Only the ringtone, notification and alarm
     * types are accepted; any other value throws IllegalArgumentException, so callers must map
     * request codes to types first.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Last step of the set-as-sound flow. Checks run in order: external storage mounted, playlist
     * present, row valid and item found, item not a live stream, and, for ringtones only, a phone
     * radio present or unknown. The first failing check shows a long toast; passing all of them
     * starts SetRingtoneService with the item, the playlist folder and the type, and its outcome
     * is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // A position that isValidIndex rejects leaves item null, which leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device; a ringtone
                        // needs isCellularOrUnknown to be true.
                        if (isCellularOrUnknown() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(service);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored; any other starts that row through playTrack.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its action constant as group id and
     * the row position as item id, which is how onContextItemSelected gets both back. Track info
     * appears only when the row has an item, and ringtone also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_MENU_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCellularOrUnknown()) {
                menu.add(TRACK_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(TRACK_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(TRACK_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(TRACK_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only the write-settings return is handled. Success is judged by canWriteSettings rather than
     * resultCode, and the flow goes on to the storage step only when both pending values are still
     * set; otherwise they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingTrackPosition);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts the current
     * index, or 0 without a playlist; pause and stop send the matching actions. Every branch needs
     * a bound service except shuffle and repeat, and prev and next when the service is not on this
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The same player type value 3 goes in the PLAYER_TYPE extra below and in the
                    // bind intent of onStart.
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int idx = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", idx);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, or there is none, only the local cursor
                // moves and the list redraws; no audio starts.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist the
                // mode counts as OFF, so the first tap picks ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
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
     * Runs the chosen long-press action on the row whose position is the item id. An id of -1 and
     * unknown groups go to the superclass. For sound entries the order is settings permission if
     * needed, then storage permission, then setAsSound, each step reached through a dialog or a
     * system callback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            case TRACK_MENU_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_RINGTONE, position);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_RINGTONE, position);
                    }
                }
                break;

            case TRACK_MENU_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case TRACK_MENU_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_ALARM_SOUND, position);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
                    }
                }
                break;

            // Shares the tapped row's text, which need not be the playing track; a missing
            // playlist or item shows a toast and sends nothing.
            case TRACK_MENU_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);

                        if (currentItem != null) {
                            String nowPlaying = buildNowPlayingText(currentItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                                       StationInfo.getName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only records the item and opens the wait dialog; onPrepareDialog starts the actual
            // lookup.
            case TRACK_MENU_GET_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        item1.kind.isStream();
                        pendingTrackInfoItem = item1;
                        showDialog(DIALOG_WAIT_TRACK_INFO);
                    }
                }
                break;
            }
            // Downloads only downloadable items that are not streams. A bound cache service gets
            // the request directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts the
            // service. The third argument here is true where the queue case passes false, matching
            // the AUTOPLAY extra of each fallback.
            case TRACK_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item1.uri, false, true);
                        } else {
                            Intent service = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                            service.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                            startService(service);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Same as download, but with AUTOPLAY false in the fallback, false as the third
            // argument, and no analytics calls.
            case TRACK_MENU_QUEUE: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item1.uri, false, false);
                        } else {
                            Intent service = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                            service.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case TRACK_MENU_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }
            // Play and rewind both start the row through playTrack.
            case TRACK_MENU_PLAY_TRACK: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case TRACK_MENU_REWIND: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service is on this playlist and the row is
            // playable, and they turn autoplay off before sending the action.
            case TRACK_MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isOurTrack = playlist.matches(audioService.getPlaylist()) &&
                                         playlist.isPlayable(position);
                    if (isOurTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case TRACK_MENU_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isOurTrack = playlist.matches(audioService.getPlaylist()) &&
                                         playlist.isPlayable(position);
                    if (isOurTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Clears a failed download. If the track belongs to the playing list, the player is
            // rewound as well. Progress goes back to 0 either way, so the row can retry.
            case TRACK_MENU_ERROR: {
                if (audioService != null && playlist != null) {
                    boolean isOurTrack = playlist.matches(audioService.getPlaylist()) &&
                                         playlist.isPlayable(position);
                    boolean queueChanged = false;
                    if (isOurTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        queueChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        queueChanged = true;
                    }
                    if (queueChanged) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy directly through the bound service, or through a DELETE
            // intent when it is not bound.
            case TRACK_MENU_REMOVE: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent service = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                            startService(service);
                        }
                    }
                }
                break;
            }
            default:
                // Unknown groups return the superclass result directly instead of going through
                // handled.
                return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

    /**
     * Context-menu group ids; the item id of each entry carries the row position.
     */
    private static final int TRACK_MENU_SET_RINGTONE = 1;
    private static final int TRACK_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int TRACK_MENU_SET_ALARM_SOUND = 3;
    private static final int TRACK_MENU_SHARE = 4;
    private static final int TRACK_MENU_GET_TRACK_INFO = 6;
    private static final int TRACK_MENU_DOWNLOAD = 11;
    private static final int TRACK_MENU_QUEUE = 12;
    private static final int TRACK_MENU_CANCEL = 13;
    private static final int TRACK_MENU_PLAY_TRACK = 14;
    private static final int TRACK_MENU_REWIND = 15;
    private static final int TRACK_MENU_PAUSE = 16;
    private static final int TRACK_MENU_STOP = 17;
    private static final int TRACK_MENU_ERROR = 18;
    private static final int TRACK_MENU_REMOVE = 19;

    private static final long CACHE_DURATION_MILLISECS = 86400000L; // 24 hours
    /**
     * Set true when the framework asks to retain state for a configuration change, and false again
     * in onPause.
     */
    private boolean retainingInstance;

    /**
     * Creates each managed dialog once; the framework reuses it, and onPrepareDialog refreshes it
     * before each showing. removeDialog drops an instance, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog supplies its own frame; the view
                // is kept for onPrepareDialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK and cancel both clear showingTrackInfo, so saved
                                            // state will not reopen the dialog.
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
            }
            case DIALOG_WAIT_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the running lookup with interruption and removes the
                // dialog; with no task recorded, the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the toolbar menu. Share is forced to show as an action with its icon when enabled.
     * The refresh item is kept and remembered only when needRefresh is set, and a progress request
     * made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartedWhenReady) {
                showRefreshAction();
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

        // Cancels any running lookup, forgets the pending item and drops the service reference;
        // unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar items; items not handled here, and the shuffle items after setting the mode,
     * also reach the superclass through the final expression.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // Share text prefers the service's now-playing text, skipped when it equals
                // no_track, plus the item's uri when it shows one, whatever playlist the service
                // is on. Without a service track it falls back to this playlist's current item,
                // and last to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                        !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                                           StationInfo.getName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                // Saves the list position first, then asks the manager to expand the resources
                // again, showing progress until its answer.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false, so the superclass also sees the item after the mode
                // changes.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single: {
                // Without a playlist the repeat items are passed to the superclass unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track: {
                // Always shows the no-current-track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state whenever the screen leaves the foreground.
        savePreferences();

        retainingInstance = false;
    }

    /**
     * Fills a managed dialog just before it shows. For track info, each section, made of heading,
     * divider line and text, shows only when its value is non-empty. For the wait dialog it starts
     * the lookup, so a pending item restored after recreation starts its lookup again when the
     * dialog reappears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO: {
            // Nothing is filled while showingTrackInfo is false or the body view is missing.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable so it runs after the
                        // new text is laid out; it is restored only when there is a description to
                        // scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }

        case DIALOG_WAIT_TRACK_INFO: {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Streams get live status from StreamInfoTask; other items get tags from the asset
                // file or the remote file.
                boolean canGetTrackInfo = item.kind.isStream();
                if (canGetTrackInfo) {
                    // isHtmlChanged false, for a null uri or one equal to lastBadHtml, skips the
                    // network and shows an empty result.
                    if (isHtmlChanged(item.uri)) {
                        pendingTrackInfoItem = item;

                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -3 and -1 keep the returned HTML, in lastBadHtml.
                                switch (code) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                                // The wait dialog closes and a toast tells that the lookup failed.
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
                                Toast.makeText(Radio192153.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        // Runs with the stream uri; onResult goes to showTrackInfo, and onError
                        // closes the wait dialog with a toast.
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    // Non-stream results fill artist, album and year from the tags, blank when
                    // info is null, then swap the wait dialog for the info dialog; unlike
                    // showTrackInfo, this listener changes dialogs directly rather than through
                    // the handler.
                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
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
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            // The asset path joins the playlist folder and the uri: folder music
                            // and uri a.mp3 give music/a.mp3, and a null or empty folder leaves
                            // a.mp3.
                            String folder = (playlist != null ? playlist.folder : null);
                            String path;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + url;
                            } else {
                                path = url;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which lands in the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On failure the task and item are cleared, and an empty result is
                            // shown through the handler after the current dialog call finishes.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAIT_TRACK_INFO);
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything that is not a local asset is read by RemoteInfoTask from its
                        // uri.
                        RemoteInfoTask task = new RemoteInfoTask(infoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the wait dialog is removed in a posted runnable, which
                // runs after the current showDialog call completes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean b = super.onPrepareOptionsMenu(menu);

        return b;
    }

    /**
     * Receives the storage permission answer. The request code is the sound type chosen in
     * requestStoragePermission, and a grant sets that sound on the pending row. An empty result
     * array, as when the request is interrupted, counts as denied. Pending values are cleared
     * afterwards in every case, the default case included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM_SOUND: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Acts only for expandable playlists: ads resume and the manager's saved status decides the
     * next step. EXPANDED expands again from resources, SAVED reloads the file with the 24-hour
     * limit, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio192153_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CACHE_DURATION_MILLISECS);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back, under the same keys. The dialog's scroll position
     * is read live from its scroll view while it shows, and the pending item is saved only when
     * one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartedWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Opens the screen's links to the services. Binding uses the START action with player type 3
     * and BIND_AUTO_CREATE, so the service is created if needed; the three receivers cover
     * playback, ringtone and playlist manager broadcasts, each with the default category. The UI
     * then refreshes from any service reference kept from before, since onStop does not clear it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reads the default play mode preference into playerMode.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved to the file first unless the manager is
     * already saving or expanding; then the cache pass is cancelled, the service is unbound and
     * all three receivers are unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean savingOrExpanding = Radio192153_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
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

        // Clearing trackTitleView makes the next updatePlaybackUi write the title again, since it
        // sets the title only while this is null.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears any pending request, so it does not reappear
        // on its own.
        hideRefreshAction();
    }

    /**
     * statusText is updated even when the view is missing, so the text survives in saved state.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * bodyTextColor -1 means no swatch; otherwise it becomes the controls' background. Text and
     * icon colors follow primaryTextColor, with -1 again meaning the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int primaryTextColor) {
        if (bodyTextColor != -1) {
            toolbarColor = bodyTextColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Selects and plays a row. The local index is set first, then the item is read from the
     * adapter. With both an item and a service, this playlist is handed over with autoplay off and
     * a play intent carries the index; without a service only the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);

            startService(intent);

            // Cleared so updatePlaybackUi looks the view up again and writes the new title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // When not yet bound, the play intent also serves as the bind intent, and
                // onServiceConnected refreshes the UI.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, which may be a
     * different object, and stores its name under PLAYLIST_MODE with commit, which writes
     * synchronously. A non-empty message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local field is set,
     * and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Request codes for the three sound types, used both for the permission prompt and to pick the
     * sound when its answer arrives.
     */
    static final int REQUEST_CODE_RINGTONE = 1;

    static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;

    static final int REQUEST_CODE_ALARM_SOUND = 3;

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from resources. A skeleton playlist with path,
     * source, modes and class name goes into the manager's shared slot, and the four array
     * resource ids travel as extras with SAVE_AFTER_EXPANDING set. Progress shows until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192153_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192153/radio_playlist_687175_236164_192153";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        // The skeleton is put in place before the service is started, so it is already there when
        // the request is handled.
        Radio192153_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192153_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192153_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192153_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192153_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192153_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its playlist
     * after that. The list then scrolls to the row that savePreferences stored as listIndex, or 0
     * when none is stored.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio192153));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                int initialPosition = sharedPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(initialPosition);
                }
            }

            // The condition reads stopped, or paused on another list: a service paused on another
            // playlist starts track 0, while one paused on this playlist is left alone. The flag
            // is cleared either way.
            if (scrollToFirstOnConnect && playlist != null && audioService != null) {
                boolean isOurTrack = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isOurTrack) {
                    playTrack(0);
                }
                scrollToFirstOnConnect = false;
            }
        }
    }

    /**
     * Shuffle mode comes, in order of preference, from the local playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Stores the first fully visible row, turning -1 for none into 0, and, when a playlist exists,
     * its playback state name and current index, all in this activity's own preferences.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Puts the current playlist in the manager's shared slot before starting the SAVE request for
     * the JSON file, so the service finds it when it runs.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.action.SAVE", null,
                this, Radio192153_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192153_playlist.json");
        Radio192153_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new list is simply handed over.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this screen's playlist object, only the playback
                // state is copied. A different service list that does not match the new one is
                // left alone, and the method returns without touching the service.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item there is still its current item;
                    // otherwise the current item is searched in the new list, first as an item and
                    // then by uri. If the current track sat at 4 and now sits at 2, the new list's
                    // index becomes 2; an index that fails isValidIndex leaves the new list's own
                    // index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex),
                                                audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound service, a local playlist, and a service playlist that matches it;
     * most UI updates and all playback broadcast handling are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; below that it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canControl;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canControl = Settings.System.canWrite(this);
        } else {
            canControl = true;
        }
        return canControl;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE, meaning no phone
     * radio; a missing manager counts as cellular.
     */
    private boolean isCellularOrUnknown() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isCellular;
        if (telephonyManager != null) {
            isCellular = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            isCellular = true;
        }
        return isCellular;
    }

    /**
     * Refresh toolbar item, non-null only after onCreateOptionsMenu kept it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Shows refresh progress by expanding the item's action view, or records the request in
     * progressStartedWhenReady when the menu is not built yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartedWhenReady = false;
        } else {
            progressStartedWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartedWhenReady = false;
    }

    /**
     * Connection for the AudioService binding.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceReference; get() may yield null, which
            // the following checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // A service already paused on this playlist restarts the time blink.
            if (audioService != null && isPlayingThisPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A matching non-empty service list replaces the local one, so both share one
                // object, while an empty or missing service list is replaced by this playlist. A
                // non-matching service list is left alone, and so is the local list.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A requested start of track 0 runs once the service exists.
                if (scrollToFirstOnConnect) {
                    playTrack(0);
                    scrollToFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: on connect it stores the service and opens this screen's
     * cache file. On disconnect only the flag and cacheNotifier are cleared, and audioCacheService
     * keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.openFile("Radio192153_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheNotifier = null;
        }
    };

    /**
     * Ticks the elapsed time once a second. A position of -1 shows 0:00, and the seek bar, when
     * present, follows the position. The runnable posts itself again only while the service is
     * playing, so it stops by itself on pause or stop, and onStop removes it from both views it
     * may be posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, UPDATE_PROGRESS_MILLISECS);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, UPDATE_PROGRESS_MILLISECS);
                    }
                }
            }
        }
    };

    /**
     * Brings the controls in line with the service, but only when the service is on this playlist;
     * otherwise nothing changes. The title is written only while trackTitleView is null, and the
     * tick is removed before being posted so a single chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, UPDATE_PROGRESS_MILLISECS);
                    }
                } else {
                    setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Reconciles cached entries with the disk and with playback, off the UI thread. activity must
     * be assigned before execute, since doInBackground reads everything through it. The result
     * tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio192153 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Nothing is checked without both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isOurTrack = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, items are compared against
                    // AudioItem.empty() instead of a real track.
                    AudioItem currentItem = isOurTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each item, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    // An entry marked downloaded loses that mark when its file is
                                    // missing. With caching disabled the file check is skipped and
                                    // fileExists stays false, so every downloaded mark is cleared.
                                    if (cacheEnabled && activity.audioCacheService != null &&
                                        url != null && url.length() > 0) {
                                        String localPath = activity.audioCacheService.getPath(url);
                                        File file = new File(localPath);
                                        boolean exists = file.exists();

                                        fileExists = exists;
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are requested when auto-download is on, for
                                // downloadable non-stream items. Otherwise an entry left in
                                // PLAYING or STREAMING for a row that is not the service's current
                                // one is reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                           (!isOurTrack || !current)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                            if (isOurTrack && current) {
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
                    // Without a playback service only the downloaded-file check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null &&
                                        url != null && url.length() > 0) {
                                        String localPath = activity.audioCacheService.getPath(url);
                                        File file = new File(localPath);
                                        boolean exists = file.exists();

                                        fileExists = exists;
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean changed = result;
            // A cancelled task does not redraw; otherwise the list redraws only when some entry
            // changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each tick flips the elapsed time between visible and invisible. It starts when playback
     * pauses on this playlist and stops, with the view forced visible, on preparing, playing and
     * stopped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Looks up the time view once and caches it; a layout without it makes this do nothing.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    int rotation = -1;
    private TextView trackTitleView;

    /**
     * Shared by every instance of this screen for isParentReachable.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192153_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles playlist manager answers, delivered while the receiver is registered between onStart
     * and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local list is replaced: the service is updated later only
                // when it exists and either has no playlist or has one matching the old local
                // list.
                boolean updateService = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is read before replacement, so the old local mode carries over; repeat
                // is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio192153_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // A freshly loaded list is written back to the file at once.
                    savePlaylistFile();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as loaded but without the save, because the expand request already asked
                // for saving after expanding; the progress hides whether or not a playlist came
                // back.
                boolean updateService = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio192153_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // IllegalArgumentException for any other string. Only ERROR_EXPANDING changes
                    // anything here, hiding the progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls, ignoring each one while the service is not on
     * this playlist. After any state change the list redraws so rows can reflect the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!(isPlayingThisPlaylist())) {
            } else if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for any other
                // string or a missing extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button early, stops the blink,
                    // and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing starts the time tick again through updatePlaybackUi and stops the
                    // blink.
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets progress, shows play, stops the blink, and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Paused shows play and starts blinking the frozen time.
                    case Paused:
                        updateControls(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. A non-empty title arriving while stopped is
                // replaced by an empty one unless the current status is null or no_track: with
                // status Song and new title Next while stopped, the title is blanked.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTitleText(title);
            } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }
}
