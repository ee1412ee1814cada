/*
 * Runs a radio screen that lists a playlist's tracks, controls a bound AudioService through
 * intents and mirrors the service's state in a control bar of play, pause, stop, title and elapsed
 * time. onCreate either builds the playlist directly from resource arrays or asks
 * Radio192180_PlaylistManager to load or expand it. The manager answers with a broadcast to
 * PlaylistManagerReceiver, which adopts the playlist and hands it to the service. onStart binds
 * the service and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the two must stay paired. Playback changes come back through
 * AudioServiceReceiver broadcasts and a polling runnable that fires once a second. Context menu
 * actions for ringtones, sharing, track info and the audio cache carry a pending action and row
 * through permission dialogs and the system settings screen.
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
 * Acts as the click listener for the control buttons and as both adapter callbacks.
 * refreshTrackList passes this activity to PlaylistAdapter twice, once for row taps and once for
 * row context menus.
 */
public class Radio192180 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.TrackContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this screen and used only by isParentReachable, which asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();
    /**
     * -1 means the station index has not been resolved yet; onCreate fills it from
     * StationInfo.getIndex. It is later passed to StationInfo.getName to build the fallback share
     * text.
     */
    int themeColor = -1;
    /**
     * permissionRequestCode and permissionRequestTrack hold a pending context menu action (1
     * ringtone, 2 notification, 3 alarm) and its row index across the permission dialog and the
     * write-settings screen, and -1 in either means nothing is pending. controlColor and
     * controlColorAlt are replaced in applyThemeColors.
     */
    private int toolbarColor, controlColor = -536870913, controlColorAlt = -536870913,
        permissionRequestCode = -1, permissionRequestTrack = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode, so the initial STREAM
     * value only holds until the first start.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * The activity's own playlist. It is null until it is built or loaded, so nearly every method
     * checks it. It can be swapped for the service's equivalent instance in onServiceConnected, or
     * for the manager's playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until audioServiceConnection connects and cleared again in onDestroy.
     * onServiceDisconnected leaves it set and only clears serviceBound.
     */
    private AudioService audioService;
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    /**
     * Set only when cacheServiceConnection connects. Download and delete actions fall back to
     * intents for AudioCacheService while it is null, but cancel and progress reset need it.
     */
    private AudioCacheService audioCacheService;
    private CacheListener cacheHandle;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private Toast toast = null;
    /**
     * Mirror of the text last put in the title view by setTrackTitle. It is saved and restored so
     * the title survives recreation, and it is compared against R.string.no_track to decide
     * whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * serviceStarting stops onStart from binding again while a bind is pending, and onStop resets
     * it along with serviceBound. startPlayOnLoad is cleared in onCreate and read only by
     * onServiceConnected and refreshTrackList, where it starts track 0. blinkOn is the visibility
     * the next blink tick gives the time view. The ringtone, notification, alarm and share flags
     * decide which context menu entries are added and acted on.
     */
    private boolean serviceBound = false, serviceStarting = false,
        cacheBound, startPlayOnLoad, playlistExpandable, ringtoneEnabled = false,
        notificationEnabled = false, alarmEnabled = false, shareEnabled = true,
        showShareAction = true, blinkOn = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private CacheSyncTask cacheSyncTask;
    /**
     * True while track info dialog 2 is showing. It is saved in the bundle, and both ways of
     * closing dialog 2 clear it, so a recreated activity knows whether to fill the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it while the dialog
     * shows, and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2. They are filled by showTrackInfo for streams or by the non-stream
     * listener in onPrepareDialog. A null or empty value hides that section's heading, divider and
     * text.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 shows. It is saved as a
     * parcelable, so onCreate sees that a fetch was pending, and it is cleared when the fetch
     * ends, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the HTML from the last failed stream status request. isNewHtml compares a stream's uri
     * with it before a new fetch starts. It is written in the StreamInfoTask error callback, which
     * hands its UI work to uiHandler, and volatile makes that write visible to the UI thread that
     * reads it.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * refreshMenuItem holds the refresh entry only while the inflated menu keeps it. refreshNeeded
     * decides whether the menu keeps that entry. progressWanted records a request to show refresh
     * progress that arrived before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded, progressWanted;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created with the activity, so it posts to the thread that built it. Dialog removal and
     * toasts from fetch callbacks go through it rather than touching views directly.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Each tick flips the time view between visible and invisible, so the elapsed time flashes.
     * The Paused state starts it. Preparing, Stopped and Playing stop it and force the view back
     * to visible, so the view never stays hidden once playback resumes.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Polls the service position and shows it on the seek bar, when there is one, and in the time
     * view. A position of -1 shows "0:00". The runnable posts itself again after 1000 ms only
     * while the service is playing, so the chain ends by itself on pause or stop, and onStop also
     * removes it from both views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service out of the binder's serviceReference and refreshes the control bar. If
        // the service is paused on an equivalent playlist, the blink restarts. If the service has
        // no playlist or an empty one, it gets ours with autoplay off. If it holds an equivalent
        // playlist, the activity adopts the service's instance so the current index and state are
        // shared, and the adapter is pointed at it. A different playlist in the service is left
        // untouched.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service is reached through its binder's serviceReference. get() may return null, so
            // every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Consumes the start-on-load request only once both the playlist and the service
                // exist, so a request made before binding waits for this callback.
                if (startPlayOnLoad) {
                    playTrack(0);
                    startPlayOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Opens the cache's data file as soon as the cache service is reachable, before any
        // download, delete or progress call reaches it.
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.openFile("Radio192180_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Dropping cacheHandle together with the flag means no listener is kept for a service
            // that is gone.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Formats a track for sharing as the title followed by the non-empty parts of artist, album
     * and year in brackets, separated by commas. For example, title "Song", no artist, album
     * "Live" and year "1999" give "Song (Live, 1999)". Streams add a space and the uri. A track
     * without a title falls back to its uri, and a null track leaves the text empty. The text is
     * always passed through R.string.listening_to before it is returned.
     */
    private String buildListeningText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist, album = track.album, year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Streams append their uri so the shared text names the station address; files do
                // not.
                if (track.kind.isStream()) {
                    if (text.length() > 0) text += " ";
                    text += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keeps the share entry as an always-visible action only when showShareAction is set and
     * removes it otherwise. The refresh entry survives only when refreshNeeded is set, and its
     * reference is stored so showRefreshAction can expand it. Progress requested before the menu
     * was built is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for handled items and otherwise defers to the base class. The shuffle entries
     * change the mode but still report false, and the repeat entries report true only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // When the service has a track, the share text is its now-playing text, skipping
                // the no_track placeholder, followed by the stream uri for streams. For example,
                // "Morning Show" on a stream becomes listening_to("Morning Show") + " " + uri.
                // Without a service track, the local playlist's current item is used. With nothing
                // at all, the text names the station.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.kind.isStream()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationInfo.getName(this, themeColor))
                        : text;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // The stop request is sent as a service intent built from the service's own
                    // action, instead of calling a stop method on the bound service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list's scroll row is saved first, so refreshTrackList can scroll back to it
                // after the expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            // The goto-current-track entry only reports that there is no current track and changes
            // nothing.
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

    /**
     * Cancels any running track info fetch and drops the references to the item being fetched and
     * to the service.
     */
    @Override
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
     * Play hands our playlist to the service and sends the play action with the current index, or
     * 0 without a playlist. Pause and stop just send their actions. Previous and next go through
     * the service only when it is playing our playlist; otherwise they move the local selection
     * and redraw the rows. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the
     * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is set on the service before the intent goes out, so the
                    // TRACK_INDEX extra refers to this playlist's rows.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // Without service control, the index moves only in the local playlist, and
                    // notifyDataSetChanged makes the adapter redraw the highlighted row.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap always selects
                // ONE_TRACK.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Negative row ids are ignored. Any other row is played through playTrack.
     */
    @Override
    public final void onTrackSelected(int rowId) {
        if (rowId >= 0) {
            playTrack(rowId);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the row index as its item id and the action as its group id (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info); onContextItemSelected switches on the group and
     * reads the row back from the item id. Invalid rows get no menu. The info entry appears only
     * for a non-null track, and the ringtone entry appears only on a device that isCellularPhone
     * accepts.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int rowId) {
        if (playlist != null) {
            if (playlist.isValidIndex(rowId)) {
                AudioItem track = playlist.getItem(rowId);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, rowId, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isCellularPhone()) {
                    menu.add(1, rowId, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, rowId, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, rowId, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, rowId, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Stores the action and row, then checks the storage permission. If it is granted, the
     * ringtone is set at once and the pending pair is cleared. If not, either a rationale dialog
     * or a direct permission request follows, with the action itself as the request code, so
     * onRequestPermissionsResult can map codes 1 to 3 back to a ringtone type and read the row
     * from permissionRequestTrack.
     */
    private void requestRingtoneAction(int action, int itemIndex) {
        permissionRequestCode = action;
        permissionRequestTrack = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Declining, dismissing or any other button clears the pending
                                    // pair, so a later permission result finds nothing to act on.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode still equals action at this point,
                                        // so the result arrives with code 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Radio192180.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        action);
            }
        } else {
            // Maps the action to its RingtoneManager type; actions other than 1 to 3 set nothing
            // but still clear the pending pair.
            switch (action) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * The item id is the row index, and -1 goes straight to the base class. Groups 1 to 3 first
     * need permission to write system settings and then storage permission. Group 4 shares, 6
     * opens track info, 11 and 12 download with or without autoplay, 13 cancels a download, 14 and
     * 15 play, 16 pauses, 17 stops, 18 resets progress and 19 deletes the cached file. Known
     * groups report true even when their guard blocks the action; unknown groups return the base
     * result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(1, position);
                        } else {
                            // Without permission to write settings, the user is sent to the system
                            // screen first; onActivityResult picks the pending pair up again
                            // through requestRingtoneAction.
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                // The share text comes from the tapped row, not from the service's
                                // current track.
                                String text = buildListeningText(track);
                                if (text.length() == 0) {
                                    String themeName =
                                            StationInfo.getName(this, themeColor);
                                    text = getString(R.string.listening_to, themeName);
                                }
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog for dialog 3 reads it to decide which fetch to
                            // start.
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Only downloadable, non-stream tracks are fetched. A bound cache service
                        // is called directly, and its third argument matches the AUTOPLAY extra of
                        // the fallback intent, which starts AudioCacheService with the track uri
                        // instead.
                        if (track != null && track.isDownloadable() && !track.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(track.uri, false, true);
                            } else {
                                Intent intent =
                                        new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(track.uri, false, false);
                            } else {
                                Intent intent =
                                        new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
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
                case 16:
                    // The row only has to be playable in a playlist the service shares with us.
                    // Pause acts on whatever the service is playing, not on the tapped row.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // If the service is on our playlist, its playback is reset and the row's
                    // cached progress is set to 0. Otherwise only the cached progress is reset,
                    // and only when the cache service is bound. The rows are redrawn only when one
                    // of these happened.
                    if (audioService != null && playlist != null) {
                        boolean reset;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        } else {
                            reset = false;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                // A bound cache service deletes the file directly; otherwise the
                                // DELETE intent carries the uri to the service.
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                        track.uri);
                                startService(intent);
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
     * Inflates the controls into the stub, wires the buttons and sets up the list. It then
     * restores saved dialog, title and refresh state. When the playlist manager is idle, it either
     * asks it to load the saved JSON for an expandable playlist or builds the playlist directly
     * from resource arrays. When the manager is busy, the screen waits for its broadcast and shows
     * refresh progress if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192180_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        boolean dataPending = false;
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // Resolved only once. The field starts at -1 and nothing else sets it before this.
        if (themeColor == -1) {
            themeColor = StationInfo.getIndex(this);
        }
        // These keys match the ones written in onSaveInstanceState, including the spelling of
        // "LastBad7Html"; a key changed in only one place silently restores null or false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                dataPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored before the service connects, so the bar does not stay blank
            // until the first broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        startPlayOnLoad = false;
        // Querying the manager first avoids starting a second load or expansion while one is
        // already running, for example after rotation.
        if (!Radio192180_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192180_track_types,
                    R.array.Radio192180_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // a saved playlist is reused for up to a day unless track info is being restored
                boolean limit24 = !showingTrackInfo && !dataPending;
                loadPlaylist(limit24 ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built at once from the track arrays under the given
                // path. Neither playlist nor audioService is set yet in a new instance, so
                // getPlaybackOrder yields SEQUENTIAL, and repeat starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192180/radio_playlist_687175_236164_192180";
                Playlist.PlaylistExpander resources = expander.withResources(this,
                        R.array.Radio192180_track_files,
                        R.array.Radio192180_track_titles, R.array.Radio192180_track_descriptions,
                        R.array.Radio192180_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaybackOrder();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.className = getClass().getName();
                playlist = resources.build();
                refreshTrackList();
            }
        } else {
            // Only a fresh start recomputes expandability; a restored instance keeps the flags it
            // saved.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192180_track_types, R.array.Radio192180_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio192180_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the control color from the toolbar theme until
        // onToolbarSwatchReady supplies a real text color.
        applyThemeColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list's scroll row and the playlist's state and current index to the activity
     * preferences on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Codes 1 to 3 come from requestRingtoneAction. When the first result is a grant, the stored
     * row gets that ringtone type, and an empty result array counts as denied. The pending pair is
     * cleared afterwards for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Dialog 2 inflates the track info layout and keeps it in trackInfoView for onPrepareDialog to
     * fill; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog; cancelling it stops the fetch and removes the dialog, so the next showDialog(3)
     * creates it again and runs onPrepareDialog anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
                    }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, fills the title, falling back to track_has_no_title, and shows the artist,
     * album, year, status and description sections only when their text is non-empty, hiding the
     * heading and divider too. For dialog 3, it starts the fetch that suits the track type. Dialog
     * 2 is filled only while showingTrackInfo is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && trackInfoView != null) {
                    final TextView descriptionView;
                    View header;
                    TextView text;
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    View textView2 = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    textView2 = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    textView2 = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textView2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    textView2 = trackInfoView.findViewById(R.id.description_line);
                    descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                        return;
                    }
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out;
                            // scrolling before layout has no content height to move into.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // Stream tracks use StreamInfoTask, unless their uri matches lastBadHtml. Local
                // assets use AssetInfoTask on the asset file, and any other track uses
                // RemoteInfoTask. Without a pending item, dialog 3 is closed and an error toast
                // posted.
                if (trackInfoItem != null) {
                    final AudioItem track = trackInfoItem;
                    if (track.kind.isStream()) {
                        // isNewHtml is false when the uri is null or equals lastBadHtml. Then no
                        // request is made, and the dialog shows the track with an empty
                        // TrackResult, so no status lines appear.
                        if (isNewHtml(track.uri)) {
                            trackInfoItem = track;
                            final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public final void onResult(TrackResult trackInfo) {
                                    showTrackInfo(track, trackInfo);
                                }

                                // On failure, the returned HTML is kept only for the two listed
                                // error codes, and the dialog is closed through uiHandler.
                                @Override
                                public final void onError(String html, int errorCode) {
                                    // Only error codes -3 and -1 keep the returned HTML; other
                                    // codes are ignored. Every failure closes dialog 3 with a
                                    // toast.
                                    switch (errorCode) {
                                        case StreamInfoTask.ERROR_HTTP:
                                        case StreamInfoTask.ERROR_NO_STATUS:
                                            lastBadHtml = html;
                                    }
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                Toast.makeText(Radio192180.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            trackInfoTask = new StreamInfoTask(listener);
                            ((StreamInfoTask) trackInfoTask).execute(new String[] { track.uri });
                            return;
                        }
                        // TrackResult.empty() takes the branch in showTrackInfo that leaves the
                        // status section empty.
                        showTrackInfo(track, TrackResult.empty());
                        return;
                    }
                    trackInfoItem = track;
                    // Ends the fetch, closes dialog 3 and fills dialog 2 from the track title and
                    // description plus artist, album and year from the result. A null result gives
                    // empty strings, which hide those sections. The status text is always empty
                    // here.
                    TrackInfoListener listener2 = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = track.title;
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
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (track.isLocalAsset()) {
                        trackInfoTask = new AssetInfoTask(listener2);
                        try {
                            // The asset path is the playlist folder plus the track uri. With
                            // folder "music" and uri "a.mp3", the file opened is "music/a.mp3". A
                            // null or empty folder leaves the uri unchanged.
                            String url = track.uri, folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            ((AssetInfoTask) trackInfoTask).execute(
                                    new AssetFileDescriptor[] { getAssets().openFd(url) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio192180.this,
                                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    // Tracks that are neither streams nor local assets have their info read from
                    // the uri by RemoteInfoTask.
                    trackInfoTask = new RemoteInfoTask(listener2);
                    ((RemoteInfoTask) trackInfoTask).execute(new String[] { track.uri });
                    return;
                } else if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Radio192180.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Applies the mode to both the local and the service's playlist, which may differ. It stores
     * the mode name under PLAYLIST_MODE in the shared AudioActivity preferences with a synchronous
     * commit and shows the message only when it is non-empty, so menu calls that pass null stay
     * silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences state =
                getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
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
     * Sets the mode through the service's own method and on the local playlist. It stores the name
     * under REPEAT_MODE next to PLAYLIST_MODE and shows only a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences state =
                getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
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
     * One listener serves both buttons and tells them apart by the which argument. Closing without
     * a button goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button replaces play only when playing is true and the service is on our playlist;
     * otherwise play shows. Button views are looked up again when their fields are null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingOurPlaylist();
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
     * False without a cache service or with a null or empty uri; otherwise it checks the file at
     * the cache service's path for that uri.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml. With lastBadHtml null, every
     * non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Reuses one Toast and only swaps its text, so quick shuffle or repeat taps replace the
     * visible message rather than queueing several.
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
     * Stores the pending action and row, then asks for confirmation before opening the system
     * screen that grants this package permission to write settings. Request code 50 is the one
     * onActivityResult waits for. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettings(final int action, final int itemIndex) {
        permissionRequestCode = action;
        permissionRequestTrack = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    /**
     * After the settings screen closes, a granted permission continues into requestRingtoneAction
     * with the stored action and row, which then handles storage permission. Without the grant,
     * the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                        permissionRequestTrack != -1) {
                    requestRingtoneAction(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the service with the START action unless a bind is active or pending. It registers the
     * audio, ringtone and playlist manager receivers, each guarded by a null check so a second
     * onStart does not register twice, and then refreshes the control bar from whatever the
     * service reports.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cache syncing, unbinds, unregisters all three receivers and stops the time updates
     * and blinking. Clearing the view fields makes the next update look the views up and rewrite
     * the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean saving =
                    Radio192180_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // updateNowPlayingUi sets the title only while trackTitleView is null, so clearing it here
        // makes the next update rewrite the title.
        trackTitleView = null;
        // With seekBar null, progressRunnable uses only the time view, and the Stopped state looks
        // the seek bar up again.
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll offset is captured only while dialog 2 is showing. Otherwise the last stored
     * trackInfoScrollY is saved unchanged.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192180_activity_title);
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
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" argument.
        return Radio192180.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no background color was found, so the control bar keeps its own. The text color is
     * applied either way, and -1 there makes applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * With textColor -1, the control color comes from the toolbar theme's text color, and it stays
     * unchanged if that attribute does not resolve. controlColorAlt is the same theme's accent,
     * falling back to the control color. Play, pause and stop are tinted with SRC_IN, and the
     * title and time text take the same color.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int lightTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (lightTheme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, lightTheme));
            }
        } else {
            controlColor = textColor;
        }
        controlColorAlt = controlColor;
        int darkTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (darkTheme != 0) {
            controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, darkTheme),
                    controlColor);
        }
        ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
        if (playButtonIcon != null) {
            playButtonIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonIcon = (ImageView) findViewById(R.id.pause);
        if (pauseButtonIcon != null) {
            pauseButtonIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(controlColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(controlColor);
        }
        ImageView stopButtonIcon = (ImageView) findViewById(R.id.stop);
        if (stopButtonIcon != null) {
            stopButtonIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It scrolls to
     * the row savePlaybackPosition stored, 0 when none was saved. A pending start-on-load plays
     * track 0 when the service is preparing, or when it is paused on a different playlist, and the
     * request is then cleared.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(
                        new PlaylistAdapter(this,
                                this, this,
                                playlist, R.layout.audio_list_row_radio192180));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                int position = state.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (startPlayOnLoad && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.matches(servicePlaylist);
                if (audioService.isPreparing() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
                startPlayOnLoad = false;
            }
        }
    }

    /**
     * The text is kept in statusText even when the title view cannot be found, so it can be saved
     * and applied later.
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
     * Sets the current index and reads the item through the adapter, so a row that the adapter
     * cannot resolve, or a missing service, starts nothing. Otherwise the playlist goes to the
     * service and the play intent carries the row index. If the service is not bound, the same
     * intent binds it; if it is, the bar is refreshed now.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing the cached view makes updateNowPlayingUi write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Ignores every broadcast unless the service is playing our playlist. Preparing shows the
     * now-playing title, the pause button and 0:00. Stopped resets the seek bar and time and
     * blanks the title unless it already shows no_track. Playing refreshes the bar, and Paused
     * starts the blink. Position, now-playing text and error broadcasts update the seek bar, time
     * or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOurPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for any
                    // other value, including null.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                String noTrack = getString(R.string.no_track);
                                if (!statusText.equals(noTrack)) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    // Every state change redraws the rows, so row highlights follow the player.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track. A text that arrives while the
                    // service is stopped blanks the title instead, unless the title already reads
                    // no_track.
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        String noTrack = getString(R.string.no_track);
                        if (!statusText.equals(noTrack)) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is no older than maxAgeMillis.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.action.LOAD",
                null, this, Radio192180_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192180_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Returns the playlist's order, then the service's, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        // Checks the playlist first, then the service, and falls back to SEQUENTIAL when neither
        // exists.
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
     * Clears the fetch state at once and then, on the UI thread, closes dialog 3 and fills dialog
     * 2. The stream's song title goes under the track title after a blank line. Only a result
     * other than TrackResult.empty(), compared by reference, fills the status section; otherwise
     * it stays empty. Artist, album and year are always blank for streams.
     */
    private void showTrackInfo(final AudioItem track, final TrackResult trackResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newLine + newLine +
                                    trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // The status picks online or offline. The status lines then list
                        // listeners, peak, maximum and bitrate, one per line.
                        String OK = trackResult.status != 0
                                ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        // Builds the status section from five lines joined with the system line
                        // separator: online or offline, current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast =
                                OK + newLine +
                                getString(R.string.metadata_current_listeners,
                                        trackResult.currentListeners, trackResult.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        trackResult.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        trackResult.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Radio192180.this.isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Hands the reloaded playlist to the audio service, keeping the track the service
     * is currently on when the service was playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist yet,
        // the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's current instance, index and state
                // are already shared, and only the playback state is copied.
                if (!oldPlaylist.isSameObject(playlist)) {
                    // When the service plays an unrelated playlist, the method returns before
                    // handing anything over, so loading never interrupts another screen's
                    // playback.
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the old index while it still points at the service's current item.
                    // Otherwise it searches the new playlist for that item, then for its uri. For
                    // example, if the service's current track moved from row 2 to row 5 in the
                    // reloaded list, the uri search finds 5.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 ||
                            !AudioItem.sameTrack(oldPlaylist.getItem(oldIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldIndex = newPlaylist.indexOf(oldItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index that was not found stays -1 and leaves the new playlist's current
                    // index alone.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted; any other value
     * throws.
     */
    private String ringtoneTypeName(int type) {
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
     * Below Android M there is no runtime check, so writing settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as a phone, and only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires mounted external storage, a playlist and a valid row. Streams are refused with a
     * toast naming the sound type, and type 1, RingtoneManager.TYPE_RINGTONE, is refused on
     * devices that are not phones. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the type, and its answer arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int rowId, int type) {
        String mediaState = Environment.getExternalStorageState();
        if ("mounted".equals(mediaState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(rowId)) {
                    item = playlist.getItem(rowId);
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lowercases the screen type and appends "_event", giving "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to an expandable playlist, the manager's status decides the next step. EXPANDED
     * starts a new expansion, and SAVED reloads the file with a one-day age limit. Other statuses
     * leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio192180_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
     * starts, so the service finds it when it handles the action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.action.SAVE",
                null, this, Radio192180_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192180_playlist.json");
        Radio192180_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Uses Playlist.matches, so an equivalent playlist held by the service counts even when it is
     * a different object.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Registers an empty expander playlist with the path, source, order and repeat mode as the
     * manager's current playlist. It then sends the resource array ids so the manager can fill it
     * and save it afterwards, and shows refresh progress. The result arrives as PLAYLIST_EXPANDED
     * or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio192180_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192180/radio_playlist_687175_236164_192180";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192180_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192180_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192180_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192180_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192180_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192180_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Saves the first fully visible row for refreshTrackList, using 0 when no row is fully
     * visible, and adds the playlist's state name and current index when a playlist exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Expanding the refresh entry shows its progress view. Without a menu yet, the request waits
     * in progressWanted for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWanted = false;
        } else {
            // the menu is not built yet; show the progress once it is
            progressWanted = true;
        }
    }

    /**
     * Clears any waiting request as well, so a menu built later shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWanted = false;
    }

    /**
     * Works only while the service plays our playlist. It writes the title only when the cached
     * title view is null, and shows the position or 0:00. A playing service restarts the
     * one-second poll, and the buttons match its state.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps a single polling chain, because every call would
                    // otherwise start one more.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with repeat
     * OFF and the current order, sync it into the service and refresh the list. The loaded branch
     * also saves it and restarts the blink for a paused service. PLAYLIST_NOT_LOADED triggers an
     * expansion. ERROR hides the refresh progress only for ERROR_EXPANDING, and PLAYLIST_SAVED
     * needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean savePlaylist = false;
            String action = intent.getAction();
            // The savePlaylist flag is computed against the old local playlist before it is
            // replaced. It is true when the service has no playlist or an equivalent one, and it
            // decides whether the service is forced onto the new playlist below.
            if ("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().matches(playlist)) {
                            savePlaylist = true;
                        }
                    } else {
                        savePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The order is read before the playlist is replaced, so the old playlist's shuffle
                // setting carries over to the new one.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist serviceList = Radio192180_PlaylistManager.getCurrentPlaylist();
                // With no playlist in the manager, nothing is adopted, and the screen keeps its
                // current list.
                if (serviceList == null) {
                    return;
                }
                playlist = serviceList;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshTrackList();
                savePlaylist();
                if (savePlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
                updateNowPlayingUi();
                if (audioService != null && isPlayingOurPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file leads to a fresh expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().matches(playlist)) {
                            savePlaylist = true;
                        }
                    } else {
                        savePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist serviceList = Radio192180_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (savePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion is over, so the refresh progress is hidden whether or not a playlist
                // was adopted.
                hideRefreshAction();
            } else if ("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText =
                        intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // for any other string.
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
     * Reconciles cache entries with the playlist in the background and reports whether any row
     * changed. activity must be set before execute, since every step reads through it. The loop
     * over rows stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio192180 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean updateTrackList;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With the cache disabled, every downloaded flag in the playlist is cleared. With
                // it enabled, only flags whose cached file is missing are cleared.
                boolean cleanup =
                        CacheSettings.isCacheEnabled();
                boolean resume =
                        CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item counts only when the service plays an equivalent
                    // playlist; otherwise AudioItem.empty() is used for the comparison.
                    boolean isSamePlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count =
                            activity.playlist.size();
                    updateTrackList = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track =
                                activity.playlist.getItem(i);
                        if (track != null) {
                            String uri =
                                    track.uri;
                            boolean isCurrentMedia =
                                    track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item =
                                        activity.audioCacheService.getItem(uri);
                                if (item.downloaded && !(cleanup && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updateTrackList = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued entries resume downloading only when auto-download is on
                                // and the track is a downloadable non-stream. PLAYING or STREAMING
                                // marks on any other track are set back to STOPPED.
                                if (resume && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(track.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentMedia)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateTrackList = true;
                                }
                            }
                            // The current track takes its mark from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (isSamePlaylist &&
                                    isCurrentMedia) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateTrackList = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateTrackList = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateTrackList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded-flag pass runs, and play marks stay
                    // as they are.
                    int count = activity.playlist.size();
                    updateTrackList = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri2 =
                                    track.uri;
                            if (activity.audioCacheService.hasItem(uri2)
                                    && activity.audioCacheService.getItem(uri2).downloaded
                                    && !(cleanup && activity.cachedFileExists(uri2))) {
                                activity.audioCacheService.setDownloaded(uri2, false);
                                updateTrackList = true;
                            }
                        }
                    }
                }
            } else {
                updateTrackList = false;
            }
            return updateTrackList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only for an uncancelled run that changed something and only while
            // the list still exists.
            if (!isCancelled() && result.booleanValue() &&
                    activity.trackList != null) {
                RecyclerView.Adapter adapter =
                        activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Registered in onStart for the ringtone-set and error broadcasts; both actions are received
     * without any change to the screen.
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
}
