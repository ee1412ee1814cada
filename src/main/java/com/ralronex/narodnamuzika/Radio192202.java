/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService, while cache actions go to AudioCacheService directly or by intent. When the
 * playlist resources need expansion, Radio192202_PlaylistManager loads, expands and saves the list
 * in the background and returns it through a static handoff plus broadcasts to
 * PlaylistManagerReceiver; otherwise onCreate builds the list from resource arrays at once.
 * Service broadcasts feed AudioServiceReceiver, which updates title, time, seek bar, play/pause
 * buttons and the paused-state blinking. Track info runs as a chain: a context menu pick stores
 * infoItem and shows progress dialog 3, onPrepareDialog starts a fetch task, and its result fills
 * the trackInfo fields and shows dialog 2. onStart binds the service and registers the receivers;
 * onStop saves the playlist, unbinds, unregisters and halts the time updates.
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

import com.ralronex.narodnamuzika.AudioService.PlaybackState;
import com.ralronex.narodnamuzika.CacheItem.CacheState;
import com.ralronex.narodnamuzika.Playlist.PlaylistSource;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's listener for track
 * taps and context menus. Context menu entries carry the track position as item id and an action
 * code as group id, and onContextItemSelected decodes both.
 */
public class Radio192202 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog. It is saved only while the dialog is showing,
     * reset to 0 for each new result, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by fillTrackInfo or by the non-stream
     * TrackInfoListener. They are saved across recreation, and onPrepareDialog hides any section
     * whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is cleared when a
     * result arrives or the fetch is cancelled. A non-null value restored in onCreate counts as
     * pending track info.
     */
    AudioItem infoItem;

    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * Written from the StreamInfoTask error callback for codes ERROR_HTTP and ERROR_NO_STATUS.
     * Being volatile, the write becomes visible to other threads. It is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 should be on screen; the OK button and cancel both clear it. In
     * onCreate, this flag or a restored infoItem changes the maximum playlist age requested.
     */
    boolean showingTrackInfo;
    /**
     * True when the track resource arrays describe a playlist that must be expanded by the manager
     * service. It decides whether onCreate loads through the service, whether onStop saves, and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean retaining;
    /**
     * onCreate always resets this to false. When it is set, whichever of onServiceConnected or
     * updateAdapter runs first with a playlist and a service starts track 0, then clears it.
     */
    private boolean autoPlayPending;
    private CacheSyncTask cacheSyncTask;
    /**
     * Records that the refresh progress should appear but the menu item did not exist yet.
     * onCreateOptionsMenu replays it, and it is saved with the instance state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It mirrors playlistExpandable on a fresh
     * start.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", re-applied in onCreate, and compared with the no_track string when playback
     * stops.
     */
    private String statusText;

    private static boolean firstRun = true;

    /**
     * Collapsing toolbar colour from the palette swatch, used as the music controls background.
     */
    private int toolbarColor;

    /**
     * textColor and accentColor start from a fixed default, and applyColors replaces both at the
     * end of onCreate and again when the swatch is ready.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Comes from the binder in onServiceConnected and is dropped in onDestroy. Every use checks it
     * for null because the service reference can be empty.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheServiceBound and cacheService are set by cacheConnection. While cacheService is null,
     * the download and delete actions start AudioCacheService with intents instead of calling it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * The receivers are created and registered in onStart only when null, then unregistered and
     * nulled in onStop. As a result, each start/stop cycle registers each one exactly once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, null before the menu is built or when the menu drops it.
     * showRefreshAction falls back to progressPending while it is null.
     */
    private MenuItem refreshItem;
    /**
     * This screen's playlist. After onServiceConnected or playlist loading it may be the very
     * object the service holds, so index and state changes are then shared.
     */
    private Playlist playlist;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays -1 until onCreate asks StationInfo for an index; the share actions use it to name the
     * station when there is no track text.
     */
    int stationId = -1;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm, as in the context menu groups) and
     * pendingIndex (track position) wait for a permission answer. -1 means nothing is waiting.
     * pendingType also serves as the storage permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already on
     * screen.
     */
    private Toast toast = null;

    /**
     * bindRequested stops onStart from binding a second time while a bind is still in flight.
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These capability flags gate which context menu entries are added and whether the matching
     * actions do anything. canShare and showShareAction start true, and the sound flags start
     * false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick applies to the time text; each tick then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, including those posted from info task callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * On connect, takes the service, refreshes the controls, resumes blinking for a paused track,
     * and reconciles which playlist object both sides use.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through its serviceReference field. get() can return null, so
            // later code checks audioService for null even when serviceBound is true.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();
            // onStop halted the blink timer, so a paused track on this playlist needs blinking
            // restarted after rebinding.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }
            // If the service holds a non-empty playlist that matches ours, that object is adopted
            // so both sides share one current index and state. If the service list is null or
            // empty, ours is handed over. If it holds a different non-empty list, that playback is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Only reached with a playlist and a live service, so track 0 can actually be
                // started here.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, loads the cache index file named for this activity; on disconnect, drops the
     * cache listener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.loadCache("Radio192202_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    // toggles the time text so that it blinks while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                // Applies the current flag, then inverts it, so consecutive ticks alternate. For
                // example, a false flag hides the text and becomes true, and the next tick shows
                // it again.
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position once a second. It reschedules itself only while the service reports
     * playing, so a pause or stop ends the loop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar the loop posts on the seek bar, otherwise on the time view.
                // onStop removes the callback from both.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /*
     * Activity superclass methods
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50: request for the permission to write system settings
        if (requestCode == 50) {
            // Back from the system write-settings screen, the permission is checked again. If it
            // was granted, a pending sound request continues to the storage permission step in
            // setSound; otherwise the request is dropped.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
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

        if (v == null)
            return;

        int id = v.getId();

        // Hands the service this playlist before the play intent, so the TRACK_INDEX extra (the
        // current index, or 0 without a playlist) refers to the right list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        Radio192202.this, audioService.getClass());
                playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));

                playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause) {
            // Pause and stop only send intents; the controls change when the service answers with
            // STATE_CHANGED broadcasts.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        Radio192202.this, audioService.getClass());

                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        Radio192202.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist, it moves to the previous track itself.
            // Otherwise only the local current index moves, and the rows are redrawn to show the
            // new selection.
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        Radio192202.this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null){
                // we can still navigate on the list if play is stopped
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        Radio192202.this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                // we can still navigate on the list if play is stopped
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffle(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffle(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or mode counts as OFF,
            // so the first tap selects ONE_TRACK.
            RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeat(
                            RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeat(
                            RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeat(
                            RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean success = false;

        // The item id is the track position given in onCreateTrackContextMenu, and the group id
        // selects the action. Id -1 goes straight to super.
        int position = menuItem.getItemId();
        if (position != -1) {

            switch (menuItem.getGroupId()) {
                case 1: // set ringtone
                    // Sound assignment needs two permissions in turn: write settings (checked
                    // here, asked by requestWriteSettings) and then external storage (handled
                    // inside setSound).
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    // The event counts as handled even when the capability flag is off, so no
                    // other handler receives it.
                    success = true;
                    break;

                case 2: // set notification sound
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    success = true;
                    break;

                case 3: // set alarm sound
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    success = true;
                    break;

                case 4: // share
                    if (canShare) {
                        Intent shareIntent = null;

                        // Shares the item text from formatNowPlaying as plain text through
                        // ACTION_SEND. A toast explains a missing playlist or item instead.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);

                            if (item != null) {
                                String txt = formatNowPlaying(item);
                                if (txt.length() == 0) {
                                    String stationName = StationInfo.getName(this, stationId);
                                    txt = getString(
                                            R.string.listening_to,
                                            stationName);
                                }
                                shareIntent = new Intent(
                                        Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent
                                        .putExtra(Intent.EXTRA_TEXT, txt);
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
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    success = true;
                    break;

                // Stores the item and opens progress dialog 3; the fetch itself starts in
                // onPrepareDialog for id 3.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            item.kind.isStream();
                            infoItem = item;
                            showDialog(3);
                        }

                    }
                    success = true;
                    break;

                // Only downloadable items that are not streams are cached. The third
                // requestDownload argument matches the AUTOPLAY extra of the intent path: true
                // here, so playback follows the download.
                case 11: // play from cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null && item.isDownloadable()) {
                            boolean isStream = item.kind.isStream();
                            if (!isStream) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(item.uri, false, true);
                                } else {
                                    Intent playIntent = new Intent(
                                            "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    playIntent.putExtra(
                                            "com.ralronex.narodnamuzika.extra.FROM_URI",
                                            item.uri);
                                    playIntent.putExtra(
                                            "com.ralronex.narodnamuzika.extra.AUTOPLAY", true);

                                    startService(playIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    success = true;
                    break;

                // Same as play from cache, but with autoplay false, so the file is only stored.
                case 12: // download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null && item.isDownloadable()) {
                            boolean isStream = item.kind.isStream();
                            if (!isStream) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(item.uri, false, false);
                                } else {
                                    Intent playIntent = new Intent(
                                            "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    playIntent.putExtra(
                                            "com.ralronex.narodnamuzika.extra.FROM_URI",
                                            item.uri);
                                    playIntent.putExtra(
                                            "com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                    startService(playIntent);
                                }
                            }
                        }
                    }
                    success = true;
                    break;

                // Cancelling needs the bound cache service; no intent fallback exists for this
                // action.
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            cacheService.cancelDownload(uri);
                        }
                    }
                    success = true;
                    break;

                // Play and select both go through playTrack, which also moves the local current
                // index.
                case 14: // play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    success = true;
                    break;

                case 15: // select
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    success = true;
                    break;

                // Pause and stop only act when the service is on this playlist and the position is
                // playable. Otherwise the entry would control a different list's playback.
                case 16: // pause
                    if (audioService != null) {
                        boolean isCurrent =
                                (playlist != null && playlist.matches(audioService.getPlaylist())
                                        && playlist.isPlayable(position));

                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null,
                                    Radio192202.this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    success = true;
                    break;

                case 17: // stop
                    if (audioService != null) {
                        boolean isCurrent =
                                (playlist != null && playlist.matches(audioService.getPlaylist())
                                        && playlist.isPlayable(position));

                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    Radio192202.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    success = true;
                    break;

                // For the track the service is on, playback is reset and its cached progress
                // zeroed. For any other track only the cached progress is zeroed, which needs the
                // cache service. The rows are redrawn only if one of these happened.
                case 18: // reset
                    if (audioService != null && playlist != null) {
                        boolean isCurrent =
                                (playlist.matches(audioService.getPlaylist())
                                        && playlist.isPlayable(position));

                        boolean found = false;
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayback();
                            if (cacheService != null) {
                                String uri = playlist.getUri(position);
                                cacheService.setProgress(uri, 0);
                            }
                            found = true;
                        } else if (cacheService != null) {
                            // just reset cache progress
                            String uri = playlist.getUri(position);
                            cacheService.setProgress(uri, 0);
                            found = true;
                        }

                        if (found) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    success = true;
                    break;

                // Deletes the cached copy of the item directly, or through a DELETE intent to
                // AudioCacheService when the service is not held.
                case 19: // delete file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent
                                        .putExtra(
                                                "com.ralronex.narodnamuzika.extra.FROM_URI",
                                                item.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    success = true;
                    break;

                // Unknown groups return super's answer directly rather than the local success
                // flag.
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            success = super.onContextItemSelected(menuItem);
        }
        return success;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192202_activity_title);

        // Inflates the radio controls into the stub. NO_ID as the inflated id keeps the root id
        // defined in the layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once and wired to onClick; setPlayPauseVisible looks them up again
        // if they are still null.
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


        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so item updates skip a full re-layout of the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationInfo.getIndex(this);
        }

        String trackTitle = null;

        boolean showTrackInfoPending = false;
        // Restores the dialog, title, refresh and expandability state written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // Track info counts as pending when an item was mid-fetch or the info dialog was open.
            showTrackInfoPending = (infoItem != null) ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, nothing is started again. Its broadcast
        // will deliver the list, and only a fresh start recomputes the flags. An expandable list
        // is loaded through the service, accepting a saved copy up to 86,400,000 ms old when no
        // track info is pending, and 0 otherwise.
        boolean isLoadingOrExpanding = Radio192202_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192202_track_types,
                    R.array.Radio192202_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;

                    long maxAge = 0L;
                    if (!showingTrackInfo && !showTrackInfoPending) {
                        // only if we have no pending tasks should we allow old data
                        maxAge = DateUtils.DAY_IN_MILLIS;
                    }

                    loadPlaylist(maxAge);
                } else {
                    // A non-expandable list is built synchronously from the four resource arrays,
                    // with repeat OFF and the current shuffle mode, and bound to the adapter at
                    // once.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.path = "Radio192202/radio_playlist_687175_236164_192202";
                    Playlist.PlaylistExpander resourceExpander = expander.withResources(
                            this,
                            R.array.Radio192202_track_files,
                            R.array.Radio192202_track_titles,
                            R.array.Radio192202_track_descriptions,
                            R.array.Radio192202_track_types);
                    resourceExpander.source = PlaylistSource.AUTOMATIC;
                    resourceExpander.shuffleMode = getShuffleMode();
                    resourceExpander.repeatMode = RepeatMode.OFF;
                    resourceExpander.className = getClass().getName();
                    playlist = resourceExpander.build();
                    updateAdapter();
                }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192202_track_types, R.array.Radio192202_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192202_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager winMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = winMgr.getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 asks applyColors to take the text colour from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            // Dialog 2 is inflated once and reused. Clearing showingTrackInfo on OK or cancel
            // keeps a later recreation from reopening it.
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            // Cancelling the progress dialog cancels the running fetch and discards the managed
            // dialog, so a later showDialog(3) builds a new one.
            case 3: // progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(
                                R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    infoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon, or removed when sharing is off.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list is expandable. A progress request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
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

        // Cancels an unfinished info fetch so its callback does not open dialogs on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        Intent intent;
        String txt;

        switch (item.getItemId()) {
            // Text comes first from the service's now-playing text, unless it equals no_track,
            // followed by the item URI when the item shows it. Without a service track the local
            // current item is used, and if the text is still empty the station name is used.
            // Example: text "Song" with a shown URI gives listening_to("Song") + " " + the URI.
            case R.id.share:
                txt = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        txt = getString(
                                R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null
                            && item2.showsUri()) {
                        if (txt.length() > 0) {
                            txt += " ";
                        }
                        txt += item2.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    txt = formatNowPlaying(playlist.getCurrentItem());
                }

                if (txt.length() == 0) {
                    String stationName = StationInfo.getName(this, stationId);
                    txt = getString(
                            R.string.listening_to,
                            stationName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, txt);

                startActivity(intent);
                success = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                success = true;
                break;

            // The scroll position is saved first, so updateAdapter can restore it once the
            // expanded list arrives.
            case R.id.refresh:
                savePosition();

                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio192202.this, audioService.getClass());
                    startService(stopIntent);
                }
                success = true;
                break;

            // The shuffle cases leave success false, so super.onOptionsItemSelected also receives
            // these items.
            case R.id.shuffle_mode_off:
                setShuffle(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffle(ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeat(RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeat(RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeat(RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
        }

        if (!success) {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each pause stores the first fully visible row and the playlist state in the activity
        // preferences.
        savePosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Sections are filled only while showingTrackInfo is set. Title falls back to
            // track_has_no_title, and each other section (artist, album, year, trackInfoShoutcast,
            // description) shows heading, line and text together or hides all three.
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(
                                    R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // scroll view cannot be scrolled until it is
                                // visible,
                                // so post a message to do it later
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0,
                                               trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {

            // Chooses the fetch by item kind. A missing item gets a toast. A stream runs
            // StreamInfoTask unless its URI equals lastBadHtml, in which case it shows an empty
            // result at once. A local asset runs AssetInfoTask on the opened file descriptor.
            // Anything else runs RemoteInfoTask on the URI.
            final AudioItem item = infoItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(
                                    Radio192202.this,
                                    R.string.no_current_track,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            } else if (item.kind.isStream()) {
                if (isDifferentFromLastBad(item.uri)) {
                    StreamInfoTask iTask = new StreamInfoTask(
                            new StreamInfoTask.ResultListener() {
                                public void onResult(TrackResult result) {
                                    showTrackInfo(item, result);
                                }

                                // Codes -3 and -1 store the page; every failure closes the
                                // progress dialog with a long toast.
                                public void onError(String html, int code) {
                                    switch (code) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                    }
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(Radio192202.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        });
                                    }
                                }
                            });

                    // Stored before execute so a cancel of the progress dialog can reach it.
                    infoTask = iTask;
                    iTask.execute(item.uri);
                } else {
                    showTrackInfo(item, TrackResult.empty());
                }
            } else {
                // Non-stream results fill the fields directly: artist, album and year come from
                // the tag info or become empty strings, and trackInfoShoutcast stays empty.
                TrackInfoListener listener = new TrackInfoListener() {
                    public void onTrackInfo(TrackInfo info) {
                        removeDialog(3);
                        infoTask = null;
                        infoItem = null;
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

                boolean isAsset = item.isLocalAsset();
                if (isAsset) {

                    AssetInfoTask aTask = new AssetInfoTask(listener);
                    infoTask = aTask;
                    try {
                        String path = item.uri;
                        // Assets inside a playlist folder are opened relative to it. For example,
                        // folder "music" and URI "a.mp3" open "music/a.mp3".
                        String folder = (playlist != null ? playlist.folder : null);
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + item.uri;
                        }
                        aTask.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        infoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(item, TrackResult.empty());
                                }
                            });
                        }
                    }
                } else {

                    RemoteInfoTask rTask = new RemoteInfoTask(listener);
                    infoTask = rTask;
                    rTask.execute(item.uri);
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the pendingType values passed by setSound, mapped to the
        // RingtoneManager types. The pending request is cleared after every answer, granted or
        // not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, the manager's saved status picks the reload after a restart.
        // EXPANDED expands again, and SAVED loads the stored file if it is at most a day old.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio192202_PlaylistManager.readStatus(this);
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // infoItem is written only when a fetch is running, so a missing key restores it as null.
        if (infoItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo",
                    infoItem);
        }
        outState.putString(
                "LastBad7Html",
                lastBadHtml);

        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        // The scroll offset is read and written only while the dialog is showing; otherwise
        // onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();

                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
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
                progressPending);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start, so a changed preference applies the next time the screen becomes
        // visible.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // only bind to AudioService when needed
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null,
                    Radio192202.this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track change and errors all
        // arrive in AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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

        // Manager results (loaded, not loaded, saved, expanded, error) arrive in
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start audioService is still null and this does nothing; onServiceConnected
        // calls it again once bound.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, so two writes to the
        // playlist file do not overlap.
        if (playlistExpandable && !Radio192202_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding here pairs with the bind in onStart; clearing bindRequested lets the next
        // start bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Dropping titleView makes the next updateControls re-read the title, because it sets the
        // title only while the view is null. Dropping seekBar sends the progress loop to its
        // time-view branch.
        if (titleView != null) {
            titleView = null;
        }
        if (seekBar != null) {
            seekBar = null;
        }
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int collapsingToolbarColor, int toolbarColor) {

        // -1 means no collapsing colour. The applyColors call below passes the toolbarColor
        // parameter, not the field assigned here.
        if (collapsingToolbarColor != -1) {
            this.toolbarColor = collapsingToolbarColor;

            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192202_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * TrackClickListener methods
     */

    @Override
    public void onTrackSelected(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the menu for a valid row. Track info is offered only for a real item, and the
        // ringtone entry also needs a phone radio. The position becomes each entry's item id for
        // onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }

            if (canSetRingtone
                    && hasTelephony()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }

        }
    }

    /*
     * Private methods
     */

    private String formatNowPlaying(AudioItem item) {
        // Produces listening_to applied to "title (artist, album, year)", leaving out empty parts
        // and parentheses when none exist, then appends the URI when the item shows it. Example:
        // title "Song", artist "A", year "1990" gives "Song (A, 1990)". Without a title the URI
        // alone is used, or an empty string.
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
                if (hasArtist || hasAlbum || hasYear) {
                    String s = text + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    text = s + ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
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
     * Records the request, then checks the storage permission. A refusal before may bring a
     * rationale dialog, and the request code is the type, so onRequestPermissionsResult knows
     * which sound to set. With the permission held, the type maps to a RingtoneManager type and
     * the pending request is cleared.
     */
    private void setSound(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192202.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAge. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.action.LOAD", null, this,
                Radio192202_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192202_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Callable from task callbacks. Posting to the handler keeps the dialog calls on the UI
     * thread: it closes the progress dialog, fills the fields and opens dialog 2 with the scroll
     * reset.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, then stores its name under
     * PLAYLIST_MODE. commit writes synchronously. A null message, as from the options menu, shows
     * no toast.
     */
    private void setShuffle(ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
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
     * Pushes the mode through the service and onto the local list, then stores it under
     * REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeat(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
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

    private void fillTrackInfo(AudioItem item, TrackResult result) {
        // Only a real result, compared by identity with TrackResult.empty(), adds metadata. A song
        // title is appended after a blank line, for example "Station" + two separators + "Track".
        // trackInfoShoutcast gets five lines: online or offline (nonzero status means online),
        // current and unique listeners, peak, maximum and bitrate.
        if (result != null && result != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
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
        // Stream info never carries tags, so artist, album and year are always cleared here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setPlayPauseVisible(boolean playing) {
        // Pause shows only when the service is playing this playlist; playback of another list
        // leaves the play button visible.
        boolean showPause = playing && isPlaylistPlaying();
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

    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Remembers the request and offers the system write-settings screen for this package.
     * Returning from it arrives in onActivityResult with request 50; declining or cancelling drops
     * the request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * When the service holds a different object that matches the new list, its place is carried
     * over. The service index is kept if it still points at the playing item; otherwise the
     * playing item is looked up in the new list by item, then by URI. Example: service index 4,
     * but the playing item now sits at 6 in the new list, gives 6. A non-matching service list
     * aborts the handover.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows and saved state reflect
                // what is actually playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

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
     * -1 takes the text colour from the toolbar theme; any other value is used directly. The
     * accent is derived from the same theme. The play, pause and stop icons are tinted with the
     * text colour, as are the title and time texts.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            textColor = color;
        }
        accentColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int index, int type) {
        // Setting a sound needs mounted external storage, a playlist and a valid index. Streams
        // are refused, and so is a ringtone on a device without telephony. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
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
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily, so calls made before the controls exist are ignored.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The local current index always moves. Playback starts only if the adapter has an item at the
     * index and the service is held; the service first receives this playlist, so TRACK_INDEX
     * refers to it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView lets updateControls load the new track's title.
            titleView = null;
            // When not yet bound, the same play intent is used to bind, so onServiceConnected
            // later refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title is still saved with the
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager an unexpanded list through its static setter, then requests expansion from
     * the four resource arrays with saving afterwards. The spinner stays until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192202_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192202/radio_playlist_687175_236164_192202";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192202_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192202_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192202_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192202_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192202_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192202_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter, and later calls swap its playlist. The saved scroll row
     * (default 0) is restored. A pending autoplay starts track 0 if the service is stopped, or
     * paused on a different list; the && binds tighter than ||.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio192202));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Preference order: the local playlist's mode, then the service's, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's playback state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when the service's playlist matches this one, whether or not audio is currently
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 the check always passes, so the write-settings step is skipped.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Without the item it sets
     * progressPending, which onCreateOptionsMenu replays.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Acts only when the service is on this playlist. The title is set only when titleView is
     * null. Removing the callback before posting keeps a single progress loop running.
     */
    private void updateControls() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the list from its static slot, so setPlaylist must come before the SAVE
     * intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.action.SAVE", null, this,
                Radio192202_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192202_playlist.json");
        Radio192202_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also restores the time text, which a tick may have left hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Private classes
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the service is on this playlist, so playback of another
         * list does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState constant name; valueOf throws for
                    // null or unknown text.
                    PlaybackState state = PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing resets the time to "0:00", shows pause and ends blinking
                        // before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisible(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            updateControls();
                            setPlayPauseVisible(true);
                            stopBlinking();
                            break;

                        case Paused:
                            setPlayPauseVisible(false);

                            // we stop or resume blinking in one place
                            startBlinking();
                            break;

                        // A stop resets seek bar and time and shows play. The title is blanked
                        // unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            setPlayPauseVisible(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows show per-track state, so every state change redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. While stopped, incoming text is blanked unless
                    // the title already reads no_track, matching the Stopped branch above.
                    String txt = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (txt == null || txt.length() == 0) {
                        txt = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            txt = "";
                        }
                    }
                    setTrackTitle(txt);
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // Service errors replace the track title.
                    String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records with the playlist in the background and returns whether any
     * record changed. With the service, it checks downloads, queues auto-downloads, resets stale
     * playing states and marks the current item. Without the service, it only checks downloads.
     * The isCancelled check on each item lets a cancel end the scan early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String uri;
            AudioItem current = null;
            boolean needsUpdate = false;

            if (playlist != null && cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean syncDownloads = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                    if (isPlaylistPlaying) {
                        current = audioService.getCurrentItem();
                    } else {
                        // With another list playing, current becomes AudioItem.empty(); rightItem
                        // is then only read together with isPlaylistPlaying, which is false.
                        current = AudioItem.empty();
                    }

                    int count = playlist.size();
                    for (int idx = 0; idx < count; idx ++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(idx);
                        if (item != null) {
                            uri = item.uri;
                            boolean rightItem = item.isSameAs(current);

                            if (cacheService.hasItem(uri)) {
                                CacheItem ci = cacheService.getItem(uri);
                                boolean downloaded = ci.downloaded;
                                if (downloaded) {
                                    // When caching is enabled, a download flag survives only if
                                    // the file exists at the cache path; when disabled, every
                                    // download flag is cleared.
                                    if (keepCached) {
                                        // make sure actual file is there
                                        boolean success = false;
                                        if (cacheService != null && uri != null && uri.length() > 0) {
                                            File f = new File(cacheService.getPath(uri));
                                            success = f.exists();
                                        }
                                        if (!success) {
                                            cacheService.setDownloaded(uri, false);
                                            needsUpdate = true;
                                        }
                                    } else {
                                        cacheService.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                }

                                CacheState state = ci.state;
                                // Queued items are re-requested when auto-download is on.
                                // Otherwise a PLAYING or STREAMING record for anything but the
                                // current item of this list is set to STOPPED.
                                if (syncDownloads && (state == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !rightItem)) {
                                    cacheService.setStatus(uri, CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaylistPlaying && rightItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    for (int idx = 0; idx < size; idx++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(idx);
                        if (item != null) {
                            uri = item.uri;

                            if (cacheService.hasItem(uri)) {
                                CacheItem ci = cacheService.getItem(uri);
                                boolean downloaded = ci.downloaded;
                                if (downloaded) {
                                    if (keepCached) {
                                        // make sure actual file is there
                                        boolean success = false;
                                        if (cacheService != null && uri != null && uri.length() > 0) {
                                            File f = new File(cacheService.getPath(uri));
                                            success = f.exists();
                                        }

                                        if (!success) {
                                            cacheService.setDownloaded(uri, false);
                                            needsUpdate = true;
                                        }
                                    } else {
                                        cacheService.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return needsUpdate;
        }

        @Override
        protected void onPostExecute(Boolean needsUpdate) {
            // Rows are redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled()) {
                if (needsUpdate && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies manager results. Loaded and expanded lists replace the local one, with repeat
         * OFF and the shuffle mode read from the old list before it is replaced. PLAYLIST_SAVED
         * matches no branch and is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist playlist;
            PlaylistStatus status;
            boolean wasPlaying = false;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            String action = intent.getAction();
            // wasPlaying is set when the service has no playlist or its list matches the old local
            // one; the new list is then given to the service.
            if ("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio192202.this.audioService != null) {
                    Playlist pList = Radio192202.this.audioService.getPlaylist();
                    if (pList == null || pList.matches(Radio192202.this.playlist)) {
                        wasPlaying = true;
                    }
                }
                repeatMode = RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                playlist = Radio192202_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Radio192202.this.playlist = playlist;
                    Radio192202.this.playlist.repeatMode = repeatMode;
                    Radio192202.this.playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(Radio192202.this.playlist);
                    Radio192202.this.updateAdapter();
                    // A freshly loaded list is saved again straight away.
                    savePlaylist();
                    if (wasPlaying) {
                        Radio192202.this.audioService.setPlaylist(Radio192202.this.playlist);
                        Radio192202.this.audioService.playerType = 3;
                    }
                    updateControls();
                    // Blinking is resumed for a paused track, since loading may have replaced the
                    // controls' state.
                    if (Radio192202.this.audioService != null && isPlaylistPlaying()) {
                        if (Radio192202.this.audioService.getState() == PlaybackState.Paused) {
                            // we stop or resume blinking in one place
                            startBlinking();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy exists, so the list is expanded from resources.
                refreshPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as for loaded lists but without saving, since the EXPAND request
                // already asked the manager to save. The refresh spinner is closed afterwards.
                if (Radio192202.this.audioService != null) {
                    Playlist pList = Radio192202.this.audioService.getPlaylist();
                    if (pList == null || pList.matches(Radio192202.this.playlist)) {
                        wasPlaying = true;
                    }
                }
                repeatMode = RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                playlist = Radio192202_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Radio192202.this.playlist = playlist;
                    Radio192202.this.playlist.repeatMode = repeatMode;
                    Radio192202.this.playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(Radio192202.this.playlist);
                    Radio192202.this.updateAdapter();
                    if (wasPlaying) {
                        Radio192202.this.audioService.setPlaylist(Radio192202.this.playlist);
                        Radio192202.this.audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status closes the spinner; other statuses are ignored.
                String statusStr = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    status = PlaylistStatus.valueOf(statusStr);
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
}
