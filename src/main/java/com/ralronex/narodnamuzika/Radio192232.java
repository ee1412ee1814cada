/*
 * Shows a radio station's playlist in a RecyclerView, keeps the on-screen controls in step with
 * AudioService, and turns taps on buttons, menus and context-menu rows into intents for that
 * service. When the playlist is expandable, Radio192232_PlaylistManager loads or expands it in the
 * background. The result comes back as a broadcast that PlaylistManagerReceiver applies to the
 * list and to the service. AudioServiceReceiver and the bound service connection refresh the
 * title, elapsed time and play/pause buttons. A track info request opens dialog 3 while a
 * background task fetches data; the result fills the trackInfo fields, which dialog 2 then
 * displays. Lifecycle order matters: onCreate builds views and starts loading, onStart binds the
 * player and registers receivers, and onStop saves the playlist, unbinds and unregisters.
 */
package com.ralronex.narodnamuzika;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.content.PermissionChecker;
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
 * The activity is its own click listener for the control buttons and its own row-tap and
 * row-context-menu listener for PlaylistAdapter. The playlist field is the list the screen shows.
 * Many actions first check whether the service's playlist matches it, because the service may be
 * playing a different list.
 */
public class Radio192232 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from StationInfo.getIndex. The share actions
     * use the station name for this index when no track label is available.
     */
    int stationId = -1;

    /**
     * Together with pendingPosition, this carries a set-as-sound request across the write-settings
     * screen and the storage permission dialog. Type 1, 2 or 3 is also used as the permission
     * request code. -1 in either field means nothing is pending, and each exit path resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast is created lazily and reused, so each showToast call replaces the visible text.
     */
    private Toast toast = null;
    /**
     * Both colours start as this fixed ARGB value and are replaced by applyToolbarColor, which
     * onCreate calls with -1 and the toolbar swatch callback calls again.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * playerConnected is set only by the connection callbacks. onStart checks both flags before
     * binding so a bind already in flight is not requested twice, and onStop clears both after
     * unbinding.
     */
    private boolean playerConnected = false;
    private boolean cacheBound;

    private boolean playerBindRequested = false;


    /**
     * As initialised, the ringtone, notification and alarm entries are left out of the row context
     * menu. Share stays enabled, and onContextItemSelected checks the same flags again before
     * acting.
     */
    private boolean ringtoneEnabled = false;


    private boolean notificationEnabled = false;


    private boolean alarmEnabled = false;


    private boolean shareEnabled = true;

    private boolean showShareAction = true;


    /**
     * True while the blink timer has hidden the elapsed time. The blink runnable flips it on every
     * tick.
     */
    private boolean blinkOn = false;


    /**
     * Created with the activity, so posted runnables run on the thread that built it. Track info
     * callbacks use it to change dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * The trackInfo fields hold what dialog 2 shows. They are written by fillTrackInfo or the tag
     * listener, saved in onSaveInstanceState and read back in onCreate, so the dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the stream uri whose last info request failed with an HTTP or no-status error.
     * isNewUri returns false for it, so asking again for that uri shows an empty result instead of
     * starting another request. It is volatile because a task callback writes it.
     */
    volatile String lastBadHtml;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop. The task reads the activity's playlist and services from
     * its own activity field.
     */
    private Radio192232.CacheSyncTask cacheSyncTask;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, or whenever the refresh entry is removed. The show and
     * hide helpers check for null and record a pending request instead.
     */
    private MenuItem refreshItem;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * manager service. It then controls reloading in onRestart and saving in onStop, and it is
     * kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Requests that the first track start once both the list and the service are ready.
     * refreshList or onServiceConnected consumes it, whichever sees both first.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    /**
     * Records that progress was asked for before the menu existed. onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True while dialog 2 is meant to be visible. Both dialog 2 buttons clear it, and
     * onSaveInstanceState uses it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private View infoView;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and kept in instance state.
     */
    private boolean needRefreshAction;
    /**
     * Binding result for AudioService. The binder carries a reference to the service, which can
     * come back null; the code after it checks audioService before using it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            playerConnected = true;
            updatePlaybackUi();
            // onStop stops the blink timer, so reconnecting to a paused service restarts the
            // blinking time display.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist;
                servicePlaylist = audioService.getPlaylist();
                // If the service has no tracks, it receives this list without autoplay. If its
                // list matches ours, the activity adopts the service's instance so both share one
                // object and current index. An unrelated service list is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The adapter is switched to the service's instance as well, so row
                    // highlighting follows the index the service changes.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Covers the case where the list was ready before the service connected;
                // refreshList consumes the flag in the opposite order.
                if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            playerConnected = false;
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * When the cache service connects, it is told which cache data file this station uses.
     * Disconnecting drops the listener along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.openFile("Radio192232_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Each tick alternates the elapsed time between visible and invisible. This produces the
     * paused-state blink, and stopBlink forces it back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                    blinkOn = false;
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                    blinkOn = true;
                }
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself one second
     * later only while the service is playing. Pausing or stopping therefore ends the chain until
     * updatePlaybackUi starts it again.
     */
    private Runnable positionUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, so the text shows 0:00.
                    // The raw -1 still goes to the seek bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };
    protected RecyclerView recyclerView;

    /**
     * Builds the share text for a playlist row. The title comes first, followed by the non-empty
     * album, artist and year in parentheses, joined by commas. Example: title "Song", album
     * "Best", no artist, year "1999" gives "Song (Best, 1999)". An untitled item falls back to its
     * uri, and a null item to empty text. The result is always wrapped in the listening_to format
     * string.
     */
    private String buildTrackLabel(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String label = text + " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    text = label + ")";
                }
                // Items that show their uri get it appended after a space, so the shared text
                // includes the address.
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title, the uri alone is the label, and album, artist and year are
                // ignored.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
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
     * Always yields "radio_event"; the callers around analytics discard the value.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed at OFF, so playlists arriving from the manager get repeat OFF regardless of the
     * REPEAT_MODE value setRepeatMode stores.
     */
    private static Playlist.RepeatMode getCurrentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Second stage of setting a track as a sound; the caller has already checked write-settings
     * access. Without storage permission, it either shows a rationale dialog first or requests the
     * permission directly, passing the type as the request code. onRequestPermissionsResult then
     * maps that code back to a ringtone type using pendingPosition.
     */
    private void handleSetSound(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PermissionChecker.PERMISSION_GRANTED) {
            // A rationale is shown only when the platform says the user has refused before.
            // Cancelling that dialog discards the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192232.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // request types 1, 2, 3 map to ringtone types 1, 2, 4
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // After an immediate attempt, nothing is pending, so a later permission result or
            // settings return does not repeat the request.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the manager service to read the saved JSON playlist. maxAge is in milliseconds and is
     * passed through as an extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192232.PlaylistManager.action.LOAD", null, this,
                Radio192232_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192232_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from a stream info callback. The task and item references are cleared at once, so
     * cancelling the progress dialog afterwards does nothing. Closing the progress dialog, filling
     * the fields and opening dialog 2 are posted to the handler together, in that order.
     */
    private void showTrackInfo(AudioItem item, TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * With a real result, the stream's song title is appended to the item title after a blank
     * line, e.g. "Station", two separators, then "Song". The statistics go to the Shoutcast field,
     * one line per value, with status reported as online for any non-zero code. Artist, album and
     * year are cleared because streams do not supply them here.
     */
    private void fillTrackInfo(AudioItem item, TrackResult result) {
        if (result != null && result != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (result.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + separator
                    + getString(R.string.metadata_current_listeners, result.currentListeners,
                    result.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, result.bitrate);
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
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and outside touches, so every dismissal path can reset the
     * pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the service is playing and its playlist is ours. Otherwise play is
     * shown, even if the service is playing another list. The buttons are looked up lazily because
     * onStop does not keep them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * True only when the cache service is bound, the name is non-empty and the cache service's
     * path for it exists on disk.
     */
    private boolean isCachedFile(String filename) {
        boolean result = audioCacheService != null && filename != null
                && filename.length() > 0
                && new File(audioCacheService.getPath(filename)).exists();
        return result;
    }

    /**
     * False for null and for the uri stored after the last failed stream info request.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * First stage of setting a sound on API 23 and later. OK opens the system screen that lets
     * this package modify settings, using request code 50. onActivityResult then checks the
     * permission again and continues with handleSetSound.
     */
    private void writeSettingsPermissionRequest(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded list to the service without losing the service's place. If the service
     * holds a different object, the list must match the service's list or nothing is changed. The
     * current index comes from the service's list when it still points at the playing item.
     * Otherwise the playing item is searched for in the new list, first as an item and then by
     * uri.
     */
    private void applyPlaylist(Playlist list) {
        int index;
        Playlist currentPlaylist;
        AudioService.PlaybackState state;
        AudioItem currentItem;
        if (audioService != null && list != null) {
            currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isSameObject(playlist)) {
                    // the service plays an unrelated playlist: leave it alone
                    if (!currentPlaylist.matches(list)) {
                        return;
                    }
                    // Example: the service's list has index 4, and its item 4 is the playing
                    // track, so the new list also gets index 4. If item 4 is not the playing
                    // track, index 4 is replaced by a search, and a failed search leaves the new
                    // list's index unchanged.
                    index = currentPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.sameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1) {
                                index = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so savePosition records it
                // correctly later.
                state = audioService.getState();
                list.playbackState = state;
            }
            // Reached whenever the service is bound and the list is non-null, except in the
            // unrelated-playlist case that returned early.
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's current list, which may be a
     * different object. It then saves the mode name under PLAYLIST_MODE. Menu callers pass a null
     * message, so no toast appears for them.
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
        // The preferences file is named after AudioActivity rather than this class, so the saved
        // modes are shared with whatever else uses that file.
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity",
                Activity.MODE_PRIVATE);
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
     * Unlike shuffle, repeat goes to the service through its setter rather than by changing the
     * service's list. The mode name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity",
                Activity.MODE_PRIVATE);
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
     * Null or empty messages are ignored, so callers can pass null to suppress feedback.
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
     * With -1, the text colour comes from the toolbar_theme attribute when that resolves,
     * otherwise the previous value stays. Any other value is used directly. The accent starts
     * equal to the text colour and takes the theme's accent when available. The play, pause and
     * stop icons are tinted and the title and time text recoloured; views missing from the layout
     * are skipped.
     */
    private void applyToolbarColor(int toolbarColor) {
        int resId;
        // -1 takes the text color from the toolbar theme
        if (toolbarColor == -1) {
            resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            textColor = toolbarColor;
        }
        accentColor = textColor;
        resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }
        ImageView v1 = (ImageView)findViewById(R.id.play);
        if (v1 != null) {
            v1.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        v1 = (ImageView)findViewById(R.id.pause);
        if (v1 != null) {
            v1.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView v2 = (TextView)findViewById(R.id.track_title);
        if (v2 != null) {
            v2.setTextColor(textColor);
        }
        v2 = (TextView)findViewById(R.id.time_current);
        if (v2 != null) {
            v2.setTextColor(textColor);
        }
        v1 = (ImageView)findViewById(R.id.stop);
        if (v1 != null) {
            v1.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Treats a missing TelephonyManager as a phone, so the ringtone option is not hidden then.
     * Only a device reporting PHONE_TYPE_NONE counts as having no phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = false;
        if (tm == null) {
            result = true;
        } else {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Validates before handing work to SetRingtoneService: external storage must be mounted, a
     * playlist must exist, and the position must give an item. Live streams are refused, and on a
     * device with no phone so is the ringtone type. The service receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A stream has no file to copy, so the toast names the refused sound type
                    // using getTypeName.
                    if (item.kind.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The result is broadcast as RINGTONE_SET or ERROR, the actions
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                    .makeText(this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getTypeName(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setAsSound receives. Any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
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
     * Builds a playlist header (asset path, automatic source, current shuffle mode, repeat OFF,
     * this class name) and passes it to the manager through its static slot before starting the
     * service. The service reads it while expanding the files, titles, descriptions and track
     * types from the four resource arrays. It saves the result to the same JSON file and answers
     * with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192232.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192232_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192232/radio_playlist_687175_236164_192232";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192232_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192232_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192232_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192232_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192232_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192232_playlist.json");
        // Saving after expansion lets the next start use loadPlaylist instead of expanding again.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap the playlist. It then scrolls back to the row savePosition stored. If a
     * first-track start is pending and the service is stopped, or paused on some other list, track
     * 0 is played. The flag is cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio192232));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Requires both the list and the service; without the service the flag stays set for
            // onServiceConnected.
            if (playFirstPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Precedence: this screen's playlist, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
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
     * Stores the first fully visible row as listIndex, using 0 when none is fully visible (-1).
     * With a playlist, the playback state name and current track index are stored as well. All of
     * it is skipped when there is no layout manager.
     */
    private void savePosition() {
        int index = 0;
        int position;
        SharedPreferences prefs;
        SharedPreferences.Editor e;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                index = 0;
            } else {
                index = position;
            }
            prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        index = playlist.getCurrentIndex();
                        e.putInt("currentTrack", index);
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * The test most playback-related code uses: the service is bound, this screen has a list, and
     * that list matches the service's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings is granted at install time, so this returns true
     * there.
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
     * Forces the time visible after stopping, so the blink never leaves it hidden. It does nothing
     * until timeView has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expanding the refresh item's action view shows progress. Without the menu, the request is
     * remembered in startProgressWhenReady, which onCreateOptionsMenu replays.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even without a menu, so a later menu creation shows no progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Zeroes the seek bar, finding it lazily first, and resets the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Does nothing unless the service plays this screen's list. The title is set from the service
     * only while titleView is null, which is the case after playTrack or onStop cleared it.
     * Pending position updates are removed before reposting, so only one one-second update chain
     * runs.
     */
    private void updatePlaybackUi() {
        int position;
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    String text = audioService.getNowPlayingText();
                    setTrackTitle(text);
                }
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(positionUpdater);
                    timeView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the list from its static slot, so it must be set before the service
     * starts. The service answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192232.PlaylistManager.action.SAVE", null, this,
                Radio192232_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192232_playlist.json");
        Radio192232_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Moves the list cursor, then takes the item from the adapter; the service call is skipped if
     * the adapter has no item. The list goes to the service without autoplay, and the play action
     * is sent with the track index. Clearing titleView makes the next updatePlaybackUi fetch the
     * new title. When not yet bound, the same play intent is used to bind.
     */
    private void playTrack(int position) {
        AudioItem item;
        PlaylistAdapter adapter;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is set in onCreate, so this assumes the activity has been created.
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!playerConnected) {
                playerBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes. Group 6 is track info, added only when the row has an item.
     * Groups 1 to 3 are the sound types and 4 is share, each gated by its enabled flag. Ringtone
     * also requires a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192232_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Code 50 is the return from the write-settings screen. If access is now granted and a request
     * is pending, setting the sound resumes at the storage permission step; otherwise the pending
     * request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    handleSetSound(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service the list's current index, or 0 without a list. Pause and stop act on
     * whatever the service plays. Previous and next go to the service only when it plays this
     * list; otherwise they move this list's cursor and redraw the rows. Shuffle toggles, and
     * repeat cycles.
     */
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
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
                // When the service plays another list, only this screen's cursor moves, so
                // pressing play afterwards starts from the new position.
                if (isPlayingPlaylist()) {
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button always
                // toggles between the two.
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Example cycle: OFF becomes ONE_TRACK, which becomes ALL_TRACKS, which returns to
                // OFF. A missing list or mode counts as OFF, so the first press gives ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * The item id is the row position; -1 marks entries not built by this screen and goes straight
     * to the superclass. The group selects the action: 6 info, 4 share, 1 to 3 sounds, 14 and 15
     * play, 16 pause, 17 stop, 18 reset progress, 11 download and play, 12 download, 13 cancel
     * download, 19 delete cached file. Unknown groups return the superclass's answer.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        boolean handled;
        position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.kind.isStream();
                            // Only the item is recorded here; showing dialog 3 runs
                            // onPrepareDialog, which starts the actual fetch.
                            trackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                // The label is wrapped in a format string, so the station-name
                                // fallback applies only if that format produces empty text.
                                String trackLabel = buildTrackLabel(track);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to,
                                            StationInfo.getName(this,
                                                    Radio192232.this.stationId));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                // Each sound type checks write-settings access first; handleSetSound then covers
                // storage permission.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleSetSound(1, position);
                        } else {
                            writeSettingsPermissionRequest(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSetSound(2, position);
                        } else {
                            writeSettingsPermissionRequest(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSetSound(3, position);
                        } else {
                            writeSettingsPermissionRequest(3, position);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the row.
                case 14:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop are sent only when the service plays this list and the row is
                // playable, so they cannot halt another list.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                // Rewinds the service when it plays this list, and zeroes the cached progress for
                // the row's uri when the cache service is bound. Rows are redrawn only if either
                // happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(position), 0);

                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloads only non-stream items that allow download. A bound cache service is
                // asked directly; otherwise AudioCacheService is started with the uri and autoplay
                // set. Group 12 is the same without autoplay.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable()
                                && !item1.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item1.uri, false,
                                        true);
                            } else {
                                Intent i = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                i.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable()
                                && !item1.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item1.uri, false,
                                        false);
                            } else {
                                Intent i = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                i.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the entry does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Deletion works bound or not, falling back to a DELETE intent for
                // AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent i = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                startService(i);
                            }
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

    /**
     * Sets up controls and list, restores dialog and refresh state from the bundle, then obtains a
     * playlist. An expandable list is loaded by the manager unless a load is already running.
     * Otherwise the list is built directly from resource arrays and shown at once. The order
     * matters: the saved flags must be read before the loading branch uses them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192232_activity_title);
        // The controls stub is replaced by the radio controls layout before the buttons are looked
        // up. setInflatedId with NO_ID keeps the inflated view's own id.
        ViewStub v1 = (ViewStub)findViewById(R.id.music_controls);
        if (v1 != null) {
            v1.setLayoutResource(R.layout.radio_controls);
            v1.setInflatedId(View.NO_ID);
            View inflated = v1.inflate();
            if (inflated == null) {
                v1.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only resolved when unset, so a value already present is kept.
        if (stationId == -1) {
            stationId = StationInfo.getIndex(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as restoring when a fetch was in progress (an item was saved) or
            // when dialog 2 was showing.
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        playFirstPending = false;
        // When no load is already running: if track info is being shown or restored, the saved
        // playlist is loaded with a max age of 0. Otherwise the max age is 1000*60*60*24 =
        // 86,400,000 ms, one day.
        if (!Radio192232_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192232_track_types, R.array.Radio192232_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = (1000 * 60 * 60) * 24;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list needs no service, so it is built from the four resource
                // arrays with the current shuffle mode and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192232/radio_playlist_687175_236164_192232";
                Playlist.PlaylistExpander withResources = expander.withResources(this,
                        R.array.Radio192232_track_files,
                        R.array.Radio192232_track_titles,
                        R.array.Radio192232_track_descriptions,
                        R.array.Radio192232_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getCurrentShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.className = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        } else {
            // The manager is already loading, for example after a rotation, so no second request
            // is made. On a fresh start the flags are recomputed, and progress shows only while an
            // expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192232_track_types, R.array.Radio192232_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192232_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the text colour from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 displays the stored track info; dismissing it either way clears showingTrackInfo.
     * Dialog 3 is the indeterminate progress shown while fetching. Cancelling it cancels the
     * running task and removes the dialog so the next request creates a fresh one.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Share is pinned to the action bar when enabled. The refresh item is kept only for expandable
     * playlists and is otherwise removed and forgotten. A progress request made before the menu
     * existed is replayed here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inf = getMenuInflater();
        inf.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inf, menu, false);
    }

    /**
     * Cancels an unfinished info task so its callback does not touch dialogs of a destroyed
     * activity, and drops the service reference.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Share text precedence: the service's now-playing text (unless it equals the no-track
     * string), plus the uri for items that show it. Next comes the label of this list's current
     * item, then the station name. Refresh saves the scroll position and expands again. Shuffle
     * and the repeat entries with no list leave consumed false, so the superclass also sees them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean consumed = false;
        switch (itemId) {
            case R.id.share:
                String title = "";
                // Without a track in the service, the label of this list's current item is used,
                // which needs a current index other than -1.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.showsUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title += curItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            StationInfo.getName(this, Radio192232.this.stationId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(i);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // Only a toast is shown for this menu entry.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }


    /**
     * Saves scroll row, state and track index each time the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, the title falls back to a no-title string, and each of the artist, album,
     * year, Shoutcast and description sections is hidden when its text is empty. For dialog 3, the
     * fetch starts here: streams use StreamInfoTask, packaged assets use AssetInfoTask and other
     * files use RemoteInfoTask. Every result path removes dialog 3.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView tv = (TextView)infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View vh = infoView.findViewById(R.id.artist_heading);
                View vln = infoView.findViewById(R.id.artist_line);
                tv = (TextView)infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vln != null) {
                        vln.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vln != null) {
                        vln.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vh = infoView.findViewById(R.id.album_heading);
                vln = infoView.findViewById(R.id.album_line);
                tv = (TextView)infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vln != null) {
                        vln.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vln != null) {
                        vln.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vh = infoView.findViewById(R.id.year_heading);
                vln = infoView.findViewById(R.id.year_line);
                tv = (TextView)infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vln != null) {
                        vln.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vln != null) {
                        vln.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vh = infoView.findViewById(R.id.shoutcast_heading);
                vln = infoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vln != null) {
                        vln.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vln != null) {
                        vln.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vh = infoView.findViewById(R.id.description_heading);
                vln = infoView.findViewById(R.id.description_line);
                tv = (TextView)infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vln != null) {
                        vln.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout has measured the
                        // description, restoring the offset saved in onSaveInstanceState.
                        final ScrollView scrollView =
                                (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vln != null) {
                        vln.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied to a final local so the listeners keep the item even after trackInfoItem is
            // cleared.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.kind.isStream()) {
                    // A uri that failed before skips the network and goes straight to dialog 2
                    // with an empty result, which shows only the title and description.
                    if (isNewUri(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask.ResultListener listener =
                                new StreamInfoTask.ResultListener() {
                                    public final void onResult(TrackResult result) {
                                        showTrackInfo(audioItem, result);
                                    }

                                    public final void onError(String message, int errorCode) {
                                        // Only codes -3 and -1 mark the uri as bad (Radio192232$15);
                                        // the failure closes dialog 3 with a toast (Radio192232$18).
                                        if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_NO_STATUS) {
                                            lastBadHtml = audioItem.uri;
                                        }
                                        removeDialog(3);
                                        Toast.makeText(Radio192232.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                };
                        // The task is stored before it runs so that cancelling the progress dialog
                        // can stop it.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    // For files, the tag listener fills dialog 2 directly instead of going through
                    // showTrackInfo.
                    trackInfoItem = audioItem;
                    TrackInfoListener listener =
                            new TrackInfoListener() {
                                public final void onTrackInfo(TrackInfo trackInfo) {
                                    // The tags fill dialog 2 (Radio192232$16); a null result still
                                    // opens it, with empty artist, album and year.
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            };
                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask task =
                                new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = audioItem.uri;
                            // The playlist folder prefixes the asset path when set, e.g. folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        new android.support.v7.app.AlertDialog.Builder(Radio192232.this)
                                                .setMessage(getString(R.string.error_getting_asset_track_info,
                                                        audioItem.uri))
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public final void onClick(DialogInterface d, int which) {
                                                        d.cancel();
                                                    }
                                                })
                                                .create()
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task =
                                new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to fetch, dialog 3 is closed through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }


    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1 to 3 are the sound types handleSetSound passed. When granted, the sound is
     * set for pendingPosition. Whatever the result, including codes passed to the superclass, the
     * pending request is cleared.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }


    /**
     * On return from the background, an expanded list is expanded again, and a saved one is
     * reloaded with a one-day (86,400,000 ms) max age.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192232_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist((1000 * 60 * 60) * 24);
            }
        }
    }


    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    protected void onResume() {
        super.onResume();
    }


    /**
     * Marks that the instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        Object obj = null;
        retainingInstance = true;
        obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }


    /**
     * Saves the dialog state, the failing uri, refresh state and the title under the keys onCreate
     * reads. The scroll offset is captured only while dialog 2 is showing and its view exists.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View v = infoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds with the START action and player type 3 unless a bind is connected or pending. Each
     * receiver is registered only if not already held, so repeated starts do not register twice.
     * updatePlaybackUi then covers a service that was bound already.
     */
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!playerConnected && !playerBindRequested) {
            playerBindRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, and cancels the cache sync.
     * It then unbinds, unregisters all three receivers and stops the time updates and blinking.
     * Cached title and seek bar views are dropped so they are looked up again, and refresh
     * progress is hidden.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio192232_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only when connected; a bind still pending stays requested.
        if (playerConnected) {
            unbindService(playerConnection);
            playerConnected = false;
            playerBindRequested = false;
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
        if (timeView != null) {
            timeView.removeCallbacks(positionUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(positionUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * -1 means no swatch colour, so only a real colour repaints the controls background. The
     * secondary colour then goes to applyToolbarColor, where -1 again selects the theme colour.
     */
    protected void onToolbarSwatchReady(final int intColor, final int intSecondaryColor) {
        if (intColor != -1) {
            toolbarColor = intColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(intSecondaryColor);
    }

    protected void onUserLeaveHint() {

    }

    /**
     * Called by the base activity to choose the layout that holds the recycler, controls stub and
     * ad container.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the manager's broadcasts. A loaded or expanded list replaces this screen's list,
     * keeps the current shuffle mode, sets repeat OFF, is reconciled with the service through
     * applyPlaylist, and is shown. A missing saved file triggers expansion. An expansion error
     * hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // samePlaylist is decided against the old list before it is replaced. It is true when
            // the service has no list or its list matches, and false when no service is bound.
            boolean samePlaylist = true;
            if ("com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null) {
                    samePlaylist = false;
                } else if (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = true;
                } else {
                    samePlaylist = false;
                }
                Playlist.RepeatMode r = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist p = Radio192232_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // audioService is non-null here because samePlaylist is false without a
                    // service.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A loaded list that the service is paused on starts the time blinking, as on
                    // reconnecting.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlink();
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same path as loading but does not save, because the
                // manager was asked to save after expanding, and it always hides the progress.
                if (audioService == null) {
                    samePlaylist = false;
                } else if (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = true;
                } else {
                    samePlaylist = false;
                }
                Playlist.RepeatMode r = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist ep = Radio192232_PlaylistManager.getCurrentPlaylist();
                if (ep != null) {
                    playlist = ep;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, because Enum.valueOf
                // throws for any other text.
                String error = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Background pass over the playlist that brings cache records in line with settings and
     * playback. It clears the downloaded flag when caching is off or the file is gone, and
     * requests queued items when auto-download is on. It marks playing or streaming records
     * stopped unless they belong to the item now playing, and sets that item to streaming, playing
     * or paused. Only when something changed does onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs; every step reads the playlist and services through it.
         */
        Radio192232 activity;

        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the service bound, playback status is reconciled too; without it, only the
                // downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean same = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    AudioItem playing;
                    if (same) {
                        playing = activity.audioService.getCurrentItem();
                    } else {
                        playing = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean samePlaying = item.isSameAs(playing);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.downloaded) {
                                    if (!keepCached) {
                                        changed = true;
                                        activity.audioCacheService.setDownloaded(uri, false);
                                    } else if (!activity.isCachedFile(uri)) {
                                        changed = true;
                                        activity.audioCacheService.setDownloaded(uri, false);
                                    }
                                }
                                CacheItem.CacheState state = ci.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(
                                                item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A record left marked playing or streaming is reset to
                                    // stopped when the service plays another list or this row is
                                    // not the playing item.
                                    if (!same || !samePlaying) {
                                        changed = true;
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The playing row's status follows the service: streaming or playing
                            // while playing, paused while paused, and unchanged when stopped.
                            if (same && samePlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        changed = true;
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        changed = true;
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    changed = true;
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.downloaded) {
                                    if (!keepCached) {
                                        changed = true;
                                        activity.audioCacheService.setDownloaded(uri, false);
                                    } else if (!activity.isCachedFile(uri)) {
                                        changed = true;
                                        activity.audioCacheService.setDownloaded(uri, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The changed flag is returned boxed because the task is declared without type
            // parameters.
            return new Boolean(changed);
        }

        protected final void onCancelled() {
        }

        /**
         * A cancelled task never redraws, and redrawing requires the recycler and its adapter.
         */
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean)result;
            if (!isCancelled()) {
                if (b.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every playback broadcast unless the service plays this screen's list, so another
     * list's events cannot change these controls. State changes update the title, time, buttons
     * and blinking, then redraw the rows. Position changes move the seek bar and time. Text
     * changes and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The state extra must be an AudioService.PlaybackState constant name for
                    // valueOf to accept it.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                String text = audioService.getNowPlayingText();
                                setTrackTitle(text);
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // On stop, the title is cleared unless it already shows the no-track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        // Pausing shows the play button and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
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
                        int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. While stopped with a title other
                    // than no-track, the incoming text is replaced by an empty title, so a stopped
                    // player shows no stale track name.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState s = audioService.getState();
                        if (s == AudioService.PlaybackState.Stopped && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // The error message becomes the title; a null message leaves the title
                    // unchanged.
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }
}
