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
 * Listens to its own control buttons and to the playlist adapter's row taps and row context menus,
 * which is why refreshPlaylistView passes this activity to PlaylistAdapter three times.
 */
public class Radio192121 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved under "StatusText" and restored. The Stopped and now-playing handlers compare it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
     * first bind completes, so callers check it before use. onServiceDisconnected leaves it set
     * and only clears serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled only by cacheServiceConnection. While it is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent, and CacheCheckTask checks nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache check; onStop cancels it and drops the reference so a later run starts
     * fresh.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of dialog 2, saved while the dialog is up and restored by a posted scrollTo.
     * Each fresh set of details resets it to 0, so new details open at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. onPrepareDialog hides a section's heading,
     * divider and text when its string is null or empty, so an empty string means the section is
     * absent.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while dialog 3 is shown. It is saved as the
     * "GettingTrackInfo" parcelable, and onCreate treats a restored non-null value as track info
     * being on screen. The listeners and the cancel path set it back to null.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup for pendingTrack, held so that cancelling dialog 3 or destroying the activity
     * can call cancel(true). The cancel listener acts, and removes dialog 3, only when this is
     * non-null.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the text that StreamResultListener.onError received for the HTTP and no-status errors.
     * hasNewTrackInfo compares a stream URI with it, and a match makes onPrepareDialog show an
     * empty result instead of fetching again. Declared volatile, so a write from any thread is
     * seen by later reads; it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded from its sources. It
     * chooses between loading the saved JSON and building from resources in onCreate, gates the
     * reload in onRestart and the save in onStop, and is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView call may start track 0, and
     * either one clears the flag, so a queued first play happens at most once.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, assigned only while needRefresh keeps it in the menu. Null means the
     * menu has not been built or has no refresh item, and startRefreshAnimation then defers
     * through progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu starts the animation once it finds the item, and the flag is saved
     * across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item, which runs expandPlaylist; it is set only
     * for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible. The OK button and cancel clear it,
     * onPrepareDialog fills dialog 2 only while it is set, and on recreation it sets the playlist
     * load's maximum age to 0.
     */
    boolean showingTrackInfo;

    /**
     * The list on screen. After onServiceConnected or applyPlaylistToService it can be the very
     * same object as the service's playlist, so changing its current index or modes changes the
     * service's copy too.
     */
    private Playlist playlist;
    private CacheListener nowPlayingHelper;

    /**
     * Looked up lazily only when a Stopped state arrives, and cleared in onStop. The progress and
     * position code therefore handles both a present and a missing seek bar.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Index from StationInfo.getIndex, filled once in onCreate while it is still -1. The share
     * actions use the station name at this index when no track text is available.
     */
    int defaultStationId = -1;
    /**
     * Ringtone action waiting for a permission: type 1, 2 or 3 (ringtone, notification, alarm) and
     * the playlist index. Both are -1 when nothing waits. They must survive dialogs, the settings
     * screen and the permission callback, and each exit path resets them.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text of the toast on screen
     * rather than queuing a second one behind it.
     */
    private Toast toast = null;

    /**
     * Colour for the control icons and time text: white with partial alpha until applyColors
     * replaces it from the theme or the toolbar swatch.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding
     * marks a bind in progress, so onStart does not bind a second time before the connection
     * callback arrives. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Context menu switches for the ringtone, notification and alarm entries; each is checked when
     * the menu is built and again when its entry is chosen.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    /**
     * Switches for the share row entry and the share toolbar action; with showShareAction false,
     * onCreateOptionsMenu removes the share item.
     */
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Visibility toggled on each blink tick; it starts false, so the first tick hides the time and
     * the next one shows it.
     */
    private boolean blinkOn = false;

    /**
     * Created when the activity is constructed, so it posts to the main thread; lookup results use
     * it to change dialogs there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connects to AudioService, then reconciles this activity's playlist with the one the service
     * already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the checks below still
            // allow audioService to be null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Shows the service's current title, time and buttons as soon as the service is known,
            // since the update in onStart ran before binding finished.
            updatePlaybackUi();

            // A service paused on this playlist makes the time text blink, as the Paused broadcast
            // does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases. If the service has a non-empty playlist that matches this one, the
            // activity adopts the service's object, so both share the current index and state. If
            // the service's playlist is null or empty, the service receives this one. If it holds
            // a different non-empty list, that list is left in the service and this screen keeps
            // its own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Overwrite local playlist with service's playlist
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Player type 3 and auto-play off are set at each hand-over in this
                        // callback, before any play request.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted object, so row markers follow the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A first play queued before the service was bound starts now at track 0, and the
                // flag is cleared so it runs only once.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; once it is bound, the download, delete, reset and
     * cache-check paths call the service directly.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Opens the cache record file named after this screen before anything queries the
            // cache.
            audioCacheService.openFile("Radio192121_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Also drops nowPlayingHelper when the cache service goes away.
            nowPlayingHelper = null;
        }
    };

    /**
     * Tick for the paused-time blink, which alternates the time view between invisible and
     * visible. Code that stops the timer also forces the view back to VISIBLE, because a stop
     * between ticks could leave it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service's position and posts itself again after 1000
     * ms while the service is playing; once playback ends it is simply not rescheduled. A position
     * of -1 means none is known and shows "0:00". With no seek bar it posts through the time view
     * instead. updatePlaybackUi removes pending copies before posting, so repeated calls do not
     * start parallel loops on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int current;

                if (seekBar != null) {
                    current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    current = audioService.getPosition();
                    if (current != -1) {
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text, for example "Title (Album, Artist, Year) uri". Only the non-empty
     * parts appear inside the brackets, and the brackets are omitted when all three are empty.
     * With no title, the URI alone is used. A null item gives an empty body, and the result is
     * always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText;

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parts are joined in album, artist, year order, with ", " only between the ones
                // present. For example, an empty album, artist "A" and year "1999" give "Song (A,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Append URL
                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }

            nowPlayingText = title;
        } else {
            nowPlayingText = "";
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Continues a ringtone action once system settings may be written. With WRITE_EXTERNAL_STORAGE
     * already granted it starts the job at once; otherwise it asks for the permission and leaves
     * the work to onRequestPermissionsResult. The request code passed is the type itself, 1, 2 or
     * 3, which tells the callback which sound to set, while pendingItemIndex carries the track.
     */
    private void requestRingtonePermission(int type, int index) {
        // Mark pending action
        pendingRingtoneType = type;
        pendingItemIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When a rationale should be shown, the permission is requested only after the user
        // accepts the explanation dialog; declining or dismissing it clears the pending action.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192121.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        // Wait for callback onRequestPermissionsResult()
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is needed, so the request goes out directly and the pending values
                // stay set for the callback.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // Wait for callback onRequestPermissionsResult()
            }
        } else {
            // Permission granted
            switch (type) {
                // Types 1, 2 and 3 mirror the context menu group ids and map to the
                // RingtoneManager constants. Any other value does nothing but still clears the
                // pending state below.
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear pending action
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved Radio192121_playlist.json, limited by
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second makes the receiver expand the playlist from its sources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.action.LOAD",
                null, this, Radio192121_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192121_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Called by StreamResultListener with the lookup result. The pending fields are cleared at
     * once, and the dialog change is posted to the main thread: dialog 3 is removed, the fields
     * are filled from the result, the scroll is reset and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        pendingTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog instead of only dismissing
                    // it, so the next showDialog(3) builds a fresh one.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * the same object. It then stores the mode's name under PLAYLIST_MODE in the shared
     * AudioActivity preferences, with commit() writing synchronously. A null or empty message
     * skips the toast, which keeps the options menu variants silent.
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

        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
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
     * Same pattern as setShuffleMode, except that the service is changed through setRepeatMode
     * rather than its playlist field, and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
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
     * Fills the dialog 2 fields for a stream. A result that is non-null and not the
     * TrackResult.empty() object (compared by reference) puts the song under the item title after
     * two line separators, so "Station" and "Song" show as "Station", a blank line, then "Song".
     * Without such a result only the item title is used and the server block is empty. Artist,
     * album and year are always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackResult result) {
        if (result != null && result != TrackResult.empty()) {
            String newLine = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Builds the server block with one line each for status, current and unique listeners,
            // peak, maximum and bitrate. A status of 0 shows the offline string and any other
            // value the online string.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds and shows a two-button alert. Both buttons share onClickListener, which tells them
     * apart by its which argument, and onCancelListener handles the back key or a touch outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause while the service is playing this playlist, play
     * otherwise, so playback of another list never shows a pause button here. The buttons are
     * found lazily and skipped when the layout lacks them.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and a file at the path the cache
     * service gives for that URI; CacheCheckTask uses it to verify downloaded entries.
     */
    private boolean fileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * False for null and for a value equal to lastBadHtml. onPrepareDialog passes the stream URI
     * here and skips the network lookup when the result is false.
     */
    private boolean hasNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shown when system settings cannot be written yet. Accepting opens the write-settings screen
     * for this package with request code 50, and onActivityResult continues with
     * requestRingtonePermission once canWriteSettings is true. Declining or cancelling clears the
     * pending action.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Mark pending action
        pendingRingtoneType = type;
        pendingItemIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service holds no playlist, the list is simply set. If it holds this very object, the
     * playback state is copied and the list set. If it holds a different object that does not
     * match, the method returns and the service keeps its list. Otherwise the current index is
     * carried over, as traced below, before the state is copied and the list set.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isSameObject(playlist)) {
                    // Previous and new playlists are not the same

                    if (!servicePlaylist.matches(newPlaylist)) {
                        // The new playlist is different than the old one
                        return;
                    }

                    // The service's own index is kept when it points at the service's current
                    // item, so index 4 on the playing track becomes index 4 of the new list. When
                    // the index is -1 or points elsewhere, the playing item is looked up in the
                    // new list, first as an item and then by URI, so a track that moved from 4 to
                    // 2 is found at 2. A failed lookup leaves -1, which isValidIndex rejects
                    // below.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    if (currentTrackIndex == -1 || !AudioItem.sameTrack(
                            servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();

                        if (serviceTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(serviceTrack);

                            // If we don't find a match, try to match by URL
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // Mark track as current
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Copying the service's state lets savePreferences record the actual playback
                // state for the new list.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing. The toast is created once with empty text and reused, and
     * its text is replaced on each call.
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
     * A swatch text colour of -1 means there is none: the text colour then comes from the theme
     * named by toolbar_theme, or stays as it was when that attribute does not resolve. The tint
     * starts equal to the text colour and becomes the theme's accent colour when there is a theme.
     * SRC_IN filters recolour the play, pause and stop icons while keeping their shapes.
     */
    private void applyColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = swatchTextColor;
        }

        tintColor = textColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones only, that the device has telephony; each
     * failure ends in a long toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type. An index of -1, as left after the pending
     * state is cleared, fails isValidIndex and gives the could-not-get-item toast.
     */
    private void startSetRingtone(int itemIndex, int type) {
        AudioItem item;
        Intent intent;
        String externalStorageState;

        externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }

                if (item == null) {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily and does nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks trackIndex as current in the local playlist and takes the item from the adapter, so
     * the adapter must already exist. It then gives the playlist to the service and sends the play
     * action with TRACK_INDEX; nothing is sent when the item or the service is missing.
     * trackTitleView is cleared because updatePlaybackUi sets the title only while that view is
     * null, so the new track's text will show. Without a binding, the same intent is used to bind,
     * and the connection callback refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        AudioItem track;
        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        } else {
            track = null;
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so it can be saved and restored.
     * Finding the view here also stops updatePlaybackUi from overwriting the title until the view
     * is cleared again.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass the constants, not the 1 to 3 codes.
     */
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Concatenating gives "Radio_event", which lower-casing turns into "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio" + "_event";
        eventName = eventName.toLowerCase();

        return eventName;
    }

    /**
     * Rebuilds the playlist from its sources. A playlist built from this path, the current shuffle
     * mode, repeat off and this class name is stored as the manager's current playlist before the
     * service is started. The intent carries the resource ids of the file, title, description and
     * type arrays and asks for the result to be saved to the JSON file. The refresh animation runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192121_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192121/radio_playlist_687175_236164_192121";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass().getName();
        Radio192121_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192121_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192121_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192121_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192121_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192121_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the "listIndex" that savePreferences stored in this activity's own preferences,
     * defaulting to row 0. A queued first play starts track 0 only when the service is stopped, or
     * is paused on another list. Because && binds tighter than ||, a service paused on this same
     * list is left alone. The queue flag is cleared either way.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            // Update playlist view
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_radio192121));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean playingThisList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingThisList) {
                    playTrack(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Prefers the local playlist's mode, then the service's, then SEQUENTIAL, so a rebuilt
     * playlist keeps the mode chosen before it.
     */
    protected Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                // Use active playlist's mode
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Use service playlist's mode
                mode = audioService.getShuffleMode();
            } else {
                // Use default playlist mode
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when no row is fully visible, for
     * example with an empty list. With a playlist it also stores the playback state's name and the
     * current index. Nothing is saved before the layout manager exists. commit() writes
     * synchronously, so the values are stored when onPause returns.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        String playerStateName;
                        playerStateName = playlist.playbackState.name();

                        editor.putString("playerState", playerStateName);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, whether it is playing, paused or
     * stopped. The broadcast handler and the prev, next, pause, stop and reset actions depend on
     * it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying;

        isPlaying = audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());

        return isPlaying;
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so only newer versions
     * need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony being present. PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager telephonyManager;

        telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasTelephony = true;
        } else {
            hasTelephony =
                    telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Expanding the refresh item's action view shows the progress. If the menu has not been
     * created yet, the request is kept in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Start once the menu item is available
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even when there is no menu item, so a deferred start is cancelled
     * too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Brings the controls in line with the service, but only when the service holds this playlist.
     * The title is fetched only while trackTitleView is null, which is the case after playTrack or
     * onStop. The time shows the position, or "0:00" when there is no position or no track. While
     * playing, pending updater runs are removed before one is posted a second ahead.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                int current;

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                current = audioService.getPosition();
                if (current != -1) {
                    setCurrentTimeText(TimeFormatter.format(current));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the playlist as the manager's current one before starting the SAVE request, so the
     * manager writes this list to Radio192121_playlist.json.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.action.SAVE",
                null, this, Radio192121_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192121_playlist.json");
        Radio192121_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row, so
     * onContextItemSelected reads the track index straight from getItemId. The track info entry is
     * added only when the row has an item, and the ringtone entry also needs telephony.
     */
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

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192121_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent screens, read from the activity_000_classes array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen. The result code is not used;
     * canWriteSettings is checked directly. With the permission and a pending action, the flow
     * moves on to the storage permission; otherwise the pending action is dropped. Other codes go
     * straight to the base class, which is also called after case 50.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            default:
                // Do nothing
                break;

            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and starts its current
     * index, or 0 without a playlist. Prev and next go through the service when it holds this
     * playlist; otherwise only the local cursor moves and the rows redraw, and with no playlist a
     * toast appears. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles through
     * OFF, ONE_TRACK and ALL_TRACKS back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        Intent serviceIntent;
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press turns on
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * The item id is the track index set in onCreateTrackContextMenu. An id of -1 and unknown
     * groups go to the base class; handled stays true for every group handled here, even when its
     * checks stop it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int trackIndex;

        trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent;

            switch (item.getGroupId()) {
                // Sound settings need two permissions in turn: writing system settings first,
                // through the settings screen when missing, then storage through
                // requestRingtonePermission with the same type code.
                case 1:
                    // Set Ringtone
                    if (showRingtoneMenu) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    // Set Notification
                    if (showNotificationMenu) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    // Set Alarm
                    if (showAlarmMenu) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                // Shares the row's text as built by buildNowPlayingText. An empty result falls
                // back to the station name in the same listening_to format.
                case 4:
                    // Share
                    if (showShareMenu) {
                        AudioItem audioItem;
                        String nowPlayingText;

                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(
                                            R.string.listening_to,
                                            StationInfo.getName(this, defaultStationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();

                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog for id 3
                // starts the lookup from pendingTrack.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and play (group 11) and download only (group 12) differ only in the
                // auto-play flag. Live streams and non-downloadable items are skipped, and without
                // a bound cache service the request is sent as a DOWNLOAD intent.
                case 11:
                    // Download and Play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; this group has no intent fallback.
                case 13:
                    // Cancel Download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start the row's track through playTrack.
                case 14:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, so they cannot affect another list's playback.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean selectionIsCurrentSong;

                        selectionIsCurrentSong = isPlayingThisPlaylist() &&
                                playlist.isCurrent(trackIndex);

                        if (selectionIsCurrentSong) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean selectionIsCurrentSong;

                        selectionIsCurrentSong = isPlayingThisPlaylist() &&
                                playlist.isCurrent(trackIndex);

                        if (selectionIsCurrentSong) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track, playback is reset and, with a bound cache, its saved
                // progress is set to 0. For any other row only the cache progress is reset, which
                // needs the cache service. The rows redraw only when something changed.
                case 18:
                    // Reset
                    if (audioService != null && playlist != null) {
                        boolean selectionIsCurrentSong;
                        boolean refreshView;

                        selectionIsCurrentSong = isPlayingThisPlaylist() &&
                                playlist.isCurrent(trackIndex);

                        if (selectionIsCurrentSong) {
                            // Stop current playback
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }

                            refreshView = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            refreshView = true;
                        } else {
                            refreshView = false;
                        }

                        if (refreshView) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy of the row's track, either directly or through a DELETE
                // intent when the cache service is not bound.
                case 19:
                    // Delete Offline
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the controls and the list, restores saved track-info and menu state, and then takes
     * one of three paths: ask the playlist manager to load the saved list, build the list from
     * resources, or wait for the manager's broadcast when it is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192121_activity_title);

        // The stub is replaced by radio_controls. NO_ID lets the inflated root keep its own id,
        // and a null inflation result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // setHasFixedSize declares that adapter changes do not change the RecyclerView's own size,
        // so they do not trigger a new layout of its bounds.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultStationId == -1) {
            defaultStationId = StationInfo.getIndex(this);
        }

        boolean trackInfoShown = false;

        if (savedInstanceState != null) {
            // trackInfoShown becomes true if dialog 2 was up or a lookup was pending, and either
            // one sets the load below to a maximum age of 0.
            trackInfoShown = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoShown = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is pushed to the title view, which also sets trackTitleView,
            // so updatePlaybackUi will not replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;

        // When the manager is idle, an expandable playlist is requested from storage and the
        // refresh action is kept; otherwise the playlist is built from the resource arrays and
        // shown at once.
        if (!Radio192121_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load default playlist from resource file
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192121_track_types, R.array.Radio192121_track_files);

            if (playlistExpandable) {
                long maxAgeMillis;

                // Indicate that playlist is expected to be expandable
                needRefresh = true;

                // Request playlist to be loaded from storage
                maxAgeMillis = !showingTrackInfo && !trackInfoShown ? DateUtils.DAY_IN_MILLIS : 0L;

                // The maximum age is DateUtils.DAY_IN_MILLIS normally and 0 when track info was on
                // screen before recreation, for example after a rotation with dialog 2 open.
                loadPlaylist(maxAgeMillis);
            } else {
                // Create playlist from resource file
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192121/radio_playlist_687175_236164_192121";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Radio192121_track_files,
                        R.array.Radio192121_track_titles,
                        R.array.Radio192121_track_descriptions,
                        R.array.Radio192121_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.className = this.getClass().getName();
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is still loading or expanding, so its broadcast will deliver the
            // playlist. Only a fresh start recomputes expandability, since a restored state
            // already holds it, and an expansion in progress restarts the refresh animation.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192121_track_types, R.array.Radio192121_track_files);
            }

            // Restore UI state to match loading state
            if (Radio192121_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies theme colours first; onToolbarSwatchReady applies them again from the toolbar
        // swatch.
        applyColors(-1);
    }

    /**
     * Builds the two managed dialogs: id 2 holds the track details and id 3 waits for a lookup;
     * other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Both OK and cancel clear showingTrackInfo, so onPrepareDialog and the saved state
            // stop treating the details as shown.
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
                break;

            // An indeterminate progress dialog. Cancelling it stops the running lookup, clears the
            // pending item and removes the dialog, and does nothing when no task is set.
            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingTrack = null;
                                    removeDialog(3);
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
     * Inflates the radio menu and either pins the share item to the toolbar with its icon or
     * removes it. It keeps the refresh item only when needRefresh is set, and starts an animation
     * that startRefreshAnimation deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                // Display icon in Action Bar
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops pendingTrack and audioService; the binding and
     * receivers are released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    /**
     * Handles the toolbar actions; items whose handled value stays false also go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers the service's now-playing text unless it is empty or the
                // no_track string, plus the item's URI when the item shows it. Without a service
                // track it uses the playlist's current item, and an empty result falls back to the
                // station name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to,
                                (Object) trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.listening_to,
                            StationInfo.getName(this, defaultStationId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Saves the scroll position before expanding, so refreshPlaylistView can scroll back
            // to it once the expanded list arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Shuffle changes from the menu are silent and leave handled false, so the base class
            // also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items count as handled only with a playlist; otherwise the base class
            // receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Always reports that there is no current track, without moving the list.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections follows one rule: a non-empty string shows its heading,
        // divider and text, while null or empty hides all three. A missing title shows
        // track_has_no_title instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView dialogTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (dialogTitleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        dialogTitleText.setText(trackInfoTitle);
                    } else {
                        dialogTitleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the lookup by item kind. A stream goes to StreamInfoTask unless its URI equals
            // lastBadHtml, in which case an empty result is shown at once. A local asset is read
            // through AssetInfoTask, and anything else goes to RemoteInfoTask. Each task is kept
            // in pendingTask so that cancelling dialog 3 can stop it.
            final AudioItem audioItem = pendingTrack;

            if (audioItem != null) {
                if (audioItem.kind.isStream()) {
                    if (hasNewTrackInfo(audioItem.uri)) {
                        pendingTrack = audioItem;

                        StreamInfoTask.ResultListener listener = new StreamResultListener(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    pendingTrack = audioItem;

                    TrackInfoListener listener = new TrackInfoDialogListener(this, audioItem);
                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String assetPath = audioItem.uri;
                            // The asset path is prefixed with the playlist folder when one is set:
                            // folder "f" and URI "a.mp3" give "f/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            String path = playlistFolder != null && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + assetPath : assetPath;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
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

    /**
     * The request code is the ringtone type passed to requestPermissions. A grant starts the
     * matching sound with the stored index; an empty grantResults, as after an interrupted
     * request, or a denial does nothing. The pending action is cleared in every case, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Set ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Set notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Set alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back to an expandable playlist refreshes the ad. Then, by the manager's status, it
     * expands again after an EXPANDED result or reloads the saved file after a SAVED one; other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio192121_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Refresh playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload existing playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the instance is being kept through a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate reads. The scroll is measured only while dialog 2 is up and its
     * scroll view exists, and pendingTrack is saved only when set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action and player type 3 unless it is already bound
     * or binding. It then registers the three receivers, each only if not already held; onStop
     * unregisters and nulls them, so each start registers them once. The final update uses
     * whatever audioService reference is held before the connection callback arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            // Start and bind audio service
            Intent serviceIntent;
            serviceBinding = true;
            serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds and unregisters. It also stops the updater and the blink, and forgets
     * the title and seek bar views, so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio192121_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound) {
            // Unbind from audio service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            // Unregister for state-changed notification
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            // Unregister for ringtone notification
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            // Unregister for playlist manager notifications
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // A null trackTitleView makes the next updatePlaybackUi take the title from the service
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means there is none and leaves the controls' background alone. The text
     * colour is applied either way, with -1 meaning the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. Loaded and expanded lists are read from the
     * manager's static current playlist, get repeat OFF and the shuffle mode in effect before the
     * swap, and are given to the service and the adapter. A missing saved copy starts an
     * expansion, and errors with the ERROR_EXPANDING status stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist;

                // Computed before the swap, against the old list. A service with no playlist
                // counts as playing this one, so it receives the new list below.
                isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still reads the old playlist here, so a shuffle choice survives
                // the reload, while repeat always restarts at OFF.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio192121_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    applyPlaylistToService(playlist);

                    // Update playlist view
                    refreshPlaylistView();

                    // The loaded list is saved back through the manager.
                    savePlaylistToService();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on this list makes the time blink, as after a fresh
                    // connection.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Load the playlist from the remote feed
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingThisPlaylist;

                isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // Same steps as a load but without saving, since the expansion was requested with
                // SAVE_AFTER_EXPANDING. The refresh animation stops even when no playlist arrived.
                Playlist expandedPlaylist = Radio192121_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    applyPlaylistToService(playlist);
                    refreshPlaylistView();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf requires the STATUS extra to name a PlaylistStatus constant and
                    // throws IllegalArgumentException otherwise; only ERROR_EXPANDING is acted on.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);

                    switch (statusCode) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls, but only while the service holds this
     * playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState; Enum.valueOf throws
                    // IllegalArgumentException for an unknown name and NullPointerException for a
                    // missing one.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the pause button, the now-playing text and a steady
                        // "0:00", stopping any blink first.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();

                                // Clear timer
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the seek bar (finding it here if needed) and the time,
                        // shows the play button and stops blinking. It also blanks the title
                        // unless the title already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayButtons(false);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();

                                // Clear timer
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing restarts the progress loop through updatePlaybackUi and stops
                        // any blink, leaving the time visible.
                        case Playing:
                            updatePlaybackUi();

                            updatePlayButtons(true);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();

                                // Clear timer
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and blinks the time until another state
                        // stops the blink.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Update event indicator
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    // Every state change redraws the rows, so each row's playback indicator
                    // follows the service.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;

                    // A missing SEEK_POSITION counts as 0; the seek bar moves only if it has been
                    // found.
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped and the title does not read no_track, so a stopped player
                    // does not keep showing the last track's name.
                    if (nowPlayingText == null ||
                            nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

                    // A service error message replaces the title; a missing message leaves the
                    // title as it is.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Forwards the stream lookup's result for one item to showTrackInfo (moved in from
     * StreamResultListener.java). Only codes -3 and -1 keep the failing page in lastBadHtml; any
     * failure closes the waiting dialog with a toast.
     */
    static final class StreamResultListener implements StreamInfoTask.ResultListener {
        final Radio192121 radio;
        final AudioItem item;

        StreamResultListener(Radio192121 owner, AudioItem audioitem) {
            radio = owner;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackResult trackresult) {
            // Hands the result to showTrackInfo, which posts the dialog change to the main thread.
            radio.showTrackInfo(item, trackresult);
        }

        @Override
        public final void onError(String html, int code) {
            switch (code) {
                case StreamInfoTask.ERROR_HTTP:
                case StreamInfoTask.ERROR_NO_STATUS:
                    radio.lastBadHtml = html;
                    break;
                default:
                    break;
            }
            // The error toast and the removal of dialog 3 are posted to the main thread.
            if (radio.uiHandler != null) {
                radio.uiHandler.post(new TrackInfoErrorRunnable(radio));
            }
        }
    }

    /**
     * Fills the track info fields from the tags read and shows dialog 2; a null result leaves
     * artist, album and year empty (moved in from TrackInfoDialogListener.4.java).
     */
    static final class TrackInfoDialogListener implements TrackInfoListener {
        final Radio192121 radio;
        final AudioItem item;

        TrackInfoDialogListener(Radio192121 owner, AudioItem audioitem) {
            radio = owner;
            item = audioitem;
        }

        /**
         * Unlike showTrackInfo, this fills the fields and switches dialogs directly, on whatever
         * thread calls onTrackInfo. The progress dialog is removed and the pending state cleared
         * first, so a save while dialog 2 is up no longer records a lookup in progress.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            radio.removeDialog(3);
            radio.pendingTask = null;
            radio.pendingTrack = null;
            radio.trackInfoTitle = item.title;
            if (trackinfo != null) {
                radio.trackInfoArtist = trackinfo.artist;
                radio.trackInfoAlbum = trackinfo.album;
                radio.trackInfoYear = trackinfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast when track info could not be fetched (moved in from
     * TrackInfoErrorRunnable.6.java).
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio192121 radio;

        TrackInfoErrorRunnable(Radio192121 owner) {
            radio = owner;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares the cache service's records with the playlist in the background and returns whether
     * any record changed, so that onPostExecute can redraw the rows. Both loops check isCancelled
     * between items.
     */
    final class CacheCheckTask extends AsyncTask<Object, Void, Boolean> {
        Radio192121 activity;

        CacheCheckTask(Radio192121 activity) {
            this.activity = activity;
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean update;

            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean verifyFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is playing another list, AudioItem.empty() is used as the
                    // current item, so the current-item checks below compare against an empty
                    // item.
                    AudioItem currentItem = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    update = false;

                    for (int position = 0; position < itemCount && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded record stays marked only when cache verification is
                                // on and fileExists finds the file; otherwise it is marked as not
                                // downloaded.
                                if (cacheItem.downloaded && !(verifyFiles && activity.fileExists(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    update = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries are requested again, for
                                // downloadable non-stream items only. Entries left PLAYING or
                                // STREAMING that are not the service's current track of this list
                                // are set back to STOPPED.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // The current track's record then takes the service's live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves it untouched, and each of these writes sets update.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                        update = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                        update = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are checked, by the
                    // same rule as above.
                    int itemCount = activity.playlist.size();
                    update = false;

                    for (int position = 0; position < itemCount && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(verifyFiles && activity.fileExists(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                update = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                update = false;
            }

            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean update) {
            // Rows redraw only when the task was not cancelled, something changed and the list
            // view exists.
            if (!isCancelled()
                    && update.booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
