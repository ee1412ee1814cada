/*
 * Drives a radio screen that lists the tracks of one playlist, controls playback through a bound
 * AudioService and keeps its controls in step with what that service reports. onCreate either
 * builds the playlist directly from resource arrays or asks Radio192201_PlaylistManager to load or
 * expand it; PlaylistManagerReceiver then installs the result, hands it to the service through
 * syncServicePlaylist and refreshes the RecyclerView adapter. onStart binds the service and
 * registers three receivers, which onStop unregisters again. AudioServiceReceiver turns service
 * broadcasts into button, title and time updates. Menu actions share tracks, fetch track details
 * into a dialog, start cache downloads and run the permission steps that end in SetRingtoneService
 * setting a sound.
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
 * The activity is itself the click listener for the buttons and both listeners for
 * PlaylistAdapter, so one instance receives every user action. The playlist field is shared by the
 * adapter, the service and the receivers, and several of them replace or read it in turn.
 */
public class Radio192201 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the fixed key string shown there.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Becomes true in onRetainCustomNonConfigurationInstance and is reset to false in every
     * onPause.
     */
    private boolean configRetained;
    /**
     * True while the track information dialog should show content: onPrepareDialog fills the
     * dialog only when it is set, and the dialog's OK and cancel handlers clear it. It is saved
     * and restored across recreation, and onCreate uses it to pick a max age of 0 instead of one
     * day for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * -1 means the station has not been looked up yet; onCreate replaces it once with
     * StationInfo.getIndex, and both share paths pass it to StationInfo.getName for the fallback
     * text.
     */
    int stationId = -1;

    /**
     * Sound type chosen in the context menu (1, 2 or 3, the same numbers as the menu groups), kept
     * while a permission dialog or the system settings screen is open; -1 means no request is
     * pending. The same number is used as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position waiting for the same permission steps; it is reset to -1 together with
     * pendingRingtoneType whenever the request ends, whether it was granted, denied or cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Default only; onStart overwrites it from PodcastPreferences.getDefaultPlayMode each time the
     * activity becomes visible.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Created lazily by showToast and then reused, so consecutive messages replace the text of one
     * Toast instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Toolbar background color from onToolbarSwatchReady, which also paints it onto the music
     * controls container.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop buttons and for the title and time text; applyThemeColors
     * replaces this default with the color it is given or with the toolbar theme's text color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Derived from accentColor by ThemeUtils.getAccentColor in applyThemeColors; it starts equal
     * to accentColor and stays that way when no toolbar theme attribute resolves.
     */
    private int blendedColor = 0xdfffffff;

    /**
     * Indicates whether there is a {@link AudioService} bound to
     * this {@link android.app.Activity}.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but onServiceConnected has not arrived yet, so onStart
     * does not bind a second time; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * Holds the text passed to onError for ERROR_HTTP and ERROR_NO_STATUS failures. hasNewHtml
     * returns false for a URL equal to it, and the progress dialog then shows the stream without a
     * lookup. It is volatile so that a write made on another thread is seen by the reading thread,
     * and it is saved under the key LastBad7Html.
     */
    private volatile String lastBadHtml;

    /**
     * The cache-state refresh task; it is cancelled and cleared in the {@link #onStop()} method.
     */
    private Radio192201.TrackCacheTask cacheTask;

    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with the
     * no_track string when a stop or now-playing broadcast decides whether to blank the title.
     */
    String statusText;
    /**
     * When true, the first track is started once both the playlist and the service are available,
     * either in onServiceConnected or in refreshAdapter; each of them clears the flag after
     * acting.
     */
    private boolean autoStartPending;
    /**
     * Created in onCreate and then used without null checks by playTrack, the prev and next
     * handlers and the service receiver, so those paths rely on onCreate having run.
     */
    protected RecyclerView recycler;
    /**
     * The saved list position comes from this manager's first fully visible item, and
     * refreshAdapter restores it through scrollToPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is replaced when the playlist manager broadcasts a loaded
     * or expanded playlist, and onServiceConnected may swap it for the service's matching instance
     * so that both refer to the same object.
     */
    private Playlist playlist;
    /**
     * Whether the track resource arrays call for expansion by the playlist manager; it decides
     * whether onStop saves the playlist, whether onRestart reloads it and whether the refresh menu
     * item exists. After recreation while the manager is busy, the saved value is kept rather than
     * recomputed.
     */
    private boolean playlistExpandable;

    /**
     * The {@link AudioService}
     */
    private AudioService audioService;

    /**
     * The {@link AudioServiceReceiver} which receives broadcasts from the
     * {@link AudioService} and adjusts the playback displays as necessary
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set when cacheConnection connects. The download, cancel and delete actions call it directly
     * when present; otherwise the download and delete actions send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Tracks the cacheConnection state the same way serviceBound tracks audioConnection.
     */
    private boolean cacheBound;

    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles {@link com.ralronex.narodnamuzika.Radio192201_PlaylistManager} broadcasts
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheListener cacheListener;

    /**
     * View information about a track
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view: onSaveInstanceState reads it from the
     * view, onPrepareDialog scrolls back to it, and every new lookup resets it to 0.
     */
    int scrollY;
    /**
     * The trackInfo strings stage the dialog contents. Each lookup path fills all six before
     * showDialog(TRACK_INFO), onPrepareDialog copies them into the view, and they are saved and
     * restored so the dialog can be rebuilt after recreation. A null or empty value hides its
     * section, except the title, which falls back to a placeholder text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup for this item is about to start or running. The track-info menu
     * action sets it before showing the progress dialog, onPrepareDialog reads it to choose the
     * task, and it is saved so onCreate can tell that a lookup was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The refresh menu item
     */
    private MenuItem refreshMenuItem;

    /**
     * Indicates whether to start progress on the refresh menu item once it is created
     * in the onCreateOptionsMenu() method. This is necessary because we may call
     * showRefreshAction() before the menu is initially created.
     */
    private boolean startProgressWhenReady;

    /**
     * Indicates whether the refresh menu item should appear at all
     */
    private boolean needRefreshAction;

    /**
     * The {@link ImageButton}s of the player
     */
    private ImageButton playButton;
    /**
     * Looked up lazily like playButton and shown only while this playlist is playing.
     */
    private ImageButton pauseButton;
    /**
     * Only wired to onClick in onCreate; updateControls does not change its visibility.
     */
    private ImageButton stopButton;

    /**
     * Whether to show the share action in the options menu
     */
    private boolean showShareAction = true;

    /**
     * Whether the ringtone menu is enabled
     */
    private boolean ringtoneMenuEnabled = false;

    /**
     * Whether the notification menu is enabled
     */
    private boolean notificationMenuEnabled = false;

    /**
     * Whether the alarm menu is enabled
     */
    private boolean alarmMenuEnabled = false;

    /**
     * Whether the share item in the context menu is enabled
     */
    private boolean shareMenuEnabled = true;

    /**
     * Null until a Stopped broadcast looks it up, and reset to null in onStop; while it is null
     * the progress code updates the time text alone.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by setCurrentTime. The progress runnable posts itself on this view when
     * there is no seek bar, and onStop removes those posts.
     */
    private TextView currentTimeView;

    /**
     * The {@link TextView} with the currently playing track title
     */
    private TextView trackTitleView;

    /**
     * Indicates whether the "current time" text in the playback display is visible
     */
    private boolean blinkOn = false;

    /**
     * Blinks the current time text while playback is paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time text. blinkOn starts false, so the first tick hides the text
        // and sets the flag, and the next one shows it again. Nothing happens until the time view
        // has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The Handler used to post UI updates
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * ServiceConnection for the audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Unwraps the service instance from the ServiceBinder's reference. It must be set
            // before the display update below, because updatePlaybackDisplay does nothing while
            // audioService is null.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackDisplay();

            // make sure that the playback indicators are blinking if they
            // need to be
            if (audioService != null && isPlayingThisPlaylist()) {
                // Only a paused state restarts the blink. onStop stopped the timer, so after
                // returning to the screen a paused track blinks again only through this path or a
                // later Paused broadcast.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Adopt the service's playlist if it is the same one as ours; otherwise
            // hand ours to the service.
            if (playlist != null && audioService != null) {
                // Three outcomes: a non-empty service playlist that matches ours is adopted, so
                // the activity and the service share one Playlist object; a non-empty one that
                // does not match is left playing untouched; a null or empty one is replaced by
                // ours. Both hand-over cases also turn auto play off.
                Playlist sourcePlaylist = audioService.getPlaylist();
                if (sourcePlaylist != null && sourcePlaylist.size() != 0) {
                    if (playlist.matches(sourcePlaylist)) {
                        playlist = sourcePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is given the adopted instance as well; otherwise it would
                        // keep showing the activity's previous Playlist object.
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sourcePlaylist);
                        }
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending automatic start waits for the service here because playTrack does
                // nothing without audioService; playback begins at position 0 and the flag is
                // cleared afterwards.
                if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache data file is opened by its fixed name right after connecting, before any
            // other code uses cacheService.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.openFile("Radio192201_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The listener is dropped together with the connection state.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Updates the playback position once a second while playing
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            // Started from updatePlaybackDisplay and then reposts itself every 1000 ms while
            // audioService.isPlaying() is true. When playback stops, the chain ends after one last
            // update, and a later Playing broadcast starts it again.
            if (audioService != null) {
                // Depending on whether we have a SeekBar as well as a TextView
                // or just the TextView, update their progress
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when no position is available; the time text then
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // If we're still playing, we'll do another cycle
                    if (audioService.isPlaying()) {
                        // Reposts on the seek bar when it exists and on the time view otherwise;
                        // onStop removes pending posts from both views, so either chain ends
                        // there.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }

    };

    /**
     * Returns the string to share
     *
     * @param item the {@link AudioItem} being listened to
     * @return the "listening to" text
     */
    private String buildListeningText(AudioItem item) {
        // Builds the title followed by the non-empty artist, album and year in parentheses,
        // separated by commas, and then the URI when the item shows it; an untitled item uses its
        // URI alone. For title Song, artist A, no album and year 1999 the text is Song (A, 1999),
        // which is then formatted into the listening_to string.
        String listeningText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                listeningText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of the three parts is non-empty,
                // so a bare title stays without them.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) {
                            listeningText += ", "+album;
                        }
                        if (hasYear) {
                            listeningText += ", "+year;
                        }
                    } else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear) {
                            listeningText += ", "+year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                // The URI is appended only in the titled branch, since an untitled item already
                // uses its URI as the whole text.
                if (item.showsUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        // The listening_to template is filled even when the text is empty, which is the case for a
        // null item or one with neither title nor URI.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Records the pending request, then either sets the sound at once when storage permission is
     * already granted or asks for it, first showing an explanation when the platform says one is
     * due. The ringtone type doubles as the request code, so onRequestPermissionsResult can tell
     * the three sound types apart.
     */
    private void requestStoragePermission(final int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // If we'd need to explain to the user, show an AlertDialog
        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener. Only OK goes on to the system
                        // permission request, with the pending type as request code; the cancel
                        // button, any other button and onCancel clear the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192201.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Just request the permission if we don't need to explain it
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Permission is already granted: menu types 1, 2 and 3 map to the ringtone,
            // notification and alarm constants, and any other value does nothing. The pending
            // fields are cleared here because no permission callback will follow.
            switch (ringtoneType) {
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
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds unchanged, for example DateUtils.DAY_IN_MILLIS (86,400,000) from onCreate
     * and onRestart. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192201.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Radio192201_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192201_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Show information about a particular {@link AudioItem}
     *
     * @param item the {@link AudioItem} for which to show information
     * @param result the {@link TrackResult} with the information
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Clearing the task and the item first marks the lookup as finished, so a recreation after
        // this point does not restart it.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // The work is posted to the handler, which belongs to the thread that created the
            // activity, because this method is also reached from a lookup task's result callback.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DialogId.TRACK_INFO_PROGRESS);
                    String ls = System.getProperty("line.separator");
                    // A result counts only when it is neither null nor the object returned by
                    // TrackResult.empty(), compared by identity. Then a non-empty song title from
                    // the result is placed under the item title after a blank line, and the server
                    // lines are built from the status, listener counts and bitrate.
                    if (result != null && result != TrackResult.empty()) {
                        // Title and Description
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + ls + ls + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Shoutcast Status and Server Info
                        trackInfoShoutcast =
                            (result.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + ls +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + ls +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + ls +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + ls +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // Without a usable result only the item title is shown, and the empty
                        // server text makes onPrepareDialog hide that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Setup view variables
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The artist, album and year are cleared because stream results do not carry
                    // them; the description always comes from the playlist item.
                    trackInfoDescription = item.description;
                    scrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while the flag is true.
                    showDialog(DialogId.TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons report to the same click listener, which tells them apart by its which
     * argument; dismissing the dialog any other way reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows either the play or the pause button
     *
     * @param enablePlayPause whether playback is active, so the pause button is shown
     */
    private void updateControls(boolean enablePlayPause) {
        boolean state;
        // The pause button is shown only when playback is active and the service holds this
        // playlist; otherwise the play button is shown, so another playlist playing in the service
        // leaves this screen showing play.
        if (!enablePlayPause || !isPlayingThisPlaylist()) {
            state = false;
        } else {
            state = true;
        }

        // Update indicators and buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether a new HTML document should be fetched
     *
     * @return whether a new HTML document should be fetched
     */
    private boolean hasNewHtml(String url) {
        // False for a null URL or one equal to lastBadHtml; any other URL may be fetched.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Displays a toast with the specified text
     *
     * @param text the text to display in the toast
     */
    private void showToast(String text) {
        // Null or empty text shows nothing.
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
     * Used when Settings.System.canWrite is false. After OK, the system page for modifying
     * settings opens for this package with request code 50, and onActivityResult then continues
     * with requestStoragePermission once the permission is present. The cancel button, other
     * buttons and dismissal clear the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the Settings page so that the user can grant our app the
                        // Modify System Settings permission; the result comes back in
                        // onActivityResult
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * Sets the shuffle mode
     *
     * @param playbackMode the new {@link Playlist.ShuffleMode} to set
     */
    private void setShuffleMode(Playlist.ShuffleMode playbackMode, String toastText) {
        // The mode is applied to the activity's playlist and to the service's playlist separately,
        // since they can be different objects. It is then stored by enum name under PLAYLIST_MODE,
        // and commit writes synchronously before the toast is shown.
        if (playlist != null) {
            playlist.shuffleMode = playbackMode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playbackMode;
        }

        // Save the preference
        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackMode.name());
                editor.commit();
            }
        }

        // Display message if we've got one
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode
     *
     * @param playbackMode the new {@link Playlist.RepeatMode} to set
     * @param toastText the text to show, if any
     */
    private void setRepeatMode(Playlist.RepeatMode playbackMode, String toastText) {
        // The service receives the mode through its own setter. The value is stored by enum name
        // under REPEAT_MODE in the same preferences file as the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(playbackMode);
        }
        if (playlist != null) {
            playlist.repeatMode = playbackMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", playbackMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the text that shows the current play time
     *
     * @param time the time to display
     */
    private void setCurrentTime(String time) {
        // The view is cached after the first successful lookup; in a layout without a time view
        // this does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * -1 means no color was supplied: the accent then comes from the text color of the toolbar
     * theme attribute if it resolves, and otherwise keeps its previous value. Any other value is
     * used as the accent directly. The views are looked up again here rather than read from the
     * cached fields, so tinting works before those fields are filled.
     */
    private void applyThemeColors(int toolbarDefaultColor) {
        if (toolbarDefaultColor == -1) {
            int swatchTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (swatchTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, swatchTheme));
            }
        } else {
            accentColor = toolbarDefaultColor;
        }
        // blendedColor starts as the accent and is replaced by the theme's accent color whenever
        // the toolbar theme attribute resolves, whichever branch set accentColor.
        blendedColor = accentColor;
        int swatchTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (swatchTheme != 0) {
            blendedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, swatchTheme), accentColor);
        }

        // The buttons are tinted with SRC_IN, which keeps each icon's shape and replaces its color
        // with the accent.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the specified track as the specified sound type
     *
     * @param trackIndex the index of the track to set as the sound type
     * @param ringtoneType the type of sound to set; one of:
     *                     <pre>
     *                         RingtoneManager.TYPE_RINGTONE
     *                         RingtoneManager.TYPE_NOTIFICATION
     *                         RingtoneManager.TYPE_ALARM
     *                     </pre>
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Without mounted external storage there's nothing we can do
        String state = Environment.getExternalStorageState();
        // Checked first, so no playlist lookup happens when the file cannot be written; the toast
        // names the sound type through getSoundTypeName.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem track = null;
            // An out-of-range position leaves track null, which ends with an error toast.
            if (playlist.isValidIndex(trackIndex)) {
                track = playlist.getItem(trackIndex);
            }
            if (track == null) {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
                return;
            }

            // if it's a live stream...
            if (track.kind.isStream()) {
                // Live streams cannot become a sound. A ringtone is also refused when
                // hasPhoneService is false, which happens only for a device reporting no phone
                // type.
                Toast.makeText(this,
                               getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                         Toast.LENGTH_LONG).show();
            } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                               R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
            } else {
                // ...otherwise, set the sound
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The track, the playlist's asset folder and the RingtoneManager type travel as
                // extras; the outcome comes back as a RINGTONE_SET or ERROR broadcast to
                // SetRingtoneReceiver.
                intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        } else {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the title of the current track
     *
     * @param title the title of current track
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so saved state and the stop logic
        // still see the latest title.
        statusText = title;

        // Depending on the layout and orientation, there may not be a trackTitle TextView
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Plays the {@link AudioItem} at the specified position in the playlist
     *
     * @param position the 0-based position of the {@link AudioItem} to play in the list
     */
    private void playTrack(int position) {
        // The playlist's current index is set first, and the item is then taken from the adapter
        // at the same position; nothing reaches the service unless that item exists and the
        // service is connected.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // The whole playlist is handed over each time, and the play intent carries the index,
            // so the service starts at the tapped row.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackDisplay, which sets the title
            // only while this field is null, fetch the new now-playing text.
            trackTitleView = null;
            // Without a connection the service is bound with the same intent, and
            // onServiceConnected then refreshes the display; with a connection the display is
            // refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackDisplay();
            }
        }
    }

    /**
     * Return the name of the sound type
     *
     * @param soundType the {@link RingtoneManager} sound type
     * @return the display name of the sound type
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;

        // Only the three RingtoneManager types used by setAsSound are accepted; any other value
        // throws IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "+soundType);
        }

        return soundTypeName;
    }

    /**
     * Returns the analytics event name for this activity.
     */
    private static String getEventName() {
        // Lower-cases the fixed word and appends the suffix, so the result is radio_event every
        // time.
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Starts an expansion of the resource track arrays. A placeholder playlist goes into the
     * manager's static slot, the intent names the four resource arrays and the save file, and the
     * refresh item shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void refreshPlaylist() {
        // Collect the data we'll need to build the playlist and do it
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192201.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Radio192201_PlaylistManager.class);

        Playlist.PlaylistExpander sourcePlaylistBuilder = new Playlist.PlaylistExpander(this);
        // The id has to equal the one used in onCreate, because matches comparisons with the
        // service's playlist rely on it.
        sourcePlaylistBuilder.path = "Radio192201/radio_playlist_687175_236164_192201";
        sourcePlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle follows the current order while repeat starts OFF, the same settings onCreate
        // uses for a directly built playlist.
        sourcePlaylistBuilder.shuffleMode = getPlaybackOrder();
        sourcePlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        sourcePlaylistBuilder.className = getClass().getName();

        // The playlist manager expands the resource tracks into this placeholder playlist
        Radio192201_PlaylistManager.setLoadedPlaylist(sourcePlaylistBuilder.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192201_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192201_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192201_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192201_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192201_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void refreshAdapter() {
        // Without a recycler nothing happens. The first call creates the adapter with this
        // activity as its click and context-menu listener; later calls only swap the playlist into
        // the existing adapter.
        if (recycler != null) {
            // Make sure the adapter is refreshed to handle possible playlist changes
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192201));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll the list to the last known scroll position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // listIndex is written by savePlaybackPosition into the activity's own
                // preferences, which are separate from the named file holding the shuffle and
                // repeat modes; 0 is used when nothing was saved.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Start playback of the first track if an automatic start is pending
            if (autoStartPending && playlist != null && audioService != null) {
                // Playback starts from track 0 only when the service is stopped, or paused on a
                // different playlist; a pause on this playlist is left alone. The flag is cleared
                // in every case.
                Playlist sourcePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.matches(sourcePlaylist);
                if (audioService.isStopped() ||
                     (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Returns the current playback order for the {@link Radio192201}
     *
     * @return the playback order for the {@link Radio192201}
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        // The activity's playlist is checked first, then the service, and SEQUENTIAL is the
        // fallback when neither exists.
        Playlist.ShuffleMode order = null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves the current scroll position in the list and the current mode of play
     */
    private void savePlaybackPosition() {
        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, reported when no item is fully visible, is stored as 0 so the restore
            // scrolls to the top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state is stored by enum name and the current index as a number,
                    // but only when a playlist exists.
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
     * Returns whether the {@link AudioService} is playing the current playlist
     *
     * @return true if the {@link AudioService} is playing this playlist; false otherwise
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;

        // Compares playlists only: the result is true whenever the service holds a playlist
        // matching ours, whether it is playing, paused or stopped.
        if (audioService != null && playlist != null) {
            playing = playlist.matches(audioService.getPlaylist());
        }

        return playing;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Build.VERSION_CODES.M there is no runtime check for this, so writing is treated
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Returns whether the device has phone service; true when it can't be determined
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having service, so only a device reporting
        // PHONE_TYPE_NONE loses the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        // If we have the refresh menu item, put it in the progress state; otherwise
        // remember to do so once the menu is created
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a deferred start, so a menu created later does not show progress for an
     * expansion that has already ended.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the playback text indicators using the {@link AudioService}'s current
     * playback information.
     */
    private void updatePlaybackDisplay() {
        // Does nothing unless the service is connected and holds this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when the cached title view is null, as playTrack and
                // onStop arrange; setTrackTitle then caches the view again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // This starts the once-a-second progress chain. A pending post is removed
                        // first, so one chain runs at a time.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            // Passing isPlaying means a paused or stopped track shows the play button.
            updateControls(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The SAVE intent names only the file; the playlist itself goes through the manager's
        // static slot, which is filled just before the service is started.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192201.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Radio192201_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                        "Radio192201_playlist.json");

        // Make sure we save the current playlist
        Radio192201_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the {@link AudioService}, carrying over the current
     * track position and playback state from the service's own playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.prepare() runs before the comparison below. The service's playlist is
        // left alone when it matches neither the activity's current playlist nor the new one.
        if (audioService != null && newPlaylist != null) {
            // With no playlist in the service, the new one is handed over directly, without a
            // position or a state.
            Playlist audioSourcePlaylist = audioService.getPlaylist();
            if (audioSourcePlaylist != null) {
                Playlist.prepare();
                // When the service still holds the activity's current playlist object, the
                // position step is skipped and only the state is copied.
                if (!audioSourcePlaylist.isSameObject(playlist)) {
                    // The service holds an unrelated playlist; leave it alone
                    if (!audioSourcePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is the same track as the one
                    // playing; otherwise the playing item is searched in the new list, first as an
                    // item and then by URI. Example: the service's index is 4, but the playing
                    // track now sits at position 2 of the new list, so indexOf gives 2 and the new
                    // playlist's current index becomes 2.
                    int position = audioSourcePlaylist.getCurrentIndex();
                    if (position == -1 ||
                            !AudioItem.sameTrack(
                                    audioSourcePlaylist.getItem(position),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The playback state is copied in both paths, so the new playlist reports what the
                // service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // playerType is set to 3 after the hand-over, as playTrack and onServiceConnected also
            // do.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored; any other position starts that track.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group ID is the action number that onContextItemSelected switches on, and
        // its item ID is the row position; for example, group 2 with ID 5 sets row 5 as the
        // notification sound. Rows outside the playlist get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone service, the same check setAsSound makes
            // again.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192201_activity_title);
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

    @Override
    protected void onToolbarSwatchReady(int toolbarDefaultColor, int toolbarParallaxColor) {
        // -1 means there is no default color: the controls keep their background, and only the
        // parallax color goes on to applyThemeColors, where -1 likewise selects the theme's text
        // color.
        if (toolbarDefaultColor != -1) {
            toolbarColor = toolbarDefaultColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarParallaxColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings page.
        // resultCode is not consulted because canWriteSettings checks the permission directly, and
        // both pending values must still be set to continue.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 &&
                        pendingTrackIndex != -1) {
                    // Continue with the storage permission now that we may write settings
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Still not allowed: the pending request is dropped.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles taps on the play, pause, stop, next, previous, shuffle and repeat controls.
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Each control has its own branch; taps on views with other IDs do nothing.
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Make sure the service plays our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // The play intent resumes at the playlist's current index, or 0 without a
                    // playlist, and names player type 3, as the START intent in onStart does.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service whatever it is playing; the service
                    // receiver then updates the controls if the service holds this playlist.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the playlist's current index moves and the list is redrawn, so
                // the next play starts there.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                // Same split for next: the service advances, or the local playlist advances with
                // the MANUAL reason and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other order, including null, becomes
                // SEQUENTIAL.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // repeat mode counts as OFF, so the first tap then selects ONE_TRACK.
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

    /**
     * Handles context menu selections
     *
     * <p>The group ID of each {@link MenuItem} identifies the action; the item ID
     * contains the position in the playlist of the {@link AudioItem}.</p>
     *
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item ID is the row position set in onCreateTrackContextMenu; NO_POSITION (-1) and
        // unknown groups go to the superclass.
        int position = menuItem.getItemId();
        boolean handled = false;

        if (position != RecyclerView.NO_POSITION) {
            handled = true;

            int group = menuItem.getGroupId();

            switch (group) {
                case 1: // set as ringtone
                    // Each sound type first needs the write-settings permission and then storage
                    // permission; the 1, 2 or 3 passed on becomes the pending type and later the
                    // permission request code.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            // The WRITE_SETTINGS permission is needed first
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: // share
                    if (shareMenuEnabled) {
                        // The share text comes from buildListeningText for the selected row; an
                        // error toast takes the place of the share sheet when the row or the
                        // playlist is missing.
                        Intent sendIntent = null;
                        String listeningText;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                listeningText = buildListeningText(item);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, StationInfo.getName(this, stationId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.kind.isStream();
                            // Only the item is recorded here; onPrepareDialog for the progress
                            // dialog reads trackInfoItem and starts the matching lookup task.
                            trackInfoItem = item;
                            showDialog(DialogId.TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Only downloadable, non-stream items are downloaded. With a bound cache
                        // service the request goes to it directly, with true as the last argument,
                        // matching the AUTOPLAY true of the intent path; otherwise a DOWNLOAD
                        // intent starts AudioCacheService.
                        if (item != null && item.isDownloadable() && !item.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Same as the case above, with false both as the last argument and as the
                        // AUTOPLAY extra.
                        if (item != null && item.isDownloadable() && !item.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14: // play
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // play
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; other rows are ignored.
                    if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18: // reset
                    if (audioService != null && playlist != null) {
                        boolean updateDisplay = false;

                        // For the current row, playback is reset and the cached progress of its
                        // URI is set to 0; for any other row only the cached progress is cleared,
                        // which needs the cache service. The list is redrawn only when one of
                        // these happened.
                        if (isPlayingThisPlaylist() && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updateDisplay = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updateDisplay = true;
                        }
                        if (updateDisplay) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Deletion goes to the bound cache service when present and otherwise
                            // through a DELETE intent carrying the URI.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Initializes the playback controls, the track list and the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192201_activity_title);

        // Setup the controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout. setInflatedId(NO_ID) lets the
        // inflated view keep its own ID, and the stub is hidden if inflation returns nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // All three buttons report to this activity's onClick.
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

        // The recycler must exist in the layout, since this and later code use it without a null
        // check.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationInfo.getIndex(this);
        }

        // See if we're being recreated, and if so, restore things
        boolean arriving = false;
        // Restores the track info state. A saved trackInfoItem means a lookup was interrupted,
        // which marks this start as arriving and makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                arriving = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back into the view before any service data arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoStartPending = false;
        // While the manager is already loading or expanding, no new request is sent and the
        // playlist arrives through its broadcast. On a fresh start the expandable flag is computed
        // here, and after recreation the saved value is kept. The refresh item shows progress only
        // for an expansion.
        if (Radio192201_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager is already at work; wait for its broadcast
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192201_track_types, R.array.Radio192201_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192201_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Let the playlist manager load up the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192201_track_types, R.array.Radio192201_track_files);
            // An expandable playlist is loaded from the saved file, with a max age of one day on a
            // plain start and 0 when a track info dialog is showing or a lookup was interrupted.
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean forceRefresh = !showingTrackInfo && !arriving;
                startPlaylistLoad(forceRefresh ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist and go...
                Playlist.PlaylistExpander sourcePlaylistBuilder = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the resource arrays under
                // the same path refreshPlaylist uses, and is shown at once.
                sourcePlaylistBuilder.path = "Radio192201/radio_playlist_687175_236164_192201";
                sourcePlaylistBuilder = sourcePlaylistBuilder.withResources(this,
                                                                R.array.Radio192201_track_files,
                                                                R.array.Radio192201_track_titles,
                                                                R.array.Radio192201_track_descriptions,
                                                                R.array.Radio192201_track_types);
                sourcePlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                sourcePlaylistBuilder.shuffleMode = getPlaybackOrder();
                sourcePlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                sourcePlaylistBuilder.className = getClass().getName();
                playlist = sourcePlaylistBuilder.build();
                refreshAdapter();
            }
        }

        // Make sure that hardware volume control is managed by media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad view
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Grab the initial screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when a display is available; otherwise lastRotation stays
        // -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color as the accent until onToolbarSwatchReady
        // supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Creates a {@link Dialog} for the specified ID.
     *
     * @param id The dialog ID for which to create a new dialog.
     *
     * @return Returns a new {@link Dialog} or null if one cannot be created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DialogId.TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown. Closing by OK or cancel clears showingTrackInfo, so
                // onSaveInstanceState no longer records the dialog as open.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                             .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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

            case DialogId.TRACK_INFO_PROGRESS:
                // An indeterminate spinner; cancelling it cancels the running lookup and forgets
                // its item. onPrepareDialog, not this method, starts the lookup.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DialogId.TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            default:
                // Unknown IDs go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // If we're allowed to show the 'Share' action, enable it in the menu
        if (showShareAction) {
            // Share is shown in the toolbar when there is room; when sharing is off the item is
            // removed.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Get a handle to the refresh menu item and set its progress state
        // accordingly
        if (needRefreshAction) {
            // The refresh item is kept only when needRefreshAction is set. Its reference lets
            // showRefreshAction and hideRefreshAction expand and collapse it, and a start
            // requested before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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

        // Cancels a running lookup and drops the item and the service reference held by this
        // instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles {@link MenuItem} selections.
     *
     * @param menuItem the {@link MenuItem} that was selected
     *
     * @return <code>true</code> if the {@link MenuItem} was handled here or by the superclass
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.share:
                String listeningText = "";
                AudioItem item;

                handled = true;

                // Get the name of the track we're listening to
                if (audioService != null && audioService.hasTrack()) {
                    // Share text in order of preference: the service's now-playing text, unless it
                    // equals the no_track string, plus the current item's URI when the item shows
                    // one; then the playlist's current item; and finally the station name.
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    item = audioService.getCurrentItem();
                    if (item != null && item.showsUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                // Fall back to the station name
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, StationInfo.getName(this, stationId));
                }

                // Start the built-in share process
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh:
                handled = true;

                // First save the position we're at so that once the list reloads we'll have
                // our position
                savePlaybackPosition();

                // The expansion result replaces the playlist, and refreshAdapter then scrolls back
                // to the listIndex just saved.
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle entries change the mode without a toast; handled stays false, so the
            // superclass also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; otherwise the
                // superclass receives them.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving the list position and playback state on every pause lets refreshAdapter scroll
        // back after a reload or in a new instance.
        savePlaybackPosition();

        configRetained = false;
    }

    /**
     * Prepares an existing dialog before it is shown
     *
     * <p>For the track info dialog, the labels are filled from the instance variables
     * and the visibility of the sections is set. For the progress dialog, the task that
     * fetches the track information is started.</p>
     *
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DialogId.TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set. Each of the sections below
            // shows its heading, divider and text when its value is non-empty, and hides all three
            // otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of hiding the
                        // section.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // ShoutCast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the new text has been
                            // laid out; before layout the content has no height to scroll through.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, scrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DialogId.TRACK_INFO_PROGRESS) {
            // The progress dialog starts the lookup for trackInfoItem and chooses the task by
            // kind: streams use StreamInfoTask, local assets AssetInfoTask and other items
            // RemoteInfoTask. A null item, as after a cancel, only removes the dialog.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    // For a stream whose URL equals lastBadHtml no request is made, and the dialog
                    // shows the item's own data through an empty result.
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.ResultListener processor = new StreamInfoTask.ResultListener() {

                            @Override
                            public void onResult(final TrackResult result) {
                                showTrackInfo(item, result); // closes dialog and nulls task
                            }

                            @Override
                            public void onError(final String html, final int result) {
                                // For these result codes remember the returned text.
                                switch (result) {
                                // Only these two error codes store the returned text in
                                // lastBadHtml; other codes leave it as it was.
                                case StreamInfoTask.ERROR_HTTP:
                                case StreamInfoTask.ERROR_NO_STATUS:
                                    lastBadHtml = html;
                                    break;
                                }
                                // Every failure closes the progress dialog and tells the user.
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(DialogId.TRACK_INFO_PROGRESS);
                                            Toast.makeText(Radio192201.this, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(processor);
                        // The task is stored before execute so that cancelling the progress dialog
                        // can reach it.
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Runs when the task reports back: it closes the progress dialog, ends the
                    // lookup and shows the artist, album and year from the result, or blank
                    // sections when the result is null.
                    TrackInfoListener processor = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            removeDialog(DialogId.TRACK_INFO_PROGRESS);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
                            scrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DialogId.TRACK_INFO);
                        }
                    };
                    // Asset paths are relative to the playlist folder when one is set: folder
                    // music and URI track.mp3 open music/track.mp3, and with a null or empty
                    // folder the URI is used unchanged.
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(processor);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String path = (playlist != null ? playlist.folder : null);
                            if (path != null && !"".equals(path)) {
                                uri = path+"/"+uri;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // below then shows the item's own title and description.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        // The item's own title and description are shown, with
                                        // every lookup field blanked.
                                        removeDialog(DialogId.TRACK_INFO_PROGRESS);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DialogId.TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote items are looked up by their URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(processor);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DialogId.TRACK_INFO_PROGRESS);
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
     * Receives the result of the storage permission request sent from
     * {@link #requestStoragePermission(int, int)} and, if granted, sets the pending
     * track as the requested sound type.
     *
     * @see android.app.Activity#onRequestPermissionsResult(int,
     *      java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the pending types set by requestStoragePermission and map
        // to the ringtone, notification and alarm sounds. The sound is set only when the first
        // result is a grant, using the pending track index. Other codes go to the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request ends here for every code, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand or reload the playlist depending on its stored status
        if (playlistExpandable) {
            AdManager.refresh();

            // Only expandable playlists are refreshed on return: a stored EXPANDED status starts a
            // new expansion, a SAVED status a reload with a one-day max age, and any other status
            // does nothing.
            PlaylistStatus status = Radio192201_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist from the saved file
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
     * Remembers that the activity is being retained across a configuration change.
     *
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Paired with onPause, which resets the flag.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track information and playlist state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys here match the reads in onCreate. trackInfoItem is stored only while a lookup
        // is pending, so its absence tells onCreate that no lookup was interrupted.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is open; otherwise no value is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                scrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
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
     * Binds to the {@link AudioService} and registers the broadcast receivers
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // If we're not yet bound to the service, connect to it
        if (!serviceBound && !serviceBinding) {
            // Binding starts only when the activity is neither connected nor already connecting.
            // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected completes the
            // setup.
            serviceBinding = true;
            Intent startPlaybackIntent =
                new Intent("com.ralronex.narodnamuzika.audio.action.START",
                           null,
                           this,
                           AudioService.class);
            startPlaybackIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startPlaybackIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receiver that lets us know when the playback state changes
        // so we can update our playback indicators accordingly
        if (audioReceiver == null) {
            // Each receiver is registered once per start; onStop unregisters it and sets the field
            // back to null, which lets the next onStart register a new one.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Register the receiver for completed or failed attempts to set the ringtone
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the receiver for the PlaylistManager so that we'll know when
        // the playlist has been loaded or expanded
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows what the service is doing if it is already connected; otherwise onServiceConnected
        // does so once binding completes.
        updatePlaybackDisplay();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save any playlist changes
        if (playlistExpandable) {
            // The playlist is saved unless the manager is already saving or expanding.
            if (!Radio192201_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // If the cache task is running, shut it off immediately
        if (cacheTask != null) {
            // Cancelling with true may interrupt the running background work; its loop also checks
            // isCancelled between items.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Unbinding pairs with the bind in onStart; both flags are reset so the next onStart
            // binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Music controls
        trackTitleView = null;
        // trackTitleView was cleared just above, so the next updatePlaybackDisplay reads the title
        // again; the seek bar is dropped and looked up again on the next Stopped broadcast.
        seekBar = null;

        // De-initialize the refresh button if we have it
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
        // Note that we do not call the super implementation!
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the recycler, which onCreate uses without a null
        // check; the controls stub, buttons and ad layout are looked up with null checks.
        setContentView(R.layout.audio_main);
    }

    /**
     * Refreshes the cache state of the playlist's tracks in the background
     */
    final class TrackCacheTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set to the activity before execute, since doInBackground reads its playlist and
         * services through this field without a null check.
         */
        Radio192201 radio;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updateList = false;

            // Reconciles cache entries with the playlist and returns whether any entry changed,
            // which onPostExecute turns into a list redraw. Without a playlist and a connected
            // cache service nothing is checked.
            if (radio.playlist != null && radio.cacheService != null) {
                boolean enabledCaching = CacheSettings.isCacheEnabled();
                boolean enableAutoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the audio service connected, playback states are corrected as well; without
                // it, the second loop only detects missing files.
                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When this playlist is not the one playing, an empty item is used, so
                    // isSameAs matches no row.
                    AudioItem currentItem = (isCurrentPlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    // The loop stops before the next item once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = radio.playlist.getItem(i);
                        if (playlistItem != null) {
                            String cacheKey = playlistItem.uri;
                            boolean currentTrack = playlistItem.isSameAs(currentItem);

                            // If there's an entry in the cache for this song, make sure it is as it should be
                            if (radio.cacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = radio.cacheService.getItem(cacheKey);
                                // If we think there is a file, make sure that there is a file
                                if (cacheItem.downloaded) {
                                    // A downloaded entry keeps its flag only when caching is
                                    // enabled and the file at its cache path exists; otherwise it
                                    // is marked not downloaded. With caching disabled, every
                                    // downloaded entry is therefore reset.
                                    boolean fileExists = false;
                                    if (enabledCaching &&
                                            radio.cacheService != null &&
                                            cacheKey != null &&
                                            cacheKey.length() > 0) {
                                        String path = radio.cacheService.getPath(cacheKey);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        radio.cacheService.setDownloaded(cacheKey, false);
                                        updateList = true;
                                    }
                                }

                                // Start queued downloads; mark playing or streaming entries
                                // that aren't the current track as stopped
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (enableAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.kind.isStream()) {
                                        radio.cacheService.requestDownload(playlistItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !currentTrack) {
                                        radio.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }

                            // Reflect the current player state for the current track
                            if (isCurrentPlaylist && currentTrack) {
                                // The current track gets STREAMING or PLAYING while the service
                                // plays and PAUSED while it is paused; when the service is stopped
                                // its state is left as it is.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    updateList = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = radio.playlist.getItem(i);
                        if (playlistItem != null) {
                            String cacheKey = playlistItem.uri;

                            // If there's an entry in the cache for this song, make sure it is as it should be
                            if (radio.cacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = radio.cacheService.getItem(cacheKey);
                                // If we think there is a file, make sure that there is a file
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (enabledCaching &&
                                            radio.cacheService != null &&
                                            cacheKey != null &&
                                            cacheKey.length() > 0) {
                                        File file = new File(radio.cacheService.getPath(cacheKey));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        radio.cacheService.setDownloaded(cacheKey, false);
                                        updateList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Boolean.
            return new Boolean(updateList);
        }

        @Override
        protected final void onCancelled() {
            // nothing to do
            return;
        }

        /**
         * Refreshes the list if the task changed any cache state
         *
         * @param updateList whether changes were done that affect the indicators in the list
         */
        @Override
        protected final void onPostExecute(Boolean updateList) {
            // A cancelled task skips the redraw; otherwise the adapter is notified only when an
            // entry changed and the recycler exists.
            if (!isCancelled()) {
                if (updateList.booleanValue() && radio.recycler != null) {
                    RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return;
        }

    }

    /**
     * The {@link BroadcastReceiver} that handles reporting status changes from the
     * {@link AudioService} to the {@link Radio192201} so that playback indicators
     * can be kept up to date
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If our service isn't currently playing this playlist, then anything it
            // sends us is of no interest.
            if (isPlayingThisPlaylist()) {
                // STATE_CHANGED carries the state name, which must exactly match a PlaybackState
                // constant, because valueOf rejects any other string.
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button, stops blinking with
                        // the time visible and resets the progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // Stopped looks up the seek bar if needed, resets progress and time,
                            // shows the play button and stops blinking.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControls(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Clear the track title unless it is the generic "No Track" text
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing refreshes the display, which also starts the once-a-second
                        // progress chain, and stops any blinking.
                        case Playing:
                            updatePlaybackDisplay();
                            updateControls(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            // Paused shows the play button and makes the time text blink.
                            updateControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // The list is redrawn after every state change so that the row indicators
                    // follow the service.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position extra defaults to 0 when missing; the seek bar moves
                        // only when it has been looked up.
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A real text that arrives while
                    // the service is stopped blanks the title instead, unless the title already
                    // reads no_track; for example, stopped with title Song and new text Song gives
                    // an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);

                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; a missing message leaves the
                    // title unchanged.
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is on the current playlist is decided before the playlist is
                // replaced: true when its playlist matches, also true when it has no playlist, and
                // false without a connected service.
                boolean audioServiceIsPlayingThisPlaylist =
                    (audioService != null ?
                        (audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true) :
                        false);

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle order is read from the old playlist before it is replaced, while
                // repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio192201_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs first, so the new playlist takes over the service's position
                    // and state before the adapter shows it.
                    syncServicePlaylist(playlist);

                    // Refresh the adapter with the new playlist
                    refreshAdapter();

                    // The loaded playlist is written back to the file straight away.
                    savePlaylist();

                    // If the service is playing the current playlist, plug in our new one
                    // so it remains up to date
                    if (audioServiceIsPlayingThisPlaylist) {
                        // A service that was on the old playlist is given the new one, so its list
                        // stays current.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Show the correct state of playback, too
                    updatePlaybackDisplay();

                    // Make sure the playback indicators are blinking if they need to be
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // A paused track blinks again, as in onServiceConnected.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from the resources instead
                refreshPlaylist();

            } else if ("com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, except that nothing is saved here, since
                // refreshPlaylist already sent SAVE_AFTER_EXPANDING with the request.
                boolean audioServiceIsPlayingThisPlaylist =
                    (audioService != null ?
                        (audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true) :
                        false);

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio192201_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the adapter with the new playlist
                    refreshAdapter();

                    // If the service is playing the current playlist, update it with
                    // the newest version we have
                    if (audioServiceIsPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The expansion is done
                hideRefreshAction();

            } else if ("com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A local variable that hides the statusText field; it holds the STATUS extra,
                // which must name a PlaylistStatus constant. Only ERROR_EXPANDING has an effect:
                // it stops the refresh progress.
                String statusText = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

    /**
     * Receives the reports about attempts to set ringtones from the
     * {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receives ringtone reports
         *
         * @param context the receiving context
         * @param intent the report
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * The dialog IDs used in this activity
     */
    private static final class DialogId {
        /**
         * Private constructor, since the class only holds constants.
         */
        private DialogId() { }
        /**
         * IDs passed to showDialog and removeDialog and switched on in onCreateDialog and
         * onPrepareDialog.
         */
        public final static int TRACK_INFO          = 2;
        /** Progress dialog shown while the track information is fetched */
        public final static int TRACK_INFO_PROGRESS = 3;
    }
}
