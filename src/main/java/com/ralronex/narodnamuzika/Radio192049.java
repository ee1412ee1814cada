/*
 * Runs a radio screen that lists tracks in a RecyclerView and drives playback through a bound
 * AudioService. The playlist is either built at once from four parallel resource arrays or loaded
 * and expanded by the Radio192049_PlaylistManager service, whose results come back as broadcasts.
 * The activity sends start-service intents carrying play, pause, stop, previous and next actions
 * plus a track index, and the service reports state, position and now-playing text through
 * broadcasts. Receivers and the service binding are set up in onStart and torn down in onStop.
 * Context-menu actions, permission prompts and track-info dialogs share pending fields that carry
 * a request across each asynchronous step.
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

/**
 * The activity is its own click listener for the toolbar buttons and receives track taps and
 * context-menu creation from the PlaylistAdapter it builds in setupTrackList.
 */
public class Radio192049 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the codes 1 to 3 that requestStoragePermission uses for runtime permissions.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * True when the resource arrays call for expansion, so the playlist goes through the playlist
     * manager's load, expand and save actions instead of being built locally; it is kept across
     * recreation in the saved state.
     */
    private boolean playlistExpandable;
    private static boolean sFirstLaunch = true;
    /**
     * Static, so one helper serves every instance; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker sDialogHelper = new AndromoActivity.ParentChecker();
    /**
     * When true, whichever of onServiceConnected or setupTrackList first has both the playlist and
     * the service plays track 0 and then clears the flag; onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    private boolean cacheServiceBound;
    /**
     * Stops onStart from binding again while a bind is still pending; onStart binds only when this
     * and serviceBound are both false, and onStop clears both after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * These three flags gate both adding the matching context-menu entries and acting on them in
     * onContextItemSelected; all start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Gates the share entry in the track context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * Chooses between pinning the share action to the toolbar and removing it from the options
     * menu.
     */
    private boolean shareActionVisible = true;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in each onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item, which it does only when
     * needRefresh is true; onStop leaves the reference in place.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it; it is kept across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True while track-info dialog 2 is meant to be visible; its OK and cancel handlers clear it,
     * and a saved true value tells onCreate that restoring is under way.
     */
    boolean showingTrackInfo;
    /**
     * The list shown and handed to the service; null until it is built or loaded, and replaced
     * when a manager broadcast delivers a new one.
     */
    private Playlist playlist;
    private CacheListener pendingTrackInfoRequest;
    /**
     * Cancelled and dropped in onStop so a sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once when dialog 2 is first created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the content of dialog 2; showTrackInfo or the tag callback fills them
     * before showDialog(2), and they are saved and restored so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set before showDialog(3), read in onPrepareDialog,
     * cleared when a result arrives or the fetch is cancelled, and saved as a parcelable so a
     * rotation restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last stream whose info fetch failed, so the fetch is not repeated for it;
     * volatile so a write from a task callback is seen by other threads.
     */
    volatile String lastBadHtml;
    
    /**
     * -1 means not yet set; onCreate fills it from StationInfo.getIndex, and the share fallbacks
     * pass it to StationInfo.getName.
     */
    int themeColor = -1;
    /**
     * Sound type 1 (ringtone), 2 (notification) or 3 (alarm) and the track index of a set-as-sound
     * request, carried across the permission dialogs and the settings screen; both go back to -1
     * when the request ends.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text put in the title view; it is saved in the instance state and compared against the
     * no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Taken from the binder in onServiceConnected; null until connected and again after onDestroy,
     * so most uses check for null first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; the context-menu cache actions fall back to start intents
     * while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A single reused Toast, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Both default to white with alpha 0xdf until applyToolbarColors sets them from the theme or
     * from the toolbar swatch.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    private int toolbarSwatchColor;
    private TextView currentTimeView;
    /**
     * The visibility the next blink tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * True between onServiceConnected and onStop's unbind, or until the system reports a
     * disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Binding callback for AudioService: it stores the service, refreshes the controls and
     * reconciles which playlist object the service and the screen share.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service read through its
            // serviceReference; the result is still null-checked below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // onStop stopped the blink timer, so a paused player on this playlist restarts the
            // blinking once the service is back.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Playlist reconciliation runs only when both sides exist; a playlist that is still
            // loading is handed over later by the playlist-manager receiver.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list matching this one, the screen
                // adopts the service's object so current index and state agree, and the adapter is
                // pointed at it; a non-matching list is left with the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each time this activity hands its list to the service it also sets the
                        // service's playerType to 3, the value sent as PLAYER_TYPE in the start
                        // intents, and turns auto-play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service list is replaced with this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A playback request made before the service was bound is carried out now,
                // starting at the first track.
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService; on connect it opens this screen's cache file in the
     * service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile("Radio192049_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect the cache service is treated as gone and any pending cache request is
            // dropped.
            cacheServiceBound = false;
            pendingTrackInfoRequest = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The tick applies the stored visibility and then flips it, so the time alternates:
            // with blinkVisible false it hides, and the next tick shows it.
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
     * Refreshes the seek bar and the time text from the service and re-posts itself one second
     * later only while the service is playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the seek bar is given the raw
                    // value and the text shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Re-posting goes to whichever view exists, the seek bar or else the time
                    // view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Builds the share text for a track: the title, then any non-empty artist, album and year in
     * parentheses separated by commas, then the uri when showsUri is true, all wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem trackItem) {
        String result = "";
        // A null item skips all building, so the listening_to string is formatted with an empty
        // name.
        if (trackItem != null) {
            result = trackItem.title;
            if (result != null && result.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "Song", empty artist, album "LP", year "1999" gives "Song (LP,
                // 1999)"; with only a year it gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                
                // The uri follows the text after a single space when the item asks for its uri to
                // be shown.
                if (trackItem.showsUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += trackItem.uri;
                }
            } else {
                // Without a title the uri alone is used, or an empty name if the uri is also
                // empty.
                String trackUri = trackItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    result = trackItem.uri;
                } else {
                    result = "";
                }
            }
        }
        
        result = getString(R.string.listening_to, result);
        
        return result;
    }

    /**
     * Second step of a set-as-sound request: it stores the type and index, then either asks for
     * storage permission, with the type doubling as the request code, or acts at once when
     * permission is already held.
     */
    private void requestStoragePermission(int sound, int trackIndex) {
        pendingPermissionType = sound;
        pendingTrackIndex = trackIndex;
        // The rationale branch explains the request first; the other branch asks the system
        // directly, and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingPermissionType at click
                                    // time, so it is the type stored when the dialog opened.
                                    ActivityCompat.requestPermissions(Radio192049.this,
                                            new String[]{
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or dismissing ends the request, so a later
                                    // permission answer finds no pending track.
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        sound);
            }
        } else {
            // With permission already held, the stored type picks the ringtone, notification or
            // alarm target and the pending pair is cleared straight away.
            switch (sound) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved playlist file, accepting a copy up to
     * maxAge milliseconds old; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent(
                "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.action.LOAD",
                null, this, Radio192049_PlaylistManager.class);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192049_playlist.json");
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(serviceIntent);
    }
    
    /**
     * Final step of a stream info fetch: it clears the task fields, then on the UI thread closes
     * progress dialog 3, fills the dialog-2 fields from the result and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        // The fetch is finished, so the task and pending item are dropped before posting; this
        // keeps a later onSaveInstanceState from saving the item and restarting the fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    
                    // A null or empty result shows only the track title with no stream section.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // The song title from the stream follows the track title after a blank
                            // line, made of two line separators.
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section has five lines: online when status is non-zero,
                        // otherwise offline, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(result.status != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(lineSep)
                                .append(
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners))
                                .append(lineSep)
                                .append(
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners))
                                .append(lineSep)
                                .append(
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners))
                                .append(lineSep)
                                .append(
                                        getString(R.string.metadata_bitrate, result.bitrate))
                                .toString();
                    }
                    // Streams carry no tags, so artist, album and year are blanked, and no older
                    // track's values reach the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    // Marked before showDialog so onPrepareDialog fills the view and a rotation
                    // restores the dialog.
                    showingTrackInfo = true;
                    
                    showDialog(2);
                    
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both the screen's list and the service's list, which may be
     * separate objects, then stores it under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // The service list is read after the screen's list is changed, so when both are the same
        // object the mode is simply set twice.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // The preferences file is shared with the repeat setting; commit writes synchronously
        // before the toast is shown.
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options-menu entries pass null, so they change the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the screen's list and stores it under REPEAT_MODE,
     * with the same toast rule as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a message with OK and Cancel; both buttons go to the same listener, which tells them
     * apart by the button id, while back or an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when the service is playing this screen's playlist, otherwise play, so a
     * player busy with another list still offers play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldDisplayPause = isPlaying && isPlayingCurrentPlaylist();
        
        // Button references are looked up lazily, since the controls are inflated from a stub in
        // onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldDisplayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldDisplayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service gives for that uri.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }
    
    /**
     * True when the uri is non-null and differs from the last failed stream uri; with lastBadHtml
     * "u1", "u1" gives false, "u2" gives true and null gives false.
     */
    private boolean isHtmlChanged(String trackUri) {
        boolean result;
        
        if (trackUri != null && !trackUri.equals(lastBadHtml)) {
            result = true;
        } else {
            result = false;
        }
        
        return result;
    }

    /**
     * First step of a set-as-sound request when system settings are not writable: it stores the
     * type and index, explains why, and on OK opens this package's write-settings screen;
     * onActivityResult continues the request.
     */
    private void requestWriteSettingsPermission(final int sound, final int trackIndex) {
        pendingPermissionType = sound;
        pendingTrackIndex = trackIndex;
        
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data uri names this package so the settings screen opens its
                            // toggle directly.
                            intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Makes the service's playlist follow the given one, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over until both the service and the new list exist.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            // If the service has no list yet, the new list is handed over as is, with no index or
            // state carried across.
            if (serviceList != null) {
                Playlist.prepare();
                // A service holding the very object this screen showed can take the new list
                // straight away; otherwise the new list must match the service's list, or the
                // service keeps its own.
                if (!serviceList.isSameObject(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the playing item;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. Example: service index 4 but the playing item sits at index
                    // 2 of the new list, so 2 is used.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(serviceList.getItem(index),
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
                    // An index of -1, or one beyond the new list, leaves the new list's own
                    // current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports the same playing or paused
                // state as the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages; the Toast is created once with empty text and updated for
     * each later message.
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
     * Resolves the foreground colour for the controls and tints the play, pause and stop icons and
     * the title and time text with it.
     */
    private void applyToolbarColors(int color) {
        // 0xffffffff (-1 as an int) means no colour was given, so the text colour of the toolbar
        // theme is used; if the theme attribute is missing, the previous colour stays.
        if (color == 0xffffffff) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarColor = color;
        }
        
        // The accent starts as the foreground colour and is replaced by the theme's accent when a
        // toolbar theme exists, with the foreground colour passed along.
        toolbarAccentColor = toolbarColor;
        
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    toolbarColor);
        }
        
        ImageView imageView = (ImageView) findViewById(R.id.play);
        
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its colour.
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Checks each precondition in turn and shows a long toast naming the first one that fails:
     * mounted external storage, a playlist, a valid index, a non-stream item, and telephony for
     * ringtones. When all pass, it starts SetRingtoneService with the item, the playlist folder
     * and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        
        // Storage is checked first, so an unmounted card is reported even when the playlist or
        // item is also missing.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream cannot become a sound, and a ringtone needs telephony; the
                    // notification and alarm types skip that second check.
                    if (item.kind.isStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The result comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily and the call does nothing while the layout lacks it.
     */
    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * Makes the given track current, hands this playlist to the service and sends a play intent
     * carrying the index, binding first if the service is not yet bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the list reaches the service, so the service receives the
            // list with the chosen track current.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        // The item comes from the adapter; if there is no adapter or no item, nothing is sent to
        // the service.
        AudioItem item = adapter != null ? adapter
                .getItem(trackIndex) : null;
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            
            Intent actionIntent = new Intent(audioService.getPlayAction(),
                    null, Radio192049.this,
                    audioService.getClass());
            actionIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                    trackIndex);
            
            startService(actionIntent);
            
            // Dropping the cached title view makes updatePlaybackUi write the new now-playing
            // text, since it sets the title only when this reference is null.
            trackTitleView = null;
            
            // When the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(actionIntent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Remembers the text in statusText as well, so the title can be saved and compared even while
     * its view is missing.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result;
        
        switch (soundType) {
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return result;
    }
    
    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result; the outcome comes back as PLAYLIST_EXPANDED or ERROR, whose handlers stop the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192049_PlaylistManager.class);
        
        // The shell holds the path, automatic source, current shuffle order, repeat off and this
        // class name, and is handed over through setCurrentPlaylist before the intent starts.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192049/radio_playlist_687175_236164_192049";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        
        Radio192049_PlaylistManager
                .setCurrentPlaylist(builder.build());
        
        // The four resource ids name parallel arrays, so entry i of files, titles, descriptions
        // and types describes the same track.
        serviceIntent
                .putExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio192049_track_files);
        serviceIntent
                .putExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio192049_track_titles);
        serviceIntent
                .putExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio192049_track_descriptions);
        serviceIntent
                .putExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio192049_track_types);
        serviceIntent
                .putExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                        "Radio192049_playlist.json");
        serviceIntent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // If the menu is not ready yet, the animation is deferred until onCreateOptionsMenu.
        startRefreshAnimation();
    }
    
    /**
     * Points the list at the current playlist, restores the scroll position saved by
     * savePlaybackState, and carries out any pending autoplay.
     */
    private void setupTrackList() {
        if (recyclerView != null) {
            // The adapter is created once and later only given the new list, so the RecyclerView
            // keeps its adapter when a load or expansion replaces the list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_radio192049));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // These are the activity's own preferences, separate from the shuffle and repeat file;
            // 0 is used when nothing was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            
            // A pending start plays the first track only if the service is stopped, or paused on a
            // different list; a service paused on this list is left as it is.
            if (startPlaybackPending && playlist != null && audioService != null) {
                Playlist lastPlaylist = audioService.getPlaylist();
                boolean sameAsLast = playlist.matches(lastPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsLast)) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, the playlist's playback state and its current index to
     * the activity's preferences; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example a single row taller than the screen,
            // so 0 is stored instead.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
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
     * True when the service's list matches this screen's, whether or not anything is playing; the
     * broadcast receiver and the controls use it to ignore a player busy with another list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the result stays true;
     * from M onward Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stopping the blink always leaves the time visible, whatever phase the timer was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager
     * counts as telephony being present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        boolean result =
                telephonyManager == null || telephonyManager.getPhoneType()
                        != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Expanding the refresh item's action view shows its progress; without the item the request is
     * remembered in refreshProgressPending.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }
    
    /**
     * Clears the deferred flag too, so a menu created later does not start a stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Returns the seek bar and the time text to the start, looking the seek bar up if onStop
     * dropped it.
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
     * Refreshes the title, time, progress chain and play/pause buttons, but only while the service
     * is bound and playing this screen's list.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when its view reference is null, which playTrack and
                // onStop arrange, so an already shown title is not overwritten on every refresh.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                if (time != -1) {
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    setCurrentTimeText("0:00");
                }
                
                // Removing before posting keeps a single one-second chain; a second chain would
                // update the time twice a second.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Hands the current list to the playlist manager and asks it to save it to this screen's file;
     * the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.action.SAVE",
                null, this, Radio192049_PlaylistManager.class);
        serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192049_playlist.json");
        Radio192049_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Starts the pause blink, driven by blinkTimer's runnable.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    
    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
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
     * Builds the per-track menu: the group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // An invalid position gives an empty menu; a null item gets the generic header and no info
        // entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as the flag, like the check in
            // setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192049_activity_title);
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
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sDialogHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * On return from the write-settings screen the set-as-sound request goes on to the
     * storage-permission step if writing is now allowed; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSystemSettings()) {
                // Both pending values must still be set; a dialog dismissed in between has reset
                // them to -1.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        
        // super receives every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the toolbar buttons and the shuffle and repeat indicators; actions for the service
     * go out as start intents addressed to the bound service's own class.
     */
    @Override
    public void onClick(View view) {
        
        if (view != null) {
            switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play first hands this screen's list to the service, so pressing play
                    // switches the service over from any other list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent actionIntent = new Intent(audioService.getPlayAction(),
                            null, Radio192049.this,
                            audioService.getClass());
                    // The playlist's current index is sent, which the list may report as -1; with
                    // no playlist 0 is sent.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    actionIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            trackIndex);
                    actionIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(actionIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent actionIntent = new Intent(
                            audioService.getPauseAction(),
                            null, Radio192049.this,
                            audioService.getClass());
                    startService(actionIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent actionIntent = new Intent(
                            audioService.getStopAction(),
                            null, Radio192049.this,
                            audioService.getClass());
                    startService(actionIntent);
                }
                break;
            }
            // Previous and next go to the service only while it plays this list; otherwise they
            // just move this list's current index and redraw, without starting playback.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent actionIntent = new Intent(
                            audioService.getPreviousAction(), null,
                            Radio192049.this,
                            audioService.getClass());
                    startService(actionIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio192049.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent actionIntent = new Intent(
                            audioService.getNextAction(), null,
                            Radio192049.this,
                            audioService.getClass());
                    startService(actionIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio192049.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            }
            // Any mode other than SEQUENTIAL counts as shuffled, so a tap always switches to the
            // other state and shows its toast.
            case R.id.indicator_shuffle: {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // A tap sets the mode after the playlist's current one.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a missing playlist or
                // mode counts as OFF; the service, the list and the preferences are all updated.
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
                break;
            }
            default:
                break;
            }
        }
        
    }
    
    /**
     * Dispatches context-menu choices: the item id is the track index and the group id picks the
     * action; an index of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            // The sound groups first make sure system settings are writable, then move to storage
            // permission; each step saves the type and index so the asynchronous answers can
            // finish the request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // share track
                if (shareEnabled) {
                    // Shares the described track as plain text through ACTION_SEND; if the
                    // description is empty, the station name is used instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String trackDescription = describeTrack(trackItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        StationInfo.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.kind.isStream();
                        // The item is stored before showDialog(3), since onPrepareDialog reads it
                        // to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Downloads apply only to downloadable, non-stream items; the bound cache
                    // service is called directly, otherwise an intent starts it with the uri and
                    // an autoplay flag.
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(
                                    audioItem.uri, false, true);
                        } else {
                            Intent actionIntent = new Intent(
                                    "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                    audioItem.uri);
                            actionIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                            startService(actionIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.kind.isStream()) {
                        // Same as download-and-play, but with autoplay false.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(
                                    audioItem.uri, false, false);
                        } else {
                            Intent actionIntent = new Intent(
                                    "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                    audioItem.uri);
                            actionIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(actionIntent);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Cancel needs the bound cache service; there is no intent fallback here.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause the track if it is the current one
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is the current track.
                    boolean stop = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(trackIndex);
                    if (stop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent actionIntent = new Intent(
                                audioService.getPauseAction(),
                                null, Radio192049.this,
                                audioService.getClass());
                        startService(actionIntent);
                    }
                }
                break;
            case 17:
                // stop the track if it is the current one
                if (audioService != null && playlist != null) {
                    boolean stop = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(trackIndex);
                    if (stop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent actionIntent = new Intent(
                                audioService.getStopAction(), null,
                                Radio192049.this,
                                audioService.getClass());
                        startService(actionIntent);
                    }
                }
                break;
            case 18:
                // start from the beginning
                if (audioService != null && playlist != null) {
                    // For the current track the service restarts playback and the stored cache
                    // progress is zeroed; for any other track only the cache progress is reset,
                    // and only when the cache service is bound.
                    boolean resetCurrentTime = playlist
                            .matches(audioService.getPlaylist())
                            && playlist.isCurrent(trackIndex);
                    boolean needUpdate = false;
                    if (resetCurrentTime) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(trackIndex), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService
                                .setProgress(playlist.getUri(trackIndex), 0);
                        needUpdate = true;
                    }
                    // The list is redrawn so progress shown on the row reflects the reset.
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // remove from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service, or to a DELETE intent carrying
                        // the uri when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent actionIntent = new Intent(
                                    "com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                    audioItem.uri);
                            startService(actionIntent);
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
    
    /**
     * Builds the screen: inflates the control bar, wires the buttons and the list, restores dialog
     * and refresh state, then builds the playlist or asks the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192049_activity_title);
        
        // The control bar comes from a ViewStub; NO_ID keeps the stub's own id on the inflated
        // layout, so findViewById(R.id.music_controls) later finds the bar.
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
        // setHasFixedSize tells the RecyclerView that content changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(
                R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The station index is fetched once per instance; -1 marks it unset.
        if (themeColor == -1) {
            themeColor = StationInfo.getIndex(this);
        }
        
        // gettingInfo ends up true if dialog 2 was open or a fetch was running when the state was
        // saved; either way the cached playlist is not reused below.
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            gettingInfo = showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // Each key here must match the one written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            // The saved title is put back at once so the bar shows it before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshProgressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        // Cleared here, so a restored screen does not start playback on its own.
        startPlaybackPending = false;
        
        // A manager that is still loading or expanding will deliver its result by broadcast, so a
        // new request is made only when it is idle.
        if (!Radio192049_PlaylistManager
                .isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this,
                            R.array.Radio192049_track_types,
                            R.array.Radio192049_track_files);
            // Expandable lists are loaded through the manager, which replies with PLAYLIST_LOADED
            // or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
            if (playlistExpandable) {
                needRefresh = true;

                // a cached playlist up to one day old is used unless track info is being restored
                long maxAge = !showingTrackInfo
                        && !gettingInfo ? DateUtils.DAY_IN_MILLIS
                        : 0L;
                // A cached playlist up to a day old is accepted, except when track info is being
                // restored, in which case 0 is passed instead.
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built here from the four arrays and shown at once,
                // without the manager.
                Playlist.PlaylistExpander builder;
                builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192049/radio_playlist_687175_236164_192049";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
                        R.array.Radio192049_track_files,
                        R.array.Radio192049_track_titles,
                        R.array.Radio192049_track_descriptions,
                        R.array.Radio192049_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaybackOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                setupTrackList();
            }
        } else {
            // After a fresh start the flags are computed again; after recreation they were
            // restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Radio192049_track_types,
                                R.array.Radio192049_track_files);
                needRefresh = playlistExpandable;
            }
            
            // An expansion already running shows the refresh progress, or defers it until the menu
            // exists.
            if (Radio192049_PlaylistManager
                    .isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 asks applyToolbarColors for the theme's text colour until onToolbarSwatchReady gives
        // a real colour.
        applyToolbarColors(0xffffffff);
    }

    /**
     * Builds the managed dialogs once: 3 is the indeterminate progress shown while info is
     * fetched, and 2 is the track-info view that onPrepareDialog fills each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        
        switch (id) {
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling cancels the task and drops the pending item; removeDialog
                    // discards the dialog so the next showDialog(3) builds a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            result = progressDialog;
            break;
        }
        case 2: {
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo, so a later rotation does not
                        // reopen the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        }
        default:
            result = super.onCreateDialog(id);
            break;
        }
        
        return result;
    }

    /**
     * Inflates the options menu, pins or removes share, keeps or removes refresh, and starts a
     * refresh animation that was deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // refreshMenuItem is set only here, so startRefreshAnimation can expand the item only
        // after this runs with needRefresh true.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // Finishes with the base class's three-argument overload, passing the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Stops any running info fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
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

    /**
     * Handles the toolbar menu; items that leave actionHandled false, including the shuffle
     * entries, also go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionHandled = false;
        switch (item.getItemId()) {
        case R.id.refresh: {
            // The scroll position is saved before the expansion replaces the list, so
            // setupTrackList can scroll back to it.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            actionHandled = true;
            break;
        }
        case R.id.share: {
            String s = "";
            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, and adds the item's uri when it should be shown.
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0
                        && !trackName.equals(getString(R.string.no_track))) {
                    s = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a playing service the playlist's current item is described instead, if
                // there is one.
                AudioItem currentItem = playlist.getCurrentItem();
                s = describeTrack(currentItem);
            }
            // With nothing else to say, the share text names the station.
            if (s.length() == 0) {
                s = getString(R.string.listening_to, StationInfo.getName(
                        Radio192049.this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, s);
            startActivity(intent);
            
            actionHandled = true;
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getStopAction(), null,
                        Radio192049.this, audioService.getClass());
                startService(actionIntent);
            }
            actionHandled = true;
            break;
        }
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                actionHandled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                actionHandled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                actionHandled = true;
            }
            break;
        // This entry only reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            actionHandled = true;
            break;
        default:
            break;
        }
        if (!actionHandled) {
            actionHandled = super.onOptionsItemSelected(item);
        }
        return actionHandled;
    }

    /**
     * Scroll position and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        savePlaybackState();
        retainingConfig = false;
    }
    
    /**
     * Fills a managed dialog before it is shown: dialog 2 from the trackInfo fields, and for
     * dialog 3 it starts the fetch that will replace it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while showingTrackInfo is set, so a dialog shown after it
            // was closed keeps its old content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;
                
                textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                headingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                lineView = trackInfoView
                        .findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream, description) shows its
                // heading, divider and text only when the value is non-empty; otherwise all three
                // are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                headingView = trackInfoView
                        .findViewById(R.id.album_heading);
                lineView = trackInfoView
                        .findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.year_heading);
                lineView = trackInfoView
                        .findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                headingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.description_heading);
                lineView = trackInfoView
                        .findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; a restored offset would otherwise be clamped to the old height.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A null pending item means there is nothing to fetch, for example after a cancel, so
            // the progress dialog is removed on the next loop pass.
            final AudioItem item = pendingTrackInfoItem;
            final Radio192049 activity = Radio192049.this;
            if (item != null) {
                // Streams are asked for stream info unless the same uri failed last time, in which
                // case the empty info is shown at once.
                if (item.kind.isStream()) {
                    if (isHtmlChanged(item.uri)) {
                        // The item stays pending while the task runs, so onSaveInstanceState can
                        // save it and a recreated screen starts the fetch again.
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onError(String html, int errorCode) {
                                // Remembering the failed uri means isHtmlChanged returns false
                                // next time, and the empty info is shown without asking the stream
                                // again. The waiting dialog closes with a toast (as
                                // Radio192049$18 does); the empty result follows in onResult.
                                activity.lastBadHtml = item.uri;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.removeDialog(3);
                                            Toast.makeText(activity, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onResult(TrackResult result) {
                                // Only a failure gives the empty result, and it keeps the failed
                                // uri.
                                if (result != TrackResult.empty()) {
                                    activity.lastBadHtml = null;
                                }
                                activity.showTrackInfo(item, result);
                            }
                        };
                        // Kept in trackInfoTask so cancelling the progress dialog or onDestroy can
                        // cancel it; it is given the uri.
                        StreamInfoTask task = new StreamInfoTask(
                                callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // Non-stream items are read for tags; the callback closes dialog 3 and opens
                    // dialog 2 with the tag values.
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        // The tags fill artist, album and year (as Radio192049$16 does); with none
                        // (null) they are empty, so nothing from an earlier track shows.
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
                            showDialog(2);
                        }
                    };
                    // Local assets are opened from the APK's assets, others are read from their
                    // uri by RemoteInfoTask.
                    if (item.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(
                                callback);
                        trackInfoTask = task;
                        try {
                            String trackUri = item.uri;
                            AssetFileDescriptor assetFd;
                            // A non-empty playlist folder is put in front of the uri; folder
                            // "music" with uri "a.mp3" opens "music/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                trackUri = assetFolder + "/" + trackUri;
                            }
                            assetFd = getAssets().openFd(trackUri);
                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch ends without a dialog 2 and
                            // the progress dialog is removed on the UI thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(
                                callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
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
     * Request codes 1 to 3 equal the sound types set by requestStoragePermission; a grant sets the
     * stored track as that sound, and a denial or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        // The pending pair is cleared in every case, including codes passed on to super.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen returns from the background, an expandable playlist is refreshed by the
     * manager's last status: EXPANDED runs the expansion again, SAVED reloads a copy up to a day
     * old, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192049_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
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

    /**
     * Marks that the instance is being kept for a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the dialog, info and refresh state under the keys onCreate reads back, plus the title
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Only a fetch still in progress saves its item; a restored item makes onCreate treat info
        // as being fetched.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds to the audio service, registers the three receivers and refreshes the controls; each
     * step is skipped if it is already done, and onStop undoes each one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // Read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3; bind flag
            // BIND_AUTO_CREATE creates the service if needed, and results arrive in
            // playbackConnection.
            final Intent startIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                    null, Radio192049.this, AudioService.class);
            startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // resets the field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track-change and error broadcasts from the audio
            // service all go to one receiver.
            final IntentFilter intentFilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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
            final IntentFilter intentFilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // All playlist manager outcomes, including saved and error, go to one receiver.
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
        // Refreshes from a service that is already bound; a first bind refreshes later in
        // onServiceConnected.
        updatePlaybackUi();
    }
    
    /**
     * Saves the playlist, cancels the cache sync, unbinds, unregisters the receivers, stops the
     * timers and drops cached views, undoing what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // An expandable list is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable
                && !Radio192049_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both binding flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Dropping these makes the next title update look the views up again; trackTitleView being
        // null also lets updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        
        // Any refresh progress is stopped while hidden; onCreate or onRestart start it again if an
        // expansion is still running.
        stopRefreshAnimation();
    }
    
    /**
     * Uses the toolbar swatch as the control bar background, unless it is -1, and derives the
     * foreground colours from the primary text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
        if (swatchColor != 0xffffffff) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(primaryTextColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * The screen's layout is audio_main; the control bar is inflated into its stub in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Updates the controls from audio service broadcasts, ignoring all of them while the service
     * is on another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                // STATE_CHANGED carries the state as an enum name, which is turned back into a
                // PlaybackState.
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent
                            .getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra(
                                    "com.ralronex.narodnamuzika.extra.PLAYER_TYPE",
                                    0);
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(stateName);
                    switch (state) {
                    // Preparing shows the new title and the pause button and resets progress
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play; the title is blanked unless it
                    // already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        boolean needBlanking = false;
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            needBlanking = true;
                        }
                        if (needBlanking) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing restarts the progress chain via updatePlaybackUi; Paused shows play
                    // and starts the blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                    }
                    
                    // Every state change redraws the list so row indicators follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // The position extra defaults to 0 when it is missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra(
                                "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String text = intent.getStringExtra(
                            "com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text shows no_track; while stopped, any other text is
                    // blanked, unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        boolean needBlanking = false;
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            needBlanking = true;
                        }
                        if (needBlanking) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title; a broadcast without a message is
                    // ignored.
                    String error = intent
                            .getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }
    
    // Brings the cache entries of the playlist in line with the files and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The owning activity; it is read without a null check, so it must be set before execute.
         */
        Radio192049 activity;

        /**
         * Runs off the UI thread and reads the activity's playlist and services directly; it
         * reports whether any cache entry changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // autoDelete holds the cache-enabled setting and autoQueue the auto-download
                // setting; both are read once for the whole pass.
                final boolean autoDelete = CacheSettings.isCacheEnabled();
                final boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                // With a bound audio service the pass also fixes each entry's playing status;
                // without one only the downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item stands in as current,
                    // and isCurrent is only used together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int n = activity.playlist.size();
                    
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                
                                // A downloaded flag is kept only when caching is enabled and the
                                // file still exists; example: caching on but the file deleted, so
                                // the flag is cleared.
                                if (cacheItem.downloaded
                                        && !(autoDelete && activity.hasCachedFile(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are requested again only when auto-download is
                                // on, and only for downloadable non-stream items.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(
                                                item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && !(isCurrentPlaylist && isCurrent)) {
                                    // An entry left marked playing or streaming that is not the
                                    // current track is reset to STOPPED.
                                    activity.audioCacheService
                                            .setStatus(
                                                    url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            
                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; it is left alone when
                            // stopped.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-flag rule above is applied.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(autoDelete && activity.hasCachedFile(url))) {
                                activity.audioCacheService.setDownloaded(url,
                                        false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            
            return new Boolean(changed);
        }
        
        @Override
        protected void onCancelled() {
        }
        
        /**
         * Runs on the UI thread; the list is redrawn only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the screen's list and
     * is shared with the service, a failed load starts an expansion, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Worked out before the list is replaced: true when the service is bound and either
            // has no list or one matching the current screen list.
            boolean wasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
            if ("com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle order is read before the list is replaced, so the user's current
                // choice carries over; repeat goes back to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio192049_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is moved into the new list before the adapter
                    // and the service see it.
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    // A loaded list is saved back through the manager right away.
                    savePlaylist();
                    // The service was idle or on this list, so it is switched to the new object.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls and the pause blink are refreshed against the new list.
                    updatePlaybackUi();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Radio192049_PlaylistManager
                        .getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The expansion has ended, so the animation stops even when no list was delivered.
                stopRefreshAnimation();
            } else if ("com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status extra outside PlaylistStatus would make valueOf throw; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
