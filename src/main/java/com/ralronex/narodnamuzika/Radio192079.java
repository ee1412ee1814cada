/*
 * Runs a radio playlist screen that builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip and mode commands to a bound AudioService as start intents. When
 * the track resources are expandable, the playlist comes from a playlist manager service that
 * answers with broadcasts; PlaylistManagerReceiver then adopts the result and reconciles it with
 * the service's own copy. Without expansion, the playlist is built straight from resource arrays
 * in onCreate. Service state comes back through the ServiceConnection and AudioServiceReceiver
 * broadcasts, which drive the title, the elapsed time, the play/pause buttons and a blinking time
 * display while paused. The context menu offers track-info dialogs filled by background tasks,
 * ringtone/notification/alarm assignment behind permission prompts, sharing and cache actions.
 * Binding and receiver registration happen in onStart and are undone in onStop, so callbacks check
 * the service and views for null before use.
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
 * Serves as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so the adapter passes list positions straight back into playTrack and
 * onCreateTrackContextMenu.
 */
public class Radio192079 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * IDs for the managed dialogs: 2 shows the gathered track details and 3 is the spinner shown
     * while a task gathers them. onCreateDialog builds each one, and onPrepareDialog fills it or
     * starts the work.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. It comes back through onActivityResult
     * and does not clash with the permission request codes 1 to 3 that requestSavePermission uses.
     */
    private static final int PERMISSION_REQUEST_CODE_ON_WRITE_SETTINGS = 50;

    private static boolean defaultsLoaded = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only from a swatch colour other than -1 in onToolbarSwatchReady and used as the
     * controls' background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved under "StatusText" and compared with the
     * no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared only in onDestroy, so after onStop it can still
     * hold an instance while serviceBound is false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheConnection when the cache service binds; every cache action falls back to a
     * start intent or is skipped while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated in onCreateDialog for the info dialog and reused by onPrepareDialog and
     * onSaveInstanceState to fill its sections and read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved across recreation, reset to 0 whenever new
     * info is shown, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text for the info dialog's sections. setTrackInfo or
     * RemoteListener sets them, they survive recreation through the saved bundle, and a null or
     * empty value hides the section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while details for this item are being gathered. It is saved as "GettingTrackInfo",
     * so a recreated activity counts the info dialog as being restored and loads the playlist with
     * a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; it is cancelled when the spinner is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the text StreamListener.onError receives for HTTP and no-status errors.
     * onPrepareDialog compares a stream's uri with it through isNewBadHtml and, on a match, shows
     * an empty result instead of starting another query.
     */
    volatile String lastFailedHtml;
    /**
     * True when the playlist must come from the playlist manager. It is restored from the bundle
     * and decides whether onStop saves the file and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. When true, the next service connection or playlist view update starts
     * track 0 and clears it again.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be visible; the dialog's OK and cancel handlers clear
     * it, and it survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be replaced by the service's instance when the two match, so
     * that both refer to one object.
     */
    private Playlist playlist;
    private CacheListener cacheStatusHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from StationInfo.getIndex; it picks the station name used in
     * share text when nothing is playing.
     */
    int defaultIconRes = -1;
    // Track the pending request so it can be honored once permission is granted.
    private int pendingPermissionRequest = -1;
    /**
     * List position paired with pendingPermissionRequest; both go back to -1 whenever the save
     * flow ends, is refused or is cancelled.
     */
    private int pendingListIndex = -1;
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Created once and reused, so each new message replaces the text of the toast already shown
     * instead of stacking.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same fixed value until applyTextColor replaces them; only
     * textColor is applied to the controls.
     */
    private int textColor = -536870913;
    private int resolvedTextColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceStartRequested stops a second
     * bindService between the bind call and onServiceConnected. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Flags that decide which context-menu entries are added and which selections
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
     */
    private boolean shareActionVisible = true;
    /**
     * Phase of the blinking time display; the blink runnable flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity. Task callbacks post dialog work through it
     * so the work runs in order on that thread's queue.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the binder to the service instance. updatePlaybackUi runs before the
            // playlist sync, so at that point it compares against the activity's current playlist.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that is paused on this screen's playlist makes the elapsed time blink as
            // soon as the connection reports that state.
            if (audioService != null && isServiceOnPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // If the playlist is ready, sync it with the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // On a match, adopt the service's instance so that its current index and
                    // playback state drive both the activity and the adapter.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The activity assigns player type 3 on every playlist handoff; it is the
                        // same constant sent as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        // Autoplay is turned off whenever the activity hands over or adopts a
                        // playlist here.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay is served only after the playlists are in line, so track 0
                // refers to the list the service now holds.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and onDestroy is the
            // only place that nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's own data file as soon as it binds.
            cacheService.openFile("Radio192079_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the cache listener together with the bound flag. cacheService itself keeps its
            // last reference.
            cacheServiceBound = false;
            cacheStatusHelper = null;
        }
    };

    /**
     * Each tick of the timer swaps the time view between visible and invisible. Starting from
     * blinkVisible false, the first tick hides the view and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    /**
     * Reads the service position once a second and writes it to the seek bar and time text. It
     * posts itself again only while the service reports playing, so pausing or stopping ends the
     * chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repeat is posted on whichever view is present, and onStop removes
                        // callbacks from both views.
                        seekBar.postDelayed(Radio192079.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(Radio192079.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the listening_to text for one item: the title, followed in parentheses by whichever
     * of album, artist and year are non-empty, then the uri when the item shows it. For example,
     * title "Song", no album, artist "X" and year "1999" give "Song (X, 1999)". An item without a
     * title falls back to its uri, or to an empty string, before the template is applied.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying;
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    // The parentheses are added only when at least one detail is present, and the
                    // details are separated by ", " in the fixed order album, artist, year.
                    String text = nowPlaying + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    nowPlaying = text + ")";
                }
                if (item.showsUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request before any dialog or permission prompt so onRequestPermissionsResult and
     * onActivityResult can finish it later. req 1, 2 and 3 map to ringtone, notification and
     * alarm; listIndex is the track's position in the playlist.
     */
    private void requestSavePermission(int req, int listIndex) {
        pendingPermissionRequest = req;
        pendingListIndex = listIndex;
        // With storage permission already granted, the request is carried out at once and the
        // pending pair cleared; otherwise the request is routed through the rationale dialog or
        // the system prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingListIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingPermissionRequest (1, 2 or 3) is the
                                        // request code, so onRequestPermissionsResult can tell
                                        // which sound type to set.
                                        ActivityCompat.requestPermissions(Radio192079.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingListIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingListIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, req);
            }
        } else {
            switch (req) {
                case 1:
                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending pair is cleared only after setRingtone has run, because setRingtone is
            // given listIndex directly.
            pendingPermissionRequest = -1;
            pendingListIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file unless it is older than maxAge
     * milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192079.PlaylistManager.action.LOAD", null, this,
                Radio192079_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192079_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the task and pending item first so that a cancel or save no longer refers to finished
     * work. The dialog switch is posted to the handler, so it runs on the handler's thread even
     * when called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner dialog is removed before the info dialog is shown, so the two
                    // are never up together.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode into the activity's playlist and into the service's playlist, which
     * may be a different object. It then saves the mode under PLAYLIST_MODE with a synchronous
     * commit and shows the message only when one is given; menu paths pass null.
     */
    private void setPlayMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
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
     * The service gets the repeat mode through its setter, the activity's playlist gets it
     * directly, and the mode is saved as REPEAT_MODE in the same preferences file as the shuffle
     * mode.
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
     * Fills the dialog fields from a stream query. Only a result other than the shared empty
     * instance adds the live song title and the server statistics. For example, item title "Radio"
     * and song "Tune" give "Radio", two line separators, then "Tune". Artist, album and year are
     * always cleared here.
     */
    private void setTrackInfo(AudioItem item, TrackResult result) {
        if (result != null && result != TrackResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Status 0 shows offline and any other value shows online; the listener counts, peak,
            // max and bitrate each go on their own line.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(newline)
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
     * Uses one listener for both buttons, so callers tell OK from Cancel by the button constant
     * passed as which. Dismissing without a button goes to cancelListener.
     */
    private void showChoiceDialog(String text, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button replaces the play button only when the service is playing this screen's
     * playlist; in every other case play is shown. Both buttons are looked up lazily because the
     * controls come from a stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServiceOnPlaylist();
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
     * True only when a cache service is bound, the url is non-empty and the path the cache service
     * gives for it exists on disk.
     */
    private boolean isCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    /**
     * True for any non-null value that differs from the last failed one, so a null uri never
     * starts a stream query.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastFailedHtml);
    }

    /**
     * Stores the pending request and offers the system write-settings screen; the answer arrives
     * in onActivityResult under code 50, which continues with requestSavePermission.
     */
    private void requestSettingsPermission(int req, int listIndex) {
        pendingPermissionRequest = req;
        pendingListIndex = listIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingListIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, PERMISSION_REQUEST_CODE_ON_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingListIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingListIndex = -1;
                    }
                });
    }

    // Brings the service's playlist in line with a freshly loaded copy of it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless the service is known and a new playlist was given; a service
        // without a playlist just receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's own object, the index mapping is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service playing some other list keeps it; the new playlist is not handed
                    // over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only if it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri. For example, an item found at position 2 of the new
                    // list moves its current index to 2.
                    int serviceCurrentIndex = servicePlaylist.getCurrentIndex();
                    if (serviceCurrentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(serviceCurrentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            serviceCurrentIndex = newPlaylist.indexOf(serviceCurrentItem);
                            if (serviceCurrentIndex == -1) {
                                serviceCurrentIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            serviceCurrentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(serviceCurrentIndex)) {
                        newPlaylist.setCurrentIndex(serviceCurrentIndex);
                    }
                }
                // Copying the service's state keeps saveListPosition and the adapter in step with
                // what is really playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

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
     * A colour of -1 means the colour is taken from the toolbar theme; if the theme attribute
     * resolves to 0, textColor keeps its previous value. The chosen colour tints the play, pause
     * and stop icons and colours the title and time text.
     */
    private void applyTextColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = color;
        }
        resolvedTextColor = textColor;
        // The accent-adjusted colour is stored separately and is not applied to any view here.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            resolvedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        ImageView tempPlayButton = (ImageView) findViewById(R.id.play);
        if (tempPlayButton != null) {
            tempPlayButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView tempPauseButton = (ImageView) findViewById(R.id.pause);
        if (tempPauseButton != null) {
            tempPauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView tempStopButton = (ImageView) findViewById(R.id.stop);
        if (tempStopButton != null) {
            tempStopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and, for ringtones only, that the device has
     * telephony. It then hands the item, folder and sound type to SetRingtoneService. Each failed
     * check ends in a long toast instead.
     */
    private void setRingtone(int listIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use, because the controls are inflated from a stub and the
     * field starts null.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Moves the playlist's current index first so the handoff carries the chosen track. It acts
     * only when the adapter has an item at that index and a service instance is known.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
            // service, since it sets the title only when that view is null.
            trackTitleView = null;
            // When unbound, the same play intent is used to bind, and onServiceConnected refreshes
            // the UI once the connection is up.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText before showing it, so the title can be put back after
     * recreation even if the view was not found.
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

    /**
     * Gives the display name for the three RingtoneManager types; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String s;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return s;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist description, stores it in the manager's static slot and asks the
     * manager to fill it from the four resource arrays and save it. The answer comes back as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner starts right away.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192079.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192079_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192079/radio_playlist_687175_236164_192079";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The new playlist keeps the current shuffle mode, while repeat always starts OFF.
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192079_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192079_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192079_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192079_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192079_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192079_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the position saved by saveListPosition.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192079));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // The check reads as isPreparing, or paused on another playlist; in either case a
                // pending autoplay restarts track 0, and the flag is cleared whether or not it
                // played.
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Takes the shuffle mode from the activity's playlist first, then from the service, and
     * defaults to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlayMode() {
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
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, together with
     * the playlist's state and current index in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Gate for all service-driven UI: true only when both sides exist and the service's playlist
     * matches this screen's.
     */
    private boolean isServiceOnPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no write-settings permission, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The time view is made visible as the blink starts, so the first tick hides it.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE blocks ringtone
     * setting.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The refresh item's action view is expanded as the spinner. If the menu is not built yet, the
     * request is remembered in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Resets the seek bar and time text to zero, looking up the seek bar again because onStop
     * drops it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the title, time and buttons only when the service plays this playlist. The title
     * is set only when the cached title view is null, which playTrack and onStop arrange.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isServiceOnPlaylist()) {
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
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps a single updater chain running, no matter how often
                    // this is called while playing.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the activity's playlist in the manager's static slot before starting the save, because
     * the manager reads the playlist from there.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192079.PlaylistManager.action.SAVE", null, this,
                Radio192079_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192079_playlist.json");
        Radio192079_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the time view visible, whichever phase the blink stopped in.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int listIndex) {
        if (listIndex >= 0) {
            playTrack(listIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192079_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        // Asks the shared checker, with the "material" key, whether a parent screen is reachable.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_CODE_ON_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingListIndex != -1) {
                    requestSavePermission(pendingPermissionRequest, pendingListIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingListIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View target) {
        if (target != null) {
            switch (target.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isServiceOnPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isServiceOnPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between its two modes and announces the new one in a toast.
                    if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
                    // playlist the cycle starts from OFF.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Sound types need the write-settings permission before the storage
                        // permission is checked, so the two prompts always come in that order.
                        if (canWriteSettings()) {
                            requestSavePermission(1, itemId);
                            break;
                        }
                        requestSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(2, itemId);
                            break;
                        }
                        requestSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(3, itemId);
                            break;
                        }
                        requestSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);
                                // Falls back to the station name for defaultIconRes when the
                                // formatted text is empty.
                                String shareText = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to, StationInfo.getName(this, defaultIconRes))
                                        : nowPlaying;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            // Only the item is recorded here; showing the spinner calls
                            // onPrepareDialog, which starts the matching info task.
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        // Downloads apply only to downloadable, non-stream items. A bound cache
                        // service is called directly; otherwise an intent starts the cache service
                        // with the uri. Group 11 requests autoplay and group 12 does not.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(trackItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(trackItem.uri, false, false);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            // Cancelling a download needs the bound cache service; without it
                            // nothing happens.
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is playable; the command goes to the service, not to the row.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // The rows are redrawn only when a reset or a progress change actually
                    // happened.
                    if (audioService != null && playlist != null) {
                        boolean updateView;
                        // Resets the saved cache progress of the row; when the service plays this
                        // list its playback goes back to the start too.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updateView = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            updateView = true;
                        } else {
                            updateView = false;
                        }
                        if (updateView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            // Deletes through the bound cache service, or through a DELETE intent
                            // when the service is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            startService(cacheIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192079_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so no empty space remains.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The station index is fetched only once; it is used later for share text.
        if (defaultIconRes == -1) {
            defaultIconRes = StationInfo.getIndex(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog means the dialog is being restored.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, its result broadcast will reach the
        // receiver registered in onStart, so no second request is sent.
        if (!Radio192079_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192079_track_types, R.array.Radio192079_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // On a fresh open, reuse the saved playlist only if it is less than a day old.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // For a non-expandable playlist, the playlist is built synchronously from the
                // resource arrays and shown at once, without any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192079/radio_playlist_687175_236164_192079";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Radio192079_track_files,
                        R.array.Radio192079_track_titles, R.array.Radio192079_track_descriptions,
                        R.array.Radio192079_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // On a fresh start during a running manager job, the expandable flags are recomputed
            // because there is no bundle to restore them from.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192079_track_types,
                        R.array.Radio192079_track_files);
            }
            if (Radio192079_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the text colour from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyTextColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        // Closing the info dialog in either way clears showingTrackInfo, so it is
                        // not shown again after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // Cancelling the spinner stops the task and clears the pending item, so a
                        // late result cannot open the info dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // The share text prefers the service's now-playing text, unless it is empty or the
                // no_track string, and adds the current item's uri when the item shows it.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, StationInfo.getName(this, defaultIconRes)) : nowPlaying;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the refresh, so updatePlaylistView can
                // return to it once the expanded playlist arrives.
                saveListPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing title is replaced by the track_has_no_title string instead of
                    // being hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the Artist
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Set the Album
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Set the Year
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Set the Shoutcast
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Set the Description
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Streams are queried with StreamInfoTask unless their uri matches the last failed
            // one. Local assets are read through an AssetInfoTask. Any other item goes to
            // RemoteInfoTask.
            AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.kind.isStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamListener listener = new StreamListener(this, trackItem);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    RemoteListener listener = new RemoteListener(this, trackItem);
                    if (trackItem.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a
                            // null or empty folder opens the uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and an
                            // empty result is posted, so the user still sees the item's own
                            // details.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new LoadFailedRunnable(this, trackItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, the spinner is simply closed.
                handler.post(new NoTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingListIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingListIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingListIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingListIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192079_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes right away in case the service is already bound and playing this list.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio192079_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping the cached title view makes the next updatePlaybackUi rewrite the title;
        // dropping the seek bar makes later code look it up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTextColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Carries the activity and item into the stream task's callbacks, so results reach the
     * activity without an inner-class reference.
     */
    private static class StreamListener implements StreamInfoTask.ResultListener {

        private Radio192079 activity;
        private AudioItem item;

        StreamListener(Radio192079 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * The page html is kept only for error codes -3 and -1 (as Radio192079$15 does); every
         * failure closes the waiting dialog with a toast (Radio192079$18). The empty result
         * follows.
         */
        public void onError(String html, int errorCode) {
            switch (errorCode) {
                case StreamInfoTask.ERROR_HTTP:
                case StreamInfoTask.ERROR_NO_STATUS:
                    activity.lastFailedHtml = html;
                    break;
            }
            if (activity.handler != null) {
                activity.handler.post(new TrackInfoFailedRunnable(activity));
            }
        }

        /**
         * Passes the stream result on to the info dialog; showTrackInfo posts the dialog change to
         * the handler.
         */
        public void onResult(TrackResult result) {
            activity.showTrackInfo(item, result);
        }
    }

    /**
     * Posted after a stream query fails; it closes the spinner and shows a long toast.
     */
    private static class TrackInfoFailedRunnable implements Runnable {

        private Radio192079 activity;

        TrackInfoFailedRunnable(Radio192079 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives tags from the asset and remote tasks and fills the info fields from them together
     * with the item's own title and description.
     */
    private static class RemoteListener implements TrackInfoListener {

        private Radio192079 activity;
        private AudioItem item;

        RemoteListener(Radio192079 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Shows the file's tags (as Radio192079$16 does); a null trackInfo still shows the dialog,
         * with empty artist, album and year.
         */
        public void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            activity.trackInfoTask = null;
            activity.trackInfoTitle = item.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.pendingTrackItem = null;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the spinner is prepared without a pending item; it only closes the spinner.
     */
    private static class NoTrackRunnable implements Runnable {

        private Radio192079 activity;

        NoTrackRunnable(Radio192079 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
        }
    }

    /**
     * Posted when an asset cannot be opened; it shows the item's own details with an empty stream
     * result.
     */
    private static class LoadFailedRunnable implements Runnable {

        private Radio192079 activity;
        private AudioItem item;

        LoadFailedRunnable(Radio192079 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, TrackResult.empty());
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions; it tells them apart but
     * takes no further step for either.
     */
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
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the
     * activity's, a missing file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds one matching the old list, in which case it also gets the new
                // one.
                boolean wasPlayingServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The new playlist keeps the current shuffle mode but always starts with repeat
                // OFF.
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist loadedPlaylist = Radio192079_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    // A loaded playlist is written back at once through the manager.
                    savePlaylistFile();
                    if (wasPlayingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on the new list makes the time blink, as it does on
                    // connection.
                    if (audioService != null && isServiceOnPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays.
                refreshPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist loadedPlaylist = Radio192079_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (wasPlayingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops after an expansion even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if (!"com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; other statuses and
                // PLAYLIST_SAVED leave the screen as it is.
                String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * Reacts to service broadcasts only while the service plays this playlist, so broadcasts about
     * another list never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServiceOnPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // Stopped clears the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change, so per-row play indicators
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // Seek broadcasts move the seek bar if there is one; the time text is updated
                    // either way.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track. While stopped, any other text is
                    // blanked unless the title already reads no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // While stopped, keep only the "no track" title.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the title; the TRACK_CHANGED
                    // action is matched but ignored.
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Compares the cache service's records with the playlist in the background and returns whether
     * any record changed, so that the rows are redrawn only when needed.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean refresh;
            if (playlist != null && cacheService != null) {
                boolean doAutoDelete = CacheSettings.isCacheEnabled();
                boolean doAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one, so no row counts as current.
                    AudioItem currentItem = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    refresh = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An entry's downloaded flag is cleared unless
                                // CacheSettings.isCacheEnabled() is true and the file exists on
                                // disk.
                                if (cacheItem.downloaded && !(doAutoDelete && isCachedFile(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    refresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are requested when auto-download is on; any entry
                                // left PLAYING or STREAMING that is not the current track of this
                                // list is reset to STOPPED.
                                if (doAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The current track's cache status is copied from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; otherwise
                            // it is left unchanged.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int size = playlist.size();
                    refresh = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri) && cacheService.getItem(uri).downloaded
                                    && !(doAutoDelete && isCachedFile(uri))) {
                                cacheService.setDownloaded(uri, false);
                                refresh = true;
                            }
                        }
                    }
                }
            } else {
                refresh = false;
            }
            return Boolean.valueOf(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled and some record changed.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
