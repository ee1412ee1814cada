/*
 * Activity that lists the streams of one radio section in a RecyclerView and drives playback
 * through a bound AudioService, sending play, pause, stop, next and previous requests as intents.
 * The playlist is either built directly from array resources or handed to the
 * Radio192125_PlaylistManager service to load, expand or save, and the results come back as
 * broadcasts that swap in the new list and sync it with the service. onStart binds the player and
 * registers the broadcast receivers, and onStop undoes both, saves the playlist, and halts the
 * once-a-second progress updater and the blinking of the paused time view. Context-menu entries
 * carry the action in their group id and the playlist position in their item id; these lead to
 * downloads, sharing, a track info lookup on a background task, or a two-step permission flow
 * (system write-settings, then storage) whose progress is held in pendingPermissionRequest and
 * pendingIndex.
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
 * Lists the streams of this radio section and controls their playback through {@link AudioService}.
 */
public class Radio192125 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Request code passed to startActivityForResult when the system write-settings screen is
     * opened. onActivityResult matches on it to continue the ringtone flow, and its value stays
     * apart from the 1 to 3 permission codes below.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog and onPrepareDialog fills it.
     * The two ids share numbers with the permission codes below, but they are used in a separate
     * namespace.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Preparing this progress dialog is the step that actually starts the track info lookup, so
     * showing it is how the lookup is triggered.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * These three codes serve as the context-menu group ids, the runtime-permission request codes
     * and the values kept in pendingPermissionRequest. A single number therefore tells every step
     * of the flow which kind of sound is being set.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity uses the same checker. isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Vibrant swatch colour from onToolbarSwatchReady, used as the background of the music
     * controls bar. It stays unset until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Tint for the play, pause and stop images and the text colour of the title and time views. It
     * starts at the constructor default, and applyToolbarColors replaces it with the theme's text
     * colour or a swatch colour.
     */
    private int toolbarThemeColor;
    private int accentColor;
    /**
     * -1 means not yet resolved. onCreate fills it from StationInfo.getIndex, and the share
     * actions then use it to look up the station name as fallback text.
     */
    int themeId = -1;

    /**
     * Copy of the text last written to the title view. setTrackTitleText keeps it, so it survives
     * in the saved state under "StatusText" and can be compared with the no_track string when the
     * player stops.
     */
    private String statusText;

    // Pending ringtone request (request code and playlist index)
    private int pendingPermissionRequest = -1;
    /**
     * Both fields go back to -1 whenever the flow ends in any way: granted, refused, cancelled or
     * applied directly. A -1 here means no ringtone request is outstanding.
     */
    private int pendingIndex = -1;

    // Configuration settings
    private PlayerMode streamType = PlayerMode.STREAM;
    /**
     * These switches decide which context-menu entries appear and which handlers act. The
     * constructor leaves ringtone, notification and alarm off and sharing on, so with these
     * defaults only the info and share entries are offered.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;

    // Current visibility state of the blinking time view
    private boolean blinkVisible;

    /**
     * Reused by showToast. Each new message sets text on the same toast instead of creating a new
     * one.
     */
    private Toast toast = null;

    /**
     * The no-argument constructor binds the handler to the looper of the thread that creates the
     * activity, which is the main thread. Task callbacks post their dialog work here so that it
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A non-null receiver means it is registered. onStart registers a receiver only when its field
     * is null, and onStop unregisters it and nulls the field, so a receiver is never registered
     * twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Service binding state
    private boolean serviceBound;
    /**
     * serviceStarted is set before bindService returns, so a second bind is not issued while the
     * connection is pending. serviceBound becomes true only in onServiceConnected, and onStop
     * clears both flags after unbinding.
     */
    private boolean serviceStarted;
    private boolean cacheBound;

    /**
     * Null until onServiceConnected reads it from the binder, and nulled again in onDestroy.
     * onServiceDisconnected leaves it in place, which is why the control paths test this field
     * rather than serviceBound.
     */
    private AudioService audioService;
    /**
     * When this is null, the download and delete context actions fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private CacheListener cacheService;
    /**
     * onStop cancels and drops it. The task itself checks isCancelled between playlist items.
     */
    private CacheCleanupTask cacheTask;

    // UI
    private View trackInfoView;

    /**
     * The list shown in the RecyclerView. It is replaced by a playlist built from resources, by
     * one delivered through the playlist manager, or by the service's own object when the two
     * match.
     */
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * True when the track resources must be expanded by the playlist manager. It chooses between
     * loading through the manager and building in place in onCreate, and it decides whether onStop
     * and onRestart involve the manager at all.
     */
    private boolean playlistExpandable;

    /**
     * Nulled in onStop. resetProgress looks it up again, and progressUpdater falls back to posting
     * on timeCurrentView while it is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * A null value tells updatePlaybackUi to rewrite the title from the service. playTrack and
     * onStop clear it on purpose to force that rewrite.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null when the options menu has not been created yet or when the refresh item was removed.
     * showRefreshAction then only records the request in progressRefreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu item existed.
     * onCreateOptionsMenu applies it, and it is kept in the saved state.
     */
    private boolean progressRefreshPending;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and restored from the saved state.
     */
    private boolean needRefreshAction;

    /**
     * When true, the next refreshPlaylistView or service connection starts playback at track 0 and
     * then clears the flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;

    private int rotation = -1;

    // Track info dialog state
    AudioItem pendingTrackInfoItem;

    /**
     * True while the track info dialog is showing. The dialog's OK and cancel handlers clear it,
     * and onCreate reads it back to avoid reloading with a day age limit while the dialog is being
     * restored.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text. onSaveInstanceState reads it from the live ScrollView,
     * and onPrepareDialog scrolls back to it once layout has run.
     */
    int scrollY;

    /**
     * The five texts and the title shown by the track info dialog. A null or empty value hides
     * that section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The lookup that is running, if any. Cancelling the progress dialog or destroying the
     * activity cancels it, and its completion callbacks null it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml with a stream URI, and a match skips the network lookup and shows
     * empty info. The field is volatile so that a write made on another thread is seen by the UI
     * thread, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Reads the position from the service, updates the seek bar (when present) and the time text,
     * then reposts itself one second later only while the service reports playing. The chain
     * therefore ends by itself on pause or stop, and onStop removes it from both views that may
     * hold it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, so the time text reads
                    // "0:00" instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // repeat the updating every second
                    if (audioService.isPlaying()) {
                        // The runnable is posted on whichever view is available, so
                        // updatePlaybackUi and onStop must remove it from the same views to avoid
                        // two chains running at once.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // repeat the updating every second
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets the starting colours and switches. The colour constant is only a default that
     * applyToolbarColors overwrites in onCreate.
     */
    public Radio192125() {
        toolbarThemeColor = 0xdfffffff;
        accentColor = toolbarThemeColor;
        serviceBound = false;
        serviceStarted = false;

        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
    }

    /**
     * Builds the "listening to" text for an item: the title followed by whichever of artist, album
     * and year are non-empty, comma-separated in brackets, plus the URI when the item shows it.
     * With title "Song", artist "A", no album and year "1999" the inner text is "Song (A, 1999)".
     * An item without a title uses its URI, and a null item gives an empty inner text, but the
     * result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying;

        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = trackName;
                // The bracket is opened only when at least one part exists, so a title with no
                // metadata stays bare, for example "Song" with no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                }
                if (audioItem.showsUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Called by PlaylistAdapter when a row is tapped. Negative positions are ignored, so a tap
     * that resolves to no row does nothing.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id is the playlist position, which lets onContextItemSelected recover both. Rows with an
     * invalid position get no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Display menu option for info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony. Notification and alarm sounds do not, which
            // matches the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(REQUEST_RINGTONE_PERMISSION, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(REQUEST_NOTIFICATION_SOUND_PERMISSION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(REQUEST_ALARM_SOUND_PERMISSION, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes the controls bar and the shuffle and repeat indicators. Play, pause and stop become
     * intents to the bound service's own actions, so nothing happens for them until the service is
     * connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();

            if (itemId == R.id.play) {
                if (audioService != null) {

                    // The activity's playlist is handed to the service before the play intent, so
                    // the service plays this list at the requested index and not a list left over
                    // from elsewhere.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Request to start current stream
                    Intent i = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Always play at the position of the playlist.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
                    i.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(i);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (itemId == R.id.prev) {
                // When the service already plays this list it moves the track itself. Otherwise
                // only the local current index changes and the rows are redrawn, and nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(i);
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
            } else if (itemId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(i);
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
            } else if (itemId == R.id.indicator_shuffle) {
                // Toggle between the two modes: any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL. Each change is applied, stored and announced with a toast by
                // setShuffleMode.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a null
                // mode counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode repeatMode =
                        playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                if (repeatMode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, with the item id as the playlist position.
     * Known groups are always reported as handled, even when their guards stop them from doing
     * anything. Unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // The write-settings grant is checked first. If it is missing the system screen is
                // opened and the flow resumes in onActivityResult; if it is present the flow goes
                // straight to the storage permission step.
                case REQUEST_RINGTONE_PERMISSION: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                case REQUEST_ALARM_SOUND_PERMISSION: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_ALARM_SOUND_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                // Shares the row's text as plain text. An empty built text would fall back to the
                // station name. A missing item or playlist gives a toast instead of an intent.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(itemId);
                            if (item2 != null) {
                                String trackTitle = buildNowPlayingText(item2);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, StationInfo.getName(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Only records the item and shows the progress dialog. onPrepareDialog then picks
                // the lookup that suits the item and starts it.
                case 6: { // get track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }
                // Requests a download with autoplay for downloadable, non-stream items. When the
                // cache service is not bound, the same request goes to AudioCacheService as a
                // DOWNLOAD intent carrying the URI and the autoplay extra.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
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
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as the download above but with autoplay off, and without the analytics
                // calls.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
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
                }
                // Cancelling needs the bound cache service, and there is no intent fallback here.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pauses only when the service's playlist matches this one and the position is
                // playable, so entries for other lists are ignored. Autoplay is turned off before
                // the pause intent is sent.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylistAndTrack = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId);
                        if (playingCurrentPlaylistAndTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylistAndTrack = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId);
                        if (playingCurrentPlaylistAndTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                // Resets playback of the track. When the service plays this list its playback is
                // reset too; in every case the cached progress for the track's URI is set to 0
                // when the cache service is bound. The rows are redrawn only when something was
                // changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylistAndTrack = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId);
                        boolean modified;
                        if (playingCurrentPlaylistAndTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            modified = true;
                        } else if (audioCacheService != null) {
                            // Update cache progress for this track
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            modified = true;
                        } else {
                            modified = false;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file directly, or by a DELETE intent to AudioCacheService
                // when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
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
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192125_activity_title);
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
     * Uses the static checker shared by all instances with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The write-settings screen's grant is judged by canWriteSettings and not by resultCode. If
     * settings are now writable, the remembered request moves on to the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the WRITE_SETTINGS screen
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires up the views, restores the track info and refresh state, and obtains a playlist in one
     * of three ways: asking the manager to load a saved file, building it from resources in place,
     * or waiting while the manager is already busy. It finishes by setting toolbar colours from
     * the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192125_activity_title);

        // Inflate the controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID makes the inflated controls keep the id from their own layout instead of
            // taking a new one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View playbackControls = controlsStub.inflate();
            if (playbackControls == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a theme index that is already set and only resolves it when it is still -1.
        if (themeId == -1) {
            themeId = StationInfo.getIndex(this);
        }

        // true when the track info dialog was showing or being prepared
        boolean restoringTrackInfo;

        // Check saved state if present
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was under way counts as restoring even when the dialog itself was not
            // yet showing.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        pendingRefresh = false;

        // When the manager is idle, an expandable list is loaded from the saved file with a
        // maximum age of one day, or with 0 while a track info dialog is being restored. A
        // non-expandable list is built at once from the track arrays with repeat OFF and the
        // current shuffle mode.
        if (!Radio192125_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192125_track_types, R.array.Radio192125_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192125/radio_playlist_687175_236164_192125";
                expander = expander.withResources(this,
                        R.array.Radio192125_track_files,
                        R.array.Radio192125_track_titles,
                        R.array.Radio192125_track_descriptions,
                        R.array.Radio192125_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start,
            // because a restore already brought the saved values back. Progress is shown if an
            // expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192125_track_types, R.array.Radio192125_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192125_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take its colours from the theme, since no swatch exists
        // yet.
        applyToolbarColors(-1);
    }

    /**
     * The track info dialog inflates its view once and keeps it in trackInfoView for
     * onPrepareDialog. Cancelling the progress dialog cancels the running lookup and removes the
     * dialog, so the next request builds and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: { // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                        }).create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, shows share as an icon action when enabled, and keeps the refresh
     * item only when needRefreshAction is set. Any refresh progress requested before the menu
     * existed is applied here, once refreshMenuItem has been found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;

        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove the button.
            menu.removeItem(R.id.share);
        }

        // Action: Refresh
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRefreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the service reference, so later callbacks find
     * audioService null.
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
     * Shuffle choices leave handled false, so they also reach the superclass. The repeat choices
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save list/track position
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Share text comes from the service's now-playing text when it has a track, unless
            // that text is the no_track string, with the URI appended when the item shows it.
            // Otherwise it is built from the local current item. An empty result falls back to
            // "listening to" plus the station name.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationInfo.getName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default: {
                break;
            }

        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and its playlist matches this activity's list. Most UI
     * updates and remote commands depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stores the list scroll position and the playback state before the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For track info, each of the five sections is shown with its heading and divider only when
     * its text is non-empty. For the progress dialog, this is where the lookup for
     * pendingTrackInfoItem is chosen and started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new description
                                // text has been laid out. Scrolling before layout would have no
                                // height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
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
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // A stream whose URI matches lastBadHtml skips the network and shows empty
                    // info at once. Any other stream gets a StreamInfoTask.
                    if (audioItem.kind.isStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;

                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(TrackResult trackResult) {
                                    // A null result marks this stream's URI, so the next request
                                    // for it shows empty info without asking again.
                                    if (trackResult == null) {
                                        // remember the stream that gave no usable status page
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, trackResult);
                                }

                                @Override
                                public void onError(String html, int reason) {
                                    // Codes -3 and -1 keep the page as lastBadHtml (as in
                                    // Radio192125$15); every failure closes the waiting dialog
                                    // with a toast (Radio192125$18). The (empty) result follows.
                                    switch (reason) {
                                        case StreamInfoTask.ERROR_HTTP:
                                        case StreamInfoTask.ERROR_NO_STATUS:
                                            lastBadHtml = html;
                                    }
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    Toast.makeText(Radio192125.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        // Local asset tracks are read from the assets, all others from their URI
                        pendingTrackInfoItem = audioItem;
                        // Shared by the asset and remote lookups. It copies the tag fields, clears
                        // the task state, then posts the dialog switch to the handler so that the
                        // dialogs change on the UI thread.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A file without tags (null) gets blank fields.
                                final String title = trackInfo != null ? trackInfo.title : "";
                                final String album = trackInfo != null ? trackInfo.album : "";
                                final String artist = trackInfo != null ? trackInfo.artist : "";
                                final String year = trackInfo != null ? trackInfo.year : "";
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            // An empty or missing title tag falls back to the
                                            // playlist title. The other tags are shown as they
                                            // are, so a blank one hides its section.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            scrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are prefixed with the playlist folder when it is non-empty,
                        // so folder "music" and URI "a.mp3" open "music/a.mp3". If opening fails,
                        // empty info is shown instead of leaving the progress dialog up.
                        if (audioItem.isLocalAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore that lost it, the progress
                    // dialog is only dismissed. The removal is posted so that it happens after
                    // this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * A grant for one of the three codes applies the sound type to pendingIndex, which was stored
     * before the request was made. Whatever the outcome, the pending pair is cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingIndex = -1;
    }


    /**
     * Only expandable lists are refreshed when the activity comes back. An EXPANDED status
     * triggers a fresh expansion, and a SAVED status reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio192125_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
     * Marks that a configuration change is retaining this instance. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads back. The description scroll offset is taken from
     * the live view only while the dialog is showing; otherwise the last stored scrollY is not
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRefreshPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode and binds the player once, guarded by both flags, with a START
     * intent. It then registers the three receivers and refreshes the controls, which does nothing
     * until the service connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent i = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for broadcast messages from the service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // Registering only from onStart and unregistering in onStop keeps broadcasts from
            // reaching a stopped activity.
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
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding. It then cancels the
     * cache task, unbinds the player, unregisters every receiver, and stops the time updater and
     * the blinking. Dropping the view references makes the next UI pass look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio192125_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // Unregister for broadcasts from the service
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTask != null) {
            blinkTask.stop();
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 for vibrant means no swatch, so the controls keep their background. The toolbar colour is
     * always passed on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int toolbar) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbar);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the dialog fields from a stream result on the UI thread and opens the dialog. A null
     * or empty result keeps only the playlist title. Otherwise the song is added two lines below
     * the title, for example "Station", a blank line, "Song", and the status text lists online
     * state, listeners, peak, maximum and bitrate on five lines.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String newline = System.getProperty("line.separator");
                    // Compared by identity, so only the instance returned by TrackResult.empty()
                    // counts as empty here.
                    if (trackInfo == null || trackInfo == TrackResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 reads as offline and any other value as online.
                        trackInfoShoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    scrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Only the three RingtoneManager types used by this activity have a name, and any other type
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result;
    }

    /**
     * A toolbar colour of -1 means use the text colour of the toolbar theme, kept unchanged when
     * that attribute is missing. Otherwise the given colour is used. The accent comes from the
     * same theme, with the toolbar colour as its fallback, and the playback images and texts are
     * tinted to match.
     */
    private void applyToolbarColors(int toolbar) {
        if (toolbar == -1) {
            int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            toolbarThemeColor = toolbar;
        }

        accentColor = toolbarThemeColor;
        int contextThemeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (contextThemeResourceId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, contextThemeResourceId), toolbarThemeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }

        TextView playingDuration = (TextView) findViewById(R.id.time_current);
        if (playingDuration != null) {
            playingDuration.setTextColor(toolbarThemeColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Moves the current index and, when the adapter has an item at that index and the service is
     * connected, gives the service this list and asks it to play that index with autoplay off. If
     * the binding was lost, the same intent is used to bind again; otherwise the controls are
     * refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(i);

            // Clearing the view reference makes updatePlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state and current index in the activity's private preferences.
     * refreshPlaylistView reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save the position of the list and "current" index (if any)
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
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
     * The playlist object is handed to the manager through a static setter before the SAVE intent
     * starts, so the service saves this exact list under the given file name.
     */
    private void savePlaylistFile() {
        Intent i = new Intent("com.ralronex.narodnamuzika.Radio192125.PlaylistManager.action.SAVE", null,
                this, Radio192125_PlaylistManager.class);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192125_playlist.json");
        Radio192125_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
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
     * Setting a sound needs mounted external storage, a playlist and a valid index. Streams are
     * refused with a toast, and a ringtone also needs telephony while notification and alarm
     * sounds do not. The actual work is done by SetRingtoneService, which gets the item, the
     * folder and the type.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, so they cannot disagree after
     * switching, and stores its name under "PLAYLIST_MODE". Menu choices pass a null message, so
     * only the indicator tap shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
        }

        SharedPreferences sp = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its own setter instead of a field write. The name is
     * stored under "REPEAT_MODE"; note that lists arriving from the playlist manager are set back
     * to OFF in the receiver below.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences sp = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitleText(String title) {
        // always synchronize the display text
        statusText = title;

        // Looks the view up lazily, so a call made before the controls are inflated, or after
        // onStop, only updates statusText.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog in other ways goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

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
     * Shows exactly one of play or pause. Pause appears only while playing and while the service
     * plays this list.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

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
     * Does nothing unless the service is bound and playing this list. The title is rewritten only
     * when the view reference was cleared, the time is set from the position, and the updater is
     * removed before being reposted so that only one chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                // start a process for updating the track progress
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    private void stopBlinkTask() {
        // Called for every state but Paused: the blinking stops and the time view is made
        // visible, so it never stays hidden from an earlier blink.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinkTask() {
        // Called for Paused: the time view blinks.
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // AudioCacheServiceReceiver

    /**
     * Ignores every broadcast while the service is not playing this list. State changes redraw the
     * controls, time, blinking and rows; position changes set the seek bar and time; text changes
     * set the title; and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    // valueOf throws unless the extra names an existing PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updateControlButtons(true);
                            stopBlinkTask();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updateControlButtons(false);
                            stopBlinkTask();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updateControlButtons(true);
                            stopBlinkTask();
                            break;
                        case Paused:
                            updateControlButtons(false);
                            startBlinkTask();
                            break;
                        default:
                            break;
                    }
                    // Redrawing all rows lets the adapter show the new playing state on the right
                    // row.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no_track string. A real title that arrives while the
                    // player is stopped and a title is on screen is blanked instead, so a stopped
                    // player does not show a stale song.
                    String newTitle = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

                    // while stopped, a real title is replaced by an empty text
                    if (newTitle != null && newTitle.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    } else {
                        newTitle = getString(R.string.no_track);
                    }
                    setTrackTitleText(newTitle);
                } else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorString != null) {
                        setTrackTitleText(errorString);
                    }
                }
            }

        }

    } // AudioServiceReceiver

    /**
     * Receives the outcome of the playlist manager's load, expand, save and error work. A loaded
     * or expanded list replaces the current one, is synced with the service and redrawn; a failed
     * load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced, so the check compares the service's
                // list with the old local list.
                boolean syncPlaylistService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist pl = Radio192125_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // Lists from the manager always start with repeat OFF and keep the current
                    // shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is written back at once. An expanded list is saved by the
                    // manager itself, because expandPlaylist asks it to save after expanding.
                    savePlaylistFile();
                    if (syncPlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the blinking when the service is paused on this list, since a fresh
                    // load has no other path that would start it.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinkTask();
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlaylistService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist pl = Radio192125_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    if (syncPlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws unless the status extra names an existing PlaylistStatus
                    // constant. Only ERROR_EXPANDING changes the UI, by ending the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }

            }

        }

    } // PlaylistManagerReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    } // SetRingtoneReceiver

    /**
     * Reconciles cache records with the files on disk and the player's state, working through the
     * activity reference, which must be set before the task runs. doInBackground returns whether
     * any record changed, and onPostExecute redraws the rows only in that case and only when the
     * task was not cancelled.
     */
    final class CacheCleanupTask extends AsyncTask {
        Radio192125 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] notUsed) {
            boolean refresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean deleteUnused = CacheSettings.isCacheEnabled();
                boolean doDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used as the current
                    // one, so no row is treated as playing.
                    AudioItem currentAudioItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean currentOrPlayedItem = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A record marked downloaded is unmarked unless cache cleanup is
                                // enabled and its file still exists. With cleanup disabled, every
                                // downloaded record is unmarked.
                                if (cacheItem.downloaded && !(deleteUnused && activity.hasCachedFile(fromUri))) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    refresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is a downloadable non-stream. Items left PLAYING or
                                // STREAMING that are not the current track are set to STOPPED.
                                if (doDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !currentOrPlayedItem)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (playingCurrentPlaylist && currentOrPlayedItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fromUri)
                                    && activity.audioCacheService.getItem(fromUri).downloaded
                                    && !(deleteUnused && activity.hasCachedFile(fromUri))) {
                                activity.audioCacheService.setDownloaded(fromUri, false);
                                refresh = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;
            if (!isCancelled() && refreshList.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    } // CacheCleanupTask

    /**
     * False when the cache service is not bound or the URI is null or empty. Otherwise it checks
     * that the service's path for the URI exists on disk.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Asks the manager to load the saved playlist file no older than the given age. The outcome
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expanding from
     * resources.
     */
    private void loadPlaylist(long timeLimitMilliseconds) {
        Intent i = new Intent("com.ralronex.narodnamuzika.Radio192125.PlaylistManager.action.LOAD", null,
                this, Radio192125_PlaylistManager.class);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192125_playlist.json");
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimitMilliseconds);
        startService(i);
    }

    /**
     * The pending pair is stored first, because the permission result only carries the request
     * code. With the storage permission already granted, the sound is set at once and the pair
     * cleared. Otherwise a rationale dialog or a direct system request follows, and
     * onRequestPermissionsResult finishes the flow.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingIndex = index;
        int requestPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (requestPermissionGranted != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192125.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_SOUND_PERMISSION: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
            }
            pendingPermissionRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system screen for granting write-settings to this
     * package. onActivityResult continues from there; refusing or cancelling drops the pending
     * pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Synchronizes the state of the service playlist and an update to the UI playlist.
     *
     * @param newPlaylist when non-{@code null}, the playlist to sync with the service playlist
     */
    void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist bundlePlaylist = audioService.getPlaylist();
            if (bundlePlaylist != null) {
                Playlist.prepare();

                // The same object needs only its playback state copied. A non-matching list means
                // the service plays something else, and the method returns without handing this
                // one over.
                if (!bundlePlaylist.isSameObject(newPlaylist)) {
                    if (!bundlePlaylist.matches(newPlaylist)) {
                        // another playlist is loaded in the service
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by URI, so a track moved from position 2 to 5 keeps playing
                    // marked at 5.
                    int currentIndex = bundlePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.sameTrack(bundlePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // find the index of the current track in the new playlist
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentIndex = newPlaylist.indexOf(currentAudioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not found stays -1, is not valid, and leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on the first call and only swaps in the playlist afterwards. It then
     * scrolls to the saved row and, when a refresh is pending and the service is bound, may start
     * track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192125));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                int listIndex = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                // With Java precedence this reads isStopped() || (isPaused() && !playingPlaylist):
                // a stopped service always restarts from track 0, a paused one only when it plays
                // another list.
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Prefers the local playlist's mode, then the service's, and finally SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * Gives the manager an empty list with this section's path, modes and class name, then passes
     * the resource array ids for it to expand and asks for the result to be saved. Refresh
     * progress is shown until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.ralronex.narodnamuzika.Radio192125.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192125_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192125/radio_playlist_687175_236164_192125";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio192125_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192125_track_files);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192125_track_titles);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192125_track_descriptions);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192125_track_types);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192125_playlist.json");
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshAction();
    }

    /**
     * Before Android M, writing system settings needed no runtime grant, so the check always
     * succeeds there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a phone type of NONE disables
     * the ringtone options.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns whether the given stream URI is not the one that last gave no usable track info.
     */
    private boolean isNewBadHtml(String s) {
        // A null URI counts as known-bad, so it never starts a stream lookup.
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Expands the refresh item's action view as a busy indicator, or remembers the request until
     * onCreateOptionsMenu has the item.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRefreshPending = false;
        } else {
            progressRefreshPending = true;
        }
    }

    /**
     * Always clears the remembered request, even when the item does not exist yet, so a late menu
     * does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRefreshPending = false;
    }

    /**
     * Produces "radio_event" from the activity type string.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Handles the bound player service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's reference and refreshes the controls and blinking.
        // It then makes both sides share one list: the service's list is adopted when it matches
        // this one, and this list is handed to the service when the service has none or an empty
        // one.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update UI
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinkTask();
            }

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
                    // The service has no current playlist; hand over this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service was bound starts the first track now that
                // the service is available.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        // Only the bound flag is cleared. audioService keeps its reference, so the null checks
        // elsewhere still pass after a disconnect.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connecting, the cache service is taken from the binder and told to open this section's
     * cache file, "Radio192125_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.openFile("Radio192125_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Blinks the current time view.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick toggles the time view between visible and invisible using blinkVisible, with
        // BlinkTimer deciding the timing. stopBlinkTask forces the view visible so that a stop
        // never leaves it hidden.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

}
