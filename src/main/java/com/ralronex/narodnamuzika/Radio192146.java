/*
 * Shows a radio station's track list and plays it through a bound AudioService, with a share
 * action, a track-info dialog and context-menu actions. The playlist is either built at once from
 * resource arrays or, when those need expanding, requested from Radio192146_PlaylistManager with
 * LOAD, EXPAND and SAVE intents. The manager's replies arrive as broadcasts in
 * PlaylistManagerReceiver, and each new playlist goes to the service through syncServicePlaylist
 * and to the list through refreshTrackList. onStart binds the service and registers three
 * receivers, and onStop saves an expandable playlist, unbinds and unregisters, so the screen
 * follows service broadcasts only while started. Buttons and menus send commands as intents built
 * from the service's own action strings. Setting a track as a system sound asks for the
 * write-settings and then the storage permission, carrying the choice across those screens in
 * pendingRequestCode and pendingItemIndex.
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

public class Radio192146 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Looked up lazily with findViewById and cached. When both buttons exist,
     * updatePlaybackButtons makes exactly one of play and pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A null value makes setTrackTitle look the view up again, and it also makes updateNowPlaying
     * copy the service's now-playing text into the title. playTrack and onStop clear it, so the
     * next updateNowPlaying rewrites the title.
     */
    private TextView trackTitleView;

    /**
     * Set in onCreate and then used directly by playTrack, onClick, onContextItemSelected and the
     * service receiver, so those paths depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist, null until it is built or loaded. onServiceConnected may swap in
     * the service's own instance when the two match, and the manager broadcasts swap in the loaded
     * or expanded one, so code must not keep an old reference to it.
     */
    private Playlist playlist;

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item. The spinner methods test it
     * and fall back to progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Content of the track-info dialog (id 2). showTrackInfo, TrackTagsCallback and
     * ItemInfoRunnable write it, and onPrepareDialog reads it. It is kept in the instance state so
     * the dialog can be filled again after recreation; trackInfoScrollY is the description's
     * scroll offset.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private String statusText;
    /**
     * True from the moment the info dialog's content is set until the dialog's OK button or a
     * cancel. Together with a pending lookup, it makes onCreate load the saved playlist with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;
    private int toolbarColor;

    /**
     * The item being looked up while progress dialog 3 is shown. onPrepareDialog reads it to start
     * the lookup, and the result paths clear it. onSaveInstanceState stores it under
     * "GettingTrackInfo", so a restored dialog can start the lookup again.
     */
    AudioItem itemForTrackInfo;
    /**
     * Set by StreamStatsCallback.onError for the no-status and HTTP errors. isNewHtml returns
     * false for a uri equal to it, and dialog 3 then shows the plain item info without querying
     * the stream. volatile so a write from another thread is seen by the reader.
     */
    volatile String lastBadHtml;
    /**
     * The lookup task currently running, if any. It is cancelled when progress dialog 3 is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onCreate loads the saved playlist, whether onStop saves it and whether onRestart reloads it.
     * It is restored from the instance state and computed again only on a fresh start.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected and refreshTrackList that finds the needed
     * objects ready plays track 0 and clears it. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it sees the flag, and the flag survives
     * recreation through the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable on a fresh
     * start and is restored from the instance state otherwise.
     */
    private boolean needRefreshAction;

    /**
     * Read again from the podcast preferences on every onStart.
     */
    private PlayerMode sourceMode = PlayerMode.STREAM;
    /**
     * bindRequested stops onStart from calling bindService a second time while a bind is still
     * pending. onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Takes the service instance from the binder, refreshes the display and settles which playlist
     * object the service and the activity share.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceReference.get() can return null, so every use of audioService below checks for
            // null first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // updateNowPlaying reads audioService, so it can only run after the field is set.
            updateNowPlaying();
            // A service already paused on this playlist gets the elapsed-time blinking back, since
            // onStop stopped the blinker.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            // Handoff rules: a service with no playlist, or an empty one, receives this activity's
            // playlist with auto-play off. If the service's playlist matches ours, the activity
            // adopts the service's instance, so both share one current index and state, and the
            // adapter is pointed at it. A service playing a different playlist is left on it.
            if ((playlist != null) && (audioService != null)) {
                Playlist temp = audioService.getPlaylist();
                if ((temp == null) || (temp.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(temp)) {
                    playlist = temp;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(temp);
                    }
                }
                // Pending auto-play starts track 0 once and is then cleared.
                if (autoPlayPending) {
                    int itemId = 0;
                    playTrack(itemId);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Set once AudioCacheService connects. While audioCacheService is null, the download and
     * delete actions in onContextItemSelected start the service with intents instead of calling
     * it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheListener cacheHelper;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Each connection opens this screen's own cache file, "Radio192146_cache.dat".
            audioCacheService.openFile("Radio192146_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /**
     * The cache check task, if one is running; onStop cancels it.
     */
    private CacheCheckTask cacheCheckTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Each tick flips currentTimeView between visible and invisible, which makes the elapsed time
     * blink. The blinker is started when playback pauses, and it is stopped, with the time forced
     * visible, on Preparing, Stopped and Playing.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * The visibility the next tick applies. It starts false, so the first tick hides the time.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted to it run on the
     * UI thread. showTrackInfo, StreamStatsCallback and the info fallbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display.
     */
    private int lastRotation = -1;
    /**
     * One-second polling loop for the elapsed time. It reads the service position, updates the
     * seek bar and the time text, and posts itself again only while the service reports playing,
     * so it ends on its own after a pause or stop. A position of -1 means none and shows "0:00".
     * It reposts on the seek bar when one exists, otherwise on the time view; updateNowPlaying and
     * onStop remove it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each receiver is non-null exactly while it is registered. onStart registers only a null one,
     * and onStop unregisters it and sets it to null, which keeps registering and unregistering
     * paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static boolean sEnabled = true;
    /**
     * The system-sound request waiting for a permission answer: the type (1 ringtone, 2
     * notification, 3 alarm) and the playlist index. -1 in both means nothing is pending. They
     * outlive the permission dialogs and the write-settings screen, and are reset once the request
     * is done, denied or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the one shown instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Control colors. applyThemeColor overwrites both from the theme or the toolbar swatch.
     */
    private int defaultColor = -536870913;
    private int themedColor = -536870913;
    /**
     * One checker shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate looks up the station for this activity. Both share actions fall back to
     * the station's name when there is no track text.
     */
    int stationId = -1;

    /**
     * These three flags are not changed anywhere in this class, so the context menu offers only
     * track info and share, and groups 1 to 3 in onContextItemSelected do nothing.
     * shareActionVisible keeps the share action in the toolbar.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides reachability for the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    private static String getEventName() {
        // Lower-cases the type name, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text for the given audio item from its
     * title, artist, album and year.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        // Leaves out empty parts, and leaves out the parentheses when artist, album and year are
        // all empty. For example, title "Song", artist "A", no album and year "1999" give "Song
        // (A, 1999)". A track without a title falls back to its uri, and a null item to "".
        String text;

        if (audioItem != null) {
            String trackTitle;
            String trackArtist;
            String trackAlbum;
            String trackYear;

            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;

            trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                trackArtist = audioItem.artist;
                trackAlbum = audioItem.album;
                trackYear = audioItem.year;

                hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                hasYear = (trackYear != null) && (trackYear.length() > 0);

                text = trackTitle;
                // Parentheses appear only when at least one of artist, album and year has text.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += trackArtist;

                        if (hasAlbum) {
                            text += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        text += trackAlbum;

                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text += trackYear;
                    }
                    text += ")";
                }
                // Only titled items get the uri appended, because the untitled branch already
                // shows the uri alone. For example, title "Song" and uri "u" give "Song u".
                if (audioItem.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                trackTitle = audioItem.uri;
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        // Even an empty text is placed into listening_to, so the result always carries that
        // string's wording.
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks for the storage permission if needed, then uses the given audio
     * item as a particular type of sound (ringtone, alarm, notification).
     *
     * @param type        Request type: 1 ringtone, 2 notification sound,
     *                    3 alarm sound
     * @param clickedItem Index of the AudioItem that the user selected for
     *                    setting as a sound
     */
    private void saveWithStoragePermission(int type, int clickedItem) {
        // Stored first because the answer arrives later in onRequestPermissionsResult, which
        // receives only the request code. The type itself is used as that code, so the answer can
        // be matched back to the sound type.
        pendingRequestCode = type;
        pendingItemIndex = clickedItem;
        if (ContextCompat.checkSelfPermission(Radio192146.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission is missing and the system wants an explanation first. OK then
            // requests it; Cancel, any other button or dismissing the dialog drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio192146.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192146.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation is needed, so the permission is requested at once with the type
                // as request code.
                ActivityCompat.requestPermissions(Radio192146.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already held, so the type is mapped to its RingtoneManager
            // constant (3 becomes TYPE_ALARM) and the request finishes at once, clearing the
            // pending values.
            switch (type) {
                case 1:
                    setAsSystemSound(clickedItem, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSystemSound(clickedItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSystemSound(clickedItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to expand the playlist and starts the
     * refresh spinner.  The expanded playlist arrives as a broadcast.
     */
    private void expandPlaylist() {

        // Registers the expander describing this station's playlist as the manager's current
        // playlist before starting the service. The intent carries the resource ids of the file,
        // title, description and type arrays, and the JSON file the result is saved into. The
        // expanded playlist returns as PLAYLIST_EXPANDED, where PlaylistManagerReceiver adopts it
        // and stops the spinner.
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192146.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio192146_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192146/radio_playlist_687175_236164_192146";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Keeps the user's current shuffle order.
        expander.shuffleMode = getPlaylistOrder();
        // Repeat starts OFF; the receiver also sets OFF on every playlist it adopts.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192146_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192146_track_files);
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192146_track_titles);
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192146_track_descriptions);
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192146_track_types);
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192146_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Refresh the currently displayed list of tracks.  This is the list
     * adapter that is associated with the RecyclerView that will allow
     * selection, control, etc. of the individual tracks.
     */
    private void refreshTrackList() {

        // Creates the adapter the first time, with this activity as its click and context-menu
        // listener. Later calls only swap in the playlist, so the adapter and its listeners are
        // made once per view. Nothing happens before recyclerView exists.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio192146));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Returns to the row saved by savePlaybackPosition, or row 0 when nothing was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Pending auto-play starts track 0 only when the service is stopped, or is paused on a
            // different playlist; a service paused on this playlist stays paused. The flag is
            // cleared only when both the playlist and the service exist, so otherwise
            // onServiceConnected gets another chance.
            if (autoPlayPending) {
                if (playlist != null) {
                    if (audioService != null) {
                        int itemId = 0;
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped()) {
                            playTrack(itemId);
                        } else if (audioService.isPaused()) {
                            if (!isSamePlaylist) {
                                playTrack(itemId);
                            }
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * Get the current shuffle mode
     *
     * @return ShuffleMode enumerator
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        // Precedence: the activity's playlist, then the service's mode, then SEQUENTIAL. Because
        // order starts as null, the block always runs.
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
     * Remember the current position in the list so that we can return
     * to that location later.
     */
    private void savePlaybackPosition() {

        // Saves the first completely visible row, using 0 when none is fully visible (-1), under
        // "listIndex" in this activity's private preferences, which refreshTrackList reads back.
        // The playlist's state and current index are written too. commit writes synchronously
        // before returning.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.  The result
     * arrives as a broadcast.
     *
     * @param maxAge Maximum age to allow in the saved file
     */
    private void loadPlaylist(long maxAge) {

        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver expand the playlist instead.
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192146.PlaylistManager.action.LOAD",
                null,
                this,
                Radio192146_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192146_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Callback to display any received track information.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult result) {

        // The lookup state is cleared at once, on the calling thread, so a later state save no
        // longer restarts the lookup. The dialog work is posted to the main handler because this
        // method is also reached from StreamStatsCallback.
        trackInfoTask = null;
        itemForTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);
                    // TrackResult.empty() is compared by identity. That shared instance means "no
                    // stream data".
                    if (result != null && result != TrackResult.empty()) {
                        // A song title from the stream goes below the item title after a blank
                        // line: item "Station" and song "Artist - Song" give "Station", an empty
                        // line, then "Artist - Song".
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // The stream block: online when status is non-zero, otherwise offline,
                        // then current with unique listeners, peak, maximum and bitrate, one per
                        // line.
                        sb.append(result.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked on this path, so the dialog shows them
                    // only for tag lookups.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are filled before showDialog(2) because onPrepareDialog copies
                    // them into the dialog's views.
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. Dismissing
     * with back or an outside touch reaches cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the presentation of the play and pause buttons.  The pause
     * button is shown only while this activity's playlist is playing.
     *
     * @param actualState Actual playing state of the audio service
     */
    private void updatePlaybackButtons(boolean actualState) {

        // Pause is shown only while the service plays and is playing this activity's playlist.
        // When another playlist is playing, this screen shows play.
        boolean displayState = actualState && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for null and for the value last recorded in lastBadHtml. The false result
     * makes dialog 3 show the plain item info instead of querying the stream again.
     */
    private boolean isNewHtml(String html) {

        boolean result = (html != null) && !html.equals(lastBadHtml);

        return result;
    }

    private boolean cachedFileExists(String cacheId) {
        // False without a bound cache service or without a cache id; otherwise it checks whether
        // the file exists at the path the cache service gives for the id.
        return audioCacheService != null
                && cacheId != null
                && cacheId.length() > 0
                && new File(audioCacheService.getPath(cacheId)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when it is part of the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist, and a service without a playlist
        // simply receives the new one. When the service's playlist is a different object from the
        // activity's, it must match the new playlist; otherwise the method returns and leaves the
        // service on its own playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isSameObject(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's old index is kept only if it still names the service's current
                    // item; otherwise that item is searched in the new playlist, first as an item
                    // and then by uri. For example, if old index 3 names a different track than
                    // the playing one and indexOf finds the playing item at 5, index 5 is used. If
                    // both searches give -1, the new playlist's index is left unchanged.
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    if ((currentTrack == -1)
                            || !AudioItem.sameTrack(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's playback state, so it reports the same
                // Playing, Paused or Stopped state as the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Player type 3 goes with every playlist this activity hands to the service.
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {

        // Null or empty messages show nothing.
        if ((message != null) && (message.length() > 0)) {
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
     * Request the WRITE_SETTINGS permission from the user. This is required
     * on newer OS versions for setting the default sound for the system.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        // Stores the pending request and then explains. OK opens the system write-settings screen
        // for this package with request code 50, which onActivityResult handles; Cancel or
        // dismissing drops the request.
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Set the given shuffle mode
     *
     * @param order ShuffleMode enumerator
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String toastMessage) {

        // Changes both this activity's playlist and whatever playlist the service currently holds,
        // without checking that they match. The mode is stored as "PLAYLIST_MODE" in the named
        // "com.ralronex.narodnamuzika.AudioActivity" preferences file rather than this activity's
        // private one. Menu callers pass null and so get no toast.
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist temp = null;
        if (audioService != null) {
            temp = audioService.getPlaylist();
        }
        if (temp != null) {
            temp.shuffleMode = order;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", order.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Set the repeat mode for the selection, and for the playlist.
     *
     * @param repeatMode RepeatMode enumerator
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // The service gets the mode through setRepeatMode, and the local playlist gets it
        // directly; it is stored as "REPEAT_MODE". Playlists adopted later in
        // PlaylistManagerReceiver start again at repeat OFF.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Determine whether the device has a phone radio.
     *
     * @return False only if the device reports no phone type
     */
    private boolean isCellularDevice() {
        // Without a TelephonyManager the device counts as cellular; only PHONE_TYPE_NONE gives
        // false. The ringtone entry and the ringtone request both depend on this.
        TelephonyManager tman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tman != null) {
            int phoneType = tman.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fetches the view lazily; a layout without a time view makes this a no-op.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * darkColor -1 asks for the toolbar theme's text color. If the toolbar_theme attribute does
     * not resolve, defaultColor keeps its earlier value. That color tints play, pause and stop and
     * colors the title and time; themedColor is derived from it with the theme's accent.
     */
    private void applyThemeColor(int darkColor) {
        if (darkColor == -1) {
            // -1 selects the color derived from the toolbar theme
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, themeId);
                defaultColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            defaultColor = darkColor;
        }
        themedColor = defaultColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, themeId);
            themedColor = ThemeUtils.getAccentColor(toolbarContext, defaultColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(defaultColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(defaultColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Use the SetRingtoneService to download and install the specified
     * AudioItem as a new system sound.
     *
     * @param itemIndex  The selected AudioItem from the playlist
     * @param targetType Type of sound: 1 ringtone, 2 notification, 4 alarm
     */
    private void setAsSystemSound(int itemIndex, int targetType) {

        // Checks run in order: mounted external storage, a playlist, a valid index and item, not a
        // live stream, and for ringtones a phone radio. Each failure shows a long toast naming the
        // sound type. On success SetRingtoneService receives the item, the playlist's folder and
        // the type, and it reports back through RINGTONE_SET or ERROR broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem temp = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    temp = playlist.getItem(itemIndex);
                }
                if (temp != null) {
                    if (temp.kind.isStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(targetType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Only ringtones need a phone radio; notification and alarm sounds are
                        // allowed on any device.
                        if (!isCellularDevice() && (targetType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", temp);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", targetType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(targetType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Plays the selected track.  Also connects the AudioService to the
     * currently-loaded playlist.
     *
     * @param itemId Selected item ID (index from playlist)
     */
    private void playTrack(int itemId) {

        // The index is set on the playlist first, so the service, given that same playlist, starts
        // at it. The item is fetched through the adapter, and with no item or no service reference
        // the call does nothing. The play intent carries the index as TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        AudioItem temp = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            temp = adapter.getItem(itemId);
        }
        if (temp != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, Radio192146.this,
                        audioService.getClass());
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", itemId);
                startService(intent);
                // Clearing the cached title view makes the following updateNowPlaying write the
                // service's now-playing text.
                trackTitleView = null;
                // With a service reference but no live binding, as after a disconnect, the play
                // intent is also used to bind again; otherwise the display is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * statusText survives recreation through the instance state. The service receiver compares it
     * with the no_track text.
     */
    private void setTrackTitle(String displayText) {
        statusText = displayText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(displayText);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other throws
     * IllegalArgumentException. Every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192146_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onTrackSelected(int selectedPosition) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (selectedPosition >= 0) {
            playTrack(selectedPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int selectedPosition) {

        // Each entry's group id names the action and its item id carries the playlist position,
        // which onContextItemSelected decodes. An invalid index adds no entries; a null item gets
        // a generic header and no info entry.
        if (playlist != null) {
            if (playlist.isValidIndex(selectedPosition)) {
                AudioItem audioItem = playlist.getItem(selectedPosition);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, selectedPosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a phone radio.
                if (ringtoneMenuEnabled && isCellularDevice()) {
                    menu.add(1, selectedPosition, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, selectedPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, selectedPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, selectedPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. Results for every code
        // are also passed to the superclass.
        if ((requestCode == 50)) {
            // User had a chance to grant the WRITE_SETTINGS permission, but did they?
            if (canWriteSettings()) {
                // Yes!  Let's handle the set ringtone request
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    saveWithStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // No.  Let's give up, since we can't do anything
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type chosen in saveWithStoragePermission. Only the first
        // result is checked because a single permission is requested. A denial does nothing
        // further, and the pending request is cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this activity's playlist to the service again and starts at its current
            // index, or 0 without a playlist. It does nothing while audioService is null.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, Radio192146.this,
                            audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whichever playlist it is playing.
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, Radio192146.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, Radio192146.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next move playback only when the service plays this playlist.
                // Otherwise they only move this playlist's selection and redraw the rows, without
                // starting anything.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, Radio192146.this,
                            audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, Radio192146.this,
                            audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist, or a null
                // mode, counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled;

        String temp;
        Intent intent;
        AudioItem audioItem;

        // The item id holds the playlist position (see onCreateTrackContextMenu). -1 means the item
        // did not come from that menu.
        int selectedPosition = item.getItemId();
        if (selectedPosition != -1) {
            // Groups 1 to 3 set a system sound. Without WRITE_SETTINGS the user is first sent to
            // grant it, and onActivityResult then carries on with the storage step. Every group
            // matched by the switch reports the item handled, even when its flag or checks made it
            // do nothing.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(1, selectedPosition);
                        } else {
                            requestWriteSettingsPermission(1, selectedPosition);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(2, selectedPosition);
                        } else {
                            requestWriteSettingsPermission(2, selectedPosition);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(3, selectedPosition);
                        } else {
                            requestWriteSettingsPermission(3, selectedPosition);
                        }
                    }
                    break;

                case 4:
                    // Shares the selected item's text through ACTION_SEND, falling back to the
                    // station name when that text is empty.
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(selectedPosition);
                            if (audioItem != null) {
                                temp = getNowPlayingText(audioItem);
                                if (temp.length() == 0) {
                                    temp = getString(R.string.listening_to, StationInfo.getName(this, stationId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, temp);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and shows progress dialog 3; onPrepareDialog starts the actual
                // lookup.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedPosition);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            itemForTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Group 11 downloads and then plays, and group 12 downloads only. Both skip
                // streams and items that are not downloadable. With a bound cache service the
                // request goes straight to it; otherwise AudioCacheService is started with a
                // DOWNLOAD intent carrying the uri and the autoplay flag.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedPosition);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.kind.isStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(audioItem.uri, false, true);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedPosition);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.kind.isStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(audioItem.uri, false, false);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service and does nothing without one.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            audioItem = playlist.getItem(selectedPosition);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the selected track.
                case 14:
                    playTrack(selectedPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(selectedPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause (16) and stop (17) act only when the selected row is the current track of
                // the playlist the service is playing.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrent(selectedPosition)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(
                                        audioService.getPauseAction(),
                                        null, Radio192146.this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrent(selectedPosition)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(
                                        audioService.getStopAction(),
                                        null, Radio192146.this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // For the current track of the playing playlist, playback is reset and its cached
                // progress set to 0. Any other track only has its cached progress zeroed, which
                // needs a bound cache service. The rows are redrawn when either happened.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean needRefresh;
                            if (playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrent(selectedPosition)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(selectedPosition), 0);
                                }
                                needRefresh = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selectedPosition), 0);
                                needRefresh = true;
                            } else {
                                needRefresh = false;
                            }
                            if (needRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Deletes the cached file, through the bound service or with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass, and its answer is returned as is.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Builds the controls and list, restores saved state, then obtains the playlist: for an
        // expandable playlist through the manager, asynchronously, and otherwise by building it
        // here. The display follows once the service connects in onStart.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192146_activity_title);

        // The controls stub is replaced by the radio controls layout. NO_ID makes the inflated
        // view keep the id from its own layout; a failed inflate hides the stub.
        ViewStub stubMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubMusicControls != null) {
            stubMusicControls.setLayoutResource(R.layout.radio_controls);
            stubMusicControls.setInflatedId(View.NO_ID);
            View inflated = stubMusicControls.inflate();
            if (inflated == null) {
                stubMusicControls.setVisibility(View.GONE);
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

        // The list view must exist in the layout, since later code uses it directly; its own size
        // does not depend on its content.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            // search for the station for this activity
            stationId = StationInfo.getIndex(this);
        }

        boolean hasTrackInfo = false;

        // Reads what onSaveInstanceState wrote, so the keys, including "LastBad7Html", must match
        // there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            itemForTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress at save time counts as track info for the load
            // decision below.
            if (itemForTrackInfo != null) {
                hasTrackInfo = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        // A load or expansion already running is not started again; its result reaches
        // PlaylistManagerReceiver once onStart registers it. Only a fresh start computes
        // expandability here, and the spinner comes back only for an expansion.
        if (Radio192146_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio192146_track_types,
                        R.array.Radio192146_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192146_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio192146_track_types,
                    R.array.Radio192146_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age 0 while the info dialog is shown or a lookup was pending, otherwise
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                long maxAge = (showingTrackInfo || hasTrackInfo) ? 0 : (1000 * 60 * 60 * 24);
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the resource arrays and shown at
                // once, without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192146/radio_playlist_687175_236164_192146";
                expander = expander.withResources(this, R.array.Radio192146_track_files,
                        R.array.Radio192146_track_titles,
                        R.array.Radio192146_track_descriptions,
                        R.array.Radio192146_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }

        // The volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            // Stores the current display rotation.
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 selects the theme-derived color until the toolbar swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        // Managed dialogs are created once per id and reused by showDialog until removeDialog
        // discards them.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset. Both OK and cancel end showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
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

            case 3: {
                // Shown while a lookup runs. Cancelling it aborts the task, clears the item and
                // removes the dialog, so the next lookup builds a fresh one; all of this happens
                // only when a task is set.
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            itemForTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown in the toolbar, with its icon, whenever shareActionVisible
        // holds.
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

        // The refresh item stays only when it is needed, and a spinner requested before the menu
        // existed starts now. Otherwise the item is removed and refreshMenuItem is cleared, so the
        // spinner methods skip it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops the lookup item and service references; the binding
        // itself was already released in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        itemForTrackInfo = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intent;
        int itemId = item.getItemId();
        switch (itemId) {
            // Stop is reported handled even when no service is known.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null, Radio192146.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share text: with a track loaded in the service, whichever playlist it comes from,
            // its now-playing text (unless it is the no_track text), plus the item's uri when that
            // is shown. Otherwise the text of this playlist's current item is used, and finally
            // the station name. For example, service text "Song" becomes listening_to with "Song".
            case R.id.share:
                Intent shareIntent = null;
                {
                    String temp = "";
                    if ((audioService != null) && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if ((trackTitle != null) && (trackTitle.length() > 0)
                                && (!trackTitle.equals(getString(R.string.no_track)))) {
                            temp = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem item1 = audioService.getCurrentItem();
                        if (item1 != null) {
                            if (item1.showsUri()) {
                                if (temp.length() > 0) {
                                    temp += " ";
                                }
                                temp += item1.uri;
                            }
                        }
                    } else if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            temp = getNowPlayingText(currentItem);
                        }
                    }
                    if (temp.length() == 0) {
                        temp = getString(R.string.listening_to, StationInfo.getName(this, stationId));
                    }
                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, temp);
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                handled = true;
                break;

            // The scroll position is saved first, so refreshTrackList can return to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                // Shuffle is now on
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                // Shuffle is now off
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items need a playlist; without one, the superclass gets the item.
            case R.id.repeat_mode_off:
                // Repeat is now off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat is now single track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Repeat is now all tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // The list position is saved on every pause.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled here on every show. Artist, album, year, stream status and
        // description each appear, with their heading and divider, only when their text is
        // non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The restore of the scroll offset is posted to the scroll view, so it
                        // runs after the view is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { // Post in the parent's message queue
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a lookup each time it is shown. After recreation, the restored
            // managed dialog passes through here again, and the item restored from
            // "GettingTrackInfo" starts the lookup anew.
            AudioItem item = itemForTrackInfo;
            if (item != null) {
                // Streams are queried for their status unless the uri equals the last failing
                // value, which shows the plain info through showTrackInfo.
                if (item.kind.isStream()) {
                    if (isNewHtml(item.uri)) {
                        itemForTrackInfo = item;
                        StreamStatsCallback callback =
                                new StreamStatsCallback(this, item);
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        trackInfoTask = infoTask;
                        String[] params = new String[]{item.uri};
                        infoTask.execute(params);
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // Files have their tags read, either from a bundled asset or from the remote
                    // uri.
                    itemForTrackInfo = item;
                    TrackTagsCallback callback =
                            new TrackTagsCallback(this, item);
                    if (item.isLocalAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        trackInfoTask = infoTask;
                        try {
                            String filename = item.uri;
                            // Asset paths are placed under the playlist folder: folder "music" and
                            // uri "a.mp3" open "music/a.mp3"; a null or empty folder leaves the
                            // uri alone.
                            String folder = (playlist != null ? playlist.folder : null);
                            if ((folder != null) && !("".equals(folder))) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            AssetFileDescriptor[] params = new AssetFileDescriptor[]{afd};
                            infoTask.execute(params);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            itemForTrackInfo = null;
                            if (handler != null) {
                                handler.post(new ItemInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                        trackInfoTask = infoTask;
                        String[] params = new String[]{item.uri};
                        infoTask.execute(params);
                    }
                }
            } else {
                // With no item to look up, the failure toast closes the progress dialog.
                if (handler != null) {
                    handler.post(new TrackInfoFailedToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = false;

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status starts a new
        // expansion, SAVED loads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Radio192146_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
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
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // The lookup item is stored only while a lookup is pending.
        if (itemForTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", itemForTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown. Otherwise
        // the key is absent and onCreate uses 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The default play mode is read again on every start.
        sourceMode = PodcastPreferences.getDefaultPlayMode(this);

        // The service is bound, not started. The START action and player type 3 travel in the bind
        // intent, and BIND_AUTO_CREATE creates the service if needed; bindRequested keeps a second
        // onStart from binding twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent svcIntent = new Intent(
                    "com.ralronex.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);
            svcIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts are received only from here until onStop, and only with
        // CATEGORY_DEFAULT matching.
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
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service connects this does nothing, and onServiceConnected then refreshes the
        // display.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is already saving or
        // expanding; an expansion saves its result itself.
        if (playlistExpandable) {
            if (!Radio192146_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // Unbinds only when bound; the audioService reference itself is kept.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // With the receivers gone, broadcasts sent while stopped are missed; onStart and
        // onServiceConnected bring the display up to date again.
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
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        // Dropping these views makes them be fetched again after a restart.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed even if an expansion is still running; its result broadcast is
        // not received while stopped.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int darkColor) {
        // -1 means no toolbar color, so the controls keep their background; any other value
        // becomes their background. The dark color, possibly -1, then sets the control tint.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(darkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen's layout, used for the content view.
        setContentView(R.layout.audio_main);
    }

    /** Checks the cache state of every playlist item in the background. */
    final class CacheCheckTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads, on a background thread. It must
         * be set before the task runs.
         */
        Radio192146 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {

            // For every playlist item known to the cache, a downloaded flag is cleared when
            // caching is off or the file is gone. Queued items are downloaded when auto-download
            // is on and they are downloadable non-streams. PLAYING or STREAMING states are set to
            // STOPPED unless the item is the one the service plays from this playlist, and the
            // current item then takes its state from the service. The result tells whether
            // anything changed, and cancellation is checked before each item.
            boolean needsSave = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty();
                    // isPlaying is only used together with isSamePlaylist below.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    String cacheId;
                    AudioItem item;
                    boolean isPlaying;
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            cacheId = item.uri;
                            isPlaying = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(cacheId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheId);
                                // The downloaded flag must agree with the disk: a flag set for a
                                // file that has been deleted, or while caching is disabled, is
                                // cleared.
                                if (cacheItem.downloaded
                                        && !(cacheEnabled && activity.cachedFileExists(cacheId))) {
                                    activity.audioCacheService.setDownloaded(cacheId, false);
                                    needsSave = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.kind.isStream()) {
                                            activity.audioCacheService.requestDownload(item.uri, false, false);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isSamePlaylist || !isPlaying) {
                                        activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.STOPPED);
                                        needsSave = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service changes
                            // nothing here.
                            if (isSamePlaylist) {
                                if (isPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.PLAYING);
                                        }
                                        needsSave = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.PAUSED);
                                        needsSave = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheId = item.uri;
                            if (activity.audioCacheService.hasItem(cacheId)
                                    && activity.audioCacheService.getItem(cacheId).downloaded
                                    && !(cacheEnabled && activity.cachedFileExists(cacheId))) {
                                activity.audioCacheService.setDownloaded(cacheId, false);
                                needsSave = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    boolean temp = activity.audioCacheService != null;
                }
            }

            return (needsSave) ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Object result) {

            // The rows are redrawn only if something changed and the task was not cancelled.
            boolean needsSave = false;
            Boolean resultObj = (Boolean) result;
            if (resultObj != null) {
                needsSave = resultObj;
            }

            if (!isCancelled()) {
                if (needsSave) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /** Receives intents from AudioCacheService. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Receives intents from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the title, time, buttons and rows from the service's broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored, and this test also requires
            // a service reference.
            if (isPlayingPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the service's text, shows pause, stops the blinking and
                        // resets the progress to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlaybackButtons(true);
                            if (titleBlinker != null) {
                                if (currentTimeView != null) {
                                    titleBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the progress, shows play and stops the blinking. The
                        // title is blanked unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlaybackButtons(false);
                            if (titleBlinker != null) {
                                if (currentTimeView != null) {
                                    titleBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing goes through updateNowPlaying, which restarts the one-second
                        // time loop.
                        case Playing:
                            updateNowPlaying();
                            updatePlaybackButtons(true);
                            if (titleBlinker != null) {
                                if (currentTimeView != null) {
                                    titleBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused shows play and makes the elapsed time blink.
                        case Paused:
                            updatePlaybackButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so each row shows the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing position extra counts as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes the no_track text. Non-empty text is blanked
                    // while the service is stopped and the title shows something other than
                    // no_track: for example, after stopping on "Song", a new text gives "".
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                        if ((audioService != null)
                                && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null message leaves the title as it
                    // is.
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /** Receives intents from SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Receives intents from PlaylistManager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Adopts playlists the manager loaded or expanded, and falls back from a failed load
            // to an expansion.
            boolean isSamePlaylist = false;

            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true for a service without a playlist
                // or one whose playlist matches the previous one.
                isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                // Adopted playlists start with repeat OFF and keep the current shuffle order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist temp = Radio192146_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The playlist is synced to the service, shown, and saved back through the
                    // manager. When it matched, the service receives the adopted playlist even if
                    // syncServicePlaylist returned early.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The display is refreshed, and a service paused on this playlist gets the
                    // blinking back.
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a load, but without saving, since the expansion saved its
                // result; the spinner stops even when no playlist came back.
                isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist temp = Radio192146_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws for an unknown name; only
                // an expansion error stops the spinner.
                String stat = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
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

    private boolean isPlayingPlaylist() {

        boolean result = false;
        // Gate for the service broadcasts and for previous and next: true only with both a service
        // and a playlist whose playlists match.
        if ((audioService != null) && (playlist != null)) {
            AudioService svc = audioService;
            Playlist temp = svc.getPlaylist();
            result = playlist.matches(temp);
        }
        return result;
    }

    private boolean canWriteSettings() {

        boolean result = true;

        // Below API 23 (M) there is no runtime check; from M on, the user must allow it in system
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void startRefreshSpinner() {
        // Expanding the refresh item's action view shows the spinner. Without the item yet, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        // The flag is cleared whether or not the item exists, so a remembered request is dropped
        // too.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updateNowPlaying() {
        // Acts only when the service plays this playlist. The title is taken from the service only
        // while the cached title view is null. The time shows the position, or "0:00" for -1 or no
        // track. The time loop is removed before it is posted, so only one chain runs.
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    String text;
                    if (trackTitleView == null) {
                        text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        text = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(text);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlaybackButtons(audioService.isPlaying());
            }
        }
    }

    /** Requests that the Playlist Manager save the playlist. */
    private void savePlaylist() {

        // The playlist is handed to the manager before the service starts; the PLAYLIST_SAVED
        // reply needs no handling.
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192146.PlaylistManager.action.SAVE",
                null,
                this,
                Radio192146_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192146_playlist.json");
        Radio192146_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Passes a live stream's status to showTrackInfo. Only result types -1 and -3 keep the error
     * text; any failure closes the progress dialog with a toast.
     */
    static final class StreamStatsCallback implements StreamInfoTask.ResultListener {

        /**
         * The activity to report to and the item being looked up.
         */
        final Radio192146 owner;
        final AudioItem audioItem;

        StreamStatsCallback(Radio192146 radio192146, AudioItem audioitem) {
            owner = radio192146;
            audioItem = audioitem;
        }

        @Override
        public final void onResult(TrackResult result) {
            // showTrackInfo posts its work to the owner's handler, so this may run on any thread.
            owner.showTrackInfo(audioItem, result);
        }

        @Override
        public final void onError(String error, int resultType) {
            // Only these two error types are recorded in lastBadHtml; every error, of any type,
            // ends with the failure toast.
            switch (resultType) {
                case StreamInfoTask.ERROR_NO_STATUS:
                case StreamInfoTask.ERROR_HTTP:
                    owner.lastBadHtml = error;
                    break;
            }
            if (owner.handler != null) {
                owner.handler.post(new TrackInfoFailedToast(owner));
            }
        }
    }

    /** Shows the tags of a file or bundled asset in the info dialog. */
    static final class TrackTagsCallback implements TrackInfoListener {

        /**
         * The activity to report to and the item whose tags were read.
         */
        final Radio192146 owner;
        final AudioItem audioItem;

        TrackTagsCallback(Radio192146 radio192146, AudioItem audioitem) {
            owner = radio192146;
            audioItem = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            owner.removeDialog(3);
            // The lookup is over, so saved state no longer tries to resume it.
            owner.trackInfoTask = null;
            // The title comes from the item, and only artist, album and year come from the tags.
            owner.trackInfoTitle = audioItem.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                // Empty strings rather than null, so nothing from the previous track stays in the
                // dialog.
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = audioItem.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            // The item is cleared before showing, so a state save no longer restarts the lookup.
            owner.itemForTrackInfo = null;
            owner.showDialog(2);
        }
    }

    /**
     * Fallback used when a bundled asset cannot be opened: it closes the progress dialog, clears
     * the lookup state and shows only the item's title and description.
     */
    static final class ItemInfoRunnable implements Runnable {

        final Radio192146 owner;
        final AudioItem audioItem;

        ItemInfoRunnable(Radio192146 radio192146, AudioItem audioitem) {
            owner = radio192146;
            audioItem = audioitem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.itemForTrackInfo = null;
            owner.trackInfoTitle = audioItem.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = audioItem.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /** Closes the progress dialog and tells that the track info could not be had. */
    static final class TrackInfoFailedToast implements Runnable {

        /**
         * The activity whose progress dialog is closed and which shows the toast.
         */
        final Radio192146 owner;

        TrackInfoFailedToast(Radio192146 radio192146) {
            owner = radio192146;
        }

        @Override
        public final void run() {
            // removeDialog discards the progress dialog, so the next lookup builds a fresh one.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
