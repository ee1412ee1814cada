/*
 * Shows one radio playlist in a RecyclerView and drives playback by sending intents to a bound
 * AudioService. The playlist is either built at once from resource arrays or loaded and expanded
 * by Radio192053_PlaylistManager, which reports back through broadcasts that
 * PlaylistManagerReceiver turns into the `playlist` field and passes on with
 * movePlaylistToService. AudioServiceReceiver acts on state, position, text and error broadcasts
 * only while the service's playlist matches this one, and updates the title, time, play/pause
 * buttons and the pause blinker. Context-menu groups lead to ringtone setting (behind
 * write-settings and storage permission steps), sharing, track info dialogs filled by background
 * tasks, and cache service calls. onStart binds the service and registers the receivers, and
 * onStop undoes both.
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

public class Radio192053 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    // Dialog types
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog. Dialog 3 is the indeterminate wait shown
     * while a lookup runs, and onPrepareDialog starts that lookup; the lookup's callback removes
     * it and shows dialog 2 with the results.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Registered by onStart for AudioServiceReceiver. The broadcast carries the NOW_PLAYING_TEXT
     * extra, and an empty or missing text is shown as the no_track string.
     */
    final static String ACTION_PLAYING_TEXT_CHANGED =
            "com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED";

    // View saved state
    final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * The TRACK_INFO_* keys move the track info dialog's text between onSaveInstanceState and
     * onCreate, so a recreated activity can fill dialog 2 again without a new lookup.
     */
    final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Holds the AudioItem whose lookup was still running. When onCreate finds it, the restore
     * counts as waiting for a result, and the saved playlist is then loaded with a zero max age.
     */
    final static String PENDING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Persists lastBadHtml across recreation. isNewBadHtml compares a stream URI against that
     * value, and when they are equal the stream lookup is skipped and an empty result is shown
     * instead.
     */
    final static String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * Together with the next three keys, saves the title text, refresh-menu flag, expandable flag
     * and deferred progress flag, so onCreate can rebuild the same menu and progress state.
     */
    private final static String STATUS_TEXT_KEY = "StatusText";
    private final static String NEED_REFRESH_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private final static String STARTING_PROGRESS_KEY = "StartProgressWhenActionReady";

    // Toolbar behavior
    private static final boolean HANDLE_CUSTOM_WINDOW_COLORS = false;

    // Shared preferences file name
    private final static String MUSIC_PREFS_NAME = "com.ralronex.narodnamuzika.AudioActivity";

    // Activity identification
    private final static String PLAYLIST_FOLDER = "Radio192053/radio_playlist_687175_236164_192053";
    /**
     * File name that the playlist manager loads, saves and writes after expanding. All four
     * intents that reach the manager use this same name.
     */
    private final static String PLAYLIST_FILENAME = "Radio192053_playlist.json";
    /**
     * Opened in the cache service as soon as CacheServiceConnection connects.
     */
    private final static String CACHE_FILENAME = "Radio192053_cache.dat";

    /**
     * savePreferences stores the first fully visible row under this key, and refreshPlaylistView
     * scrolls back to it; it defaults to 0.
     */
    private final static String LIST_INDEX_KEY = "listIndex";

    /**
     * Keys in MUSIC_PREFS_NAME that hold the enum names of the repeat and shuffle modes.
     */
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    // Our activity's parent
    @Override
    public String[] getParentClassNamesArray() {
        // The base activity uses this resource array of class names to find the parent activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {return false;}

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so every instance of this activity shares the same checker.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    private static boolean initialized = true;
    /**
     * Null means not registered. onStart registers a receiver only when this is null, and onStop
     * unregisters it and sets it back to null, so each start/stop cycle has exactly one
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Stays -1 until onCreate fills it from StationInfo.getIndex. It is passed to
     * StationInfo.getName for the fallback share text when no track text is available.
     */
    int defaultLabelRes = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A value of -1 means no request is waiting. Codes 1, 2 and 3 stand for ringtone, notification
     * and alarm, and together with pendingItemIndex they let a permission result or settings
     * return replay the request.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerMode streamType = PlayerMode.STREAM;

    // Background color of the playback controls
    private int controlsBackgroundColor;
    /**
     * Overwritten by applyToolbarColors, which onCreate calls with -1 and onToolbarSwatchReady
     * calls again.
     */
    private int toolbarColor = -536870913;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu keeps the refresh item, that is when needRefresh was
     * true in onCreateOptionsMenu. show/hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed. onCreateOptionsMenu then starts the
     * progress, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    // Warning icon animation
    private boolean blinkOn;

    private Playlist playlist;
    private Playlist.PlaylistExpander playlistExpander;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True when tracks come through the playlist manager (load/expand) instead of being built
     * directly. It makes onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved
     * across recreation and compared with the no_track string to decide whether to clear the
     * title.
     */
    private String statusText;
    /**
     * Found lazily by id. playTrack and onStop set it to null, because updatePlaybackUi rewrites
     * the title only when this is null.
     */
    private TextView titleView;
    private TextView timeView;

    /**
     * Found lazily in resetProgress and cleared in onStop. progressUpdater and the position
     * broadcasts use it only when it is present.
     */
    private SeekBar seekBar;

    /**
     * A single Toast reused by showToast, which changes its text on each call.
     */
    private Toast toast = null;
    // Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Color of accents
    private int swatchColor = -536870913;
    /**
     * serviceBindPending is set before bindService and serviceBound in onServiceConnected. onStart
     * binds only when both are false, which stops a second bind while one is in flight, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private AudioService audioService;
    /**
     * Created when the activity is constructed and bound to that thread's looper. Lookup results
     * are posted through it so that dialog changes run there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    private AudioServiceConnection playerConnection = new AudioServiceConnection();
    private CacheServiceConnection cacheConnection = new CacheServiceConnection();
    /**
     * Feature switches for the context menu. The ringtone, notification and alarm entries are off
     * and share is on, and onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
     * and onCreate restores it to decide both the reload max age and the saved scroll position.
     */
    private boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     * It stays null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * These fields are the content of dialog 2. onPrepareDialog shows each row only when its value
     * is non-null and non-empty, and trackInfoScrollY is the description scroll offset to restore.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose lookup dialog 3 should run. It is set before showDialog(3), cleared when a
     * result is shown or the lookup is cancelled, and saved as a Parcelable across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, cancelled with interruption when dialog 3 is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, which makes writes to this field visible across threads.
     */
    volatile String lastBadHtml;
    // Cache management
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Set when CacheServiceConnection connects. While it is null, the download and delete menu
     * cases fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Toggles the current time indicator while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeView is found lazily and may not exist yet, so a tick without it does nothing.
            // With blinkOn starting false, the first tick hides the time and the second shows it.
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Progress updater for seekbar and current time indicator
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing without a service reference, and in that case no further tick is
            // scheduled.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is available. The time then shows "0:00", while
                    // the seek bar still receives -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The chain keeps itself going only while playing. After pause or stop no new
                    // tick is posted, and updatePlaybackUi has to start it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio192053.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(Radio192053.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and "listening to" line as title plus a bracketed list of the non-empty
     * album, year and artist, then the URI if the item shows it. Example: title "Song", album
     * empty, year "1999", artist "X" gives "Song (1999, X)". With no title the URI alone is used,
     * and a null item gives an empty text. Either way the result goes through the listening_to
     * format string.
     */
    private String listeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                text = trackTitle;
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean displayAlbum = album != null && album.length() > 0;
                boolean displayYear = year != null && year.length() > 0;
                boolean displayArtist = artist != null && artist.length() > 0;

                // The first non-empty field opens the bracket and each later one is joined with ",
                // ". If all three are empty, no bracket is added.
                if (displayAlbum || displayYear || displayArtist) {
                    text += " (";
                    if (displayAlbum) {
                        text += album;
                        if (displayYear) {
                            text += ", " + year;
                        }
                        if (displayArtist) {
                            text += ", " + artist;
                        }
                    } else if (displayYear) {
                        text += year;
                        if (displayArtist) {
                            text += ", " + artist;
                        }
                    } else if (displayArtist) {
                        text += artist;
                    }
                    text += ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Records the request, then requires WRITE_EXTERNAL_STORAGE. If it is missing, the code either
     * explains first (the confirm dialog asks and then requests) or requests it directly with the
     * same code, and the answer arrives in onRequestPermissionsResult. If it is granted, the
     * ringtone copy starts at once.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192053.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button or any other choice drops the
                                        // pending request, so neither onActivityResult nor a
                                        // permission result can replay it.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps request codes to RingtoneManager types: 1 to ringtone, 2 to notification, 3 to
            // alarm. Any other code does nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Don't retry automatically
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only when it is no
     * older than expirationMillis. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second leads to a fresh expansion from resources.
     */
    private void loadPlaylist(long expirationMillis) {
        // Try loading the saved playlist.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192053.PlaylistManager.action.LOAD", null, this, Radio192053_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(intent);
    }

    /**
     * Ends a lookup by clearing the task and the pending item, then posts the dialog swap to the
     * handler. That way it works the same whether the caller is a task callback or the IOException
     * path.
     */
    private void showTrackInfo(
            final AudioItem item, final TrackResult trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the progress dialog -- if it's still showing.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // An empty result is recognized by identity with TrackResult.empty(). For an
                    // empty or null result, only the item title and a blank stream section are
                    // shown.
                    if (trackInfo != null && trackInfo != TrackResult.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty song title from the stream is put two line breaks below the
                        // item title. Example: item "Radio One", song "Track A" gives three lines,
                        // "Radio One", a blank line, then "Track A".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder b = new StringBuilder();
                        // A status of 0 counts as offline and any other value as online. The
                        // listener counts (current with unique, peak, max) and the bitrate follow
                        // on separate lines.
                        trackInfoShoutcast =
                                b.append(trackInfo.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        .append(newLine)
                                        .append(getString(R.string.metadata_current_listeners,
                                                Integer.valueOf(trackInfo.currentListeners),
                                                Integer.valueOf(trackInfo.uniqueListeners)))
                                        .append(newLine)
                                        .append(getString(R.string.metadata_peak_listeners,
                                                Integer.valueOf(trackInfo.peakListeners)))
                                        .append(newLine)
                                        .append(getString(R.string.metadata_max_listeners,
                                                Integer.valueOf(trackInfo.maxListeners)))
                                        .append(newLine)
                                        .append(getString(R.string.metadata_bitrate,
                                                Integer.valueOf(trackInfo.bitrate)))
                                        .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream results carry no artist, album or year, so these rows are hidden in
                    // dialog 2 because their values are empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the results.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener handles both buttons and tells them apart by `which`. The cancel
     * listener covers back-press and outside taps, which reach neither button.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause ends up visible. Pause shows only when `show` is true and the
     * service is playing this playlist; otherwise play shows. Both buttons are found lazily by id.
     */
    private void updateControls(boolean show) {
        boolean visible = (show && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the URL is null or empty. Otherwise it checks the
     * file system at the path the cache service assigns to that URL.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Returns false for a null source or one equal to lastBadHtml, and true otherwise.
     * onPrepareDialog uses it to decide whether a stream lookup is started at all.
     */
    private boolean isNewBadHtml(String source) {
        return source != null && !source.equals(lastBadHtml);
    }

    /**
     * Records the request and, on OK, opens the system screen that grants write-settings access to
     * this package with request code 50. onActivityResult checks the grant on return and replays
     * setRingtoneWithPermission with the saved code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track
    private void movePlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            // If the service has no playlist yet, the reconciliation is skipped and the new
            // playlist is installed as it is.
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different object, the new list replaces it only if the
                // two match; otherwise the method returns and the service keeps playing its own
                // list.
                if (!audioServicePlaylist.isSameObject(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's current track. Its index is trusted only if it points at
                    // the item the service reports as current; otherwise the item is searched in
                    // the new list, first by item and then by URI. Example: the service is at
                    // index 4 but playing a different item, which sits at index 2 of the new list,
                    // so 2 is used.
                    int trackNdx = audioServicePlaylist.getCurrentIndex();
                    if (trackNdx == -1 ||
                            !AudioItem.sameTrack(audioServicePlaylist.getItem(trackNdx),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackNdx = newPlaylist.indexOf(item);
                            if (trackNdx == -1) {
                                // Fall back to URL match
                                trackNdx = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackNdx = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackNdx)) {
                        newPlaylist.setCurrentIndex(trackNdx);
                    }
                }

                // Pick up playerState from service.
                newPlaylist.playbackState = audioService.getState();
            }

            // The new playlist is installed in every case where the service reference exists,
            // except the early return for a non-matching foreign list. Player type 3 is the value
            // this activity uses in every call to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created once and then only gets its text
     * changed before each show.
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
     * A color of -1 means unspecified. The swatch then comes from the toolbar theme's text color,
     * and if that theme attribute is missing the previous swatch is kept. toolbarColor is the
     * theme's accent derived with the swatch as fallback, and the swatch tints the play, pause and
     * stop icons (SRC_IN) and colors the title and time text.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // Use default toolbar colors if color is unspecified
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            swatchColor = color;
        }

        toolbarColor = swatchColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarColor =
                    ThemeUtils.getAccentColor(
                            ThemeUtils.getThemedContext(this, toolbarThemeResId),
                            swatchColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(swatchColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(swatchColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index. Then it
     * rejects live streams, and rejects the ringtone type on devices without a cellular radio.
     * Only after all of that does SetRingtoneService receive the item, the playlist folder and the
     * type; each refusal shows a long toast naming the sound type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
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
     * Looks the time view up lazily and silently skips the update while the layout has no such
     * view.
     */
    private void setCurrentTime(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor and then asks the service to play the row at `index`. Nothing is
     * sent when the adapter is missing, the row gives no item, or the service reference is null.
     * Setting titleView to null makes the next updatePlaybackUi rewrite the title from the
     * service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = (playlistAdapter != null ? playlistAdapter.getItem(index) : null);
        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            titleView = null;
            // Without a binding, the same play intent is used to bind, and onServiceConnected then
            // refreshes the UI. With a binding, the UI is refreshed at once.
            if (!serviceBound) {
                // Service is being started
                serviceBindPending = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives for onSaveInstanceState
     * even when the title view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value. Each caller in this class passes one of the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
        }
        return (name);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a playlist description (folder, automatic source, current order, repeat off, this class
     * name) into the manager's static slot before sending EXPAND. The intent carries only the
     * resource array ids and the file name, and SAVE_AFTER_EXPANDING writes the result to disk.
     * The progress shown here is hidden again by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192053.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192053_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_FOLDER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        Radio192053_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192053_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192053_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192053_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192053_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * The first call creates the adapter, with this activity as both the click and the
     * context-menu listener; later calls only swap the playlist into it. Each call then scrolls
     * back to the saved list index, which defaults to 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio192053));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Only when a refresh was requested and both the playlist and the service exist: a
            // stopped service, or one paused on another list, starts this list from row 0. The
            // flag is then cleared so this happens once.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playing = playlist.matches(audioService.getPlaylist());

                // Start from the beginning of the playlist if nothing from it is playing.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Resolution order: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode currentPlaylistOrder() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    /**
     * Does nothing before the layout manager exists. NO_POSITION, when no row is fully visible, is
     * stored as 0. With a playlist, its playback state name and current index are also stored, and
     * commit writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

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
     * Compares with matches, not identity, so an equal list loaded again still counts as this
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no per-app write-settings grant, so the check always passes there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
        return canWrite;
    }

    /**
     * After stopping, the time is forced visible, so stopping in the hidden half of a blink does
     * not leave it blank.
     */
    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Defaults to true when the telephony service is unavailable. Only PHONE_TYPE_NONE counts as
     * having no radio, and the ringtone option is hidden or refused in that case.
     */
    private boolean hasCellularRadio() {
        boolean hasCellular = true;
        TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (phone != null && phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasCellular = false;
        }
        return hasCellular;
    }

    /**
     * With the menu item present, expanding its action view shows progress and clears the deferred
     * flag. Otherwise the flag is set, and onCreateOptionsMenu starts progress once the item
     * exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even when there is no menu item, so a recreated menu will not
     * start progress that is already finished.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar lazily, moves it to 0 and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Acts only when the service is playing this playlist. The title is rewritten only when
     * titleView is null (after playTrack or onStop), and the time falls back to "0:00" when there
     * is no track or no position. Removing the callbacks before posting again ensures at most one
     * progressUpdater chain runs on the time view.
     */
    private void updatePlaybackUi() {
        // Update the title, current time and controls
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int curPos = audioService.getPosition();
                if (curPos != -1) {
                    setCurrentTime(TimeFormatter.format(curPos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot must be filled before SAVE
     * is sent; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192053.PlaylistManager.action.SAVE", null, this, Radio192053_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio192053_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blink timer.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, whichever exist, then
     * stores its name under PLAYLIST_MODE_KEY. A null or empty message suppresses the toast, which
     * is how the menu items call it.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        // Save shuffle mode value.
        SharedPreferences.Editor editor;
        SharedPreferences preferences = this.getSharedPreferences(
            MUSIC_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null &&
                (editor = preferences.edit()) != null) {
            editor.putString(PLAYLIST_MODE_KEY, mode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode while the local playlist field is assigned
     * directly. The enum name is stored under REPEAT_MODE_KEY, and a toast appears only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save repeat mode value.
        SharedPreferences.Editor editor;
        SharedPreferences preferences = this.getSharedPreferences(
            MUSIC_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null &&
                (editor = preferences.edit()) != null) {
            editor.putString(REPEAT_MODE_KEY, mode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Negative positions, as from a row without a valid position, are ignored.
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
     * The menu item id carries the row position and the group id selects the action, which
     * onContextItemSelected switches on. Nothing is added for a position outside the playlist, and
     * the track info entry appears only when the row has an item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the feature switch and a cellular radio, matching the
            // refusal in startSetRingtone.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Resource title reported to the base activity for analytics.
        return getString(R.string.Radio192053_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return HANDLE_CUSTOM_WINDOW_COLORS;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
        // With the grant, the saved request is replayed, which can in turn ask for the storage
        // permission; without it, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();

            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist. The PLAYER_TYPE extra repeats the value 3
            // used throughout.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startTrack = 0;
                    if (playlist != null) {
                        startTrack = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", startTrack);
                    startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (itemId == R.id.prev) {
                // When the service is on another list, prev and next only move this playlist's
                // cursor and redraw the rows; no playback starts.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentPlaylistOrder();
                // Any mode other than SEQUENTIAL counts as shuffle on, so the toggle always
                // switches between SHUFFLE and SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle is off: turn it on
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Shuffle is on: turn it off
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a
                // null mode starts the cycle from OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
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

    // Context menu callbacks
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the row position set in onCreateTrackContextMenu, and -1 marks an item
        // from another menu that goes to super. Each known group reports the event as handled even
        // when its checks make it do nothing.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 share one path: without write-settings access the system grant
                    // screen comes first, and otherwise the storage permission step follows
                    // directly with the same code and row.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1,
                                    position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2,
                                    position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3,
                                    position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // Shares the row's listening text as plain text through ACTION_SEND. A
                        // missing playlist or item shows an error toast and sends nothing.
                        Intent appIntent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String message = listeningText(item2);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationInfo.getName(this, defaultLabelRes));
                                }

                                appIntent = new Intent(Intent.ACTION_SEND);
                                appIntent.setType("text/plain");
                                appIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (appIntent != null) {
                            startActivity(appIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.kind.isStream();
                            // Only records the item and opens dialog 3. onPrepareDialog picks the
                            // item up and starts the matching lookup.
                            pendingTrackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Download and play: streams and items that are not downloadable are
                        // skipped. A bound cache service is called directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true starts the service.
                        if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item2.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item2.uri, false, false);
                                // This break leaves the switch after the direct call, so the
                                // intent fallback below runs only without a bound cache service.
                                break;
                            }
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without one this group does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both play the chosen row.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause applies only when the row is the current track of the playlist the
                    // service is playing; taps on other rows are ignored. Group 17 applies the
                    // same check before stopping.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateList;
                        // The current row of the playing list gets its playback reset and its
                        // cached progress set to 0. Any other row only has its cached progress set
                        // to 0, which needs a bound cache service, and the list is redrawn
                        // whenever one of these ran.
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updateList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updateList = true;
                        } else {
                            updateList = false;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // The direct delete call breaks out of the switch, so the DELETE
                            // intent is sent only without a bound cache service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                                break;
                            }
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                            startService(intent);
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
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192053_activity_title);

        // The control bar is inflated from radio_controls into the stub, and the stub is hidden
        // when inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, because they live inside the
        // inflated controls.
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

        // Set up recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station label index is looked up only once, while the field still holds -1.
        if (defaultLabelRes == -1) {
            defaultLabelRes = StationInfo.getIndex(this);
        }

        // Get saved (configuration) state
        boolean waitingForResult = false;
        if (savedInstanceState != null) {
            // An open dialog 2 or a saved pending item both count as waiting for a result.
            waitingForResult = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            // A track info request that was still pending
            pendingTrackInfoItem = savedInstanceState.getParcelable(PENDING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null) {
                waitingForResult = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STARTING_PROGRESS_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from the saved file. The max
        // age is 0 while a dialog result is awaited and one day otherwise; for example, with no
        // dialog a file up to 24 hours old is accepted. A playlist that is not expandable is built
        // directly from the resource arrays and shown at once.
        if (!Radio192053_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192053_track_types,
                    R.array.Radio192053_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || waitingForResult ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Create the playlist from the resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_FOLDER;
                builder = builder.withResources(this, R.array.Radio192053_track_files,
                        R.array.Radio192053_track_titles,
                        R.array.Radio192053_track_descriptions,
                        R.array.Radio192053_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already loading or expanding, its broadcast will deliver the
            // playlist. A fresh start recomputes the flags, a restore keeps the saved ones, and
            // progress is shown if an expansion is running.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192053_track_types,
                        R.array.Radio192053_track_files);
            }
            if (Radio192053_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAdView(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts from the theme colors; onToolbarSwatchReady applies the real toolbar color later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill its rows and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the running task and drops the pending item.
                // removeDialog discards the dialog instead of just hiding it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // Share is pinned to the action bar with its icon when visible, and removed from the menu
        // otherwise.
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
        // The refresh item is kept only for an expandable playlist, and any progress deferred by
        // showRefreshProgress is started now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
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

        // Cancels a running lookup and drops the service reference, so later code does not act on
        // the dead activity's dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    // Action bar callbacks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before re-expanding, so refreshPlaylistView can
                // scroll back to it once the PLAYLIST_EXPANDED broadcast arrives.
                savePreferences();

                refreshPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String message = "";

                // Prefers the service's now-playing text, unless it equals the no_track string,
                // and appends the item's URI when the item shows it. Without a track it falls back
                // to the playlist's current item, and finally to the station name.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = listeningText(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationInfo.getName(this, defaultLabelRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false for both shuffle items, so super.onOptionsItemSelected also
                // sees them.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat single track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Repeat all tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Tell the player service to stop
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback fields each time the activity pauses.
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections (artist, album, year, stream info, description) shows its
        // heading, divider and text only when the value is non-empty, and hides all three
        // otherwise. The title row instead falls back to the track_has_no_title string.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView itemView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null) {
                        itemView.setText(trackInfoArtist);
                        itemView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                itemView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null) {
                        itemView.setText(trackInfoAlbum);
                        itemView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                itemView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null) {
                        itemView.setText(trackInfoYear);
                        itemView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                itemView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null) {
                        itemView.setText(trackInfoShoutcast);
                        itemView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                itemView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null) {
                        itemView.setText(trackInfoDescription);
                        itemView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. Scrolling before layout would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Scroll to saved y-coordinate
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
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing dialog 3 starts the lookup for the pending item. Streams query their
            // metadata, local assets read from an asset file descriptor, and anything else is read
            // remotely; every path ends in dialog 2 or in a toast.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // A stream whose URI equals lastBadHtml skips the network and goes straight to an
                // empty result, which shows dialog 2 with just the title and description.
                if (item.kind.isStream()) {
                    // Live stream: query the stream's metadata
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(TrackResult trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void onError(String html, int errorCode) {
                                // Only codes -3 and -1 keep the returned text in lastBadHtml
                                // (Radio192053StreamListener). The lookup failed: the progress
                                // dialog closes with a toast (Radio192053ErrorRunnable); the empty
                                // result follows.
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio192053.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }

                } else {
                    // Read the file's own metadata
                    pendingTrackInfoItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // Dialog 3 is dismissed before dialog 2 is shown. A null result still
                            // shows the dialog, with the other fields blank
                            // (Radio192053TrackInfoListener).
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTask = null;
                            trackInfoTitle = item.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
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
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Asset paths are built from the playlist folder and the item URI. Example:
                    // folder "music" and URI "a.mp3" give "music/a.mp3", while an empty or missing
                    // folder uses the URI alone.
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + url
                                    : url;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is abandoned and an empty
                            // result is posted, so the user still gets dialog 2 instead of a
                            // dialog 3 left waiting.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the wait is closed again through the handler and a
                // no_current_track toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // The waiting dialog closes first (Radio192053ErrorRunnable).
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio192053.this, R.string.no_current_track,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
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
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 match the request codes from setRingtoneWithPermission and use the row
        // saved in pendingItemIndex. A denial or an empty result does nothing.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes handed to super, so a
        // later settings return cannot replay it.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable playlists: an EXPANDED status re-expands from resources, and SAVED
        // reloads the file with a one-day max age. Any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.refreshAds();

            PlaylistStatus status = Radio192053_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's state; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Get any pending track info request
        if (pendingTrackInfoItem != null) {
            // Saved only while a lookup is pending; a missing key restores as null in onCreate.
            savedInstanceState.putParcelable(PENDING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }

        // Save values we might display in track info dialog
        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(STARTING_PROGRESS_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on every start.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each of the three receivers is registered only when its field is null. onStop
        // unregisters it and sets the field back to null, so every start registers anew.
        if (audioServiceReceiver == null) {
            // Create intent filter to receive service updates
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction(ACTION_PLAYING_TEXT_CHANGED);
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the broadcast receiver.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever service reference is held now. Before the first connection it is null and
        // nothing happens until onServiceConnected calls this again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes an expandable playlist to disk on stop, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable &&
                !Radio192053_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Both binding flags are cleared together, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBindPending = false;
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
        if (blinker != null) {
            blinker.stop();
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes the next updatePlaybackUi rewrite the title and the next
        // resetProgress look the seek bar up again.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears the deferred flag.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A swatch of -1 leaves the control bar background as it is. The toolbar color is then
        // passed to applyToolbarColors and becomes the tint for the controls.
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Every view id this activity looks up lives in the audio_main layout or in the control
        // bar inflated into it.
        setContentView(R.layout.audio_main);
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
     * Receives the playlist manager's results. LOADED and EXPANDED replace `playlist` with the
     * manager's current playlist and reconcile it with the service. NOT_LOADED triggers a fresh
     * expansion from resources, and an ERROR with the ERROR_EXPANDING status only hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Change to the new playlist if and only if currently playing.
                boolean shouldStartPlaying = false;
                // This check uses the old playlist, before the loaded one replaces it. The service
                // is handed the new list only if it had none or was playing a list matching the
                // old one.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist))) {
                    shouldStartPlaying = true;
                }

                // A loaded playlist always starts with repeat off and keeps the current shuffle
                // order. It is then reconciled with the service, shown, and saved back to disk.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistOrder();
                Playlist loadedPlaylist = Radio192053_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    movePlaylistToService(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (shouldStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // After a load, the blinker is restarted if the service is paused on this
                    // list, because the time display was reset.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Enable blinker if paused
                        startBlinking();
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Refresh playlist with default values.
                refreshPlaylistFromResources();
            } else if ("com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Change to the new playlist if and only if currently playing.
                boolean shouldStartPlaying = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist))) {
                    shouldStartPlaying = true;
                }

                // Same replacement as for LOADED, but without saving, since the expand request
                // already saved the file. The progress shown during expansion is hidden whether or
                // not a playlist arrived.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistOrder();
                Playlist expandedPlaylist = Radio192053_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    movePlaylistToService(playlist);
                    refreshPlaylistView();

                    if (shouldStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // hide progress icon shown during expansion
                hideRefreshProgress();
            } else if (!"com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING changes
                // the UI, by hiding the progress.
                if (status != null) {
                    PlaylistStatus errorType = PlaylistStatus.valueOf(status);

                    switch (errorType) {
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects the service's broadcasts in the controls. Every action is ignored unless the
     * service's playlist matches this activity's playlist, so a service playing another list
     * leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only process events if this activity is playing the queue
            if (isPlayingThisPlaylist()) {

                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    // Preparing shows the new title and the pause button and rewinds the display.
                    // Stopped resets the progress, shows play and clears the title unless it
                    // already says no_track. Playing refreshes the UI, which restarts the progress
                    // ticks. Paused shows play and starts the blinker.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlinking();

                            // Set the progress bar to the beginning
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updateControls(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updateControls(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updateControls(false);
                            // Enable blink timer if paused
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // After any state change the rows are redrawn, so per-row playing indicators
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {

                    // The seek position extra defaults to 0, and the seek bar is moved only when
                    // it has been found.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                } else if (ACTION_PLAYING_TEXT_CHANGED.equals(action)) {
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While the service is stopped and the title
                    // still shows real text, the incoming text is replaced by "", so the old title
                    // is cleared instead of updated.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);

                } else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; an error broadcast without a message
                    // leaves the title alone.
                    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-URL records with the playlist and player in the
     * background, and returns a Boolean that tells whether any record changed. onPostExecute
     * redraws the rows only for a true result when not cancelled. The activity field must be
     * assigned before execute, since doInBackground reads it without a check.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio192053 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For a list other than the playing one, a placeholder item is used so that no
                    // row counts as the current item.
                    AudioItem currentItem = (isCurrentPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numItems = activity.playlist.size();
                    changed = false;
                    for (int ndx = 0; ndx < numItems && !isCancelled(); ndx++) {
                        AudioItem item = activity.playlist.getItem(ndx);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Clear the downloaded flag unless the cached file is still usable
                                if (cacheItem.downloaded &&
                                        !(cachingEnabled && activity.cachedFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download enabled, a QUEUED downloadable file is
                                // requested, without autoplay. A row still marked PLAYING or
                                // STREAMING that is not the current item of the playing list is
                                // reset to STOPPED.
                                if (autoDownloadEnabled &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update player status
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The current row takes its state from the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped player
                                // leaves the row's record unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked, and no playback
                    // states are touched.
                    int numItems = activity.playlist.size();
                    changed = false;
                    for (int ndx = 0; ndx < numItems && !isCancelled(); ndx++) {
                        AudioItem item = activity.playlist.getItem(ndx);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url) &&
                                    activity.cacheService.getItem(url).downloaded &&
                                    !(cachingEnabled && activity.cachedFileExists(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean playlistUpdated = (Boolean) param;
            // Redraws the rows only when the task was not cancelled, something changed, and the
            // list view still exists.
            if (!isCancelled() && playlistUpdated.booleanValue() &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceReference. After marking the
            // binding, the UI is refreshed and the blinker is restarted if the service is paused
            // on this list.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches replaces the local one, since the
                // service's copy carries the live track state. A missing or empty one is replaced
                // by this activity's playlist. A non-empty list that does not match is left
                // playing untouched.
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    // Use service playlist: track info may be more up-to-date.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps the old reference until the next
            // connection replaces it.
            serviceBound = false;
        }
    }

    private class CacheServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the cache service from the binder and opens this activity's cache file before
            // anything else uses it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.openFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the bound flag and the playlist expander when the cache service disconnects.
            playlistExpander = null;
        }
    }

}
