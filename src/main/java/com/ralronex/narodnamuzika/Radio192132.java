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

import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles three kinds of user input: onClick serves the play, pause, stop, previous, next, shuffle
 * and repeat controls; onTrackSelected serves a tapped row; and onCreateTrackContextMenu builds
 * the long-press menu, whose choices come back through onContextItemSelected with the menu group
 * id naming the action and the item id carrying the row position.
 */
public class Radio192132 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Ids for the managed dialogs. Showing PROGRESS_DIALOG is what starts a track info lookup,
     * because onPrepareDialog launches the background task for pendingTrackItem; when the task
     * reports back, the progress dialog is removed and TRACK_INFO_DIALOG is shown from the
     * trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    private static boolean defaultState = true;
    /**
     * Shared helper behind isParentReachable; being static, one instance serves every instance of
     * this activity.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The view inflated for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    View trackInfoView;
    /**
     * Track info dialog contents. They are written by showTrackInfo or by the info listener in
     * onPrepareDialog, read when the dialog is prepared, and saved to and restored from the
     * instance state bundle, so an open dialog comes back with the same text after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before PROGRESS_DIALOG is shown, cleared when a
     * result or a failure arrives, and stored under GettingTrackInfo, so onCreate knows about a
     * lookup that was interrupted by recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Page text kept from a failed stream lookup by the onError callback. isNewHtml compares a
     * stream's uri against it, and a match makes onPrepareDialog show an empty result instead of
     * starting another lookup.
     */
    volatile String lastErrorHtml;
    /**
     * True while the track info dialog is open; the OK button and cancel both clear it, and
     * onCreate uses it to choose a zero maximum age when it reloads the playlist.
     */
    boolean showingTrackInfo;

    /**
     * Set when showRefreshItem runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh action once refreshMenuItem has been found; hideRefreshItem clears it.
     */
    private boolean startProgressWhenReady;

    private MenuItem refreshMenuItem;

    /**
     * Keys in this activity's private preferences. LIST_INDEX is read back by updateTrackList to
     * restore the scroll position; savePlaybackState writes all three.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack"; // scoped to playlist
    private static final String PLAYER_STATE = "playerState"; // scoped to playlist

    /**
     * PLAYLIST_ID is the path given to both PlaylistExpanders in this class, and
     * PLAYLIST_FILE_NAME is the file the playlist manager is told to load from, expand into and
     * save to.
     */
    private static final String PLAYLIST_ID = "Radio192132/radio_playlist_687175_236164_192132";
    private static final String PLAYLIST_FILE_NAME = "Radio192132_playlist.json";

    /**
     * Codes 1 to 3 name the ringtone type to set and serve both as pendingRequestCode values and
     * as runtime permission request codes; requestStorageAndSet and onRequestPermissionsResult map
     * them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Code 50 identifies
     * the return from the system write settings screen in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * The ringtone request waiting on a permission, with -1 meaning none. Both values are set
     * before any dialog or system screen is shown and reset to -1 when the request is denied,
     * cancelled or carried out, so an old row index cannot be applied to a later grant.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * True when the resource arrays describe a playlist that must be expanded. It chooses between
     * loading or expanding through the playlist manager and building the list directly, and it
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean playPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for an expandable
     * playlist and survives recreation through the instance state bundle.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * -1 until onCreate fills it from StationInfo.getIndex; it is passed to StationInfo.getName
     * for the fallback share text.
     */
    int accentTheme = -1;

    /**
     * Background colour for the control bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved and restored and compared with the no_track text in AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; a disconnect only clears
     * serviceBound, so this can still point at the old service afterwards.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Radio192132.CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private CacheListener cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Overwritten in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Tint colours for the controls; applyThemeColors replaces both from the theme or from the
     * toolbar swatch.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding marks a bind request in flight, so onStart does not bind twice; serviceBound
     * becomes true in onServiceConnected. onStop resets both only when the binding had completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These gate both the entries added in onCreateTrackContextMenu and the matching branches in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share item stays in the options menu as an always-shown action.
     */
    private boolean showShareAction = true;
    /**
     * Flipped by each blinker tick so the current time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no arguments uses the Looper of the thread that creates the activity;
     * it is used to post dialog work from task callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService. On connect it makes the activity and the service share one
     * Playlist object where the lists match, so the current index and modes set here and by the
     * service stay in step.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks below allow for get()
            // returning nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls before the playlist is adopted; updatePlaybackUi does nothing
            // unless the service is already playing a playlist that matches this one.
            updatePlaybackUi();

            // onStop stops the blinker, so a service that is still paused when the activity comes
            // back restarts the paused blinking here.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds a non-empty playlist that matches ours, the activity takes
                // the service's object and points the adapter at it; a non-matching one is left
                // untouched, so playback of a different list goes on. An empty or missing service
                // playlist is replaced with ours.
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

                // A deferred play request made before the binding completed starts the first track
                // now.
                if (playPending) {
                    playTrack(0);
                    playPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its value.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it loads this activity's cache file, and on
     * disconnect it drops the flag and cacheObserver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Radio192132_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the visibility of the current time text.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the text if blinkVisible is true, else hides it, then flips the
            // flag. Starting from false, the ticks go hidden, shown, hidden and so on; the stop
            // calls in AudioServiceReceiver set the view back to VISIBLE themselves.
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
     * Ticks the seek bar and time text once a second while the service plays. Each run posts
     * itself again after 1000 ms only if isPlaying() is still true, so the chain ends by itself at
     * pause or stop; updatePlaybackUi starts it and onStop removes pending runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the bar is then set to -1 and
                    // the text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next run is posted
                    // on that text view.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Save the index of the item that is at the top of the list view.
     **/
    private void savePlaybackState() {
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully on
        // screen, for example with an empty list, and the saved index then falls back to 0.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or before a refresh starts expanding the list.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gets the ringtone type name for use in toasts and notifications. Translatable.
     *
     * @param ringtoneType the type as produced by SetRingtoneService
     * @return the name of that ringtone type
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps RingtoneManager type constants to translated names; any other value throws
        // IllegalArgumentException, and the callers in this class pass only the three constants.
        String typeName;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Returns the analytics event name for this activity.
     */
    private static String getAnalyticsEventName() {
        // Lower-cases the activity type, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Launch the PlaylistManager service to expand the playlist.
     */
    private void expandPlaylist() {
        // Asks the playlist manager to expand the playlist from the resource arrays. A
        // PlaylistExpander with this activity's path, the current shuffle mode and repeat off
        // builds a playlist that is put into the manager's static slot before the service starts,
        // and the intent carries the resource ids, the file name and a request to save after
        // expanding. The refresh action spins until an EXPANDED or ERROR_EXPANDING reply.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192132_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192132_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192132_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192132_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                            R.array.Radio192132_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192132_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting a copy no older than
     * maxAgeMillis; onCreate passes one day or 0 and onRestart one day. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls through to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.action.LOAD",
                null, this, Radio192132_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track info dialog for the given item, including the stream metadata if any.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Clearing the task and pending item first means a later save of instance state does not
        // store an item whose lookup has finished, and a cancel of the progress dialog finds no
        // task. The dialog work is posted to handler, so it runs on the handler's thread whichever
        // thread delivered the result.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    // No result, or the TrackResult.empty() object itself, gives the plain item
                    // title and no stream section.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // With a song title the dialog title stacks the item title, a blank line
                        // and the song, for example Station, an empty line, then Artist - Song; an
                        // empty song title leaves just the item title.
                        String newLine = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section is five lines: online or offline from a non-zero or
                        // zero status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each formatted by a string resource.
                        trackInfoShoutcast = (
                                    (result.status != 0 ? getString(R.string.metadata_status_online) :
                                            getString(R.string.metadata_status_offline)))
                                + newLine +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // A stream lookup supplies no artist, album or year, so those fields are
                    // emptied and onPrepareDialog hides their sections; the scroll offset starts
                    // at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The fields must be set before showDialog, because onPrepareDialog reads them
                    // to fill the dialog.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode for the current playlist
     *
     * @param mode     the shuffle mode
     * @param whyToast a toast to show in case the mode was set by the user
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String whyToast) {
        // Writes the shuffle mode into the activity's playlist and into the service's playlist,
        // which may be the same object after onServiceConnected, then stores it under
        // PLAYLIST_MODE in the shared AudioActivity preferences. The toast appears only for a
        // non-empty text, which the shuffle button passes and the options menu does not.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServiceMedia = audioService != null ? audioService.getPlaylist() : null;

        if (audioServiceMedia != null) {
            audioServiceMedia.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (whyToast != null && whyToast.length() > 0) {
            showToast(whyToast);
        }
    }

    /**
     * Sets the repeat mode for the current playlist
     *
     * @param mode     the repeat mode
     * @param whyToast a toast to show in case the mode was set by the user
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String whyToast) {
        // Same pattern as setPlaylistMode for the repeat mode, except that the service is told
        // through setRepeatMode and the key is REPEAT_MODE.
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

        if (whyToast != null && whyToast.length() > 0) {
            showToast(whyToast);
        }
    }

    /**
     * False for a null value or one equal to the stored failed page; while lastErrorHtml is null,
     * every non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return
                        html != null &&
                        !html.equals(lastErrorHtml);
    }

    /**
     * A general purpose broadcast receiver to get updates from the SetRingtoneService.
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
     * A general purpose broadcast receiver to get updates from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Playlist manager replies. LOADED and EXPANDED replace the playlist field with the
            // manager's current playlist, NOT_LOADED starts an expansion, ERROR with
            // ERROR_EXPANDING stops the refresh spinner, and SAVED changes nothing.
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistWasPlaying;

                // Computed before the playlist field is replaced: the service counts as playing
                // this list when it has no playlist or its playlist matches the one about to be
                // replaced.
                playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                // getPlaylistMode still reads the old playlist here, so the user's shuffle choice
                // carries over to the loaded list while repeat resets to OFF.
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist latestPlaylist = Radio192132_PlaylistManager.getCurrentPlaylist();

                if (latestPlaylist != null) {
                    playlist = latestPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new list first, with its current track carried over,
                    // then the adapter is updated and the scroll restored, and the loaded list is
                    // saved back through the manager.
                    updateServicePlaylist(playlist);

                    updateTrackList();
                    savePlaylist();

                    // playlistWasPlaying can only be true when audioService was non-null at the
                    // time it was computed.
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // The paused check repeats the one in onServiceConnected, so the time text
                    // blinks if the service is already paused when the list arrives.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There was no saved copy young enough to use, so the list is built again.
                expandPlaylist();

            } else if ("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying;

                playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist latestPlaylist = Radio192132_PlaylistManager.getCurrentPlaylist();

                if (latestPlaylist != null) {
                    playlist = latestPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    updateTrackList();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops after an expansion even when the manager had no playlist to
                // hand over.
                hideRefreshItem();

            } else if (!"com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status string that names no
                // PlaylistStatus; of the valid ones only ERROR_EXPANDING has an effect.
                String statusKey = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

                if (statusKey != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);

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

    /**
     * Hands the new playlist to the audio service, keeping the service's current track
     * selected when the service is playing a matching playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentMedia = audioService.getPlaylist();

            if (currentMedia != null) {
                Playlist.prepare();

                // When the service still holds our old playlist object, the index step is skipped
                // and only the playback state is copied. A different object must match the new
                // list, or the method returns and the service keeps its own playlist untouched.
                if (!currentMedia.isSameObject(playlist)) {
                    if (!currentMedia.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept when its item is the same track as the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first as an item and then by uri. For example, an index of -1 with the
                    // current track at position 2 of the new list selects 2, while no current item
                    // leaves -1, which isValidIndex rejects.
                    int playlistIndex = currentMedia.getCurrentIndex();

                    if (playlistIndex == -1 || !AudioItem.sameTrack(currentMedia.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);

                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // The new list takes the service's playback state whether or not an index was
                // copied.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Expands the refresh action view while the playlist manager works; before the options menu
     * exists the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and drops any remembered request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Plays the row at index: the playlist cursor moves first, the item is taken from the adapter,
     * and nothing more happens without both an adapter item and a service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play intent carries the index and uses the service's own action string and
            // class.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling trackTitleView makes the next updatePlaybackUi look the view up again and
            // rewrite the title, because it sets the title only while that field is null.
            trackTitleView = null;

            // Without a binding the same intent is used to bind, and onServiceConnected refreshes
            // the controls; with one they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and
     * starts a pending playback request.
     */
    private void updateTrackList() {
        // The adapter is created on first use and afterwards only given the new playlist, so the
        // RecyclerView keeps one adapter.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio192132));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // Scrolls back to the top row saved by savePlaybackState, or to the first row when
                // none was saved.
                int listIndex = prefs.getInt(LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // Reads as stopped, or paused on a different playlist; a service paused on this
                // list is left to resume where it was.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }

                playPending = false;
            }
        }
    }

    /**
     * True only with a service and a playlist that matches the service's, as decided by
     * Playlist.matches; the playback controls and the service receiver act only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                                        playlist.matches(audioService.getPlaylist());
    }

    /**
     * Shuffle mode from the activity's playlist, else from the service, else SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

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
     * Second step of setting a sound, which needs storage write permission. Without it, a
     * rationale dialog or the system request is shown and the answer lands in
     * onRequestPermissionsResult under the same code; with it, the sound is set at once and the
     * pending values are cleared.
     */
    private void requestStorageAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.file_save_permission_request));

                showPermissionDialog(
                        sb.toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface confirm, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode here, since it was
                                        // set on entry and only the cancel paths reset it.
                                        ActivityCompat.requestPermissions(Radio192132.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Codes other than 1, 2 and 3 set nothing but still clear the pending values.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_NOTIFICATION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before Build.VERSION_CODES.M there is no separate write settings grant, so this is true;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true :
                Settings.System.canWrite(this);
    }

    /**
     * First step of setting a sound when canWriteSettings is false: a dialog explains the need,
     * and OK opens the system write settings screen for this package. Its return is handled in
     * onActivityResult with code 50, which moves on to requestStorageAndSet if the grant was
     * given.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface confirm, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener handles both buttons and branches on which one was pressed; dismissing by back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause: pause while playing, play otherwise. A playing service
     * counts as playing here only when it plays this playlist. The buttons are looked up lazily
     * because they come from the inflated control stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated messages replace the text of the toast on screen instead
     * of queueing behind it.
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
     * Looks the view up lazily; without it the text is dropped.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Apply theme or primary color to elements in the layout when finished.
     *
     * @param defaultColor the color to apply, or -1 to use the toolbar theme's primary color
     */
    private void applyThemeColors(int defaultColor) {
        // -1 takes the text colour of the toolbar theme, and any other value is used directly. If
        // the theme attribute resolves to 0, normalColor keeps its previous value.
        if (defaultColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeRes != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
                normalColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            normalColor = defaultColor;
        }

        // accentColor starts as normalColor and takes the theme's accent when the attribute
        // resolves; the controls below are tinted with normalColor.
        accentColor = normalColor;

        int popupThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (popupThemeRes != 0) {
            Context popupContext = ThemeUtils.getThemedContext(this, popupThemeRes);
            accentColor = ThemeUtils.getAccentColor(popupContext, normalColor);
        }

        // SRC_IN keeps each icon's shape and alpha and replaces its colour with the tint.
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(normalColor);
        }

        TextView currentTimeView = (TextView)
                findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(normalColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the currently selected track as the ringtone, notification sound or alarm sound.
     *
     * @param selectedTrackIndex the selected index in the playlist
     * @param ringtoneType one of <code>RingtoneManager.TYPE_RINGTONE</code>,
     *                                <code>RingtoneManager.TYPE_NOTIFICATION</code> or
     *                                <code>RingtoneManager.TYPE_ALARM</code>
     */
    private void startSetRingtone(int selectedTrackIndex, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, a non-stream
        // track, and telephony when a ringtone is asked for. Each failure shows its own toast;
        // passing all of them starts SetRingtoneService with the item, the playlist folder and the
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(selectedTrackIndex) ?
                                        playlist.getItem(selectedTrackIndex) : null;

                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                              getRingtoneTypeName(ringtoneType)),
                                                                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise the phone type must not
     * be PHONE_TYPE_NONE, which devices without a phone radio report.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Set the text of the TextView that holds the track title in the layout.
     *
     * @param text the display text
     */
    private void setTrackTitle(String text) {
        // statusText is recorded before the view lookup, so the text is kept for saved state even
        // when the view is missing.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds the share line. A title gets a bracket of the non-empty artist, album and year joined
     * by commas: title Song with artist A and year 1999 gives Song (A, 1999), and album B alone
     * gives Song (B). The uri is appended after a space when showsUri is true. Without a title the
     * uri alone is used. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;

                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }

                    text += ")";
                }

                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Menu group ids name the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and every item id is the row position, which onContextItemSelected reads back.
        // Nothing is added for an invalid position, and track info is offered only when the row
        // has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone also needs phone service, the same check startSetRingtone makes.
            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192132_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that can act as this screen's parent, from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /* (non-Javadoc)
     * @see com.ralronex.narodnamuzika.AndromoActivity#onActivityResult(int,int,android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write settings screen the grant is re-read with canWriteSettings
        // rather than taken from resultCode; when granted, the stored request moves on to the
        // storage permission step, otherwise it is dropped.
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /* (non-Javadoc)
     * @see com.ralronex.narodnamuzika.AndromoActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar colour, leaving the control bar background as it is; the accent
        // colour is then passed to applyThemeColors, where -1 falls back to the theme's text
        // colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)
                    findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the playlist to the service and asks it to play the playlist's current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // When the service plays this list it steps the track itself; otherwise only the
                // local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();

                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();

                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getPlaylistMode();

                // A toggle: SEQUENTIAL turns shuffle on, and any other mode turns it off.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ralronex.narodnamuzika.AndromoActivity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id is the row position and the group id the action; -1 or an unknown group goes
        // to the superclass. Known groups report the item as handled even when their allow flag
        // blocks the action.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Setting a sound is a chain: without the write settings grant,
                // requestWriteSettingsPermission runs first and onActivityResult resumes it; then
                // requestStorageAndSet checks storage permission and calls startSetRingtone. For
                // example, group 2 at row 5 ends in startSetRingtone(5, TYPE_NOTIFICATION).
                case 1: // set ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                        }
                    }
                    break;

                case 2: // set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                        }
                    }
                    break;

                case 3: // set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_PERMISSION_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
                        }
                    }
                    break;

                case 4: // share
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);

                            if (item1 != null) {
                                // An empty share text falls back to listening to the station name.
                                String text = buildNowPlayingText(item1);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationInfo.getName(this, accentTheme));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // track info
                    // Track info is fetched by setting pendingTrackItem and showing the progress
                    // dialog; onPrepareDialog starts the lookup.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null) {
                            item1.kind.isStream();
                            pendingTrackItem = item1;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;

                // Downloads only downloadable non-stream items, through the bound cache service
                // when it is connected or by starting AudioCacheService with a DOWNLOAD intent.
                // Here the intent asks for AUTOPLAY and requestDownload gets true as its last
                // argument; group 12 passes false in both places.
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null && item1.isDownloadable()
                                && !item1.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item1.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: { // download
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null && item1.isDownloadable()
                                && !item1.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item1.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                case 14: // play
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // stream
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop act only when the service holds this playlist and the row is
                    // playable; the intent names no row, so the service pauses or stops whatever
                    // it is playing.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;

                case 17: // stop
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;

                // When the service holds this list, playback is reset and the row's saved progress
                // set to 0; otherwise only the saved progress is reset, and only with a connected
                // cache service. The list is redrawn when either change was made.
                case 18: { // start from beginning
                    if (audioService != null && playlist != null) {
                        boolean modifiedList;

                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            modifiedList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            modifiedList = true;
                        } else {
                            modifiedList = false;
                        }

                        if (modifiedList) {
                            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();

                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes the row's cached file, directly through the cache service or with a
                // DELETE intent to AudioCacheService.
                case 19: // delete downloaded file
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.ralronex.narodnamuzika.AndromoActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the base setup, the control bar stub is inflated from radio_controls; an inflated
        // id of NO_ID lets the inflated view keep its own id. If inflation yields nothing the stub
        // is hidden.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192132_activity_title);
        ViewStub controlsStub = (ViewStub)
                findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();

            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The list uses a vertical LinearLayoutManager, whose first visible row savePlaybackState
        // records.
        recyclerView = (RecyclerView)
                findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentTheme == -1) {
            accentTheme = StationInfo.getIndex(this);
        }

        boolean trackInfoPending;

        // Restores the dialog and status state written by onSaveInstanceState, so the keys must
        // match. A lookup counts as pending when an item was being fetched or the dialog was open,
        // which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;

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
            trackInfoPending = false;
        }

        playPending = false;

        // When the manager is not already loading, the playlist is either loaded or expanded
        // through it, or built directly from the resource arrays. When it is loading, for example
        // across a recreation, no new request is sent and the reply arrives through the receiver
        // registered in onStart.
        if (!Radio192132_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192132_track_types,
                    R.array.Radio192132_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // accept a playlist up to one day old, but reload it while track info
                // is shown or pending
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);

            } else {
                // can't expand or restore, so just create the finalized playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                                R.array.Radio192132_track_files,
                                R.array.Radio192132_track_titles,
                                R.array.Radio192132_track_descriptions,
                                R.array.Radio192132_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                updateTrackList();
            }
        } else {
            // The flags are recomputed only on a fresh start, since after recreation they came
            // from the bundle; a running expansion restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192132_track_types,
                        R.array.Radio192132_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio192132_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Initial tint from the theme; onToolbarSwatchReady tints again with the swatch colours
        // when it runs.
        applyThemeColors(-1);
    }

    /* (non-Javadoc)
     * @see com.ralronex.narodnamuzika.AndromoActivity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Managed dialogs are built here once and reused until removeDialog, while onPrepareDialog
        // runs on each showDialog; removing PROGRESS_DIALOG after each lookup makes the next
        // request build it fresh.
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this)
                                                .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears showingTrackInfo, so saved state no
                                // longer records it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case PROGRESS_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back on the progress dialog cancels the lookup and forgets the item;
                        // without a running task the dialog just closes through its normal cancel.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /* (non-Javadoc)
     * @see com.ralronex.narodnamuzika.AndromoActivity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an action with a share icon, or removed. The refresh item is
        // kept only when needRefreshAction is set, and a spinner request made before the menu
        // existed is replayed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops the service reference; the binding and receivers
        // were already released in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /* (non-Javadoc)
     * @see com.ralronex.narodnamuzika.AndromoActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        // Share prefers the service's now-playing text when it has a track, skipping the no_track
        // placeholder and adding the item's uri when shown; without a service track it describes
        // the playlist's current item, and an empty result becomes listening to the station name.
        if (id == R.id.share) {
            // show last known state information
            String text = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem item1 = audioService.getCurrentItem();

                if (item1 != null && item1.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item1.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item1);
                }
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationInfo.getName(this, accentTheme));
            }

            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(i);
            result = true;

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }

            result = true;

        } else if (id == R.id.refresh) {
            // Refresh saves the scroll and track first, then expands the list again.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;

        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle items leave result false, so super.onOptionsItemSelected also runs for
            // them.
            setPlaylistMode(ShuffleMode.SHUFFLE, null);

        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }

        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }

        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,Toast.LENGTH_LONG).show();
            result = true;
        }
        // Unhandled ids, and the repeat items when there is no playlist, go to the superclass.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position current for updateTrackList.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Fills the track info view from the fields. The title falls back to track_has_no_title,
        // and artist, album, year, stream and description each show their heading, divider and
        // text only when the field is non-empty and hide all three otherwise, so a reused dialog
        // drops sections left from an earlier track.
        if (dialogId == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)
                        trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                }
                else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)
                        trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                }
                else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)
                        trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                }
                else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                }
                else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)
                        trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the new text is laid out; it
                        // restores the offset saved across recreation, or the top.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == PROGRESS_DIALOG) {
            // Starts the lookup for pendingTrackItem. Streams use StreamInfoTask unless isNewHtml
            // rejects the uri, in which case an empty result is shown at once; local assets use
            // AssetInfoTask on the opened file descriptor; other items use RemoteInfoTask on the
            // uri. Each task is kept in trackInfoTask so it can be cancelled.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.kind.isStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only codes -3 and -1 keep their page as lastErrorHtml.
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastErrorHtml = html;
                                }
                                // A failed lookup closes the progress dialog with a toast.
                                removeDialog(PROGRESS_DIALOG);
                                Toast.makeText(Radio192132.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The fields are filled before dialog 2 replaces dialog 3, because
                            // dialog 2 is built from them. With no info they are set to empty
                            // strings, so stale values from an earlier track do not show.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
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
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };

                    if (item.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        // A playlist folder is prefixed to the asset path: folder audio with uri
                        // a.mp3 opens audio/a.mp3. If openFd throws, the dialog shows the item
                        // title and description without metadata.
                        try {
                            String urlStr = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                urlStr = folder + "/" + urlStr;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(urlStr)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item, as when the progress dialog is prepared again with nothing
                // pending, it is removed in a posted run, after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Continues the ringtone request only if the first result is a grant; an interrupted
        // request gives empty arrays and is treated like a denial. The pending values are cleared
        // in every case.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /* (non-Javadoc)
     * @see com.ralronex.narodnamuzika.AndromoActivity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from the background, an expandable playlist follows the manager's stored status:
        // EXPANDED expands again and SAVED reloads a copy up to a day old; other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio192132_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    // accept a saved playlist up to one day old
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRetainCustomNonConfigurationInstance()
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate's default of 0 applies. The keys must match those read in
        // onCreate.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /* (non-Javadoc)
     * @see com.ralronex.narodnamuzika.AndromoActivity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The bind uses a START intent with the player type extra; BIND_AUTO_CREATE creates the
        // service if needed, and serviceBinding stops a second bind while this one is pending.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls them, so each registration pairs with one unregistration across start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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


        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls in case the service is already bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio192132_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The connection is unbound only after a completed bind, and both flags are reset so the
        // next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinker != null) {
            blinker.stop();
        }

        // Nulling the views makes the next update look them up again, and a null trackTitleView
        // makes updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the playback controls from the state of the audio service.
     */
    private void updatePlaybackUi() {
        // Acts only when the service plays this playlist. The title is set only while
        // trackTitleView is null, which playTrack and onStop arrange to force a rewrite. While
        // playing, progressUpdater is removed and posted again, so repeated calls do not stack
        // tick chains on this view.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the PlaylistManager service to save the current playlist.
     */
    private void savePlaylist() {
        // The playlist goes into the manager's static slot before the SAVE intent is sent, so it
        // is in place by the time the started service handles the intent.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.action.SAVE", null,
                this, Radio192132_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio192132_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Service broadcasts are ignored unless the service plays this playlist.
            String action = intent.getAction();

            // If this is the currently playing audio item...
            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    // valueOf throws for a missing or unknown state string. Preparing and Playing
                    // show the pause button and stop the blinking, Stopped resets the time and
                    // shows play, and Paused starts the blinking; every state change then redraws
                    // the list rows.
                    String stateKey = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateKey)) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // don't wipe text that appears on the player
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }

                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();

                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    // A seek reports the new position in SEEK_POSITION, defaulting to 0.
                    if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                        else {
                            int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    }
                    else {
                        if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String text = intent
                                    .getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

                            // An empty now-playing text shows the no_track placeholder.
                            if ((text == null) || (text.length() == 0)) {
                                text = getString(R.string.no_track);
                            }
                            else {
                                if (audioService != null
                                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                        && (statusText != null)
                                        && !statusText.equals(getString(R.string.no_track))) {
                                    // don't wipe text that appears on the player
                                    text = "";
                                }
                            }

                            setTrackTitle(text);
                        }
                        else {
                            // TRACK_CHANGED is not handled; an ERROR shows its message as the
                            // title when one is given.
                            if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                                    && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                                String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

                                if (error != null) {
                                    setTrackTitle(error);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the player. Downloaded
     * marks are cleared when caching is off or the file is gone, queued entries are requested when
     * auto-download is on, rows marked PLAYING or STREAMING that are not the current track become
     * STOPPED, and the current track is marked STREAMING, PLAYING or PAUSED. doInBackground
     * reports whether anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192132 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Boolean changedResult = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepAudio = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    AudioItem item;
                    // When the service plays a different list, rows are compared with
                    // AudioItem.empty() instead of the service's item.
                    boolean isSameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isSameList) {
                        item = activity.audioService.getCurrentItem();
                    }
                    else {
                        item = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    for (int index = 0; index < count; ++index) {
                        // Checking isCancelled on each row lets the cancel in onStop end the pass
                        // early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item1 = activity.playlist.getItem(index);

                        if (item1 != null) {
                            String uri = item1.uri;
                            boolean isSameTrack = item1.isSameAs(item);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean downloaded = cacheItem.downloaded;

                                if (downloaded) {
                                    // With caching disabled the mark is cleared without looking at
                                    // the file; otherwise the uri must be non-empty and the cached
                                    // file must exist for the mark to stay.
                                    if (!keepAudio || activity.audioCacheService == null
                                            || uri == null || (uri.length() == 0)
                                            || !(new File(activity.audioCacheService.getPath(uri)).exists())) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changedResult = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item1.isDownloadable() && !item1.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(item1.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                                state == CacheItem.CacheState.STREAMING) {
                                    if (!isSameList || !isSameTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changedResult = true;
                                    }
                                }
                            }

                            if (isSameList && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changedResult = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changedResult = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedResult = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded marks are checked.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item1 = activity.playlist.getItem(index);

                        if (item1 != null) {
                            String uri = item1.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean downloaded = cacheItem.downloaded;

                                if (downloaded) {
                                    if (!keepAudio || activity.audioCacheService == null
                                            || uri == null || (uri.length() == 0)
                                            || !(new File(activity.audioCacheService.getPath(uri)).exists())) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changedResult = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            return new Boolean(changedResult);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean changedResult = (Boolean) o;

            // No redraw after a cancel or when nothing changed.
            if (isCancelled() || !changedResult) {
                return;
            }

            if (activity.recyclerView != null) {
                RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
