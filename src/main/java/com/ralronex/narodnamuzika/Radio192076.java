/*
 * Runs a radio station screen: it lists a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and offers per-track info, ringtone, share and cache actions from a context
 * menu. The playlist is built straight from resource arrays in onCreate, or, when it is
 * expandable, is loaded, expanded and saved by a separate playlist manager service that reports
 * back through broadcasts handled by PlaylistManagerReceiver. Playback state reaches the screen
 * through the service connection and AudioServiceReceiver broadcasts, which update the title, time
 * text, seek bar, play/pause buttons and a time display that blinks while paused. The activity's
 * playlist, the service's playlist and the manager's current playlist are kept in step by
 * applyPlaylist, playTrack and the receivers. onStart binds the service and registers the
 * receivers, and onStop unbinds and unregisters them, so broadcast-driven updates arrive only
 * between those two calls.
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
 * Activity for one radio playlist. It is its own click listener for the transport buttons and its
 * own track click and context menu listener for the PlaylistAdapter rows, so all user actions end
 * up in onClick, onTrackSelected, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Radio192076 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Request codes for the storage permission. They are stored in pendingRequestCode, passed to
     * ActivityCompat.requestPermissions and matched again in onRequestPermissionsResult, where
     * each one selects the RingtoneManager type to set. They double as the context menu group ids
     * 1, 2 and 3 only by value; the menu switch uses literal numbers.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It must stay
     * different from the three permission codes above because onActivityResult only checks this
     * one value.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * File name handed to the playlist manager for both loading and saving, so load, expand and
     * save all work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio192076_playlist.json";

    /**
     * Ids for the two managed dialogs. showDialog creates each one once through onCreateDialog and
     * then runs onPrepareDialog every time it is shown, which is where the track info work
     * happens.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances of this activity, so the reachability check in isParentReachable
     * uses one checker object for the whole process.
     */
    private static AndromoActivity.ParentChecker sParentReachability = new AndromoActivity.ParentChecker();

    /**
     * Color of the toolbar, when shown.
     */
    private int toolbarColor;

    /**
     * Last text put in the track title view by setTrackTitle. It is saved in the instance state so
     * a recreated activity shows the same title before the service reconnects, and it is compared
     * against the no_track string when deciding whether to blank the title on stop.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Whether we're bound to the audio cache service or not.
     */
    private boolean cacheServiceBound;
    /**
     * Set only when the cache service connection reports a binding; every use below checks it for
     * null, and several context actions fall back to sending an intent to AudioCacheService when
     * it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background task that reconciles cache entries with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Contents of the track info dialog. showTrackInfo or the local TrackInfoListener fill these,
     * onPrepareDialog copies them into the dialog views, and onSaveInstanceState and onCreate
     * carry them across recreation. An empty or null string hides the matching heading, line and
     * text view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. onPrepareDialog reads it
     * to start the fetch; it is cleared when a result arrives, the task fails or is cancelled, and
     * it is saved under "GettingTrackInfo" so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * The last stream URI checked for track info. Shared between threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist must come from the playlist manager rather than straight from
     * resource arrays. It decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are available. onCreate resets
     * it to false; it is consumed either in onServiceConnected or in refreshPlaylistView,
     * whichever sees both first.
     */
    private boolean pendingDefaultTrackPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Options menu item whose action view is expanded to show refresh progress. It is null before
     * the menu exists and when needRefreshAction is false, in which case the item is removed from
     * the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh progress request made before the menu existed; onCreateOptionsMenu
     * replays it by calling showRefreshAction once refreshMenuItem is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it when the playlist is
     * expandable, and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it; onPrepareDialog only fills the views when it is set, and onCreate uses it to
     * choose the playlist load age.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheListener cacheRefresher;

    /**
     * The seek bar.
     */
    private SeekBar seekBar;

    /**
     * The time text view.
     */
    private TextView timeCurrentView;

    /**
     * The text view used to display the current track title.
     */
    private TextView trackTitleView;

    /**
     * The play button.
     */
    private ImageButton playButton;

    /**
     * The pause button.
     */
    private ImageButton pauseButton;

    /**
     * The stop button.
     */
    private ImageButton stopButton;

    /**
     * -1 means the station index has not been resolved yet; onCreate fills it from
     * StationInfo.getIndex, and it is later passed to StationInfo.getName for the fallback share
     * text.
     */
    int defaultThemeId = -1;

    /**
     * Current code for pending permission requests.
     */
    private int pendingRequestCode = -1;

    /**
     * Track position for the pending permission request.
     */
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Toast used to show user information.
     */
    private Toast toast = null;

    /**
     * Toolbar text color.
     */
    private int textColor = -536870913;

    /**
     * Color for toolbar icons.
     */
    private int iconColor = -536870913;

    /**
     * Whether we're bound to the audio service or not.
     */
    private boolean serviceBound = false;

    /**
     * Whether we've started binding to the audio service or not.
     */
    private boolean serviceStarted = false;

    /**
     * Flags that gate both adding the context menu entries and acting on them, so an entry only
     * works if its flag was true when the menu was built and when it was chosen.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    private boolean shareMenuEnabled = true;

    /**
     * Whether to show the share action in the UI.
     */
    private boolean showShareAction = true;

    /**
     * Phase of the blink timer. It starts false, so the first tick after startBlinking shows the
     * time view and the next hides it, alternating on each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread; background task callbacks use it to touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose reference yields the
            // AudioService; the UI is refreshed right away so the buttons and time reflect the
            // state the service already has.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;
            updatePlaybackUi();

            // Blink the time while paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that matches
            // ours, the activity adopts the service's object so both share one index and state and
            // the adapter is repointed at it. If the service has no playlist or an empty one, it
            // is given ours. A non-matching non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        // Use background playlist in activity
                        playlist = currentPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // If audio player does not have a playlist, give it ours
                    audioService.setPlaylist(playlist);

                    // The same player type value 3 and auto-play off are set on every hand-off of
                    // a playlist to the service in this class.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A default play requested before the service was bound runs here, after the
                // playlists have been reconciled, and is then cleared so it happens only once.
                if (pendingDefaultTrackPlay) {
                    playTrack(0);
                    pendingDefaultTrackPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference, and
            // serviceStarted stays true, so onStart will not bind again until onStop resets both
            // flags.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service opens its data file as soon as it is bound, before any cache call
            // from this activity can reach it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile("Radio192076_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Dropping the refresher on disconnect ties its lifetime to the cache binding.
            cacheRefresher = null;
        }
    };

    /**
     * Toggles the visibility of the time view while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // No-op until the time view has been looked up, so blinking started before the layout
            // lookup does nothing visible.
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
     * Updates the seek bar and time text once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs once a second on the view's message queue and reschedules itself only while the
            // service reports playing, so pausing or stopping ends the loop on its next tick. When
            // there is no seek bar the time view carries the loop instead.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the text then falls back to
                    // "0:00". For a position of 65000 the text is whatever
                    // TimeFormatter.format(65000) returns.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds a one-line description of a track and wraps it in the listening_to string. With title
     * "Song", album "A", no artist and year "1999" the message is "Song (A, 1999)"; with only
     * artist "B" it is "Song (B)". When the item shows its URI, a space and the URI are appended.
     * Without a title the URI alone is used, and with neither, or a null item, the message is
     * empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String message;
        if (audioItem != null) {
            message = audioItem.title;
            if (message != null && message.length() > 0) {
                // Add any additional metadata
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, and the parts are joined with ", " in the order album, artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }

                if (audioItem.showsUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                // No track name
                String uri = audioItem.uri;
                // A missing title falls back to the URI, so a stream entry without a name is still
                // identifiable in the share text.
                if (uri != null && uri.length() > 0) {
                    message = audioItem.uri;
                } else {
                    message = "";
                }
            }
        } else {
            message = "";
        }

        // The formatted result always goes through the listening_to resource, even when the
        // message is empty.
        return getString(R.string.listening_to, message);
    }

    /**
     * Sets a ringtone, notification or alarm sound for the track at position once storage write
     * permission is held. The request code and position are stored first because the permission
     * answer arrives later in onRequestPermissionsResult or through the rationale dialog, which
     * only have these fields to work from. Every path that ends the request resets both fields to
     * -1.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        // Keep track of the permission we are currently dealing with
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Without the storage permission nothing is set here; the work resumes in
        // onRequestPermissionsResult after the user answers.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale should be shown, the explanation dialog comes
            // first and the system request is only made if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only the positive button continues with the request, using the stored
                // pendingRequestCode; the negative button, any other button and cancelling the
                // dialog all drop the pending request.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio192076.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener,
                        cancelListener);

            } else {
                // Make the request now
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // App has permission
            switch (requestCode) {
                // With permission already granted the request code maps directly to a
                // RingtoneManager type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
                // TYPE_ALARM. Any other code does nothing.
                case RINGTONE_PERMISSION_REQUEST:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request is complete here, so the pending fields are cleared immediately instead
            // of waiting for a callback.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The playlist manager receives the stored file name and an age limit. onCreate passes a
        // day in milliseconds, or 0 when a track info dialog is being restored, and onRestart
        // passes a day. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.action.LOAD", null, this,
                Radio192076_PlaylistManager.class);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the track info fields from a stream query and shows the info dialog. It can be called
     * from a StreamInfoTask callback, so the dialog and view work is posted to the main handler,
     * while the task and pending item references are cleared at once so a cancel from the progress
     * dialog finds nothing left to cancel.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Removing the progress dialog before showing the info dialog means only one of the two
        // managed dialogs is visible at a time.
        if (mainHandler != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // The empty TrackResult is compared by reference; it is what
                            // onPrepareDialog passes when the stream URI equals lastBadHtml, and
                            // then only the item title is shown with no server block.
                            if (trackResult != null && trackResult != TrackResult.empty()) {
                                String lineBreak = System.getProperty("line.separator");

                                // With a song title the dialog title becomes the item title, a
                                // blank line and the song title, using the platform line
                                // separator.
                                if (trackResult.getSongTitle().length() > 0) {
                                    trackInfoTitle = audioItem.title + lineBreak + lineBreak +
                                            trackResult.getSongTitle();
                                }
                                else {
                                    trackInfoTitle = audioItem.title;
                                }

                                // A non-zero status is reported as online. The server block then
                                // lists, one per line: status, current and unique listeners, peak
                                // listeners, maximum listeners and bitrate.
                                String serverStatus =
                                        trackResult.status != 0 ? getString(R.string.metadata_status_online)
                                                : getString(R.string.metadata_status_offline);

                                trackInfoShoutcast = serverStatus + lineBreak +
                                        getString(R.string.metadata_current_listeners,
                                                trackResult.currentListeners,
                                                trackResult.uniqueListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_peak_listeners,
                                                trackResult.peakListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_max_listeners, trackResult.maxListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_bitrate, trackResult.bitrate);

                            }
                            else {
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                            }
                            // Stream results carry no tag data, so artist, album and year are
                            // blanked and onPrepareDialog hides those rows.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";

                            // The description always comes from the playlist item, and the dialog
                            // scroll position starts at the top for a fresh result.
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            // Show the track info dialog
                            showingTrackInfo = true;
                            // showingTrackInfo is set before showDialog because onPrepareDialog
                            // only fills the views when that flag is true.
                            showDialog(DIALOG_TRACK_INFO);

                            isNewBadHtml(audioItem.uri);
                        }
                    });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object after the service connection adopted it, then saves the mode name under
     * PLAYLIST_MODE in the shared AudioActivity preferences. getPlaylistMode reads that key back
     * first, so the saved choice outlives this activity. A null or empty message suppresses the
     * toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // Null checks let the mode change work before the service is bound; the saved preference
        // then carries it into the next playlist built from getPlaylistMode.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save the mode
        SharedPreferences prefs = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity",
                Context.MODE_PRIVATE);
        // commit writes the preference synchronously on the calling thread, so the mode is stored
        // before the toast is shown.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a toast if we were given a message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, except the service is told through
     * setRepeatMode rather than by changing its playlist field. The value is stored under
     * REPEAT_MODE, but the playlist receivers still reset repeat to OFF when a new playlist
     * arrives.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the mode
        SharedPreferences prefs = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a toast if we were given a message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant passed
     * as which; back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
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
     * Update the visible play/pause button based on playback state.
     */
    private void updatePlayPauseButtons(boolean show) {
        // The pause button is shown only when show is true and the service is playing this
        // activity's playlist; otherwise the play button is shown. If the service is playing a
        // different playlist, the play button stays visible even when show is true.
        boolean play = show && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Whether the cached file for the given URI exists on storage.
     */
    private boolean cachedFileExists(String uri) {
        // False when the cache service is unbound or the URI is null or empty; otherwise asks the
        // cache service for the file path and checks that the file exists on storage.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, the URI last recorded after a stream
     * info HTTP or no-status error. A null URI always gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used on systems where canWriteSettings is false. The pending code and position are stored so
     * that onActivityResult can resume the ringtone flow after the user returns from the system
     * settings screen.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen is opened for this package only; its return is
                        // handled in onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST.
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(permissionIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener);
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * position if the service is already playing a matching playlist.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist. When the service has
        // no playlist, the new one is handed over without any index or state transfer.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Playlist.prepare() is called before the comparisons. When the service already
                // holds this very playlist object, the index search is skipped and only the
                // playback state is copied over.
                if (!currentPlaylist.isSameObject(playlist)) {
                    // A non-matching playlist from the service aborts the whole hand-off, so the
                    // service keeps playing its own list.
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Get current playing index in the service playlist
                    int playlistIndex = currentPlaylist.getCurrentIndex();
                    // If the service's stored index no longer points at the item actually playing,
                    // the playing item is looked up in the new playlist, first by item and then by
                    // URI, so the new list still marks the right track. A missing current item
                    // leaves the index at -1.
                    if (playlistIndex == -1 || !AudioItem.sameTrack(
                            currentPlaylist.getItem(playlistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistIndex = newPlaylist.indexOf(audioItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index untouched.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The playback state is copied in both branches, so the new playlist always
                // reports whatever the service is doing at the moment of the hand-off.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing another toast behind it. Null or empty text shows nothing.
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
     * Update the toolbar colors.
     *
     * @param color The text color to use, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int color) {
        // With -1 the text colour is read from the toolbar theme attribute, and if that attribute
        // resolves to 0 the current textColor stays as it was.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = color;
        }

        // The icon colour starts as the text colour and is replaced by the toolbar theme's accent
        // colour when that theme attribute resolves.
        iconColor = textColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
        if (playButtonIcon != null) {
            playButtonIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonIcon = (ImageView) findViewById(R.id.pause);
        if (pauseButtonIcon != null) {
            pauseButtonIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stopButtonIcon = (ImageView) findViewById(R.id.stop);
        if (stopButtonIcon != null) {
            stopButtonIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the position
     * must be a valid index, the item must not be a live stream, and a ringtone needs telephony.
     * The first failed check shows a long toast naming the reason; only when all pass is
     * SetRingtoneService started.
     */
    private void startSetRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    // A live stream cannot be saved as a sound file, so the toast names the
                    // requested sound type and nothing is started.
                    if (audioItem.kind.isStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtone if we have no phone services
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        // The item, its playlist folder and the RingtoneManager type travel as
                        // extras; the result is broadcast back as RINGTONE_SET or ERROR.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            // Need external storage to write the ringtone
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use and cached; the lookup is repeated while it stays
     * null.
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
     * Moves the playlist to position and asks the service to play that index. The item comes from
     * the adapter, so without an adapter or service only the playlist index changes. If the
     * service is not bound yet, the same play intent is used to bind it, and onServiceConnected
     * then refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Reading the adapter assumes recyclerView was set in onCreate; this method must not run
        // before onCreate finishes.
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                adapter.getItem(position) :
                null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play intent uses the service's own action and class, so the service decides how
            // to start the track carried in TRACK_INDEX.
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear the track title view so it will be requeried
            trackTitleView = null;

            // serviceStarted is set before binding so onStart does not try to bind a second time
            // while this binding is pending.
            if (!serviceBound) {
                serviceStarted = true;

                bindService(
                        intent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);

            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the title in statusText, which is saved with the instance state, and shows it once
     * the title view can be found.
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
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * "Radio" lower-cased plus "_event" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A skeleton playlist carrying the path, the current shuffle mode, repeat OFF and
     * this activity's class name is set as the manager's current playlist first, and the intent
     * carries only resource ids. The result arrives as PLAYLIST_EXPANDED or ERROR, both of which
     * hide the refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192076_PlaylistManager.class);

        // The expander uses the same path, source, modes and class name as the one in onCreate, so
        // both build paths describe the same playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192076/radio_playlist_687175_236164_192076";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192076_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four arrays are parallel: one entry per track in files, titles, descriptions and
        // types.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192076_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192076_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192076_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192076_track_types);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress is shown until the manager reports back; if the menu is not built yet the
        // request is remembered for onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist: the first call creates the adapter, later calls
     * swap the playlist into the existing one. The scroll position saved by savePreferences is
     * then restored, and a pending default play is resolved here if the service is already bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio192076));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Reposition scroll position in list
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // The stored index is the first fully visible row saved in onPause or before a
            // refresh, defaulting to 0 when nothing was saved.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start the track as required
            if (pendingDefaultTrackPlay && playlist != null && audioService != null) {
                // Track 0 starts only if the service is stopped, or paused on a different
                // playlist; a service paused on this playlist or playing anything is left alone.
                // The pending flag is cleared either way.
                boolean isPlayingThisPlaylist = playlist.matches(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
                pendingDefaultTrackPlay = false;
            }
        }
    }

    /**
     * Order of preference: the mode saved by setPlaylistMode, then the activity playlist's mode,
     * then the service's mode, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity",
                Context.MODE_PRIVATE);
        // The stored string must be a ShuffleMode constant name; valueOf throws
        // IllegalArgumentException for any other value.
        String savedMode = prefs.getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;

            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();

            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the list scroll position and, when a playlist exists, its playback state name and
     * current index in this activity's private preferences. Nothing is written before the layout
     * manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list, is stored as 0 so refreshPlaylistView
            // always gets a usable index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                            listIndex);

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
     * True only when the service is bound, a playlist exists and it matches the service's
     * playlist; most UI updates from the service are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M every app can write system settings, so the check only applies from M
     * onward.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Leaves the time view visible after stopping, so a pause that ends during the hidden phase
     * does not leave the time hidden. Nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * disables the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before onCreateOptionsMenu has run there is no item to expand, so the request is parked in
     * startProgressWhenReady and replayed there.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the parked request as well, so a later menu build does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resets both the seek bar and the time text; the seek bar is looked up by id because onStop
     * drops the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Refreshes the title, time, progress loop and play/pause buttons from the service, but only
     * when the service is playing this activity's playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // The title is restored only when the title view reference is null, which happens on
            // first use, after playTrack and after onStop, so a title set by a broadcast is not
            // overwritten.
            if (audioService.hasTrack()) {
                // Restore current track title
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                // Any pending updater is removed before posting, so repeated calls never run two
                // update loops at once.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }

            } else {
                setTimeText("0:00");
            }

            // Passing isPlaying means the pause button shows only while audio is actually playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager's current playlist is set before the save intent is sent, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.action.SAVE", null, this,
                Radio192076_PlaylistManager.class);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio192076_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Negative positions are ignored; any other row starts that track through playTrack.
     */
    @Override
    public final void onTrackSelected(int track) {
        if (track >= 0) {
            playTrack(track);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id selects the action in onContextItemSelected: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. Invalid positions or a missing playlist give an
     * empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // The track info entry is added only when the row has an item; without one the
                // header falls back to the generic title.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, unlike the notification and alarm entries.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192076_activity_title);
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

    /**
     * Uses the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes a ringtone request after the user returns from the write-settings screen. If the
     * setting is now granted and a request is pending, the storage permission step runs next;
     * otherwise the pending request is dropped. Other request codes pass straight to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            // The user is back from the system settings screen
            if (canWriteSettings()) {
                // Both fields must still hold a request, since the settings dialog handlers reset
                // them to -1 when the user declined.
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id. Play, pause and stop go to the service as
     * intents and need it bound; previous and next either go to the service, when it plays this
     * playlist, or move the local playlist index; shuffle and repeat change and save the mode and
     * show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play first hands our playlist to the service, then starts the playlist's current index,
        // or 0 when there is no playlist.
        if (id == R.id.play) {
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

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // With the service on a different playlist or unbound, only the local index moves and
            // the list is redrawn; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle and show the new mode
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Step through the repeat modes and show the new mode
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist.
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

    /**
     * Acts on a context menu choice. The item id is the row position and the group id the action;
     * unknown groups and an id of -1 go to the superclass. Every known group returns true even
     * when its flag or state makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 share one flow: if system settings can be written, go straight to the
        // storage permission step, otherwise ask for write-settings access first; onActivityResult
        // then continues with setRingtoneWithPermission.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    // The share text comes from getNowPlayingText, with the station name as
                    // fallback; a missing playlist or item shows a toast and shares nothing.
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = getNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        StationInfo.getName(this, defaultThemeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.kind.isStream();
                        // The pending item is stored before showDialog, because onPrepareDialog
                        // for the progress dialog reads it to choose and start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Group 11 downloads a non-stream downloadable track with autoplay, using the bound
            // cache service directly or, when unbound, a DOWNLOAD intent with AUTOPLAY true. Group
            // 12 is the same without autoplay.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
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
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both start the chosen track.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; any other row is ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets the saved playback progress of a track to 0. For the current track of the
            // service's playlist playback is reset as well; for any other row only the cache
            // progress changes, which needs the bound cache service. The list is redrawn whenever
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needUpdateUi;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        // Reset the currently playing track
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needUpdateUi = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        needUpdateUi = true;
                    } else {
                        needUpdateUi = false;
                    }

                    if (needUpdateUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view, so the view lookups below only work after this
        // call.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192076_activity_title);

        // Inflate toolbar container with layout
        ViewStub toolbarContainer = (ViewStub) findViewById(R.id.music_controls);
        // The controls bar is inflated into the ViewStub; if inflation gives no view the stub is
        // hidden.
        if (toolbarContainer != null) {
            toolbarContainer.setLayoutResource(R.layout.radio_controls);
            toolbarContainer.setInflatedId(View.NO_ID);
            View parentView = toolbarContainer.inflate();
            if (parentView == null) {
                toolbarContainer.setVisibility(View.GONE);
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

        // Setup recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Every later method that reads recyclerView relies on this lookup; it is not null-checked
        // here.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultThemeId == -1) {
            defaultThemeId = StationInfo.getIndex(this);
        }

        boolean showTrackInfo;
        // Restores the track info fields, the refresh progress flags and the expandable flag.
        // showTrackInfo is true when either a fetch or the info dialog was in progress, and it
        // lowers the playlist load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        // A default play is never requested from onCreate; the flag is only reset.
        pendingDefaultTrackPlay = false;

        // When the playlist manager is idle the playlist is set up here; when it is busy loading
        // or expanding, its broadcast will deliver the playlist instead.
        if (!Radio192076_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192076_track_types,
                    R.array.Radio192076_track_files);

            // An expandable playlist is loaded from the stored file, with age limit 0 when a track
            // info dialog is being restored and a day otherwise, and the refresh item is kept in
            // the menu.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {
                // Translate files resource to playlist
                Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
                e.path = "Radio192076/radio_playlist_687175_236164_192076";
                Playlist.PlaylistExpander expander =
                        e.withResources(
                                this,
                                R.array.Radio192076_track_files,
                                R.array.Radio192076_track_titles,
                                R.array.Radio192076_track_descriptions,
                                R.array.Radio192076_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();

                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once.
                playlist = expander.build();

                refreshPlaylistView();
            }

        } else {
            // On a fresh start the expandable flag is computed here, since it was not restored;
            // after recreation the saved value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192076_track_types,
                        R.array.Radio192076_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh progress if an expansion started before this instance existed.
            if (Radio192076_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the text colour from the toolbar theme; onToolbarSwatchReady may replace it
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. Their contents are set in onPrepareDialog, since showDialog
     * calls this only once per id until removeDialog is used.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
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

            // An indeterminate progress dialog; cancelling it stops the fetch task.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the task
                        if (trackInfoTask != null) {
                            // cancel(true) allows the task's thread to be interrupted.
                            // removeDialog discards the dialog, so the next request builds a fresh
                            // one through onCreateDialog.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Create the options menu associated with this listing activity.
     *
     * @param menu The options menu associated with this listing activity.
     * @return true if creation was successful.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is always shown as an action; refresh is kept only when needRefreshAction
        // is set and otherwise removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set here so showRefreshAction can expand it; a request parked before
        // the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // false is passed to the superclass's three-argument onCreateOptionsMenu together with the
        // inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A fetch still running is cancelled and the service reference dropped, so late callbacks find
     * no task and no service.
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
     * Handles the options menu. Share, stop, refresh and go-to-current always count as consumed;
     * the shuffle items are never consumed, so the superclass sees them too; the repeat items
     * count as consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text order: the service's now-playing text unless it is the no_track
                // string, plus the URI for items that show it; else the playlist's current item;
                // else the station name.
                String sharePrompt = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        sharePrompt = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (sharePrompt.length() > 0) {
                            sharePrompt += " ";
                        }
                        sharePrompt += audioItem.uri;
                    }

                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    sharePrompt = getNowPlayingText(playlist.getCurrentItem());
                }

                // Provide a default sharePrompt
                if (sharePrompt.length() == 0) {
                    sharePrompt = getString(R.string.listening_to,
                            StationInfo.getName(this, defaultThemeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharePrompt);
                startActivity(shareIntent);
                consumed = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            // The scroll position is saved before expanding so the rebuilt list can return to the
            // same row.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                consumed = true;
                break;

            default:
                consumed = false;
                break;
        }

        // Anything not consumed here also goes to the superclass.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Each pause stores the list position and playback state for the next refreshPlaylistView and
     * clears the retaining flag.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo fields
     * into the views; for the progress dialog it starts the fetch matching the pending item's
     * kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Without showingTrackInfo the views keep whatever they held, for example after the user
        // dismissed the dialog.
        if (id == DIALOG_TRACK_INFO) {
            // Only refresh if we are showing the track info
            if (showingTrackInfo && trackInfoView != null) {
                // Get title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Get artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of artist, album, year, server info and description follows the same rule:
                // a non-empty value shows its heading, divider line and text; an empty or null
                // value hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }

                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Get album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }

                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Get year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }

                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Get Shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }

                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Get description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll position is applied in a posted runnable so it runs
                        // after the description text has been laid out.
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

                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch by item kind: streams query the server, local assets read tags
            // from the asset file, other items read tags from the remote URI. A null pending item
            // only removes the progress dialog, with a toast when the service has a track.
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                // A stream whose URI equals the last failed one gets no new query and shows the
                // empty result at once.
                if (audioItem.kind.isStream()) {
                    // Fetch Shoutcast/Icecast information
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;

                        // The stream task reports from its own thread, which is why showTrackInfo
                        // and the error path post to the main handler.
                        StreamInfoTask.ResultListener taskListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(final TrackResult trackResult) {
                                showTrackInfo(audioItem, trackResult);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only HTTP and no-status errors record the URI in lastBadHtml, so
                                // the next info request for that stream skips the query; other
                                // error codes allow retrying.
                                switch (code) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio192076.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // The task is stored so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        // Show empty track info
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;

                    // The tag listener touches dialogs directly, with no handler post. It clears
                    // the task and pending item, copies artist, album and year when tags were
                    // read, blanks them otherwise, and then shows the info dialog.
                    TrackInfoListener taskListener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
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
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            };

                    // Local assets are opened through the AssetManager by path inside the APK.
                    if (audioItem.isLocalAsset()) {
                        // Local asset, so read the data from the file descriptor
                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String assetFilename = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // With folder "music" and file "a.mp3" the path is "music/a.mp3"; a
                            // null or empty folder uses the file name alone.
                            String assetPath = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + assetFilename : assetFilename;

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                        } catch (IOException e) {
                            e.printStackTrace();

                            // An asset that cannot be opened ends the fetch immediately: task and
                            // pending item are cleared and the progress dialog is replaced by an
                            // error toast.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio192076.this, R.string.track_info_error_message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                    } else {
                        // Remote file
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        if (audioService != null &&
                                audioService.hasTrack()) {
                            Toast.makeText(Radio192076.this,
                                    R.string.no_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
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
     * Continues the ringtone flow after the storage permission answer, using the position saved in
     * pendingPosition. Only the first result is checked, since each request asks for one
     * permission. The pending fields are cleared afterwards on every path, including codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        results);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * On return to an expandable playlist, the manager's status decides the next step: an expanded
     * playlist is expanded again, a saved one is reloaded with a day as the age limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio192076_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // Reload a clean playlist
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
     * Set when the activity is being retained across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate needs to rebuild the track info dialog or fetch, the refresh progress
     * flags, the expandable flag and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Remember the audio item whose track info is being fetched
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // lastBadHtml is saved so a recreated activity still skips the stream that last failed.
        bundle.putString("LastBad7Html", lastBadHtml);

        // Save whether we are showing the track info dialog
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position of track info
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read only while the info dialog is showing; otherwise the key
            // is left out and onCreate falls back to 0.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds the audio service unless a bind is already in progress,
     * registers the three receivers once each, and refreshes the playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // serviceStarted guards against binding twice, since onServiceConnected may not have
        // arrived yet; onStop clears both flags after unbinding.
        if (!serviceBound && !serviceStarted) {
            // Bind to the audio service
            serviceStarted = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver for audio service status messages
        if (audioServiceReceiver == null) {
            // Every service broadcast this screen reacts to is registered here;
            // AudioServiceReceiver tells them apart by action.
            IntentFilter intentFilter =
                    new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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

        // Receiver for setting ringtone files
        if (setRingtoneReceiver == null) {
            // Receives the ringtone service's success and error broadcasts while the activity is
            // started.
            IntentFilter intentFilter =
                    new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receiver for playlist manager messages
        if (playlistManagerReceiver == null) {
            // One filter covers all playlist manager results: loaded, not loaded, saved, expanded
            // and error.
            IntentFilter intentFilter =
                    new IntentFilter("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Show correct status
        updatePlaybackUi();
    }

    /**
     * Releases everything onStart acquired and saves an expandable playlist unless the manager is
     * already saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids sending a second save of a playlist
        // that is still being written or rebuilt.
        if (playlistExpandable &&
                !Radio192076_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is skipped while a bind is still pending; in that case serviceStarted stays
        // true until the connection arrives.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clear UI component handles
        trackTitleView = null;
        // Cached view references are dropped so the next updatePlaybackUi and resetProgress look
        // them up again.
        seekBar = null;

        // Collapses refresh progress and clears any parked request, so the next start begins
        // without a spinner.
        hideRefreshAction();
    }

    /**
     * -1 for rgb means no swatch colour, so the controls bar keeps its background; the text colour
     * is applied either way, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {
        if (rgb != -1) {
            toolbarColor = rgb;

            // Set tray background
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that the superclass's onCreate inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Applies playlist manager results to the screen. LOADED and EXPANDED replace the activity's
     * playlist with the manager's current one, force repeat OFF and the saved shuffle mode, hand
     * it to the service and refresh the list. NOT_LOADED starts an expansion, and an ERROR with
     * status ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or one matching the old list, so the new one is pushed to the
                // service only in that case.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // A null current playlist leaves everything unchanged, including the service.
                Playlist savedPlaylist = Radio192076_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // applyPlaylist first carries over the playing index and state, then the list
                    // is redrawn and the loaded playlist saved back.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no stored playlist, or one that could not be loaded, the playlist is
                // rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as LOADED, without the save, since expandPlaylist already asked
                // the manager to save after expanding.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist savedPlaylist = Radio192076_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress ends even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if (!"com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name; valueOf throws for any
                // other string, and a missing extra is ignored.
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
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

    /**
     * Turns audio service broadcasts into UI changes, but only while the service plays this
     * activity's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update the UI if this playlist is the one playing
            if (isPlayingThisPlaylist()) {
                // The STATE extra must name a PlaybackState constant; valueOf throws on a null or
                // unknown value.
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(value)) {
                        // Preparing shows the new title and the pause button and resets the time
                        // to zero; the adapter is redrawn after every state change.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            // Reset time information
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        // On stop the title is blanked unless it already shows the no_track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // A pause shows the play button and starts the time blinking until the
                        // next state change stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0, which is shown as the formatted zero time.
                    if (seekBar != null) {
                        int seekPosition =
                                intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));

                    } else {
                        int seekPosition =
                                intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track string. A non-empty text that
                    // arrives after a stop is blanked, unless the title already shows no_track.
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // Error broadcasts replace the title with the error message; a missing message
                    // leaves the title as it is.
                    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with storage and with
     * what the service is playing. It returns true when any entry changed, and onPostExecute then
     * redraws the list. It reads the activity's playlist and service references from the
     * background thread.
     */
    final class CacheSyncTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * The activity whose playlist, cache service and audio service the task reads;
         * doInBackground and onPostExecute dereference it without a null check.
         */
        Radio192076 activity;

        @Override
        protected final Boolean doInBackground(String... strings) {
            boolean updatedUINeeded;

            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // With the service bound, items are checked against the current track; without
                    // it only the downloaded flags are corrected.
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // The empty item stands for "nothing playing from this list", so isSameAs
                    // never matches a track when the service plays another playlist.
                    AudioItem nowPlaying = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    updatedUINeeded = false;
                    // The loop checks isCancelled on each step, so cancel from onStop ends it
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheFilename = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameAs(nowPlaying);

                            if (activity.audioCacheService.hasItem(cacheFilename)) {
                                // An entry marked downloaded loses that mark when caching is
                                // disabled or its file is gone; for example, a deleted cache file
                                // with caching on gives cachedFileExists false and the mark is
                                // cleared.
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(cacheFilename);

                                // Mark as not downloaded if the cached file is gone
                                if (cacheItem.downloaded
                                        && !(cacheEnabled && activity.cachedFileExists(cacheFilename))) {
                                    activity.audioCacheService.setDownloaded(cacheFilename, false);
                                    updatedUINeeded = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries for downloadable
                                // non-stream tracks are requested without autoplay.
                                if (autoDownload &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri, false, false);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isNowPlaying)) {
                                    // A PLAYING or STREAMING mark on any entry other than the
                                    // track now playing from this list is reset to STOPPED.
                                    activity.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.STOPPED);
                                    updatedUINeeded = true;
                                }
                            }

                            // Reflect the playback state of the current track
                            if (isPlayingThisPlaylist && isNowPlaying) {
                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; a stopped service leaves its mark
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.STREAMING);
                                        updatedUINeeded = true;

                                    } else {
                                        activity.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.PLAYING);
                                        updatedUINeeded = true;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.PAUSED);
                                    updatedUINeeded = true;
                                }
                            }
                        }
                    }

                } else {
                    // Same downloaded-flag correction as above, used when the audio service is not
                    // bound.
                    int trackCount = activity.playlist.size();
                    updatedUINeeded = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheFilename = audioItem.uri;

                            // The entry is fetched only after hasItem confirms it exists.
                            if (activity.audioCacheService.hasItem(cacheFilename)
                                    && activity.audioCacheService.getItem(cacheFilename).downloaded
                                    && !(cacheEnabled && activity.cachedFileExists(cacheFilename))) {
                                activity.audioCacheService.setDownloaded(cacheFilename, false);
                                updatedUINeeded = true;
                            }
                        }
                    }
                }
            } else {
                updatedUINeeded = false;
            }

            // The flag is boxed for AsyncTask's Boolean result type; onPostExecute unboxes it.
            return new Boolean(updatedUINeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() &&
                    result.booleanValue() &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
