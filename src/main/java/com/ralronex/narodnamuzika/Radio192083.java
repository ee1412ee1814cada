/*
 * Shows a playlist of audio tracks and radio streams, plays them through a bound AudioService, and
 * offers per-track actions such as track info, sharing, downloads and setting ringtones. Loading,
 * expanding and saving the playlist are sent to Radio192083_PlaylistManager as intents, and the
 * results come back as broadcasts to PlaylistManagerReceiver, which replaces the playlist and
 * hands it to the service. Playback state reaches the screen through AudioServiceReceiver
 * broadcasts, a progress runnable that re-posts itself each second, and a blink timer for the
 * paused time. AudioServiceReceiver and updatePlaybackUi act only while the service plays this
 * screen's playlist. The service bind and the receivers are set up in onStart and released in
 * onStop.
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

public class Radio192083 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Playback paths check it
     * for null first, so an action taken before the bind completes does nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Station index from StationInfo.getIndex, resolved in onCreate while still -1. The share
     * actions use it to get a station name when no track text is available.
     */
    int fallbackTextId = -1;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistCacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * pendingType and pendingItemId hold a ringtone request (type 1 to 3 and playlist index)
     * across the explanation dialog, the system write-settings screen and the permission result. A
     * value of -1 means nothing is pending. The dialog handlers and result callbacks reset both
     * once the request is carried out or refused.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    /**
     * State variables
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both a playlist and the service are available.
     * onServiceConnected clears it after playing, and refreshPlaylistView clears it whenever the
     * service is known.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Playback variables
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Background color of the music controls, taken from the last valid toolbar swatch.
     */
    private int swatchColor;
    /**
     * Text last written to the title view. It is saved in the instance state so a recreated screen
     * shows the same title, and compared with the no-track string when playback stops.
     */
    private String statusText;
    /**
     * Theme color variables
     */
    private int themeColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    /**
     * Service variables
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * UI variables
     */
    private View trackInfoView;
    /**
     * Looked up on first use by setTrackTitle. Setting it back to null makes updatePlaybackUi read
     * the title from the service again, because that method writes the title only while this field
     * is null.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds a refresh spinner request made before the options menu exists. onCreateOptionsMenu
     * starts the spinner at that point, and the flag survives recreation through the saved
     * instance state.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept. It is set true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * These flags decide which context menu entries appear. onContextItemSelected checks them
     * again before acting.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    // Blinks the current time while paused
    private BlinkTimer blinkTimer;
    /**
     * Visibility to apply on the next blink tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    // Track Info dialog variables
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Playlist and playback variables
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * True while the track info dialog should be visible; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is saved in the instance state so a recreated screen
     * can restart the fetch, and cleared when the result arrives or the wait is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch, kept so that cancelling the wait dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask activeInfoTask;
    /**
     * Compared with a stream uri in isNewErrorHtml. It is declared volatile, so a write made on
     * one thread is seen by reads on other threads.
     */
    volatile String lastErrorHtml;
    /**
     * Playlist shown in the list. After onServiceConnected adopts the service's instance it can be
     * the same object the service plays, and then index and mode changes made here also apply to
     * playback.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingCacheTask;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Created while the activity is being constructed, so it posts to the thread that builds the
     * activity. showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    final Handler handler = new Handler();
    /**
     * Handles the audio service bind. It keeps the service, refreshes the screen, resumes blinking
     * for paused playback and reconciles the playlists. The service receives our playlist if it
     * has none. If both describe the same list, we adopt the service's instance so index and state
     * changes made by either side are shared. A different playlist in the service is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder returns the service through serviceReference. The null checks below cover
            // a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                // Paused playback keeps the time blinking. onStop stopped the timer, so it is
                // restarted here.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has no usable playlist, so it gets ours, with player type 3 and
                    // autoplay off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A deferred autoplay starts from the first track once both sides are in
                    // place.
                    if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Holds the cache service while bound and opens this screen's cache file as soon as it
     * connects. On disconnect it clears the bound flag and any pending cache listener.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile("Radio192083_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };
    // Timer that updates current time while playing
    private Runnable progressUpdater;
    // Constructor.

    public Radio192083() {
        // Both runnables are built in the constructor because they use the activity's fields.
        // blinkTimer toggles the visibility of the current time on each tick, so paused playback
        // shows a flashing time.
        blinkTimer = new BlinkTimer(new Runnable() {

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
        // Copies the service position into the time text, and into the seek bar when there is one.
        // While playback continues it re-posts itself one second later, so the chain ends once
        // playback stops. A position of -1 is shown as 0:00. It posts on the seek bar when one
        // exists, otherwise on the time view.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.format(currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            setCurrentTime(TimeFormatter.format(currentPosition));
                        } else {
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text for an item: the title, then the non-empty artist, album and year in
     * parentheses separated by commas, then the uri when showsUri allows it. For example, title
     * Song, artist A, no album and year 1999 give Song (A, 1999). With no title the uri alone is
     * used. The text is then wrapped in the listening_to string. A null item wraps an empty
     * string.
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String artist;
            String album;
            String year;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Only present fields are joined, so no empty slot or stray comma appears. For
                // example, album B alone gives Song (B).
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }

                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }

                    trackTitle = trackTitle + ")";
                }

                if (item.showsUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
            } else {
                // Without a title the uri is used, and with neither an empty string results.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Last step of the ringtone flow. It stores the request, then either asks for external storage
     * write permission or, if that is already granted, starts SetRingtoneService and clears the
     * pending request. The request type is also used as the permission request code, which
     * onRequestPermissionsResult maps back to a ringtone type using pendingItemId.
     */
    private void setAudioWithStoragePermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for an explanation, the app's own dialog is shown first. Only
            // OK leads to the real permission request; any other outcome drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192083.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                return;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // No explanation is needed, so the request is made at once. pendingType and
                // pendingItemId stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Request types 1-3 map to ringtone, notification and alarm sound types 1, 2 and 4
            switch (type) {
                case 1:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file no older than the
     * given age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent remoteIntent = new Intent("com.ralronex.narodnamuzika.Radio192083.PlaylistManager.action.LOAD", null, this, Radio192083_PlaylistManager.class);
        remoteIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192083_playlist.json");
        remoteIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(remoteIntent);
    }

    /**
     * Receives the result of an info fetch. It clears the fetch state, then on the handler closes
     * the wait dialog, fills the dialog fields and shows dialog 2. Artist, album and year are set
     * to empty on every path, so their sections stay hidden.
     */
    void showTrackInfo(AudioItem item, TrackResult result) {
        pendingInfoItem = null;
        activeInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    // empty() is compared by reference, so only that instance counts as no data; a
                    // null result takes the same path.
                    if (result != null && result != TrackResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // For item title Station and song title Tune, the dialog title becomes
                            // Station, two line separators, then Tune.
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status block starts with online when status is non-zero and offline
                        // otherwise. Current and unique listener counts, peak listeners, maximum
                        // listeners and bitrate follow, each on its own line.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + nl + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + nl + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + nl + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens the dialog at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the playing track
     * selected. If the service holds a different playlist object that does not match the new one,
     * it returns without changes, so playback of another list is untouched. Otherwise it finds the
     * playing index, sets it as the new list's current index when valid, copies the service's
     * playback state, and then swaps the playlist in.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds our current playlist object, the index lookup is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int playingTrackNumber = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one that no longer points at the item being played, is
                    // not used. The playing item is searched for in the new list instead, first by
                    // item and then by uri.
                    if (playingTrackNumber == -1
                            || !AudioItem.sameTrack(servicePlaylist.getItem(playingTrackNumber), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            playingTrackNumber = newPlaylist.indexOf(playingTrack);
                            if (playingTrackNumber == -1) {
                                playingTrackNumber = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            playingTrackNumber = -1;
                        }
                    }

                    // An index of -1 from a failed search is rejected here, and the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(playingTrackNumber)) {
                        newPlaylist.setCurrentIndex(playingTrackNumber);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows a message with OK and Cancel. The same click listener serves both buttons and tells
     * them apart by the which argument. The cancel listener handles the back key and taps outside
     * the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkListener).setNegativeButton(android.R.string.cancel, onOkListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playback is running and the service is playing this
     * screen's playlist; in every other case play is shown. The buttons are looked up on first use
     * because the controls come from a stub that onCreate inflates.
     */
    private void updateTransportButtons(boolean playing) {
        boolean isMine = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isMine) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isMine) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null value that differs from lastErrorHtml, and false for null or an
     * equal value. onPrepareDialog uses it to choose between querying a stream and showing an
     * empty result at once.
     */
    private boolean isNewErrorHtml(String html) {
        if (html != null && !html.equals(lastErrorHtml)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the cache service gives for that uri.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * First step when the app may not change system settings. It records the request and offers to
     * open the system settings screen for this package with request code 50; onActivityResult
     * continues the flow from there. Cancel, the back key or a tap outside the dialog drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Reuses a single Toast and updates its text, so repeated calls replace the message instead of
     * queuing new ones. Null or empty text shows nothing.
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
     * Chooses the tint. A value of -1 means no swatch, so the text color of the toolbar theme is
     * used, and the current color is kept if that attribute is missing. Any other value is used as
     * given. toolbarColor starts as the tint and becomes the theme's accent color when the
     * attribute resolves. The tint is then applied to the play, pause and stop icons and to the
     * title and time text.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            themeColor = swatch;
        }

        toolbarColor = themeColor;
        int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks the preconditions in order and shows a toast for the first that fails: external
     * storage mounted, a playlist, a valid item, not a live stream, and, for the ringtone type
     * only, a device with a phone radio. Notification and alarm sounds skip the phone check. When
     * all pass, the item, the playlist folder and the ringtone type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int itemId, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null, which is reported as a selection error.
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }

                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (hasCellularNetwork() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use. If it is not in the layout, the text is dropped.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks the index as current. If the adapter has an item at that index and the service is
     * known, it gives the service this playlist and sends a play intent carrying the index. If the
     * service is not bound yet, the same intent is used to bind and onServiceConnected refreshes
     * the screen; otherwise the screen is refreshed here.
     */
    private void playTrackAt(int listPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(listPosition);
        }

        // The item is taken from the adapter, so the index must be a position the adapter knows.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(listPosition);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent remoteIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            remoteIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", listPosition);
            startService(remoteIntent);

            // Forces the next updatePlaybackUi to take the new title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(remoteIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is set even when the view is missing, so the title can still be saved and
     * restored.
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
     * Maps the three RingtoneManager type constants to display names. Any other value throws, so
     * callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Yields radio_event.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist. A base playlist with this screen's path, the current
     * shuffle mode and repeat OFF is stored in the manager's static holder. The manager service
     * then receives the ids of the track file, title, description and type arrays, plus the file
     * to save to afterwards. The refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent service = new Intent(
                "com.ralronex.narodnamuzika.Radio192083.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192083_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.path = "Radio192083/radio_playlist_687175_236164_192083";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatModeDefault();
        expander.className = getClass().getName();

        Playlist newPlaylist = expander.build();

        // Stored before startService is called, so the base playlist is in place when the service
        // handles the intent.
        Radio192083_PlaylistManager.setCurrentPlaylist(newPlaylist);
        service.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192083_track_files);
        service.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192083_track_titles);
        service.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192083_track_descriptions);
        service.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192083_track_types);
        service.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192083_playlist.json");
        service.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(service);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise gives it the current playlist, then scrolls
     * to the row saved by saveListPosition (0 if none). A pending autoplay starts track 0 only
     * when the service is stopped, or paused on a different playlist, so a list the user paused is
     * not restarted. The flag is cleared in either case once the service is known.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio192083);

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences savedData = getPreferences(MODE_PRIVATE);
            if (savedData != null) {
                int listIndex = savedData.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean newPlaylist = !playlist.matches(servicePlaylist);

                if (audioService.isStopped()
                        || (audioService.isPaused() && newPlaylist))
                    playTrackAt(0);

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Takes the mode from the playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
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
     * Always OFF. The playlist receivers apply it to each loaded or expanded list, so a reload
     * does not keep an earlier repeat setting.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        return repeatMode;
    }

    /**
     * Stores the first fully visible row for refreshPlaylistView, using 0 when no row is fully
     * visible. It also stores the playlist's playback state name and current index. commit writes
     * synchronously, so the values are stored before the caller continues.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex;
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences savedData = getPreferences(MODE_PRIVATE);
            if (savedData != null) {
                SharedPreferences.Editor editor = savedData.edit();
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
     * True only when the service is known and its playlist matches this one. This check keeps
     * playback from another screen from driving this screen's controls.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
            isPlaying = true;

        return isPlaying;
    }

    /**
     * Below API level M there is no runtime check, so true is returned; from M on, the system's
     * canWrite answer is used.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Returns false only when the telephony service reports no phone radio. A missing
     * TelephonyManager counts as true.
     */
    private boolean hasCellularNetwork() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Expands the refresh item's action view as a spinner when the menu exists. Otherwise it
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and also drops any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, time and buttons from the service, but only while it plays this
     * screen's playlist. The title is written only when trackTitleView is null, which callers
     * arrange when they want a refresh. While playing, any queued progress update is removed
     * before a new one is posted, so only one one-second chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                int currentPosition;
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTime("0:00");
                }

                updateTransportButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stores the current playlist in the manager's static holder and asks the manager to write it
     * to the JSON file; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent service = new Intent(
                "com.ralronex.narodnamuzika.Radio192083.PlaylistManager.action.SAVE",
                null, this, Radio192083_PlaylistManager.class);
        service.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192083_playlist.json");

        Radio192083_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, which may be the
     * same object. It stores the mode name under PLAYLIST_MODE in shared preferences and shows the
     * toast text if there is any.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences playerSettings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (playerSettings != null) {
            SharedPreferences.Editor settingsEditor = playerSettings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("PLAYLIST_MODE", newMode.name());
                settingsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern for repeat: the service is told through its setter, the local playlist field is
     * updated, and the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences playerSettings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (playerSettings != null) {
            SharedPreferences.Editor settingsEditor = playerSettings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", newMode.name());
                settingsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public final void onTrackSelected(int listIndex) {
        // Negative indices from the adapter are ignored; any other index starts that row playing.
        if (listIndex >= 0) {
            playTrackAt(listIndex);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries its action in the group id and its list index in the item id, which
     * onContextItemSelected reads back. The track info entry needs a real item, and the ringtone
     * entry also needs a phone radio; the other entries follow their show flags. An invalid index
     * gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption) {
                if (hasCellularNetwork()) {
                    menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (showNotificationOption) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192083_activity_title);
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
     * Request 50 is the return from the system write-settings screen. If the permission is still
     * missing, the pending request is dropped; otherwise the flow continues into the storage
     * permission step with the saved type and index. The base class receives every result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingType = -1;
                pendingItemId = -1;
            } else if (pendingType != -1 && pendingItemId != -1) {
                setAudioWithStoragePermission(pendingType, pendingItemId);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport controls. Play gives the service this playlist and starts its current index, or 0
     * without a playlist. Pause and stop send the service's own actions. Previous and next go
     * through the service when it plays this playlist; otherwise they only move the local current
     * index and redraw the list. With no playlist, a toast reports it.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent remoteIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    remoteIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    remoteIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(remoteIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent remoteIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(remoteIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent remoteIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(remoteIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent remoteIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(remoteIntent);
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
                    Intent remoteIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(remoteIntent);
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
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's current repeat mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The cycle runs OFF, ONE_TRACK, ALL_TRACKS, then OFF again. For example, a
                // playlist on ONE_TRACK moves to ALL_TRACKS on the next tap.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Handles the track context menu. A recognized group runs its action and the event is reported
     * as handled. An unknown group, or an item id of -1, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retval;
        // The item id carries the list index, set by onCreateTrackContextMenu; the group id selects the
        // action.
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            String warningText = null;
            switch (item.getGroupId()) {
                // Showing dialog 3 makes onPrepareDialog start the fetch for pendingInfoItem.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Ringtone, notification and alarm share one flow. Without write-settings
                // permission, the system screen is offered first; with it, the storage permission
                // step follows.
                case 1: // ringtone
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(1, listIndex);
                        } else {
                            requestWriteSettingsPermission(1, listIndex);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(2, listIndex);
                        } else {
                            requestWriteSettingsPermission(2, listIndex);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(3, listIndex);
                        } else {
                            requestWriteSettingsPermission(3, listIndex);
                        }
                    }
                    break;
                // Shares the described track as plain text. If the description is empty, the
                // station name from StationInfo is used.
                case 4: // share
                    Intent intent = null;
                    if (showShareOption) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) {
                                warningText = describeTrack(audioItem);
                                if (warningText.length() == 0) {
                                    warningText = getString(R.string.listening_to, new Object[]{StationInfo.getName(this, fallbackTextId)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", warningText);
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
                case 14: // play track
                    playTrackAt(listIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // play track
                    playTrackAt(listIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and reset affect playback only when this playlist is the service's
                // and the row is its current track.
                case 16: // pause track
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.matches(audioService.getPlaylist());
                        if (currentTrack && playlist.isCurrent(listIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent remoteIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(remoteIntent);
                        }
                    }
                    break;
                case 17: // stop track
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.matches(audioService.getPlaylist());
                        if (currentTrack && playlist.isCurrent(listIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent remoteIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(remoteIntent);
                        }
                    }
                    break;
                // For the playing track, both the service position and the cached progress are
                // reset. For any other track, only the cached progress is reset, and only when the
                // cache service is bound. The list is redrawn only if something was reset.
                case 18: // reset track position
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.matches(audioService.getPlaylist());
                        boolean modified = false;
                        if (currentTrack && playlist.isCurrent(listIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            modified = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                            modified = true;
                        }

                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloads apply only to downloadable items that are not streams. With the cache
                // service bound, the request goes to it directly; otherwise a DOWNLOAD intent
                // starts the service, with AUTOPLAY true here and false for a plain download.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true);
                                } else {
                                    Intent remoteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    remoteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    remoteIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                    startService(remoteIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, false);
                                } else {
                                    Intent remoteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    remoteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    remoteIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                    startService(remoteIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing is done.
                case 13: // cancel download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (!(audioItem == null || audioCacheService == null)) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Removal uses the bound cache service, or a DELETE intent when it is not bound.
                case 19: // remove download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent remoteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                remoteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(remoteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            retval = true;
        } else {
            retval = super.onContextItemSelected(item);
        }
        return retval;
    }

    /**
     * Builds the screen. It inflates the radio controls into the stub, wires play, pause and stop,
     * sets up the list and restores the dialog and title state. It then obtains a playlist: when
     * the manager is idle, an expandable playlist is loaded from its saved file and arrives later
     * by broadcast, while a fixed one is built from resource arrays here and shown at once. When
     * the manager is already busy, its broadcast delivers the result and only the spinner is
     * restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192083_activity_title);
        ViewStub radioControls = (ViewStub) findViewById(R.id.music_controls);
        if (radioControls != null) {
            int radioId = R.layout.radio_controls;
            radioControls.setLayoutResource(radioId);
            // With NO_ID, the inflated view keeps the id set in its own layout.
            radioControls.setInflatedId(View.NO_ID);
            View view = radioControls.inflate();
            if (view == null) {
                radioControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, so the controls exist when the
        // listeners are attached.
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
        // setHasFixedSize tells RecyclerView that content changes do not change its own size,
        // which avoids a full layout pass on each update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTextId == -1) {
            fallbackTextId = StationInfo.getIndex(this);
        }

        // restoreTrackInfo records an info fetch that was running when the previous instance was
        // destroyed.
        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys match those written by onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoreTrackInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;
        if (!Radio192083_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192083_track_types, R.array.Radio192083_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. When a track info
                // dialog is being shown or fetched, 0 is passed instead.
                long maxAgeMilliseconds = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || restoreTrackInfo) {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192083/radio_playlist_687175_236164_192083";
                expander = expander.withResources(this, R.array.Radio192083_track_files, R.array.Radio192083_track_titles, R.array.Radio192083_track_descriptions, R.array.Radio192083_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatModeDefault();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags were restored above, so they are computed here only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192083_track_types, R.array.Radio192083_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is restored only for an expansion, not for a plain load.
            if (Radio192083_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, adView);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                lastRotation = display.getRotation();
            }
        }

        // -1 applies the toolbar theme's text color until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can fill it
     * each time the dialog is shown. Dialog 3 is the indeterminate wait shown while info is
     * fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            case 3: // getting track info
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Cancelling the wait cancels the running fetch and forgets the item, so a
                // recreated screen does not restart it.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (activeInfoTask != null) {
                            activeInfoTask.cancel(true);
                            activeInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = waitDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * When sharing is enabled, the share action is always shown with its icon. The refresh item is
     * kept only when needRefreshAction is set, so the spinner can expand on it. A spinner
     * requested before the menu existed starts here.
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops the item and service references; the bind itself was
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (activeInfoTask != null) {
            activeInfoTask.cancel(true);
            activeInfoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;
    }

    /**
     * Share builds its text from the service's now-playing text, unless that text is the no-track
     * string, and adds the uri when allowed. If the service has no track, it describes the
     * playlist's current item; as a last resort it names the station. Refresh saves the scroll
     * position and then rebuilds the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;

        switch (item.getItemId()) {
            case R.id.share:
                String warningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        warningText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (warningText.length() > 0) {
                            warningText += " ";
                        }
                        warningText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    warningText = describeTrack(playlist.getCurrentItem());
                }
                if (warningText.length() == 0) {
                    warningText = getString(R.string.listening_to, StationInfo.getName(this, fallbackTextId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", warningText);
                startActivity(intent);
                retval = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent remoteIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(remoteIntent);
                }
                retval = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                retval = true;
                break;
            // The shuffle items return false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                retval = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retval = false;
                break;
            // Repeat items are handled only when a playlist exists; otherwise the base class is
            // asked.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                } else {
                    retval = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            default:
                retval = false;
                break;
        }

        return retval || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved each time the screen is left.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a dialog is shown. For dialog 2 it copies the stored fields into the view,
     * hiding the heading, divider and text of each empty section. For dialog 3 it starts the info
     * fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the new text has been laid out and
                        // the saved offset can be reached.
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
        } else if (id == 3) {
            // For streams, the status is queried by uri when isNewErrorHtml reports the uri as
            // new; otherwise an empty result is shown at once.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    String html = item.uri;
                    if (isNewErrorHtml(html)) {
                        pendingInfoItem = item;
                        Radio192083TrackListener callback = new Radio192083TrackListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        activeInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{html});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    Radio192083TrackInfoListener callback = new Radio192083TrackInfoListener(this, item);
                    String trackPath;
                    // Bundled assets are read through a file descriptor opened at the playlist
                    // folder joined to the uri. For example, folder a and uri b.mp3 give a/b.mp3.
                    // An empty or null folder uses the uri alone.
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        activeInfoTask = assetInfoTask;
                        try {
                            trackPath = item.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            if (!(folderPath == null || "".equals(folderPath))) {
                                trackPath = folderPath + "/" + trackPath;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            activeInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are queried remotely by their uri.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        activeInfoTask = remoteInfoTask;
                        trackPath = item.uri;
                        remoteInfoTask.execute(new String[]{trackPath});
                    }
                }
            } else if (handler != null) {
                // Nothing to fetch, so the wait dialog is removed in a posted runnable, after the
                // prepare call has returned.
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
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
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm requests made by
     * setAudioWithStoragePermission; a grant starts the service for pendingItemId. Whether granted
     * or not, the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * On return to an expandable playlist: if the manager last finished an expansion, the list is
     * expanded again; if it last saved, the saved file is reloaded with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Radio192083_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMilliseconds);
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
        // Marks that a non-configuration instance is being handed over; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is read from the live view
     * only while the dialog is showing; otherwise it is not written, and onCreate then defaults it
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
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

    /**
     * Binds the audio service once, with the START action and player type 3, and registers each of
     * the three broadcast receivers only if it is not already registered; onStop undoes all of
     * this. updatePlaybackUi then refreshes from whatever service reference is still held, and
     * does nothing before the first bind.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent remoteIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            remoteIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(remoteIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter eventFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            eventFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            eventFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            eventFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            eventFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            eventFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, eventFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter eventFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            eventFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            eventFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, eventFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter eventFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            eventFilter.addAction("com.ralronex.narodnamuzika.Radio192083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            eventFilter.addAction("com.ralronex.narodnamuzika.Radio192083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            eventFilter.addAction("com.ralronex.narodnamuzika.Radio192083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            eventFilter.addAction("com.ralronex.narodnamuzika.Radio192083.PlaylistManager.broadcast.ERROR");
            eventFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, eventFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync task, unbinds and unregisters what onStart set up, and stops the time
     * updates. Clearing trackTitleView and seekBar makes them be looked up again, and the title
     * refreshed, after the next bind.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio192083_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A valid swatch colors the background of the controls. lighterSwatch becomes the tint, where
     * -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int lighterSwatch) {

        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(lighterSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns audio service broadcasts into screen updates, ignoring all of them unless the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int seekPosition;
            if (isPlayingPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateExtra = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant, since
                    // Enum.valueOf accepts nothing else.
                    AudioService.PlaybackState state = Enum.valueOf(AudioService.PlaybackState.class, stateExtra);
                    switch (state) {
                        // Stopped resets the seek bar and time, shows play, stops the blink with
                        // the time left visible, and blanks the title unless it already reads
                        // no-track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updateTransportButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button,
                        // with the time starting from 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updateTransportButtons(true);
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
                        // Playing restarts the progress chain through updatePlaybackUi and ends
                        // any blinking.
                        case Playing:
                            updatePlaybackUi();
                            updateTransportButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        // Paused shows play and starts the time blinking.
                        case Paused:
                            updateTransportButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }

                    // The rows are redrawn on each state change so their playing marks follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the seek bar when there is one and always update
                    // the time text; a missing extra counts as 0.
                    if (seekBar != null) {
                        seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no-track string. While the service is stopped, a
                    // new text is blanked unless the title currently reads no-track.
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the current
     * one, takes over its shuffle mode and goes to the service and the list. A failed load starts
     * an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded from file
                boolean syncPlayingTrack = false;
                // Decided before the playlist is replaced, because the match must be made against
                // the old list. The service follows the new list if it has none or was playing the
                // old one.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null
                            || servicePlaylist.matches(playlist)) {
                        syncPlayingTrack = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                // Read while playlist still holds the old list, so the shuffle mode carries over;
                // repeat is set back to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio192083_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    // The loaded list is written back at once.
                    savePlaylist();

                    if (syncPlayingTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Paused playback of this list resumes the blinking time.
                    if (audioService != null
                            && isPlayingPlaylist()) {
                        if (audioService.getState()
                                .equals(AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Could not load the saved playlist; expand it instead
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded playlist is ready; replace current playlist.
                boolean syncPlayingTrack = false;
                // Handled as for a load, except there is no save here, because the expand request
                // asked the manager to save after expanding. The spinner stops at the end.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null
                            || servicePlaylist.matches(playlist)) {
                        syncPlayingTrack = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio192083_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    if (syncPlayingTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.ralronex.narodnamuzika.Radio192083.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent
                        .getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf
                            (statusCode);
                    switch (playlistStatus) {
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

    /**
     * Background pass that brings the cache service's per-track records in line with the files and
     * playback, and returns whether any record changed. onPostExecute then redraws the list unless
     * the task was cancelled. It reaches the playlist and both services through its activity
     * field.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Radio192083 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off, keepDownloads is false, so every downloaded flag in the list
                // is cleared. With caching on, only entries whose file is gone are cleared.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked for each item, so cancel(true) from onStop ends the
                    // loop early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded item whose file is missing is no longer downloaded
                                if (cacheItem.downloaded && !(keepDownloads && activity.hasCachedFile(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on. Entries
                                // marked PLAYING or STREAMING that are not the current track of
                                // the service's playlist are set back to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if (isCurrentPlaylist && isPlayingItem) {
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
                    // Without the audio service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(keepDownloads && activity.hasCachedFile(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn for a cancelled run or when no record changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
