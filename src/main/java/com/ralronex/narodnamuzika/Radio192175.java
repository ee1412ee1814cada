package com.ralronex.narodnamuzika;

import android.Manifest;
import android.app.AlertDialog;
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
 * One instance serves as the click listener for the player buttons and as the adapter's
 * track-click and context-menu listener, so every row and control action lands in the methods
 * below. The position an adapter callback passes is used directly as an index into the playlist
 * field.
 */
public class Radio192175 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady when a real swatch (anything but -1) arrives, and used as the
     * background of the music_controls layout.
     */
    private int toolbarSwatch;
    /**
     * Starting value only; applyToolbarColors overwrites it, and onCreate calls that with -1 so
     * the colour is taken from the toolbar theme when one is set.
     */
    private int textColor = -536870913;
    /**
     * Derived in applyToolbarColors from the theme's accent colour, with textColor passed as that
     * lookup's second argument.
     */
    private int toolbarTextColor = -536870913;

    /**
     * The three buttons are found lazily by id; onCreate wires them to this listener, and
     * updatePlayPauseButtons looks up play and pause again if they are still null.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    /**
     * Looked up only when a Stopped broadcast arrives and set back to null in onStop; while it is
     * null, progressUpdater and the position broadcast update just the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text handed to setTrackTitle, kept even when the view is missing; it is saved under
     * "StatusText" and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    /**
     * Flipped on each blink tick; the time view is shown when it was true before the flip and
     * hidden when it was false, so the text alternates.
     */
    private boolean blinkOn = false;

    /**
     * Set by audioConnection once bound and cleared in onDestroy; every use checks it for null
     * because broadcasts and clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * -1 means not looked up yet; onCreate fills it from StationInfo.getIndex, and both share
     * paths fall back to that station's name when they have no track text.
     */
    int stationId = -1;

    /**
     * The list this screen shows; it can be swapped for the service's own instance in
     * onServiceConnected or for the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Filled by cacheConnection; when it is null, the download and delete menu actions fall back
     * to starting AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private CacheListener connectionHolder;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a running pass cannot post results to a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * When true, the next chance (service connection or refreshAdapter) starts track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it mirrors
     * whether the playlist is expandable and is saved across recreation.
     */
    private boolean needRefresh;

    /**
     * Pending ringtone request: the type code (1 ringtone, 2 notification, 3 alarm) and the row
     * position; -1 in both means nothing is pending, and every result or cancel path resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;

    /**
     * Replaced on every onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerMode connectionType = PlayerMode.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Found in onCreate; playTrack, the click handlers and the receivers call getAdapter on it
     * without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the menu is built with needRefresh set; while null, showRefreshProgress records
     * the wish in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a configuration-retaining instance is requested and cleared in onPause.
     */
    private boolean retainingConfig;
    private boolean progressWhenReady;
    /**
     * True when the playlist goes through the manager service (load, expand, save) rather than
     * being built in place; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * True while dialog 2 should be shown; both of its close paths clear it, it is saved across
     * recreation, and in onCreate it forces a fresh load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for id 2 and filled on each showing by onPrepareDialog;
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * serviceBound tracks a live connection; serviceBindRequested stops onStart from binding twice
     * while a connection is pending. onStop clears both after unbinding, so each start binds once.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the row menu: ringtone, notification and alarm are off and share is on;
     * entries are added only for enabled features and onContextItemSelected checks the same flag
     * again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareVisible = true;

    /**
     * Content of the track-info dialog (id 2); onPrepareDialog hides any section whose value is
     * null or empty, and all of them are saved and restored through the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null while dialog 3 is working, saved as a parcelable
     * so onCreate knows to force a fresh playlist load.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch task; the progress dialog's cancel and onDestroy cancel it with interruption
     * allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri whose status fetch last failed with ERROR_HTTP or ERROR_NO_STATUS; isNewHtml
     * rejects that uri so the next request shows an empty result instead of fetching again.
     * Written from the fetch's error callback, so it is volatile to make the write visible to the
     * main thread.
     */
    volatile String lastBadHtml;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created when the activity is constructed, so it posts to that thread's looper; fetch
     * callbacks use it to touch dialogs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at onCreate time, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Binding callbacks for the audio service; the service comes back inside a ServiceBinder that
     * holds a reference to the service object.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connect, takes the service out of the binder, refreshes the now-playing UI, restarts
        // the blink if our playlist is paused, then reconciles playlists. If the service holds a
        // non-empty list matching ours, this screen adopts the service's instance so both see the
        // same index; if it holds none or an empty one, the service gets ours.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            // onStop stopped the blink, so a reconnect while paused must start it again for the
            // time to keep flashing.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            Playlist servicePlaylist;

            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object rather than copying makes the service's later
                    // index changes visible here; the adapter is pointed at the same object so the
                    // highlighted row follows playback.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 and auto-play off are set at every hand-off to the service
                        // in this class, the same pair used by playTrack and the context actions.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable list, so it receives this screen's playlist
                    // without being told to play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service was bound is honoured here, starting from
                // the first track.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service; on connect it opens this screen's own cache file,
     * Radio192175_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.openFile("Radio192175_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping connectionHolder along with the flag leaves no stale listener once the
            // cache service is gone.
            cacheBound = false;
            connectionHolder = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible; it runs while playback
     * is paused and is stopped on Playing, Preparing, Stopped and in onStop, each of which also
     * makes the view visible again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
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
     * Refreshes seek bar and time text from the service position and reschedules itself one second
     * later only while the service reports playing, so pausing or stopping ends the loop by
     * itself. A position of -1 shows "0:00"; for example position 75000 becomes whatever
     * TimeFormatter.format makes of it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                    // The callback is posted on the seek bar in this branch and on the time view
                    // in the other, which is why onStop removes it from both views.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses
     * joined by ", ", then the uri when the item asks for it. With no title the uri alone is used,
     * or an empty string when there is none; a null item also gives an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Example: title "Song", artist "Ann", no album, year "1999" gives "Song (Ann,
                // 1999)"; title "Song" with only an album "Live" gives "Song (Live)"; a bare title
                // stays "Song".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = nowPlaying + " (";
                    if (haveArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (haveAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            nowPlaying = nowPlaying + year;
                        }
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (audioItem.showsUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.uri;
                }
            } else {
                // Untitled items fall back to the raw uri, and to an empty string when the uri is
                // null or empty.
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    nowPlaying = audioItem.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        // The collected text is always wrapped in the listening_to format string, even when it is
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Takes the ringtone-type code (1 ringtone, 2 notification, 3 alarm) and the list position.
     * The type code doubles as the permission request code so that onRequestPermissionsResult
     * knows which kind to set. The position is parked in pendingTrackPosition until the result
     * arrives.
     */
    private void requestStoragePermission(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingTrackPosition = position;

        // Three outcomes: permission already granted sets the sound at once; a needed rationale
        // shows a confirm dialog first; otherwise the system request is made directly.
        // onRequestPermissionsResult finishes the last two.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // showConfirmDialog gives the same listener to both buttons, so
                                // the switch on the button id tells OK (BUTTON_POSITIVE) from
                                // Cancel; any other button drops the pending request.
                                switch (id) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        // The request code is the stored type code, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio192175.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the type code to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
            // any other code sets nothing. No permission callback will come on this path, so the
            // pending values are cleared here.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds as the max-age extra. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the latter makes the receiver start an expand instead.
     * onCreate passes 0 while a track-info dialog is being restored and 86,400,000 (one day)
     * otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.action.LOAD", null,
                this, Radio192175_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192175_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Entry point for fetch results, possibly called off the main thread: the in-flight markers
     * are cleared at once and the dialog work is posted to handler. It closes the progress dialog
     * 3, fills the info fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem currentTrackItem, final TrackResult result) {
        gettingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A null result or the empty result (compared by reference) shows only the
                    // item title and leaves the stream section blank, so onPrepareDialog hides it.
                    if ((result == null) || (result == TrackResult.empty())) {
                        trackInfoTitle = currentTrackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" and song title "Ann - Song" give
                            // "Radio One", two line breaks, then "Ann - Song".
                            trackInfoTitle = currentTrackItem.title + eol + eol +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = currentTrackItem.title;
                        }
                        // Five lines: online when status is non-zero and offline when it is 0,
                        // then current and unique listeners, peak, maximum and bitrate, each
                        // through its own format string.
                        trackInfoShoutcast = new StringBuilder()
                                .append(result.status != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)).append(eol)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners),
                                        Integer.valueOf(result.uniqueListeners))).append(eol)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(result.peakListeners))).append(eol)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(result.maxListeners))).append(eol)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                                .toString();
                    }
                    // A stream result has no artist, album or year, so those are blanked and their
                    // dialog sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentTrackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(currentTrackItem.uri);
                }
            });
        }
    }

    /**
     * Builds a base playlist with the same settings onCreate uses, hands it to the manager through
     * its static setPlaylist, then starts an EXPAND with the ids of the four resource arrays and
     * asks for the result to be saved to the same JSON file. The answer is a PLAYLIST_EXPANDED or
     * ERROR broadcast, both of which hide the refresh progress shown here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio192175_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192175/radio_playlist_687175_236164_192175";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        // The playlist object travels through a static field of the manager, not the intent, so it
        // has to be set before startService.
        Radio192175_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192175_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192175_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192175_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192175_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192175_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into the existing
     * one, then scrolls to the row saved under "listIndex" by savePlaybackState (0 when none was
     * saved).
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192175));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different playlist; && binds tighter than ||, so a pause on this same playlist
            // leaves playback alone. The flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Resolution order: this screen's playlist, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state name and current index, in this activity's private preferences.
     * commit writes synchronously, so the values are there before a refresh or the next resume
     * reads them.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True only when the service is bound and its playlist matches this screen's; most broadcast
     * handling and the prev/next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no special write-settings permission, so the answer is true; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Reports no telephony only when a TelephonyManager exists and its phone type is
        // PHONE_TYPE_NONE; a missing manager is treated as a phone.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        } else {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu is not built yet it
     * sets progressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and clears any deferred request, so a later menu build
     * does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updateNowPlayingUi() {
        // Nothing happens unless the service is playing this playlist; a Stopped service with no
        // track just resets the time to "0:00".
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // trackTitleView is null right after playTrack and onStop, so the title is
                // rewritten from the service only then; at other times the NOW_PLAYING_TEXT
                // broadcast keeps it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps a single one-second update chain even when
                    // this runs repeatedly.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist to Radio192175_playlist.json through the manager, passing the
     * object by the same static hand-off as an expand; the PLAYLIST_SAVED reply is received but
     * needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.action.SAVE", null,
                this, Radio192175_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192175_playlist.json");
        Radio192175_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean displayStateIsPlaying) {
        // Equals displayStateIsPlaying && isPlayingThisPlaylist(), so pause shows only when
        // playback runs on this playlist. Example: the service plays another screen's list, so
        // play is shown here; exactly one of the two buttons is visible.
        boolean showPause = !(!displayStateIsPlaying || !isPlayingThisPlaylist());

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
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * cache service gives for that uri.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * False for a null uri or the uri recorded in lastBadHtml; any other uri counts as worth a
     * fetch.
     */
    private boolean isNewHtml(String source) {
        return (source != null) && !source.equals(lastBadHtml);
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package; onActivityResult picks up from there with request code 50. Cancel or a back press
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case AlertDialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, PERMISSION_REQUEST_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Moves the newly loaded or expanded list into the service while keeping its position. If the
     * service plays a different, non-matching list it is left alone; if the list matches, the
     * current index is carried over and the service's playback state is copied before the
     * hand-off.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the new list to the playlist field before calling, so this
                // compares the service's list with the new one by identity.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the item being played;
                    // otherwise searches the new list by item, then by uri. Example: the service
                    // sits at index 4 but the playing item is now at 6 in the new list, so 6 is
                    // used; -1 fails isValidIndex and the new list keeps its own index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * OK and Cancel share one click listener, and a back press or outside touch goes to
     * cancelListener, so callers must tell the buttons apart by id.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored; the Toast is created once with empty text and then
     * reused, so repeated toggles replace the message shown.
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
     * A textColor of -1 means take the text colour from the toolbar theme; if that theme attribute
     * is not set (0), the previous colour stays. The result tints the play, pause and stop icons
     * with SRC_IN and colours the title and time text.
     */
    private void applyToolbarColors(int textColor) {

        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.textColor = textColor;
        }

        toolbarTextColor = this.textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-null item, not a
     * live stream, and telephony when a phone ringtone is wanted. Each failure shows a long toast;
     * success starts SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.kind.isStream()) {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        } else if (!(hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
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
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view lazily; without it the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the playlist index before anything else, so the list handed to the service already
     * points at position; that index change happens even when nothing is played. Playback starts
     * only when the adapter has an item there and the service is bound.
     */
    private void playTrack(int position) {
        AudioItem audioItem;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The play intent carries the track index, and clearing trackTitleView makes
            // updateNowPlayingUi rewrite the title from the service.
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            // When not bound yet, the same play intent is used to bind, and onServiceConnected
            // later refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the text can still be saved and
     * restored across recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            int id = R.id.track_title;
            trackTitleView = (TextView) findViewById(id);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its label string by reusing the parameter to hold the
        // resource id; any other value throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneType);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored; a valid one starts playback of that row.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id the row position, which
        // onContextItemSelected reads back; nothing is added for an invalid position. The
        // track-info entry (group 6) appears only when the item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry requires hasTelephony() as well as the flag, the same condition
            // checked again in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Fixed answers to the base activity: the localized title and the "Radio" type for analytics,
     * no custom window colour, not a detail screen, and the toolbar enabled.
     */
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192175_activity_title);
    }
    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Parent screen class names come from the activity_000_classes string array.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected boolean isDetailActivity() {
        return false;
    }
    @Override protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }
    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: the result code is ignored and
        // canWriteSettings is asked again. If writing is now allowed and a request is pending, the
        // flow moves on to the storage permission step; otherwise the request is dropped.
        if (requestCode == PERMISSION_REQUEST_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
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
        // Dispatches on the view id. Play hands this playlist to the service and starts at its
        // current index (0 without a playlist); pause and stop are sent as service actions; prev
        // and next either go to the service or just move the local cursor.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int currentIndex = (playlist != null)
                            ? playlist.getCurrentIndex()
                            : 0;
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is not playing this list, the local playlist cursor moves and
                // the list is redrawn so the highlight follows, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or repeat
                // mode counts as OFF, so the first press gives ONE_TRACK.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = -1;
        // The item id carries the row position set in onCreateTrackContextMenu; -1 sends the item
        // to the base class.
        position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one path: without write-settings
                // permission the system screen comes first, otherwise the storage permission
                // request starts directly.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the item's now-playing text; only when that text is empty is the station
                // name used instead.
                case 4:
                    if (shareEnabled) {
                        String nowPlaying;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    String stationName;
                                    stationName = StationInfo.getName(this, stationId);
                                    nowPlaying = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; its onPrepareDialog starts the
                // actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a downloadable, non-stream item and plays it afterwards (autoplay
                // true); the bound cache service is preferred, else a DOWNLOAD intent goes to
                // AudioCacheService.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same download as group 11 but without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without one nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (groups 16 and 17) are sent only when the service plays this list
                // and the row is its current item; other rows are ignored.
                case 16:
                    boolean playing = false;
                    if (audioService != null && playlist != null) {
                        playing = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(position);
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // playing was declared in the group 16 case of this same switch block, so it
                    // is in scope here and is reassigned before use.
                    playing = false;
                    if (audioService != null && playlist != null) {
                        playing = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(position);
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinds: for the current item in the service, playback is reset and its cached
                // progress set to 0; for any other row only the cached progress is reset. The list
                // is redrawn when something changed.
                case 18:
                    boolean redraw = false;
                    if (audioService != null && playlist != null) {
                        playing = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(position);
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            redraw = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            redraw = true;
                        }
                        if (redraw) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the item's cached file through the bound cache service, or by a DELETE
                // intent when not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order: inflate the controls into the view stub, wire the buttons, set up the list,
        // restore saved state, then obtain the playlist, and finally set up volume, ads, rotation
        // and colours. The buttons must be found after the stub is inflated because they live in
        // its layout.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192175_activity_title);
        // True when a track-info fetch was in flight at save time; with showingTrackInfo it forces
        // a playlist load with max age 0.
        boolean audioYouAche = false;

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the ids inside radio_controls, so the play, pause and stop lookups below
            // find them.
            viewStub.setInflatedId(View.NO_ID);
            View contents = viewStub.inflate();

            if (contents == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            int id = R.id.play;
            playButton = (ImageButton) findViewById(id);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            int id = R.id.pause;
            pauseButton = (ImageButton) findViewById(id);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            int id = R.id.stop;
            stopButton = (ImageButton) findViewById(id);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationInfo.getIndex(this);
        }

        // Keys match those written in onSaveInstanceState; a restored status text is put straight
        // back into the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                audioYouAche = true;
            }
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // While the manager is idle: an expandable playlist is loaded (falling back to an expand
        // when nothing is saved), otherwise it is built here from the resource arrays and shown at
        // once.
        if (!Radio192175_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192175_track_types,
                    R.array.Radio192175_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a restored info dialog or
                // pending fetch gives 0 instead.
                long maxAge = ((showingTrackInfo || audioYouAche))
                        ? 0
                        : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192175/radio_playlist_687175_236164_192175";

                expander = expander.withResources(this, R.array.Radio192175_track_files,
                        R.array.Radio192175_track_titles, R.array.Radio192175_track_descriptions,
                        R.array.Radio192175_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, its result arrives as a broadcast once onStart has
            // registered the receiver; on a fresh start the expandable check is repeated to decide
            // whether refresh is offered.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192175_track_types,
                        R.array.Radio192175_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio192175_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch, clears the markers and removes the dialog,
                        // so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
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

        MenuItem shareItem;
        if (shareVisible) {
            shareItem = menu.findItem(R.id.share);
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

        if (needRefresh)  {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch and drops the service reference; unbinding and unregistering
        // were already done in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && (status.length() > 0 && !status.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, status);
                    }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.showsUri()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + audioItem.uri;
                        }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    String stationName;
                    stationName = StationInfo.getName(this, stationId);
                    nowPlaying = getString(R.string.listening_to, stationName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The visible row is saved first so refreshAdapter can scroll back to it once the
                // expanded list arrives.
                savePlaybackState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items set the mode without a toast and return false, so the base class
            // also handles the same item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items count as handled only when a playlist exists; without one they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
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

    @Override
    protected void onPause() {
        // Saves the list position each time the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Applies the mode to this playlist and to the service's (which may be the same object), then
     * stores its name under PLAYLIST_MODE in the shared "com.ralronex.narodnamuzika.AudioActivity"
     * preferences. A null or empty toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist prefsPlaylist = null;
        if (audioService != null) {
            prefsPlaylist = audioService.getPlaylist();
        }

        if (prefsPlaylist != null) {
            prefsPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service gets the mode through its setter and this playlist directly; the name is stored
     * under REPEAT_MODE in the same shared preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Id 2 fills the five info sections; each hides its heading, divider and text when its
        // value is null or empty. Id 3 starts the fetch for gettingTrackItem, choosing by item
        // kind.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View view;
                TextView textView;

                view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    textView = (TextView) view;
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text has been laid
                        // out; scrolling earlier would be limited by the old content height.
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Stream items use StreamInfoTask unless their uri failed before; local assets read
            // tags through AssetInfoTask; other files use RemoteInfoTask. Each task is kept in
            // trackInfoTask so it can be cancelled.
            final AudioItem currentTrackItem = gettingTrackItem;
            if (currentTrackItem != null) {
                if (currentTrackItem.kind.isStream()) {
                    if (isNewHtml(currentTrackItem.uri)) {
                        gettingTrackItem = currentTrackItem;
                        final Radio192175 activity = this;
                        StreamInfoTask.ResultListener trackInfoListener = new StreamInfoTask.ResultListener() {
                            public final void onResult(TrackResult result) {
                                Radio192175 detail;
                                detail = activity;
                                if (detail != null) {
                                    // Results are forwarded to showTrackInfo, which posts the
                                    // dialog switch to handler.
                                    detail.showTrackInfo(currentTrackItem, result);
                                }
                            }

                            public final void onError(String html, int errorCode) {
                                switch (errorCode) {
                                    // Only codes -3 and -1 keep the source text; every other code is ignored.
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        activity.lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                                // Every failure closes dialog 3 with a long toast.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{currentTrackItem.uri});
                    } else {
                        // A uri recorded in lastBadHtml is not fetched again; the dialog shows
                        // only the title and description.
                        showTrackInfo(currentTrackItem, TrackResult.empty());
                    }
                } else {
                    gettingTrackItem = currentTrackItem;
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        // Artist, album and year come from the TrackInfo, or are blanked when it
                        // is null; the stream section is blank so it stays hidden.
                        public final void onTrackInfo(TrackInfo info) {
                            gettingTrackItem = null;
                            trackInfoTask = null;
                            removeDialog(3);
                            hideRefreshProgress();
                            trackInfoTitle = currentTrackItem.title;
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
                            trackInfoDescription = currentTrackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    String url;
                    url = currentTrackItem.uri;
                    if (currentTrackItem.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            url = currentTrackItem.uri;

                            // The asset path is the playlist folder plus the uri when a folder is
                            // set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            String audioFolder = (playlist != null ? playlist.folder : null);
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                url = audioFolder + "/" + url;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(url);
                            assetInfoTask.execute(assetDescriptor);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the markers are cleared and an
                            // empty result is posted, so the dialog still shows title and
                            // description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(currentTrackItem, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTrackInfoTask = new RemoteInfoTask(trackInfoListener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{url});
                    }
                }
            } else if (handler != null) {
                // No item to look up: the progress dialog is just closed, on the main thread.
                handler.post(new Runnable() {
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
        boolean success = false;

        success = super.onPrepareOptionsMenu(menu);
        return success;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type code from requestStoragePermission. Only a first
        // grant result of PERMISSION_GRANTED sets the sound; an empty result array or a denial
        // does nothing. Pending values are cleared for every code, including those passed to the
        // base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: ads are reloaded, an EXPANDED manager status triggers a
        // new expand and SAVED a load with a one-day max age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.reload();
            PlaylistStatus status = Radio192175_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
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
        // Marks that a configuration instance was requested; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys mirror the reads in onCreate. The scroll offset is read from the live view only
        // while the info dialog is shown; otherwise the key is absent and onCreate's default of 0
        // applies.
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the service once per start cycle with the START action and player type 3,
        // registers the service, ringtone and playlist receivers if they are not already
        // registered, then refreshes the now-playing UI with whatever service reference is held.
        super.onStart();

        connectionType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache pass, unbinds the service and unregisters all three receivers, matching what
        // onStart set up.
        super.onStop();

        if (playlistExpandable) {
            if (!Radio192175_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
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

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTask != null) {
            blinkTask.stop();
        }

        // Views are dropped so they are looked up again later; a null trackTitleView also makes
        // updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }


    @Override protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the controls background untouched; the text colour is always
        // passed on, with -1 meaning use the theme.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(textColor);
    }
    @Override protected void onUserLeaveHint() {
    }
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code for the write-settings screen; the storage permission requests use the ringtone
     * type codes 1 to 3 instead.
     */
    private static final int PERMISSION_REQUEST_REQUEST_WRITE_SETTINGS = 50;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * onReceive is empty, so this receiver reacts to nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles service broadcasts only while the service plays this playlist. State changes set the
     * buttons, blink and time: Playing and Preparing stop the blink, Paused starts it, Stopped
     * resets time and seek bar; after any state change the list is redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra(
                            "com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra(
                            "com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws for a null or unknown state name, so every STATE_CHANGED
                    // broadcast must carry a valid state extra.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);

                            if (blinkTask != null) {
                                if (timeCurrentView != null) {
                                    blinkTask.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null) {
                                if (timeCurrentView != null) {
                                    blinkTask.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                if (timeCurrentView != null) {
                                    blinkTask.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is kept when it is null or already the no_track text; any
                            // other title is cleared on stop.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0, shown as TimeFormatter's text for
                        // 0.
                        int seekPosition = intent.getIntExtra(
                                "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra(
                                "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra(
                            "com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Null or empty text shows no_track. With the service stopped, a real title is
                    // cleared to an empty string unless the current one is null or no_track.
                    if (nowPlaying != null) {
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.no_track);
                        } else if (audioService != null &&
                                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                nowPlaying = "";
                            }
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // Playback errors replace the title with the service's message; a missing
                    // message leaves the title as it was.
                    String errorMessage = intent.getStringExtra(
                            "com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist savedPlaylist;
                boolean isServicePlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Evaluated before the playlist field is replaced, since afterwards the comparison
                // would be against the new list. A service with no playlist counts as playing this
                // one.
                isServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                savedPlaylist = Radio192175_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // The freshly loaded list is saved back through the manager straight away, and
                    // only on this LOADED path.
                    savePlaylist();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    // Restarts the blink when loading finishes while playback of this list is
                    // paused.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }

            } else if ("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist savedPlaylist;
                boolean isServicePlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                isServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                savedPlaylist = Radio192175_PlaylistManager.getPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws on an unknown name; only ERROR_EXPANDING
                    // changes the UI here.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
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

    /**
     * Background pass that reconciles cache entries with the playlist and the service's playback.
     * Its activity field must be assigned before execute, because doInBackground dereferences it
     * at once; the result is a Boolean telling onPostExecute whether rows changed.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {

        Radio192175 activity;
        @Override protected final Object doInBackground(Object[] params) {

            boolean changes;

            if (activity.playlist != null && activity.cacheService != null) {
                changes = false;

                final boolean CACHE_ENABLED = CacheSettings.isCacheEnabled();
                boolean ENQUEUE_QUEUED = CacheSettings.isAutoDownloadEnabled();

                int audioIndex;
                // Without a service, only the downloaded flags are checked, in the else branch
                // below.
                boolean ignoreCurrent = (activity.audioService == null);
                if (!ignoreCurrent) {
                    boolean isPlayingThisPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used so that no row
                    // counts as current.
                    AudioItem audioItem = (isPlayingThisPlaylist)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int audioCount = activity.playlist.size();
                    for (audioIndex = 0; audioIndex < audioCount; ++audioIndex) {
                        // Cancellation is checked before each row, so onStop's cancel ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(audioIndex);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameAs(audioItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Downloaded entries whose file can no longer be confirmed are reset.
                                if (cacheItem.downloaded
                                        && !(CACHE_ENABLED && activity.cacheFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changes = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, entries still queued are requested when
                                // downloadable and not streams; the last argument false matches
                                // the no-autoplay download action.
                                if (ENQUEUE_QUEUED && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable()
                                            && !playlistItem.kind.isStream()
                                            ) {
                                        activity.cacheService.requestDownload(
                                                playlistItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a row that is no longer
                                    // the service's current item is reset to STOPPED.
                                    if (!isPlayingThisPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped service leaves the mark unchanged.
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changes = true;
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changes = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    int audioCount = activity.playlist.size();
                    for (audioIndex = 0; audioIndex < audioCount; ++audioIndex) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(audioIndex);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(CACHE_ENABLED && activity.cacheFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changes = true;
                            }
                        }
                    }
                }
            } else {
                changes = false;
            }

            return new Boolean(changes);
        }
        @Override protected final void onCancelled() {
        }
        @Override protected final void onPostExecute(Object changes) {
            // The list is redrawn only when the pass was not cancelled and something changed.
            boolean visuals = ((Boolean) changes).booleanValue();
            if (!isCancelled() && visuals
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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

}
