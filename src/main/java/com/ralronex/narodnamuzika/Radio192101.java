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
import android.graphics.Color;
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
 * Acts as the click listener for the player buttons and as both callbacks PlaylistAdapter needs.
 * The adapter is therefore built with this activity in each listener slot (see
 * updatePlaylistView), and row taps and long presses come back to onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Radio192101 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    private static boolean debugEnabled = true;

    /** Checks whether the parent activity can be reached */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Background colour of the player controls bar; only onToolbarSwatchReady sets it, and only
     * when the swatch colour is not Color.WHITE.
     */
    private int toolbarColor;
    /**
     * Last text passed to setStatusText. It is kept even when the title view is missing so that
     * onSaveInstanceState can store it under StatusText. AudioServiceReceiver compares it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    // Service-related values
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, then unregistered and nulled in onStop,
     * so at most one registration of this receiver is alive at a time.
     */
    private AudioServiceReceiver serviceReceiver;
    /**
     * Tracks the cache service binding; only cacheServiceConnection sets and clears it.
     */
    private boolean cacheServiceBound;
    /**
     * Null while the cache service is not connected. The download and delete context actions then
     * fall back to starting AudioCacheService with an intent. Cancelling a download needs it
     * connected, and without it a progress reset only restarts the current track.
     */
    private AudioCacheService audioCacheService;
    /**
     * Both receivers follow the same rule as serviceReceiver: registered in onStart only while
     * null, removed and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop, so a running check stops at its next loop test instead of
     * touching the activity after the screen is hidden.
     */
    private CacheCheckTask cacheCheckTask;

    // Track info dialog values
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is read from the dialog's scroll view in
     * onSaveInstanceState while the dialog shows, reset to 0 whenever new info is shown, and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the contents of dialog 2. onPrepareDialog hides a section's
     * heading, divider and text when its string is null or empty, and all six are saved and
     * restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 shows. onPrepareDialog reads it
     * to start the fetch, it is saved as a parcelable so the fetch can start again after
     * recreation, and it is cleared when a result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch task behind dialog 3. Cancelling the dialog or destroying the activity cancels it, and
     * the result paths clear it when they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes the page stored by StreamInfoTask's error callback visible to other threads.
     * isNewHtml compares a stream item's URI with it; when they are equal, onPrepareDialog shows
     * empty stream info instead of starting another fetch.
     */
    volatile String lastHtml;

    /**
     * True when the resource arrays describe a playlist that Radio192101_PlaylistManager must
     * expand. It gates saving in onStop and reloading in onRestart, and it survives recreation
     * under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready.
     * onServiceConnected and updatePlaylistView each clear it after acting, so it fires at most
     * once per setting.
     */
    private boolean autoPlayPending;
    /**
     * Set when an instance is retained across a configuration change, and cleared on every
     * onPause.
     */
    private boolean retainingInstance;

    // Layout-related values
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate together with recyclerView. Many handlers call recyclerView.getAdapter()
     * without a null check, so they depend on onCreate having run.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu keeps the refresh action. Spinner requests made before then
     * are remembered in refreshProgressActive and replayed once this is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means a refresh spinner was requested before the menu item existed. It is saved as
     * StartProgressWhenActionReady so the request survives recreation.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the options menu keeps the refresh action; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it.
     * onPrepareDialog fills the dialog only while this is set, and after recreation onCreate uses
     * it to request a playlist with zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Working playlist of this screen. onServiceConnected can swap it for the service's matching
     * copy, and PlaylistManagerReceiver can swap it for the manager's loaded playlist, so other
     * code should not keep an earlier reference.
     */
    private Playlist playlist;
    private CacheListener cacheLoader;
    /**
     * Looked up lazily by resetProgress and nulled in onStop. progressUpdater and the
     * POSITION_CHANGED handler take different branches depending on whether it is set.
     */
    private SeekBar seekBar;
    /**
     * The view fields below are filled lazily with findViewById the first time they are needed.
     * titleText and seekBar are nulled in onStop so they are looked up again when the screen
     * returns.
     */
    private TextView currentTimeView;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts as Color.WHITE and is replaced by StationInfo.getIndex in onCreate only while it
     * still holds that value. It is later passed to StationInfo.getName to build the fallback
     * share text.
     */
    int defaultColor = Color.WHITE;

    // Pending ringtone request values
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType this carries a ringtone request across dialogs, the
     * settings screen and the permission prompt; -1 in either field means no request. Types 1, 2
     * and 3 select ringtone, notification and alarm sound, and the same value serves as the
     * permission request code.
     */
    private int pendingTrackIndex = -1;

    // Settings-related values
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so a quick run of messages replaces the text on screen
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    // Color-related values
    private int defaultTextColor = 0xdfffffff;
    /**
     * Both colours are overwritten by applyThemeColors during onCreate. accentColor is computed
     * there, but the views it tints use defaultTextColor.
     */
    private int accentColor = 0xdfffffff;

    /**
     * myServiceBound is true only between onServiceConnected and a disconnect or unbind.
     * myServiceRequested is set before each bindService call, so onStart and playTrackAt do not
     * bind a second time while a connection is still pending. onStop clears both after unbinding.
     */
    private boolean myServiceBound = false;
    private boolean myServiceRequested = false;

    // Context menu-related values
    private boolean ringtoneMenuEnabled = false;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on. As initialised here only sharing is on, so the ringtone,
     * notification and alarm paths run only if their flag is switched on.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share action to the toolbar and removing
     * it.
     */
    private boolean shareActionVisible = true;

    /**
     * Which visibility the next blink tick applies. It flips on every tick, and stopBlinking does
     * not reset it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so work posted to it runs on the UI thread; task callbacks use it
     * to remove and show the managed dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connects the activity to AudioService and reconciles playlists. The service keeps any
     * non-empty playlist it already has, and this activity adopts that object only when it matches
     * its own.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks below cover the case
            // where get() returns null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            myServiceBound = true;
            showsCurrentTime();
            // updateInterface and the blink check act only when the service holds a playlist
            // matching this one. The blink check restarts the paused display because onStop
            // stopped the timer.
            updateInterface();
            if (audioService != null && isPlaylistInService()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases. If the service has a matching non-empty playlist, the activity takes
            // the service's object and rebinds the adapter to it, so both share one current index
            // and state. If the service has no playlist or an empty one, it receives the
            // activity's playlist. If it has a different non-empty playlist, that one keeps
            // playing untouched and isPlaylistInService stays false.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopt the service's copy of the same playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // A pending auto-play starts track 0 here only when the playlist already exists;
                // otherwise updatePlaylistView handles it once the playlist arrives.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. myServiceRequested stays true, so onStart does not
            // bind again until onStop has reset it.
            myServiceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it asks the service to open
     * Radio192101_cache.dat; on disconnect it drops cacheLoader and the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile("Radio192101_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
            isCachingEnabled();
        }
    };

    // Makes the currentTimeView blink when paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time view's visibility. With blinkVisible false the view is hidden
        // and the flag becomes true, so the next tick shows it again, which gives an on/off blink
        // while paused.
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

    // Updates the progress display every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs every 1000 ms while the service reports playing, and stops re-posting itself as
            // soon as it does not, so pausing or stopping ends the chain without an explicit
            // removal. A position of -1 is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The runnable is posted on whichever view it updated, which is why onStop
                        // removes it from both the seek bar and the time view.
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    showsCurrentTime();
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. It starts with the title, adds artist, album and year in
     * brackets (comma-separated, skipping empty parts), then the URI when showsUri() asks for it.
     * With title Song, no artist, album Live and year 1999 the result is Song (Live, 1999). A
     * track without a title falls back to its URI, and the text is finally wrapped in the
     * listening_to string.
     */
    private String getListeningText(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                title = trackTitle;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Storage step of the ringtone chain. It stores the request, then either asks for storage
     * access or, when that is already granted, saves the track straight away. A permission request
     * uses the ringtone type as its request code, and onRequestPermissionsResult finishes the job
     * with pendingTrackIndex.
     */
    private void requestStorageForRingtone(int ringtoneType, int pendingTrackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = pendingTrackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When the system says a rationale should be shown, the permission is requested
                // only after the user presses OK in the explanation dialog.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType holds the same value as ringtoneType
                                    // here, so the request code still names the sound type.
                                    ActivityCompat.requestPermissions(Radio192101.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or cancelling clears the pending request so that a
                                    // later result cannot act on a stale track index.
                                    Radio192101.this.pendingPermissionType = -1;
                                    Radio192101.this.pendingTrackIndex = -1;
                                    break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio192101.this.pendingPermissionType = -1;
                                Radio192101.this.pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(Radio192101.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Permission already granted: types 1, 2 and 3 map to the RingtoneManager ringtone,
            // notification and alarm types, any other value does nothing, and the pending request
            // is cleared in every case.
            switch (ringtoneType) {
            case 1:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio192101_PlaylistManager to load the saved playlist file, passing the caller's
     * maximum age. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.action.LOAD",
                null, this, Radio192101_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192101_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the stream info callback. It clears the fetch state at once, then posts the
     * dialog swap to the UI thread: the progress dialog is removed, the text fields filled, the
     * scroll reset and dialog 2 shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, rather than dismissDialog, discards the managed progress
                    // dialog, so the next showDialog(3) builds it afresh.
                    removeDialog(3);

                    setTrackInfoText(item, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets shuffle on both the activity's playlist and the service's, which can be separate
     * objects, then stores the mode name under PLAYLIST_MODE. commit() writes synchronously. A
     * null or empty message, as the options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service gets the mode through setRepeatMode, the
     * activity's playlist gets it directly, and the name is stored under REPEAT_MODE in the same
     * preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * Fills the dialog fields from a stream result. TrackResult.empty() is compared by reference,
     * so only that exact object counts as no result. With item title Station and song title Tune,
     * the title becomes Station, a blank line, then Tune. The status block reads online when
     * status is non-zero. Artist, album and year are always blanked, which hides those sections.
     */
    private void setTrackInfoText(AudioItem item, TrackResult trackResult) {
        if (trackResult != null && trackResult != TrackResult.empty()) {
            String newLine = System.getProperty("line.separator");

            if (trackResult.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + trackResult.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String onlineState = trackResult.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);

            trackInfoShoutcast = onlineState
                    + newLine
                    + getString(R.string.metadata_current_listeners,
                        trackResult.currentListeners, trackResult.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, trackResult.bitrate);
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
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE. Dismissing with back or a tap outside the dialog goes to the cancel
     * listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Of play and pause, one is visible. Pause shows only while playing and while the service
     * holds this playlist, so playback of another playlist leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistInService();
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

    private static boolean isSeekable() {
        return false;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * service's path for it. It touches the disk, and CacheCheckTask calls it from the background.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * A null argument is never new; while lastHtml is still null, any non-null argument is.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Write-settings step of the ringtone chain. After the user agrees, it opens the system screen
     * for this package with request code 50, and onActivityResult checks the grant again and moves
     * on to the storage step.
     */
    private void requestWriteSettingsForRingtone(final int ringtoneType, final int pendingTrackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = pendingTrackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Means the app doesn't have write settings permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.ralronex.narodnamuzika"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Radio192101.this.pendingPermissionType = -1;
                            Radio192101.this.pendingTrackIndex = -1;
                            break;
                        }

                    }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Radio192101.this.pendingPermissionType = -1;
                    Radio192101.this.pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands the given playlist to the media service, keeping the service's current track.
     * @param playlist - Working copy, as built in this activity
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Hands a newly loaded playlist to the service. If the service has no playlist, it simply
        // receives this one. If the service's playlist is the activity's playlist object, only the
        // playback state is copied. If it is another object whose content does not match, the
        // method returns and the service keeps its own. If it matches, the current index is
        // carried over first.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item at that index is the
                    // track the service is playing. Otherwise the playing item is looked up in the
                    // new playlist, first as an item and then by URI. For example, if the service
                    // reports index 4 but plays a track found at index 6 of the new list, index 6
                    // becomes current.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((currentTrackIndex == -1) || (!AudioItem
                            .sameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Try matching by audio item
                            currentTrackIndex = playlist.indexOf(audioItem);
                            if (currentTrackIndex == -1) {
                                // If that didn't work, try URI
                                currentTrackIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows toast message with given text
     *
     * @param message toast message to be shown.
     */
    private void showToast(String message) {
        // Creates one toast lazily with empty text and reuses it; null or empty messages are
        // ignored.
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

    private static boolean showsCurrentTime() {
        return true;
    }

    /**
     * Color.WHITE means no preferred colour. The text colour then comes from the theme named by
     * the toolbar_theme attribute, and stays as it was if that attribute resolves to 0. Any other
     * value is used directly. SRC_IN tints keep each icon's shape and replace its colour.
     */
    private void applyThemeColors(int preferredTextColor) {
        if (preferredTextColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            defaultTextColor = preferredTextColor;
        }
        // The accent defaults to the text colour and is replaced only when a toolbar theme exists.
        accentColor = defaultTextColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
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

    /**
     * Saves given audio item to MediaStore as ringtone, notification or alarm sound
     *
     * @param trackIndex index of the track to be saved
     * @param ringtoneType type of sound (ringtone, notification, alarm)
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in this order: external storage mounted, a playlist, a valid track index, not
        // a live stream, and telephony when the type is a ringtone. The first failure shows a long
        // toast, and the work goes to SetRingtoneService only if every check passes.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only a
                        // ringtone needs a phone radio.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist's folder and the
                            // ringtone type; ringtoneReceiver listens for its RINGTONE_SET and
                            // ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Marks the track current. Only when the adapter has an item at that index and the service is
     * known does it go further: it gives the service this playlist with auto-play off and starts
     * it with the play action and the index. Without a service only the index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clear the title view so it is looked up again on the next update
            titleText = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI. When already bound, updateInterface runs now; with titleText just
            // cleared, it rewrites the status text from the service's now-playing text.
            if (!myServiceBound) {
                myServiceRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateInterface();
            }
        }
    }

    /**
     * The text is stored before the view lookup, so it is kept for saving even when the title view
     * is absent.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(statusText);
        }
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * PlaylistManagerReceiver gives every loaded or expanded playlist this value, so such a
     * playlist starts with repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Only the three RingtoneManager constants are accepted, and any other value throws
     * IllegalArgumentException. Callers must therefore pass the RingtoneManager type, not the 1 to
     * 3 request code.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String retval = "";

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            retval = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            retval = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            retval = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return retval;
    }

    /**
     * Appends Radio and _event and lower-cases the result, which gives radio_event.
     */
    private static String getAnalyticsEventName() {
        return (new StringBuilder().append("Radio").append("_event")).toString().toLowerCase();
    }

    /**
     * Starts an expansion. A base playlist built from the asset path, with the current shuffle
     * mode and repeat OFF, is put in the manager's static slot. The manager is then started with
     * the four track resource arrays, the save file name and the save-after-expanding flag. The
     * spinner started here is stopped by PLAYLIST_EXPANDED or by an ERROR whose status is
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192101_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192101/radio_playlist_687175_236164_192101";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Read before anything replaces playlist, so the current shuffle choice carries into the
        // expanded playlist.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192101_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192101_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192101_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192101_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192101_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192101_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as both track click and context menu
     * listener, and afterwards only swaps the playlist into it. It then scrolls to the row that
     * savePlaylistPosition saved as listIndex.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio192101));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                // By Java precedence this reads isStopped() || (isPaused() && !isServicePlaylist).
                // Track 0 starts when the service is stopped, or when it is paused on a different
                // playlist; a pause on this playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Takes the shuffle mode from the activity's playlist first, then from the service, and falls
     * back to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Stores the first fully visible row, using 0 when no row is fully visible (for example an
     * empty list), plus the playlist's playback state name and current index. getPreferences is
     * this activity's own file, separate from the one holding shuffle and repeat.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * updateInterface, the play/pause choice, the previous/next routing and AudioServiceReceiver
     * are all gated on this. The service must exist and hold a playlist that matches this
     * screen's.
     */
    private boolean isPlaylistInService() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Forces the time view visible after stopping, so a blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh action view shows the spinner. Without the menu item the request is
     * remembered, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            // Start once the menu item exists
            refreshProgressActive = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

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
     * Does nothing unless the service holds this playlist. The status text is rewritten only while
     * titleText is null, which happens after playTrackAt or onStop has cleared it. The progress
     * callback is removed before being posted again, so repeated calls do not start parallel
     * one-second chains.
     */
    private void updateInterface() {
        if (audioService != null && isPlaylistInService()) {
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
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
     * Puts the current playlist in the manager's static slot and asks the manager to save it to
     * Radio192101_playlist.json; the receiver ignores the PLAYLIST_SAVED reply.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.action.SAVE",
                null, this, Radio192101_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192101_playlist.json");
        Radio192101_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group ID picks the action and the item ID carries the track index, which
     * onContextItemSelected decodes. A valid index with a null item gets a generic header but no
     * info entry, and an invalid index leaves the menu empty. The ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192101_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen, and the grant is read again with
     * canWriteSettings rather than taken from resultCode. If access is granted and a request is
     * still pending, the chain continues to the storage step; if not granted, the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStorageForRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 when there is no
     * playlist. Previous and next go through the service only when it holds this playlist.
     * Otherwise they just move the activity's own current index and redraw the list, with no
     * playback.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistInService()) {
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
            } else if (viewId == R.id.next) {
                if (isPlaylistInService()) {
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat cycle starts from the playlist's current repeat mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each press steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
     * The item ID is the track index and the group ID is the action; an ID of -1 and unknown
     * groups go to the superclass. Groups 1 to 3 run the ringtone chain, 4 shares, 6 fetches info,
     * 11 downloads with auto-play, 12 downloads without it, 13 cancels a download, 14 and 15 play,
     * 16 pauses, 17 stops, 18 resets progress and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retval;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {

            case 1:

                if (ringtoneMenuEnabled) {
                    // Without write-settings access the user is sent to settings first, and
                    // onActivityResult later resumes at the storage step.
                    if (canWriteSettings()) {
                        requestStorageForRingtone(1, trackIndex);
                    } else {
                        requestWriteSettingsForRingtone(1, trackIndex);
                    }
                }

                break;

            case 2:

                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(2, trackIndex);
                    } else {
                        requestWriteSettingsForRingtone(2, trackIndex);
                    }
                }

                break;

            case 3:

                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(3, trackIndex);
                    } else {
                        requestWriteSettingsForRingtone(3, trackIndex);
                    }
                }

                break;

            case 4:

                if (shareMenuEnabled) {
                    Intent sendIntent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = getListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        sendIntent = null;
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                break;

            // Showing dialog 3 makes onPrepareDialog start the fetch for pendingTrackInfoItem.
            case 6:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.kind.isStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            case 11:

                if (playlist != null) {
                    AudioItem trackAt = playlist.getItem(trackIndex);

                    // Only downloadable tracks that are not streams are queued. A bound cache
                    // service takes the request directly; otherwise AudioCacheService is started
                    // with a DOWNLOAD intent carrying the URI and the auto-play flag.
                    if (trackAt != null && trackAt.isDownloadable() && !trackAt.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(trackAt.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackAt.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;

            case 12:

                if (playlist != null) {
                    AudioItem trackAt = playlist.getItem(trackIndex);

                    if (trackAt != null && trackAt.isDownloadable() && !trackAt.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(trackAt.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackAt.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case 13:

                if (playlist != null && audioCacheService != null) {
                    AudioItem trackAt = playlist.getItem(trackIndex);
                    if (trackAt != null) {
                        audioCacheService.cancelDownload(trackAt.uri);
                    }
                }

                break;

            case 14:

                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:

                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:

                // Pause and stop apply only to the row that is current in a service playlist
                // matching this one, so a long press on any other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;

            case 17:

                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            case 18:

                // Resets saved progress to 0. When the track is the one playing, playback also
                // goes back to its start. The list is redrawn only if something was actually reset.
                if (audioService != null && playlist != null) {
                    boolean progressReset;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        progressReset = true;
                    } else {
                        progressReset = false;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:

                if (playlist != null) {
                    AudioItem trackAt = playlist.getItem(trackIndex);
                    if (trackAt != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackAt.uri);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackAt.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:

                // Returns straight away, so unknown groups never reach retval = true.
                return super.onContextItemSelected(item);
            }
            retval = true;
        } else {
            retval = super.onContextItemSelected(item);
        }

        return retval;
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, and
     * recyclerView exists before any playlist code can call updatePlaylistView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192101_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the ID from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        // Adapter changes cannot change the RecyclerView's own size, which lets it skip a full
        // relayout when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == Color.WHITE) {
            defaultColor = StationInfo.getIndex(this);
        }

        boolean haveTrackInfo = false;
        // Restores the track info dialog and refresh state. A pending fetch item also counts as
        // track info, which later makes the playlist load ask for zero maximum age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                haveTrackInfo = true;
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
                setStatusText(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, nothing new is started and the playlist
        // arrives by broadcast. On a fresh start the expandable and refresh flags are worked out
        // again, and a running expansion gets its spinner back.
        boolean havePlaylist = Radio192101_PlaylistManager.isLoadingOrExpanding(this);
        if (!havePlaylist) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192101_track_types, R.array.Radio192101_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With track info showing or pending, the maximum age is 0; otherwise it is one
                // day, 86,400,000 ms.
                long maxAgeMilliseconds = showingTrackInfo || haveTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMilliseconds);
            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays and shown at once, with no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192101/radio_playlist_687175_236164_192101";
                expander = expander.withResources(this,
                        R.array.Radio192101_track_files,
                        R.array.Radio192101_track_titles,
                        R.array.Radio192101_track_descriptions,
                        R.array.Radio192101_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192101_track_types, R.array.Radio192101_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio192101_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Handles the user's intent to change media volume.
        // Without this call these actions would be handled by the system.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adViewLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Color.WHITE means no preferred colour, so the text colour comes from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Dialog 2 is the track info alert; its inflated view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the fetch and discards the dialog. Other IDs go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog retval;

        switch (dialogId) {
        case 2:

            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            retval = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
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

        case 3:

            ProgressDialog progress = new ProgressDialog(this);
            retval = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

            break;

        default:

            retval = super.onCreateDialog(dialogId);

            break;
        }

        return retval;
    }

    /**
     * The share item is either pinned to the toolbar with its icon or removed. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            // Show share action button in ActionBar.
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    /**
     * Cancels any detail fetch and drops the service reference; the binding itself is released in
     * onStop.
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
     * Share text comes from the service's now-playing text unless it equals no_track, followed by
     * the item's URI when showsUri() asks for it. Without a service track it comes from the
     * playlist's current item, and as a last resort from the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case R.id.share:

            String title = "";

            if (audioService != null
                    && audioService.hasTrack()) {

                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = getListeningText(playlist.getCurrentItem());
            }

            if (title.length() == 0) {
                title = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(shareIntent);

            handled = true;

            break;

        case R.id.stop:

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            handled = true;

            break;

        case R.id.refresh:

            // The list position is saved before expanding, so updatePlaylistView can scroll back
            // to it when the new playlist arrives.
            savePlaylistPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;

            break;

        case R.id.shuffle_mode_on:

            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Both shuffle items return false, so the superclass also sees them.
            handled = false;

            break;

        case R.id.shuffle_mode_off:

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;

            break;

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

        case R.id.goto_current_track:

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

            break;

        default:

            handled = false;

            break;
        }

        // Unhandled items, and the shuffle items, fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position on every pause, so it is kept whatever happens to the activity
        // next.
        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown; dialog 3 starts the
     * fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId,dialog);

        if (dialogId == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when its string
                    // is non-empty and hidden together otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll is applied in a post so it runs after the
                                // description has been laid out. It is restored only when a
                                // description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // A stream uses StreamInfoTask only when its URI differs from lastHtml; otherwise
                // the dialog appears at once with empty stream info.
                if (audioItem.kind.isStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult trackResult) {
                                showTrackInfo(audioItem, trackResult);
                            }

                            @Override
                            public void onError(String html, int status) {
                                // For -3 and -1 the failed page is stored in lastHtml; -2 and any
                                // other status are ignored.
                                switch (status) {
                                case StreamInfoTask.ERROR_HTTP:
                                case StreamInfoTask.ERROR_NO_STATUS:
                                    lastHtml = html;
                                    break;
                                default:
                                    break;
                                }
                                // Any failure closes dialog 3 and tells the user.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio192101.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        // The task is kept in trackInfoTask so that dialog 3's cancel and
                        // onDestroy can cancel it.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    // Fills the dialog from file tags, blanking artist, album and year when no
                    // TrackInfo came back, and clears the stream status.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(3);
                            trackInfoTask = null;
                            trackInfoTitle = audioItem.title;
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
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            pendingTrackInfoItem = null;
                            showDialog(2);
                        }
                    };
                    // Local assets are opened from the app's assets, prefixed by the playlist
                    // folder when one is set: folder music and URI a.mp3 give music/a.mp3. Other
                    // items are read by RemoteInfoTask.
                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                uri = audioFolder + "/" + uri;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] { fileDescriptor });
                        } catch(IOException ioex) {
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        setTrackInfoText(audioItem, TrackResult.empty());
                                        showingTrackInfo = true;
                                        showDialog(2);

                                        isNewHtml(audioItem.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // Without a pending item, for example after recreation with none saved, dialog 3
                // is removed again in a posted task.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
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

    /**
     * Request codes 1 to 3 are the sound types used by requestStorageForRingtone. A denial or an
     * empty result does nothing. The pending request is cleared afterwards in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:

            super.onRequestPermissionsResult(requestCode,permissions,grantResults);

            break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Acts only for an expandable playlist. After the manager reports EXPANDED the playlist is
     * expanded again, after SAVED the file is reloaded with a one-day maximum age, and any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio192101_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist, accepting a copy up to one day old
                long maxAge = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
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

    /**
     * The scroll is read from the live dialog only while dialog 2 shows. Otherwise no scroll is
     * written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the service unless a binding exists or is pending, and registers
     * each receiver only while its field is null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to Service if needed
        if (!myServiceBound && !myServiceRequested) {
            myServiceRequested = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent,audioServiceConnection,Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from Service
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                this.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes at once when a service is still known; with none it does nothing, and
        // onServiceConnected refreshes later.
        updateInterface();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache check, unbinds, unregisters the three receivers and stops both
     * timers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio192101_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // Unbind from Service when app becomes invisible
        if (myServiceBound) {
            unbindService(audioServiceConnection);
            myServiceBound = false;
            myServiceRequested = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Clearing these views makes them looked up again, and a null titleText lets the next
        // updateInterface rewrite the status text.
        titleText = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A white swatch counts as no colour and leaves the bar unchanged; the text colour is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;
            LinearLayout playerToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (playerToolbar != null) {
                playerToolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * BroadcastReceiver that gets notified about set ringtone etc.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * BroadcastReceiver that gets notified about stuff happening in PlaylistManager Service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's playlist
         * with repeat OFF and the current shuffle mode, sync it into the service and redraw. Only
         * LOADED saves it back to file and restarts a paused blink, and only EXPANDED stops the
         * spinner. NOT_LOADED starts an expansion, SAVED is ignored, and an ERROR carrying
         * ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playerHasPlaylist = true;
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed against the previous playlist before it is replaced. It is false when
                // there is no service or the service holds a different playlist, and true when the
                // service has none.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playerHasPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before playlist is replaced, so the shuffle mode carries over from the old
                // playlist.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio192101_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    savePlaylistToFile();

                    // audioService is non-null here, because a null service sets playerHasPlaylist
                    // to false.
                    if (playerHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekable();
                    showsCurrentTime();
                    updateInterface();
                    if (audioService != null && isPlaylistInService()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                expandPlaylist();

            } else if ("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playerHasPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio192101_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    if (playerHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }

                stopRefreshSpinner();

            } else if (!"com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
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
            isCachingEnabled();
        }
    }

    /**
     * BroadcastReceiver that gets notified about stuff happening in the service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this screen's playlist, so playback
         * of another playlist leaves these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistInService()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or is not a PlaybackState
                    // name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows pause at once, ends any blink and resets the time to
                        // 0:00 before playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopped blanks the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            isSeekable();
                            showsCurrentTime();
                            // Playing restarts the one-second progress updates through
                            // updateInterface.
                            updateInterface();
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
                    // The list is redrawn after each state change so its rows follow the playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra shows as 0:00.
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        showsCurrentTime();
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text is blanked while the service
                    // is stopped and the title does not already show no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setStatusText(nowPlayingText);
                } else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title with its message when one is given.
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's items in line with the player and the files on disk.
     */
    final class CacheCheckTask extends AsyncTask {
        /**
         * Read from the background thread. It must be set before execute, because doInBackground
         * dereferences it straight away.
         */
        Radio192101 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // For example, with caching disabled a downloaded entry is marked
                                // not downloaded even when its file exists, and changed becomes
                                // true.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isServicePlaylist && isCurrent) {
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
                    // Without a service, only the downloaded flags are checked.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
