/*
 * Drives a radio-style playlist screen. It builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, previous and next requests to AudioService
 * as intents, reading the service's state back through a bound connection and broadcasts. The
 * playlist arrives by one of three routes: built at once from resource arrays, loaded from a saved
 * JSON file, or expanded in the background by Radio192182_PlaylistManager, whose broadcasts swap
 * the new list into both the activity and the service. The playlist field, the audioService
 * reference and the lazily cached views tie the callbacks together, so what onStart binds and
 * registers, onStop unbinds and unregisters. Instance state and private preferences carry the
 * dialog contents, the refresh-progress flags and the list scroll position across recreation.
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
 * The activity is the view click listener for the transport buttons and also receives the
 * adapter's row-tap and context-menu callbacks. Row taps go to playTrack, and the context-menu
 * entries built in onCreateTrackContextMenu come back through onContextItemSelected.
 */
public class Radio192182 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * ParentChecker used to determine whether the parent activity is reachable or not.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * onCreate sets this to false. While it is true, the next service connection or adapter update
     * starts track 0 and then clears the flag, so playback starts at most once per request.
     */
    private boolean pendingPlaybackSync;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * True while the track-info dialog should be visible. It is saved in the instance state and
     * cleared by the dialog's OK button or by cancelling it. After recreation it also makes
     * onCreate pass a zero max age to the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Holds the text reported by a stream-info fetch that failed with ERROR_HTTP or
     * ERROR_NO_STATUS. hasNewHtml compares an item's uri against it to decide whether to fetch
     * again. Because the field is volatile, a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * The trackInfo text fields each feed one section of the track-info dialog, and
     * onPrepareDialog hides any section whose value is null or empty. All of them are written to
     * the saved state, so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState captures it and a
     * posted scrollTo reapplies it. It resets to 0 whenever new info is shown, so a fresh dialog
     * opens at the top.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched while the progress dialog is up. It is parcelled under
     * GettingTrackInfo and cleared when a loader finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info loader, kept so that cancelling the progress dialog or onDestroy can cancel
     * it. It is null when no fetch is in progress.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * The list shown here. It is replaced whole when the playlist manager reports a loaded or
     * expanded list, and it is replaced by the service's own object when both lists match on
     * connection.
     */
    private Playlist playlist;

    private boolean retainingInstance;

    private String statusText;

    /**
     * Stays -1 until onCreate asks StationInfo for an index. It is used only to name the station
     * in fallback share text.
     */
    int defaultStationId = -1;

    private static final int DIALOG_TRACK = 2;

    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * This pair records which sound type (1 ringtone, 2 notification, 3 alarm) and which track a
     * permission flow is for. A value of -1 means nothing is pending, and the grant, refusal and
     * cancel paths of both permission flows reset it.
     */
    private int pendingRingtoneType = -1;

    private int pendingTrackIndex = -1;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when the menu has no
     * refresh action. In that case startRefreshProgress only sets progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when refresh progress is asked for before the menu exists. onCreateOptionsMenu then
     * starts the progress. It is saved across recreation so a rotation during expansion keeps the
     * spinner.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps the refresh item. It equals playlistExpandable whenever
     * onCreate computes expandability.
     */
    private boolean needRefreshAction;

    /**
     * True when the track resource arrays describe a playlist that needs expansion. It decides
     * between going through the manager and building the list directly, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Capture broadcasts from the playlist manager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;

    /**
     * One Toast that showToast reuses, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Null until the player connection delivers the service, and set back to null in onDestroy.
     * Nearly every control path checks it before sending intents.
     */
    private AudioService audioService;

    // Media player controls.
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Views are looked up lazily with findViewById. trackTitleView is cleared in playTrack and
     * onStop, and seekBar in onStop, so the next lookup attaches to the current layout.
     */
    private TextView trackTitleView;

    private TextView currentTimeView;

    private SeekBar seekBar;

    /**
     * Background color taken from the toolbar swatch and applied to the music-controls bar.
     */
    private int toolbarColor;

    /**
     * ARGB white with alpha 0xDF. applyColors replaces it with a theme or swatch color.
     */
    private int textColor = 0xdfffffff;

    private int tintColor = 0xdfffffff;

    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceStarted is set as soon
     * as a bind is requested, so onStart and playTrack do not issue a second bind while the first
     * is still pending. onStop clears both flags.
     */
    private boolean serviceBound = false;

    private boolean serviceStarted = false;

    /**
     * Define onServiceConnected method for ServiceConnection object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs when binding completes. It caches the service, refreshes the now-playing controls,
        // resumes the blink if playback is paused, and then reconciles the two playlists.
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder is expected to be this app's ServiceBinder, whose serviceReference yields
            // the service. A null result leaves audioService null, and the checks below then skip
            // the playlist work.
            ServiceBinder typedBinder = (ServiceBinder) binder;

            audioService = (AudioService) typedBinder.serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            // start blinking the elapsed time if paused
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkTimer.start();
            }

            // hand our playlist to the audio service, or adopt the
            // service's copy if it has the same content
            if (playlist != null && audioService != null) {

                Playlist playerPlaylist = audioService.getPlaylist();

                // A service with no list gets this activity's playlist. A service already holding
                // a matching list keeps it, and the activity adopts that same object, so both
                // share one current index and the adapter is pointed at it.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.matches(playerPlaylist)) {

                    playlist = playerPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // forward the playlist to the adapter so the rows stay
                    // in sync
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // This is reached only when both the playlist and the service exist, so a pending
                // start waits for a connection that can actually play.
                if (pendingPlaybackSync) {
                    // start playing current playlist
                    playTrack(0);
                    pendingPlaybackSync = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private CacheListener cacheState;

    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    /**
     * Define onServiceConnected method for ServiceConnection object.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {

            ServiceBinder typedBinder = (ServiceBinder) binder;
            // Once bound, the cache service opens the cache file named for this screen.
            audioCacheService = (AudioCacheService) typedBinder.serviceReference.get();

            cacheBound = true;

            audioCacheService.openFile("Radio192182_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            cacheState = null;
        }

    };

    /**
     * Timer that blinks the elapsed time while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each tick flips the elapsed-time view. With blinkVisible false, the tick hides the view
        // and sets the flag, and the next tick shows it again, so one on/off cycle takes two
        // ticks. Code that stops the timer sets the view VISIBLE itself, because the view may have
        // been left hidden.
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
     * Capture broadcasts from AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Capture broadcasts from SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * These flags decide which context-menu entries are added and which selections are acted on.
     * As initialised, only sharing is on.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    private boolean shareEnabled = true;

    private boolean shareVisible = true;

    private boolean blinkVisible = false;

    /**
     * Handler for use when UI thread posting is needed.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded during onCreate.
     */
    private int lastRotation = -1;

    private View trackInfoView;

    /**
     * A missing TelephonyManager counts as a phone; otherwise the phone type decides. For example,
     * a device that reports PHONE_TYPE_NONE returns false, which hides the ringtone menu entry and
     * makes setRingtone refuse TYPE_RINGTONE.
     */
    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean result = (tm == null)
                || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu is not built
     * yet, it only records progressWhenReady, and onCreateOptionsMenu later turns that into the
     * same call.
     */
    private void startRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when there is one and always clears progressWhenReady, so a stale
     * request cannot restart progress on the next menu build.
     */
    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Refreshes title, elapsed time and buttons only while the service is playing this playlist. A
     * service busy with another list leaves these controls untouched.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {
                // The title is written only when no title view is cached. playTrack and onStop
                // clear the cache, so the first update after either one pulls the service's
                // now-playing text; otherwise broadcasts keep the title current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 means the service has none, and it is shown as 0:00.
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Removing the callback before posting keeps a single progressUpdater chain.
                // Without it, each call would add another one-second loop.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }

            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A value of -1 asks for the text color from the toolbar theme attribute; if that attribute is
     * absent (theme id 0), the previous textColor stays. The tint starts as the text color and
     * becomes the theme's accent color when the theme resolves. The text color then goes to the
     * play, pause and stop icons through an SRC_IN filter and to the title and time labels,
     * skipping any view the layout lacks.
     */
    private void applyColors(int result) {

        int value = result;

        // set the appropriate text and tint colors
        if (value == -1) {
            // derive the text color from the toolbar theme
            int themeId = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            textColor = value;
        }

        tintColor = textColor;
        int themeId = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the status or share line for an item. With a title, any artist, album and year follow
     * in parentheses, comma separated, then the uri when showsUri is true; for example, title
     * Song, artist A, no album and year 1999 give Song (A, 1999). Without a title, the uri alone
     * is used, or an empty string when that is empty too. The text is wrapped in the listening_to
     * format, and a null item gives the format with an empty argument.
     */
    private String buildNowPlayingText(AudioItem i) {

        String info = "";

        if (i != null) {

            info = i.title;

            if (info != null && info.length() > 0) {

                String artist = i.artist;
                String albumName = i.album;
                String year = i.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbumName = (albumName != null && albumName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbumName || hasYear) {
                    info += " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbumName) {
                            info += ", " + albumName;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbumName) {
                        info += albumName;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }

                if (i.showsUri()) {
                    if (info.length() > 0) {
                        info += " " + i.uri;
                    } else {
                        info += i.uri;
                    }
                }

            } else {

                info = i.uri;

                if (info == null || info.length() == 0) {
                    info = "";
                }

            }

        }

        String message = getString(R.string.listening_to, info);

        return message;
    }

    /**
     * Moves the playlist cursor, then asks the service to play that index through its play action
     * with the TRACK_INDEX extra. Nothing is sent unless the adapter has an item at that index and
     * the service reference exists. If the binding was lost, the same intent is used to bind again
     * and the connection callback refreshes the UI; otherwise the UI refreshes at once.
     */
    private void playTrack(int audioItemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(audioItemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter
                .getItem(audioItemIndex) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent restartIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            restartIntent.putExtra(
                    "com.ralronex.narodnamuzika.extra.TRACK_INDEX", audioItemIndex);

            startService(restartIntent);

            // Dropping the cached title view makes the next updateNowPlayingUi write the new
            // track's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(restartIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {

                updateNowPlayingUi();

            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts the SAVE
     * action, which targets the same JSON filename that loadPlaylist reads.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.action.SAVE",
                null, this, Radio192182_PlaylistManager.class);
        saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192182_playlist.json");
        // The list is set before the intent goes out, so it is already in place whenever the
        // manager handles SAVE.
        Radio192182_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a playlist built from the asset path, the current shuffle mode and
     * repeat off. It then starts the EXPAND action with the four track resource arrays and the
     * JSON filename, asking for a save after expanding. The PLAYLIST_EXPANDED broadcast, or an
     * ERROR with ERROR_EXPANDING, later ends the refresh progress started here.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent(
                "com.ralronex.narodnamuzika.Radio192182.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192182_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio192182/radio_playlist_687175_236164_192182";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio192182_PlaylistManager.setPlaylist(expander.build());

        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192182_track_files);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192182_track_titles);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192182_track_descriptions);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192182_track_types);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192182_playlist.json");
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON playlist and passes maxAgeMillis as its age limit.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver answers
     * the latter with expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.action.LOAD",
                null, this, Radio192182_PlaylistManager.class);

        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192182_playlist.json");

        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Fills the dialog fields from a stream lookup and shows the track dialog. The loader fields
     * are cleared first, so a later cancel finds nothing to stop. The dialog work is posted to the
     * handler created with the activity, so it runs on that thread even when the listener is
     * called elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // TrackResult.empty() is compared by identity, so only that shared instance or
                    // null counts as no result. In that case only the item title is shown and the
                    // stream section is blank, which hides it.
                    if (result == null || result == TrackResult.empty()) {

                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    } else {

                        // With a result, a non-empty song title goes after a blank line (item
                        // title, two separators, song title). The stream section lists status,
                        // current and unique listeners, peak listeners, max listeners and bitrate,
                        // one per line.
                        String newLine = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate);

                    }

                    // Stream lookups give no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK);

                    hasNewHtml(item.uri);

                }

            });
        }
    }

    /**
     * Records the text in statusText, which is saved across recreation and compared with no_track
     * by the broadcast handler, then writes it to the title view if the layout has one.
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
     * Pause is shown only while this playlist is playing and play is shown otherwise, so when both
     * views exist exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPause = isPlaying && isPlayingThisPlaylist();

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
     * Null or empty messages are ignored.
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
     * Builds an OK/Cancel dialog. Both buttons go to okListener, which tells them apart by its
     * which argument. Back presses and outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);

        alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Takes the activity playlist's mode first, then the service's, and returns SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {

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
     * Before Android M no runtime grant is needed to write system settings, so the check passes.
     * From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {

        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Remembers the sound type and track, then asks the user to open the system write-settings
     * screen for this package. OK starts that screen with request code 50, which onActivityResult
     * matches. Cancel or dismissing the dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                okListener, cancelListener);
    }

    /**
     * On return from the write-settings screen, the grant is checked again rather than relying on
     * resultCode. With the grant, the remembered request goes on to the storage-permission step;
     * without it, the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if (canWriteSettings()) {

                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {

                    setRingtoneWithPermission(pendingRingtoneType,
                            pendingTrackIndex);

                }

            } else {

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
     * Stores the first fully visible row in this activity's private preferences, using 0 when no
     * row is fully visible (reported as -1). It also stores the playlist's playback state name and
     * current index. updateAdapter reads listIndex back to restore the scroll position.
     */
    private void saveListState() {
        if (layoutManager != null) {

            int topModel = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topModel == -1) {
                topModel = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {

                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", topModel);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }

            }

        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192182_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared static ParentChecker with the material style argument.
     */
    @Override
    protected boolean isParentReachable() {

        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names that count as parents come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch color of -1 means none was found, so the controls keep their background. The title
     * color is always passed on, and there too -1 means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {

        if (swatchColor != -1) {

            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(swatchTitleColor);
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, the list and the playlist, in that order. The stub must be inflated
     * before the buttons are looked up, and the layout manager must be attached before
     * updateAdapter scrolls it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192182_activity_title);

        // Replaces the music_controls stub with the radio_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // setInflatedId(View.NO_ID) keeps the inflated view's own id rather than giving it the stub's
            // id.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (inflated == null) {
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

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it need not re-measure itself on every update.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // use a linear layout manager
        recyclerView.setLayoutManager(layoutManager);

        if (defaultStationId == -1) {
            defaultStationId = StationInfo.getIndex(this);
        }

        boolean hasServicePanel = false;
        int loadMaxAgeMillis;

        // Restores the dialog text, the stream error text, the status text and the menu-progress
        // flags from the keys that onSaveInstanceState writes. A parcelled pending item marks a
        // fetch that was interrupted by recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasServicePanel = true;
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
            progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        pendingPlaybackSync = false;

        // Load the playlist, unless the playlist manager is already loading
        // or expanding it.
        if (Radio192182_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192182_track_types, R.array.Radio192182_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Synchronize the refresh action item with the background
            // expansion progress.
            if (Radio192182_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192182_track_types,
                    R.array.Radio192182_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved list may be up to one day old (86,400,000 ms). When a track-info
                // dialog or pending fetch was restored, the limit passed is 0.
                loadMaxAgeMillis = (showingTrackInfo || hasServicePanel) ? 0
                        : 86400000;
                loadPlaylist(loadMaxAgeMillis);
            } else {

                // A list that needs no expansion is built at once from the four resource arrays,
                // with repeat off and the current shuffle mode, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192182/radio_playlist_687175_236164_192182";
                Playlist.PlaylistExpander expander2 = expander.withResources(this,
                        R.array.Radio192182_track_files,
                        R.array.Radio192182_track_titles,
                        R.array.Radio192182_track_descriptions,
                        R.array.Radio192182_track_types);
                expander = expander2;

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.showBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors start from the toolbar theme, and onToolbarSwatchReady may replace them later.
        applyColors(-1);
    }

    /**
     * Handle clicks generically.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {

                // Play hands the service this playlist and sends the current index (0 without a
                // playlist) with player type 3. Nothing happens until the service reference
                // exists.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    startIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    getEventName();

                    getActivityTitleForAnalytics();

                }
                return;
            }

            if (id == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                return;
            }

            if (id == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                return;
            }

            // Previous and next go to the service only while it plays this playlist. Otherwise the
            // local cursor moves and the rows are redrawn to show it, without starting playback;
            // with no playlist an error toast appears.
            if (id == R.id.prev) {

                if (isPlayingThisPlaylist()) {

                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));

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
                return;
            }

            if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {

                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));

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
                return;
            }

            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            if (id == R.id.indicator_shuffle) {

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                return;
            }

            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
            // playlist or mode counts as OFF, so the first press selects ONE_TRACK.
            if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
    }

    /**
     * The group id of a context item names the action and its item id is the track position, as
     * added in onCreateTrackContextMenu. An item id of -1 and unknown groups go to the superclass;
     * handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set a ringtone, notification sound or alarm sound when that sound is
        // enabled, going through the write-settings request first when that permission is absent.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            // Group 4 shares the selected track's text as plain text. A missing playlist or item
            // gives an error toast instead and starts no chooser.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String info = buildNowPlayingText(selected);
                            String message = info.length() == 0
                                    ? getString(R.string.listening_to,
                                            StationInfo.getName(this, defaultStationId))
                                    : info;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Group 6 records the item and shows the progress dialog, whose onPrepareDialog starts
            // the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        selected.kind.isStream();
                        pendingTrackItem = selected;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Groups 11 and 12 ask the cache for a download of a downloadable, non-stream item,
            // with autoplay on for 11 and off for 12. Without a bound cache service, the same
            // request goes out as a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(selected.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(selected.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Group 13 cancels a download, and only does so when the cache service is bound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the selected track.
            case 14:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Groups 16 and 17 pause or stop only when the service is on this playlist and the
            // selected track is its current one.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrent(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrent(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            // Group 18 rewinds. For the service's current track, playback is reset and the cached
            // progress is zeroed; for any other track only the cached progress is zeroed, which
            // needs the cache service. Rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the cached file, either directly or through a DELETE intent when
            // the cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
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
     * Shows share as an action icon when shareVisible is set and removes it otherwise. The refresh
     * item is kept only when a refresh action is needed, and a progress request recorded before
     * the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

            if (progressWhenReady) {
                startRefreshProgress();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        int itemId = item.getItemId();

        // Share text is built in three tiers: first the service's now-playing text (skipped when
        // it equals no_track) plus the item uri when shown; then the local current item through
        // buildNowPlayingText; then the station name. For example, with no service track and a
        // current index of -1, the message is listening_to with the station name.
        if (itemId == R.id.share) {
            StringBuilder message = new StringBuilder();
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    message.append(getString(R.string.listening_to, title));
                }

                AudioItem item2 = audioService.getCurrentItem();

                if (item2 != null && item2.showsUri()) {
                    if (message.length() > 0) {
                        message.append(" ");
                    }
                    message.append(item2.uri);
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                AudioItem tempItem = playlist.getCurrentItem();

                String info = buildNowPlayingText(tempItem);

                if (info != null && info.length() > 0) {
                    message.append(info);
                }

            }

            if (message.length() == 0) {
                message.append(getString(R.string.listening_to,
                        StationInfo.getName(this, defaultStationId)));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
            startActivity(shareIntent);
            result = true;
        }

        else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            result = true;
        }

        else if (itemId == R.id.refresh) {

            saveListState();
            expandPlaylist();

            getEventName();

            getActivityTitleForAnalytics();

            result = true;
        }

        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }

        else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }

        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }

        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }

        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {

                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }

        else if (itemId == R.id.goto_current_track) {
            // This entry only shows the no-current-track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True when the uri exists and differs from the text stored on the last stream error; a null
     * uri gives false.
     */
    private boolean hasNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Each dialog is built once here, and onPrepareDialog fills it every time it is shown. The
     * track dialog keeps its inflated view in trackInfoView, both for filling and for reading the
     * scroll offset when state is saved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result = null;

        switch (id) {

            case DIALOG_TRACK: {

                LayoutInflater factory = LayoutInflater.from(this);
                View view = factory.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = view;

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                result = builder.create();

                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {

                ProgressDialog dialog = new ProgressDialog(this);

                String message = getString(R.string.getting_track_info);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running loader and forgets both it
                // and the pending item. It acts only when a loader exists.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                result = dialog;
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * For the track dialog, fills each section from the trackInfo fields and shows a heading,
     * divider and text only when the value is non-empty. For the progress dialog, starts the fetch
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title falls back to track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted so that it runs after the new description has
                            // been laid out.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }

                }

            }

        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {

            // Streams use StreamInfoTask unless their uri matches lastBadHtml; in that case the
            // empty result is shown without a fetch. Local assets use AssetInfoTask on the opened
            // asset file, and other items use RemoteInfoTask on their uri.
            final AudioItem item = pendingTrackItem;

            if (item != null) {

                if (item.kind.isStream()) {

                    if (hasNewHtml(item.uri)) {

                        pendingTrackItem = item;

                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            public void onResult(TrackResult trackResult) {
                                showTrackInfo(item, trackResult);
                            }

                            public void onError(String html, int code) {
                                // Only codes -3 and -1 record the page in lastBadHtml.
                                switch (code) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                }
                                // A failure clears the fetch state, then posts the dialog close
                                // and an error toast to the handler.
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            Toast.makeText(Radio192182.this, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        StreamInfoTask streamInfoLoader = new StreamInfoTask(listener);

                        trackInfoLoader = streamInfoLoader;
                        streamInfoLoader.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }

                } else {

                    pendingTrackItem = item;

                    // This listener clears the fetch state, closes the progress dialog and shows
                    // the track dialog with the artist, album and year found, or with those
                    // blanked when no info came back.
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo trackInfo) {
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
                            showDialog(DIALOG_TRACK);
                        }
                    };

                    if (item.isLocalAsset()) {

                        AssetInfoTask assetInfoLoader = new AssetInfoTask(
                                listener);

                        trackInfoLoader = assetInfoLoader;

                        try {
                            String filename = item.uri;

                            // Asset names are taken as relative to the playlist folder when one is
                            // set; for example, folder a and uri b.mp3 open a/b.mp3.
                            String dir = (playlist != null ? playlist.folder : null);

                            if (dir != null && !"".equals(dir)) {
                                filename = dir + "/" + filename;
                            }

                            AssetFileDescriptor assetFile = getAssets()
                                    .openFd(filename);
                            assetInfoLoader.execute(assetFile);

                        } catch (IOException e) {
                            // If the asset cannot be opened, the loader state is dropped and the
                            // dialog close and toast are posted.
                            e.printStackTrace();

                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {

                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                        showToast(getString(R.string.could_not_get_track_info,
                                                item.title));
                                    }
                                });
                            }

                        }

                    } else {

                        RemoteInfoTask remoteInfoLoader = new RemoteInfoTask(
                                listener);

                        trackInfoLoader = remoteInfoLoader;
                        remoteInfoLoader.execute(item.uri);
                    }

                }
            } else {
                // With no pending item, the dialog is closed and a toast explains that no info
                // could be fetched.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                            showToast(getString(R.string.unable_to_get_playlist_track_info));
                        }
                    });
                }
            }

        }

    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {

        String name = "Radio".toLowerCase() + "_event";

        return name;
    }

    /**
     * Returns whether the cached file for the given uri exists.
     */
    private boolean isCachedFilePresent(String uri) {
        // Returns false when the cache service is unbound or the uri is null or empty, without
        // touching the file system.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * A background pass that brings cache entries in line with the playlist and the service. It
     * returns true when any entry changed, so onPostExecute can redraw the rows, and it reaches
     * the activity through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio192182 activity;

        @Override
        protected Object doInBackground(Object[] arg) {
            boolean result = false;

            // Nothing happens without both a playlist and a bound cache service, and the result is
            // then false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean autoClearEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                AudioItem current = null;
                boolean currentOnPlaylist = false;

                // With a service, a playlist that does not match the service's makes every item
                // compare against AudioItem.empty(), so no item counts as current.
                if (activity.audioService != null) {

                    currentOnPlaylist = activity.playlist
                            .matches(activity.audioService.getPlaylist());

                    if (currentOnPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();

                    // isCancelled is checked on each iteration, so the cancel issued in onStop
                    // ends the loop between items.
                    for (int n = 0; n < trackCount && !isCancelled(); ++n) {
                        AudioItem item1 = activity.playlist.getItem(n);
                        if (item1 != null) {
                            String uri = item1.uri;
                            boolean isCurrent = item1.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {

                                CacheItem item = activity.audioCacheService
                                        .getItem(uri);

                                // A downloaded flag is cleared unless auto-clear is on and the
                                // file is still present; for example, with auto-clear off the flag
                                // is cleared even when the file exists.
                                if (item.downloaded
                                        && !(autoClearEnabled && activity.isCachedFilePresent(uri))) {

                                    activity.audioCacheService
                                            .setDownloaded(uri, false);

                                    result = true;
                                }

                                CacheItem.CacheState currentStatus = item.state;

                                // A queued entry is downloaded when auto-download is on and the
                                // item is a downloadable non-stream. An entry marked PLAYING or
                                // STREAMING that is not the service's current track is reset to
                                // STOPPED.
                                if (autoDownloadEnabled
                                        && currentStatus == CacheItem.CacheState.QUEUED) {

                                    if (item1.isDownloadable()
                                            && !item1.kind.isStream()) {

                                        activity.audioCacheService
                                                .requestDownload(
                                                        item1.uri, false,
                                                        false);
                                    }

                                } else if ((currentStatus == CacheItem.CacheState.PLAYING
                                        || currentStatus == CacheItem.CacheState.STREAMING)
                                        && (!currentOnPlaylist || !isCurrent)) {

                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.STOPPED);

                                    result = true;
                                }

                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (currentOnPlaylist && isCurrent) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService
                                            .isStreaming()) {

                                        activity.audioCacheService.setStatus(
                                                uri,
                                                CacheItem.CacheState.STREAMING);

                                        result = true;

                                    } else {

                                        activity.audioCacheService
                                                .setStatus(
                                                        uri,
                                                        CacheItem.CacheState.PLAYING);

                                        result = true;
                                    }

                                } else if (activity.audioService
                                        .isPaused()) {

                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);

                                    result = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled.
                    int trackCount = activity.playlist.size();

                    for (int n = 0; n < trackCount && !isCancelled(); ++n) {
                        AudioItem item2 = activity.playlist.getItem(n);
                        if (item2 != null) {
                            String uri = item2.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(autoClearEnabled && activity.isCachedFilePresent(uri))) {

                                activity.audioCacheService
                                        .setDownloaded(uri, false);

                                result = true;
                            }
                        }
                    }
                }

            }
            Boolean b = new Boolean(result);
            return b;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean bResult = (Boolean) result;
            if (!isCancelled()) {
                if (bResult && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Binds with the START action and player type 3 unless a bind is done or pending. It then
     * registers the three receivers that onStop unregisters and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences
                .getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a Broadcast receiver
        if (audioServiceReceiver == null) {
            // The audio receiver takes state, now-playing text, position, track-change and error
            // broadcasts.
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist broadcasts are received only between onStart and onStop. onRestart checks the
        // manager's status to make up for broadcasts sent in between.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }

        }

        updateNowPlayingUi();

    }

    /**
     * Only expandable playlists are refreshed here. One the manager last expanded is expanded
     * again, and a saved one is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio192182_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds, unregisters every receiver and stops the timers, so none of
     * these keep reaching a hidden activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio192182_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Clearing serviceStarted lets the next onStart bind again.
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Cached views are dropped so the next lookup fetches them again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();

    }

    /**
     * Cancels any running info loader and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type that setRingtoneWithPermission passed: 1 ringtone, 2
        // notification, 3 alarm. Each is mapped to its RingtoneManager constant when storage
        // access was granted, and the pending pair is reset on every path.
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }

            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;

    }

    /**
     * Saving the list position here keeps it even when onStop is never reached.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * These key names must match the reads in onCreate, including LastBad7Html. The scroll offset
     * is read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {

            View scrollviewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollviewView != null) {
                trackInfoScrollY = scrollviewView.getScrollY();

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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained for a configuration change; onPause clears the
        // mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Define a runnable to periodically update the state of the progress bar.
     */
    private Runnable progressUpdater = new Runnable() {

        // Each run shows the service position, with 0:00 for -1. While playback continues, it
        // posts itself again after one second on the seek bar or on the time view, and it stops
        // rescheduling once playback stops.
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
     * Looks up the time view lazily and drops the text when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Expects a RingtoneManager type constant, not the local codes 1 to 3, and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        String name;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Refuses with a toast when external storage is not mounted, when the index is invalid or
     * there is no playlist, for live streams, and for ringtones on devices without telephony.
     * Otherwise it starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int audioPosition, int ringtoneType) {

        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {

            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

        } else {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(audioPosition) ? playlist
                        .getItem(audioPosition) : null;

                if (item != null) {

                    if (item.kind.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);

                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);

                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }


    /**
     * Needs storage write access before setting a sound. Without it, either a rationale dialog
     * leads to the request or the request is made at once, and both use the sound type as request
     * code, which onRequestPermissionsResult maps back to a RingtoneManager type. With access, the
     * local code is mapped here and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int audioPosition) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = audioPosition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Try again to request the permission after
                                // the user has seen the explanation.
                                ActivityCompat
                                        .requestPermissions(
                                                Radio192182.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {

                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        okListener, cancelListener);

            } else {

                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                ringtoneType);
            }

        } else {

            switch (ringtoneType) {

                case 1:

                    setRingtone(audioPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:

                    setRingtone(audioPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:

                    setRingtone(audioPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;

        }

    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, or else hands
     * the existing adapter the new playlist. It then scrolls to the saved listIndex and, if a
     * start is pending, plays track 0 when the service is stopped or paused on another playlist.
     */
    private void updateAdapter() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio192182));
            } else {

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            int listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                listIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingPlaybackSync && playlist != null
                    && audioService != null) {

                boolean isCurrent = playlist
                        .matches(audioService.getPlaylist());

                boolean isStopped = audioService
                        .isStopped();

                boolean isPausedElsewhere = audioService
                        .isPaused() && !isCurrent;

                if (isStopped || isPausedElsewhere) {
                    // start playing current playlist

                    int trackIndex = 0;

                    playTrack(trackIndex);
                }
                pendingPlaybackSync = false;
            }

        }
    }

    /**
     * True only when both exist and the service's playlist matches this one under
     * Playlist.matches, which need not mean the same object.
     */
    private boolean isPlayingThisPlaylist() {

        boolean result;

        if (audioService == null || playlist == null) {
            result = false;
        } else {
            result = playlist.matches(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's
     * current track selected when it is still present.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {

                Playlist.prepare();

                // When the service already holds this activity's playlist object, no index is
                // carried over. Otherwise a service list that does not match the new one makes the
                // method return early, without setting the state or handing over the list.
                if (!audioServicePlaylist.isSameObject(playlist)) {

                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept when the item at that index is still the
                    // one playing. Otherwise the playing item is looked up in the new list, first
                    // as an item and then by uri. For example, a service at index 4 playing an
                    // item that now sits at index 2 makes the new list current at 2.
                    int trackToPlay = audioServicePlaylist.getCurrentIndex();

                    if (trackToPlay == -1
                            || !AudioItem.sameTrack(audioServicePlaylist.getItem(trackToPlay),
                                    audioService.getCurrentItem())) {

                        // maybe the current item is still present in the new list
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {

                            trackToPlay = newPlaylist.indexOf(audioItem);

                            if (trackToPlay == -1) {
                                trackToPlay = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackToPlay = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackToPlay)) {
                        newPlaylist.setCurrentIndex(trackToPlay);
                    }
                }

                // The new list takes on the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {

            playTrack(position);

            getEventName();

            getActivityTitleForAnalytics();

        }
    }

    /**
     * Menu item ids carry the track position and group ids the action. Track info is offered only
     * for a real item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlists and saves it as
     * PLAYLIST_MODE in the AudioActivity preferences. A null or empty notice shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String activeNotice) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (activeNotice != null && activeNotice.length() > 0) {
            showToast(activeNotice);
        }

    }

    /**
     * Applies the repeat mode to the service through setRepeatMode and to the local playlist, then
     * saves it as REPEAT_MODE in the same preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String activeNotice) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (activeNotice != null && activeNotice.length() > 0) {
            showToast(activeNotice);
        }
    }

    /**
     * Applies service broadcasts to the controls and ignores all of them while the service is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // This is called on the main thread
            if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED"
                    .equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));

                } else {

                    int seekPosition = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {

                // An empty text shows no_track. A non-empty text that arrives after a stop is
                // blanked, unless the title already shows no_track.
                String text = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {

                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                }

                setTrackTitle(text);

            } else if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED"
                    .equals(action)) {

                String stateStr = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");

                intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing shows pause, ends the blink with the time left visible, and
                        // resets the position to 0:00.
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

                    case Playing:

                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the elapsed-time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped resets the seek bar and time, shows play, ends the blink and clears
                    // any now-playing title.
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

                        // clear the now playing text, if present
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter fragAdapter = recyclerView
                        .getAdapter();

                if (fragAdapter != null) {

                    fragAdapter.notifyDataSetChanged();

                }

            } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED"
                    .equals(action)) {

            } else if ("com.ralronex.narodnamuzika.broadcast.ERROR"
                    .equals(action)) {
                // A playback error replaces the title text.
                String errorMessage = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR"
                    .equals(action)) {

            }
        }

    }

    /**
     * Turns manager broadcasts into playlist changes. LOADED and EXPANDED adopt the new list,
     * NOT_LOADED starts an expansion, and an ERROR during expansion stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // This is computed before the swap, so it compares the service's list with the old
                // playlist. The service follows the new list only if it had none or was on this
                // one.
                boolean canNotifyAudioService = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist()
                        .matches(playlist));

                // A new list always starts with repeat off and keeps the current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Radio192182_PlaylistManager
                        .getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // write out the newly loaded list
                    savePlaylist();

                    if (canNotifyAudioService) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // start blinking the elapsed time if paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkTimer.start();
                    }

                }

            } else if ("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                expandPlaylist();

            } else if ("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean canNotifyAudioService = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist()
                        .matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Radio192182_PlaylistManager
                        .getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (canNotifyAudioService) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                // Progress stops even when the manager had no list to give.
                stopRefreshProgress();

            } else if ("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                String statusStr = intent
                        .getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

                if (statusStr != null) {

                    // valueOf throws for an unknown status name, and only ERROR_EXPANDING has any
                    // effect.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }

                }

            }
        }
    }

}
