/*
 * Builds a screen that lists audio tracks from string-array resources and plays them through a
 * bound AudioService, with play, pause, stop, previous and next buttons, a track title and an
 * elapsed-time view. When the playlist is expandable, Radio192080_PlaylistManager loads, expands
 * and saves it in the background and reports back by broadcast to PlaylistManagerReceiver, which
 * swaps in the new playlist and hands it to the service. onStart binds the service and registers
 * three broadcast receivers, and onStop unbinds and unregisters them, so the binding and the
 * receivers only live between those two calls. A per-track context menu can set a ringtone,
 * notification or alarm sound once storage and system-settings permissions are granted, share the
 * track, or open a track-info dialog that background tasks fill in. Shuffle and repeat choices are
 * written to shared preferences, and the shuffle choice is read back whenever a playlist is built.
 */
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

public class Radio192080 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Used only as the suffix of PLAYLIST_KEY, which becomes the path of every playlist this
     * screen builds.
     */
    private static final String STATION_ID = "687175_236164_192080";

    /**
     * The four resource ids below name parallel string arrays (types, files, titles,
     * descriptions); Playlist.isExpandable, the resource expander in onCreate and the EXPAND
     * intent all receive the same ids, so they must stay in step with each other.
     */
    private static final int TYPES_RES_ID = R.array.Radio192080_track_types;

    private static final int FILES_RES_ID = R.array.Radio192080_track_files;

    private static final int TITLES_RES_ID = R.array.Radio192080_track_titles;

    private static final int DESCS_RES_ID = R.array.Radio192080_track_descriptions;

    /**
     * Set as expander.path both in onCreate and in expandPlaylist, so a playlist built either way
     * carries the same key.
     */
    private static final String PLAYLIST_KEY = "Radio192080/radio_playlist" + "_" + STATION_ID;

    /**
     * File name sent with every LOAD, EXPAND and SAVE request, so all three requests act on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio192080_playlist.json";

    /**
     * Opened by the cache service as soon as cacheConnection reports a connection.
     */
    private static final String CACHE_FILENAME = "Radio192080_cache.dat";

    /**
     * Stays -1 until onCreate fills it from StationInfo.getIndex; it is passed back to
     * StationInfo.getName to get the fallback text when a share has nothing else to say.
     */
    int accentColor = -1;

    /**
     * Only changed by onToolbarSwatchReady when a color other than -1 arrives; it then becomes the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * request code of a pending permission request
     */
    private int pendingRequestCode = -1;

    /**
     * for Context Menu - the track item index
     */
    private int pendingTrackIndex = -1;

    /**
     * Null until audioConnection connects and again after onDestroy, which is why nearly every
     * method checks it before use.
     */
    private AudioService audioService;

    /**
     * Created and registered in onStart, unregistered and nulled in onStop; the null check in
     * onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Kept by cacheConnection: true after a connection, false after a disconnect.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    /**
     * Same lifecycle as audioServiceReceiver: registered in onStart, removed in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and dropped in onStop so a running cleanup does not outlive the visible screen.
     */
    private CacheCleanupTask cacheCleanupTask;

    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll position, and both skip their work while it is null.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track-info text; saved in onSaveInstanceState and reapplied by a posted
     * scrollTo in onPrepareDialog, and reset to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * This field and the five below hold the text of the track-info dialog; they are filled by
     * fillTrackInfo or the TrackInfoListener, saved with the instance state and read back in
     * onCreate so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The track whose info is being fetched; saved as the "GettingTrackInfo" parcelable, and a
     * non-null value after recreation makes onCreate treat the state as one to keep.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * Written by the stream-info error callback and read on the UI thread by
     * isDifferentFromLastHtml, so volatile makes a write on one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again; compared with the no_track string before clearing the title.
     */
    private String statusText;

    private static boolean firstRun = true;

    /**
     * True when Playlist.isExpandable reports that the resource playlist can be expanded; it gates
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first track is started as soon as the playlist and the service are ready
     */
    private boolean needsRestarting;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode each time the screen
     * becomes visible.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker
            = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * One Toast is created lazily and reused, so showToast changes the text of the same object
     * instead of building a new one per message.
     */
    private Toast toast = null;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Null while the options menu has not been built or when the refresh item was removed;
     * showRefreshProgress then records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu honours it,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * When true, onCreateOptionsMenu keeps the refresh item; it is only set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be up; onPrepareDialog fills the dialog only
     * while it is set, and the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist; when the service already holds a matching one, onServiceConnected
     * replaces this reference with the service's object so the list and the service share it.
     */
    private Playlist playlist;

    private CacheListener.Listener cacheStatusMonitor;

    /**
     * Only looked up in the Stopped branch of AudioServiceReceiver and nulled in onStop, so the
     * progress code has a branch for both a present and an absent seek bar.
     */
    private SeekBar progressBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Default text and icon tint until applyToolbarColors replaces it with a theme or swatch
     * color.
     */
    private int textColor = 0xdfffffff;

    private int toolbarTextColor = 0xdfffffff;

    /**
     * Set by audioConnection and cleared on disconnect or in onStop; playTrack and onStop decide
     * whether to bind or unbind from it.
     */
    private boolean serviceBound = false;

    /**
     * Set before each bindService call so onStart does not start a second bind while one is
     * pending; onStop clears it together with serviceBound.
     */
    private boolean serviceStarting = false;

    /**
     * This flag and the next four decide which context-menu and options-menu entries exist;
     * onContextItemSelected checks the same flags again before acting on a choice.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareItemEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blink tick; the next tick shows the time when it is true and hides it
     * otherwise.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread, where dialogs and toasts must be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Playback binding: on connect it adopts or seeds the service's playlist and redraws the
     * controls; on disconnect it only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance; get() can yield null, which
            // the checks below guard against.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // onStop stops the blink timer, so a service found paused on this playlist starts it
            // again here.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three cases: the service holds a non-empty playlist that matches ours, so the screen
            // takes the service's object; the service holds a non-empty playlist that differs, so
            // nothing is swapped and the service keeps it; or the service holds none or an empty
            // one, so ours is handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is given the same object as the service so the rows show the
                        // index and state the service changes.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Auto-play is turned off here as well, so handing over the playlist does not
                    // start playback; playback starts only through an explicit play request.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // The flag is cleared after the first start so a later reconnect does not restart
                // track 0.
                if (needsRestarting) {
                    playTrack(0);
                    needsRestarting = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // CACHE_FILENAME is opened at once so the cache service has its data file before any
            // download or progress request.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropped on disconnect because the monitor belongs to the lost cache connection.
            cacheStatusMonitor = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible, which makes it blink
            // while paused; a missing view makes the tick do nothing.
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

    // Refreshes the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position on each run; -1 means the service has none, which is shown as
            // 0:00.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable re-posts itself one second later only while the service is
                    // playing, so pause or stop ends the loop without an explicit cancel.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Radio192080.this.progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the loop is driven
                    // through the time view instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(Radio192080.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", year "1999", no album
     * gives "Song (A, 1999)"; if the item shows its URI "u" the result is "Song (A, 1999) u". An
     * empty title falls back to the URI alone, and a null item to an empty string; either way the
     * text is wrapped in the listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The details go in parentheses only when at least one of artist, album or year is
                // non-empty, joined by ", " in the order artist, album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // With no title, the URI is the whole text, or an empty string if the URI is empty
                // too.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request code and track index in the pending fields, which the rationale dialog
     * and onRequestPermissionsResult read back. Codes 1, 2 and 3 mean ringtone, notification sound
     * and alarm sound, matching the context-menu group ids.
     */
    private void handlePermissionRequest(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage write permission the request goes either through an explanatory dialog
        // first or straight to the system prompt; the answer arrives in onRequestPermissionsResult
        // with the same request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Only the positive button starts the system prompt; every other
                                // outcome clears the pending fields so a later answer cannot act
                                // on a stale track.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192080.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: the ringtone type is chosen from the request code at once,
            // and any other code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the synchronous path, because no permission callback will follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given age limit; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * expand the playlist from resources.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.action.LOAD",
                null, this, Radio192080_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the stream-info result listener; the pending fields are cleared at once and the
     * dialog work is posted to the UI-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog goes away, the fields are filled, and
                    // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills
                    // the dialog only while that flag is true.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's, which may be one object,
     * then stores the mode name under PLAYLIST_MODE, where getPlaylistMode reads it back with
     * valueOf.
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
        // Same preference file as getPlaylistMode; commit writes synchronously, so the mode is
        // stored before a toast is shown.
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
     * Pushes the mode to the service through setRepeatMode and sets it on the screen's playlist,
     * then stores its name under REPEAT_MODE; a null or empty message skips the toast.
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
     * Fills the dialog fields from a stream-info result. Example: item title "Station" and song
     * title "Song" give "Station", two line breaks, then "Song"; an empty song title leaves just
     * "Station".
     */
    private void fillTrackInfo(AudioItem item, TrackResult result) {
        // The comparison with TrackResult.empty() uses != on references, so only that identical
        // object counts as no result and leaves the stream section empty.
        if (result != null && result != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline (non-zero status means online), current and unique
            // listeners, peak listeners, the listener maximum and the bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream info carries no tags, so artist, album and year are blanked and onPrepareDialog
        // hides their rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back-key
     * dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing this
     * screen's playlist, play in every other case. Missing buttons are looked up lazily and
     * skipped if still absent.
     */
    private void updateControlButtons(boolean playing) {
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

    /**
     * False for a null URL or one equal to lastBadHtml; for streams a false result skips the
     * network fetch and shows the dialog with an empty result.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of a two-step grant: it records the request, then sends the user to the system
     * write-settings screen; onActivityResult with code 50 checks the result and continues to
     * handlePermissionRequest with the saved values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The data URI names this package, so the settings screen opens on
                                // this app's own switch.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the new playlist to the service, keeping the track that the service is playing.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. If the service holds no
        // playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist targetPlaylist = audioService.getPlaylist();
            if (targetPlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very object, the index-matching step is
                // skipped and only the playback state is copied.
                if (!targetPlaylist.isSameObject(playlist)) {
                    // A service playlist that does not match the new one is left alone and the
                    // method returns without handing anything over, so the service keeps playing
                    // what it has.
                    if (!targetPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when its item is still the track being played;
                    // otherwise the current item is looked up in the new list, first as an item
                    // and then by URI. Example: the service plays track X, which sits at index 3
                    // of its list and index 5 of the new one, and the index check fails, so the
                    // search finds 5.
                    int index = targetPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(targetPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index not found (-1) or out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list shows the track as
                // playing or paused as before.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the text and is shown.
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
     * A color of -1 means no swatch, so the text color comes from the toolbar theme's text color
     * when that theme attribute resolves; any other value is used as it is.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            textColor = color;
        }
        toolbarTextColor = textColor;
        // toolbarTextColor is derived from the toolbar theme's accent color, with textColor as the
        // fallback passed to getAccentColor.
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeRes), textColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN so only their shapes take
        // textColor; the title and time views get it as their text color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio when a ringtone is asked for; the first failing check shows its
     * own toast and stops.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the ringtone type go to
                        // SetRingtoneService, which reports back with RINGTONE_SET or ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily and the text is dropped while it is missing.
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
     * The index is set on the playlist before it is handed to the service, so the service receives
     * it already positioned.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing happens unless the adapter has a row at this index and the service is connected.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play action carries TRACK_INDEX and is sent with startService, so the service
            // also runs as a started service, beyond this screen's binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes updatePlaybackUi look it up again and set the new
            // title, since it only writes the title while that field is null.
            trackTitleView = null;
            // If the binding was lost, the same play intent is used to bind again, and
            // serviceStarting blocks a second bind from onStart.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the text first, so statusText stays current even if the view cannot be found.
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
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException.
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
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Prepares an empty template playlist with this screen's key, automatic source, saved shuffle
     * mode and repeat off, and places it in the manager's shared slot before starting the EXPAND
     * service, which works from the resource ids and saves when done.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192080_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        // The template has to be in place before startService, since the manager service works
        // from setCurrentPlaylist's value.
        Radio192080_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCS_RES_ID);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", TYPES_RES_ID);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshProgress();
    }

    /**
     * The first call creates the adapter with this screen as click and context-menu listener;
     * later calls only swap the playlist. Then it scrolls to the row saved by savePlayerState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio192080));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (needsRestarting && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Read as stopped, or paused on a different playlist; in either case track 0
                // starts and the flag is cleared so it fires once.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                needsRestarting = false;
            }
        }
    }

    /**
     * The stored preference wins; without one the mode comes from the screen's playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        String savedMode = preferences.getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            // The stored text must be a ShuffleMode constant name; setShuffleMode writes
            // mode.name(), so the value round-trips.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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
     * Saves the first fully visible row, the playback state and the current track index; with no
     * fully visible row (-1), row 0 is saved. Nothing is saved before the layout manager exists.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * The gate for most playback UI: true only when the service's playlist matches this screen's,
     * by matches() rather than identity, so a reloaded copy still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so it always reports true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a radio, so only a device reporting
        // PHONE_TYPE_NONE is refused a ringtone.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise the request waits in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and clears any waiting request, so a later menu rebuild does not show
     * it again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this screen's playlist. The title is only written
     * while the title view field is null, which happens after playTrack and onStop.
     */
    private void updatePlaybackUi() {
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
                // Existing callbacks are removed before re-posting so repeated calls keep a single
                // one-second update loop running.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is put in the manager's shared slot before the SAVE request, since the service
     * saves what that slot holds.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.action.SAVE", null,
                this, Radio192080_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio192080_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes, such as a row with no position, are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            String name = getEventName();
            String value = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id is the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info) and its item id is the track index; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same condition setRingtoneFromItem
            // checks again.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192080_activity_title);
    }

    /**
     * Return this activity's type for analytics
     *
     * @return the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /*
        Return the array of parent class names as a string array
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
        Return true if this is not a top-level (main menu) activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /*
        Return true if the parent appears to be reachable, i.e. if the
        user should be able to jump to the parent by pressing the up
        affordance or button
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /*
        Return true if the toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // 50 is the code requestWriteSettingsPermission used. The result code is not read; the
        // actual permission is checked again, and only a recorded request is continued.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handlePermissionRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Request aborted
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
        // Views without a service or playlist are handled per button: play, pause and stop need
        // the service; previous and next fall back to moving the local cursor.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play first hands over the playlist, then starts the service at the playlist's
                // current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = (playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    String name = getEventName();
                    String value = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist the step goes to the service; otherwise
                // only the local cursor moves and the list redraws to show the new current row.
                if (isPlayingCurrentPlaylist()) {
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id the action; an id of -1 or an unknown
        // group goes to the superclass.
        boolean result = true;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Ringtone-type actions first need the write-settings grant; only then
                        // does handlePermissionRequest check storage permission.
                        if (canWriteSettings()) {
                            handlePermissionRequest(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (shareItemEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String subject = buildListeningText(item2);
                                // Falls back to the station name from StationInfo when the built
                                // text is empty.
                                if (subject.length() == 0) {
                                    String accentColorString
                                            = StationInfo.getName(
                                            this, accentColor);
                                    subject = getString(
                                            R.string.listening_to, accentColorString);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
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

                case 6:
                {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.kind.isStream();
                            // Setting pendingItem before showDialog(3) matters: onPrepareDialog
                            // for dialog 3 reads it to decide which fetch to start.
                            pendingItem = item2;
                            showDialog(3);
                        }
                    }
                }
                break;

                // Streams and non-downloadable items are skipped. With the cache service bound the
                // download is requested directly; otherwise a DOWNLOAD intent starts the service
                // with the URI and AUTOPLAY true.
                case 11:  // download
                {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() &&
                                !item2.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item2.uri, false, true);
                            } else {
                                Intent serviceIntent
                                        = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                        item2.uri);
                                serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY",
                                        true);
                                startService(serviceIntent);
                            }
                            String name = getEventName();
                            String value = getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                // Same path as the download case, but with AUTOPLAY false, so the file is only
                // queued.
                case 12: // enqueue
                {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() &&
                                !item2.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item2.uri, false, false);
                            } else {
                                Intent serviceIntent
                                        = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                        item2.uri);
                                serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY",
                                        false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;

                case 13: // cancel download
                {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                }
                break;

                // Groups 14 and 15 both simply play the track at this index.
                case 14: // play / continue / restart
                {
                    playTrack(index);
                    String name = getEventName();
                    String value = getActivityTitleForAnalytics();
                }
                break;

                case 15: // play / start over
                {
                    playTrack(index);
                    String name = getEventName();
                    String value = getActivityTitleForAnalytics();
                }
                break;

                case 16: // pause
                {
                    if (audioService != null && playlist != null) {
                        // Pause and stop are only sent when the service plays this playlist and
                        // the track is playable; auto-play is turned off first.
                        if (isPlayingCurrentPlaylist() &&
                                playlist.isPlayable(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent
                                    = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;

                case 17: // stop
                {
                    if (audioService != null && playlist != null) {
                        if (isPlayingCurrentPlaylist() &&
                                playlist.isPlayable(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent
                                    = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;

                // On the current playlist this rewinds the service and zeroes the cached progress;
                // otherwise only the cached progress is zeroed, which needs the cache service. The
                // list redraws only if something was done.
                case 18: // reset to beginning (set progress to 0)
                {
                    if (audioService != null && playlist != null) {
                        boolean handled = false;

                        if (isPlayingCurrentPlaylist() &&
                                playlist.isPlayable(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            if (audioCacheService != null) {
                                String itemUri = playlist.getUri(index);
                                audioCacheService.setProgress(itemUri, 0);
                            }
                            handled = true;
                        } else {
                            if (audioCacheService != null) {
                                String itemUri = playlist.getUri(index);
                                audioCacheService.setProgress(itemUri, 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes directly through the bound cache service, or sends a DELETE intent with
                // the URI when it is not bound.
                case 19: // delete cached file
                {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent serviceIntent
                                        = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                        item2.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle state) {
        // The controls stub is inflated before the buttons are looked up, since play, pause and
        // stop live in the inflated radio_controls layout.
        super.onCreate(state);

        setToolbarTitle(R.string.Radio192080_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated view from taking the stub's id, so later lookups of
            // R.id.music_controls find whatever view carries that id in the inflated layout.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is required here; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationInfo.getIndex(this);
        }

        boolean retainState;

        // Restores every value onSaveInstanceState wrote, with the same keys.
        if (state != null) {
            showingTrackInfo = state.getBoolean(
                    "ShowingTrackInfo");
            lastBadHtml = state.getString(
                    "LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable(
                    "GettingTrackInfo");

            // A fetch or an open info dialog marks the state as worth keeping, which below turns
            // the load's age limit from a day into 0.
            retainState = pendingItem != null || showingTrackInfo;

            trackInfoTitle = state.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = state.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = state.getString(
                    "TrackInfoArtist");
            trackInfoYear = state.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = state.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = state.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = state.getInt(
                    "TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");

        } else {
            retainState = false;
        }

        // Always false after creation; only refreshList and onServiceConnected would act on it.
        needsRestarting = false;

        // If the manager is already loading or expanding, for example after rotation, no new
        // request is sent; the flags are only rebuilt when there is no saved state, and the
        // spinner is shown if an expansion is running.
        if (!Radio192080_PlaylistManager
                .isLoadingOrExpanding(this)) {
            playlistExpandable = (Playlist.isExpandable(this,
                    TYPES_RES_ID, FILES_RES_ID));

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: a fresh start with no dialog passes DateUtils.DAY_IN_MILLIS (86,400,000
                // ms); restoring a fetch or open dialog passes 0.
                long maxAgeMillis
                        = (!showingTrackInfo && !retainState) ?
                        DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistFile(maxAgeMillis);
            } else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays and shown without the manager.
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;

                Playlist.PlaylistExpander resourceExpander = expander
                        .withResources(this,
                                FILES_RES_ID, TITLES_RES_ID,
                                DESCS_RES_ID, TYPES_RES_ID);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        TYPES_RES_ID, FILES_RES_ID);
                needRefreshAction = playlistExpandable;
            }

            if (Radio192080_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            // Id 2 is the track-info dialog, whose view is kept in trackInfoView for
            // onPrepareDialog; id 3 is the indeterminate "getting track info" progress dialog.
            case 2:
                // Build the Track Info View
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg,
                                                int id2) {
                                // OK and cancel both clear the flag, so a later
                                // onSaveInstanceState does not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(
                        getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                // Cancel
                                if (pendingTask != null) {
                                    // Cancelling the progress dialog cancels the fetch with
                                    // interruption, clears both pending fields and removes the
                                    // dialog so a fresh one is made next time.
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                result = dialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar when enabled and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem
                    = menu.findItem(R.id.share);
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

        // The refresh item is kept only when refresh applies, and a spinner requested earlier is
        // started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the pending fetch with interruption so its callback does not act on this
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        String text;

        // Each case sets result to true when it handled the item; otherwise the superclass gets
        // the item.
        switch(item.getItemId()) {
            case R.id.share:
            {
                text = "";

                // The service's now-playing text is used unless it is empty or the no_track
                // string; the item's URI is appended when the item shows it.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem
                            = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.showsUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else {
                    // Without a service track, the playlist's current item is described instead;
                    // with no current index the text stays empty.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            text = buildListeningText(
                                    playlist.getCurrentItem());
                        }
                    }
                }

                // Last fallback: the station name from StationInfo.
                if (text.length() == 0) {
                    String colorString = StationInfo.getName(this, accentColor);
                    text = getString(R.string.listening_to, colorString);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.refresh:
            {
                // The scroll position and state are saved before expanding, so refreshList can
                // scroll back to the same row when the new list arrives.
                savePlayerState();
                expandPlaylist();

                String name = getEventName();
                String value = getActivityTitleForAnalytics();

                result = true;
                break;
            }

            // The shuffle items leave result false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items only act, and only report handled, when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so a later refreshList scrolls to the same row.
        savePlayerState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each section
        // (artist, album, year, stream status, description) shows heading, divider and text
        // together when its string is non-empty and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView;
                View lineView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);

                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);

                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);

                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);

                TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descView != null) {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView
                                = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its text;
                            // scrolling earlier would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch: streams use StreamInfoTask, local assets AssetInfoTask
            // and all other files RemoteInfoTask. A missing item only shows a toast.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    // The fetch is skipped, and an empty result is shown, when the URI is null or
                    // equals lastBadHtml.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener listener
                                = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Codes -1 and -3 keep the failing page in lastBadHtml; any
                                // failure closes the waiting dialog with a toast.
                                switch (code) {
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                    case StreamInfoTask.ERROR_HTTP:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio192080.this, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        // The task is stored in pendingTask before it runs so cancelling the
                        // progress dialog can stop it.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener
                            = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags fill artist, album and year; without tags they
                            // are cleared, so values of an earlier track never show.
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
                            showDialog(2);
                        }
                    };

                    // Assets are opened through AssetManager.openFd, which can throw IOException;
                    // that case clears the pending fields and shows an error toast.
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;

                        try {
                            String uri = item.uri;

                            String assetFolderPath = playlist != null ? playlist.folder : null;
                            // The playlist folder, when present and non-empty, prefixes the asset
                            // path. Example: folder "music" and URI "a.mp3" give "music/a.mp3"; no
                            // folder leaves "a.mp3".
                            String path = assetFolderPath != null && !"".equals(assetFolderPath)
                                    ? assetFolderPath + "/" + uri : uri;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                                 public void run() {
                                                     Toast.makeText(Radio192080.this,
                                                             getString(R.string.error_fetching_track_info),
                                                             Toast.LENGTH_LONG).show();
                                                 }
                                             }
                                );
                            }
                        }
                    } else {
                        // Items that are not local assets are read from their URI by
                        // RemoteInfoTask, with the same listener.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         Toast.makeText(Radio192080.this,
                                                 getString(R.string.error_could_not_get_selected_item),
                                                 Toast.LENGTH_LONG).show();
                                     }
                                 }
                    );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from handlePermissionRequest; only the first result is checked because
        // one permission is requested. Denial does nothing, and the pending fields are cleared in
        // every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded. A saved EXPANDED status triggers a new
        // expansion, SAVED reloads the file with a 24-hour limit (1000 × 60 × 60 × 24 = 86,400,000
        // ms), and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status
                    = Radio192080_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000L * 60L * 60L * 24L;    // 24 hours
                loadPlaylistFile(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is only written when present; onCreate then reads null for the missing
        // key.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html",
                lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog only while it is shown; otherwise the
        // last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView
                    = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",
                trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoYear",
                trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);

        // The keys here must match the ones onCreate reads, or the restored values come back as
        // defaults.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preferred play mode is reloaded each time the screen becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor binding; the bind intent carries the START action and
        // PLAYER_TYPE 3, the value that playTrack and onClick also give the service.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent serviceIntent = new Intent(
                    "com.ralronex.narodnamuzika.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, so repeated starts without
            // a stop cannot register it twice; all filters carry the default category.
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls at once in case the service is already bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist on leaving only when it is expandable and the manager is not already
        // saving or expanding it.
        if (playlistExpandable) {
            if (!Radio192080_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbinds only if bound; both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }

        // Nulling the cached views makes the next title update and the Stopped broadcast look them
        // up again after the screen returns.
        trackTitleView = null;
        progressBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // A color of -1 means no swatch, so the controls keep their background, while the title
        // color is still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Recognises the RINGTONE_SET and ERROR broadcasts from SetRingtoneService but takes no action
     * on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {

            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers: LOADED and EXPANDED swap in the manager's playlist,
     * NOT_LOADED starts an expansion, ERROR hides the spinner after a failed expansion, and SAVED
     * is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Computed before the playlist is replaced, so it tells whether the service had no
                // playlist or one that matched the old list.
                boolean playingCurrentPlaylist
                        = audioService != null && (
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist currentPlaylist = Radio192080_PlaylistManager
                        .getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // A loaded playlist always starts with repeat off and the saved shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first, then the list redraws, then the loaded playlist
                    // is saved back.
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    savePlaylistFile();

                    // If the service was on the old list or had none, it receives the new playlist
                    // again after the sync.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the seek bar
                    updatePlaybackUi();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file: build the playlist from resources instead.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same swap as for LOADED, without a save, because the EXPAND request already
                // asked the manager to save afterwards.
                boolean playingCurrentPlaylist
                        = audioService != null && (
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist currentPlaylist = Radio192080_PlaylistManager
                        .getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
        public void onReceive(Context c, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into UI updates; every broadcast is ignored while the service plays
     * a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.extra.STATE");

                intent.getIntExtra(
                        "com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing: show the new title and the pause button, stop blinking and reset
                    // the time to 0:00.
                    case Preparing:
                    {
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updateControlButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped: reset the seek bar and time, show play, stop blinking, and blank
                    // the title unless it is the no_track text.
                    case Stopped:
                    {
                        if (progressBar == null) {
                            progressBar
                                    = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updateControlButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            String currentText = "";
                            setTrackTitle(currentText);
                        }
                        break;
                    }

                    // Playing: updatePlaybackUi restarts the one-second time updates, pause is
                    // shown and the time stays visible.
                    case Playing:
                    {
                        updatePlaybackUi();

                        updateControlButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused: show play and start blinking the frozen time.
                    case Paused:
                    {
                        updateControlButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }
                // Every state change redraws the list so row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The seek position defaults to 0 when the extra is missing; without a seek bar
                // only the time text changes.
                if (progressBar != null) {
                    int progress = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.extra.SEEK_POSITION",
                            0);

                    progressBar.setProgress(progress);

                    String currentTimeText
                            = TimeFormatter.format(progress);

                    setCurrentTimeText(currentTimeText);
                } else {
                    int progress = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.extra.SEEK_POSITION",
                            0);

                    String currentTimeText
                            = TimeFormatter.format(progress);

                    setCurrentTimeText(currentTimeText);
                }

            } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string; non-empty text is blanked while the
                // service is stopped, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.ralronex.narodnamuzika.broadcast.ERROR"
                    .equals(action)) {
                String error = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

                // A non-null error message replaces the track title.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist off the UI thread and returns whether anything
     * changed; the activity field must be set before execute, since doInBackground reads the
     * playlist and both services through it.
     */
    final class CacheCleanupTask extends AsyncTask<Object, Void, Object> {
        Radio192080 activity;

        @Override
        protected Object doInBackground(Object... ignore) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, keepDownloaded is false, so every downloaded record below
                // is marked not downloaded.
                boolean keepDownloaded = CacheSettings.isCacheEnabled();
                boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    AudioItem playingItem;

                    // Items are compared with the service's current item only when the service
                    // plays this playlist; otherwise an empty item stands in, so no row counts as
                    // current.
                    boolean samePlaylist
                            = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (samePlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int n = activity.playlist.size();
                    // The loop checks isCancelled on each pass so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            boolean isCurrentItem = item.isSameAs(playingItem);

                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem
                                        = activity.audioCacheService.getItem(itemUri);
                                // A record marked downloaded is kept only if caching is on and the
                                // file at the cache path exists; otherwise it is marked not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    boolean hasFile = keepDownloaded &&
                                            activity.audioCacheService != null &&
                                            itemUri != null &&
                                            itemUri.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(itemUri)).exists();

                                    if (!hasFile) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are sent for download when auto-download is on,
                                // except streams and non-downloadable items; rows marked playing
                                // or streaming that are not the current track are set to STOPPED.
                                if (autoDownloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    // Skip live streams
                                    if (item.isDownloadable() &&
                                            !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(item.uri,
                                                false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService
                                            .setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the downloaded-file check runs.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem
                                        = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = keepDownloaded &&
                                            itemUri != null &&
                                            itemUri.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(itemUri)).exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed because the task's result type is Object; onPostExecute casts
            // it back.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only if the task was not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
