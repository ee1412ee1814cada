/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService:
 * buttons and menu items send it play, pause, stop, next and previous intents, and its broadcasts
 * update the title, the elapsed time and the play/pause buttons. The playlist is built from
 * resource arrays on the spot, or, when it is expandable, loaded, expanded and saved as a JSON
 * file by Radio192198_PlaylistManager, whose broadcasts hand the result back to be synced with the
 * service's copy. onStart binds the service and registers three receivers, and onStop undoes each
 * of them, so the two must stay paired. Per-track context actions show track info through dialogs
 * 3 and 2, set a track as ringtone, notification or alarm after permission prompts, share text,
 * and manage the audio cache.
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
 * The activity is the click listener for the control buttons, and also the track click and
 * context-menu listener that updateRecyclerList passes to PlaylistAdapter.
 */
public class Radio192198 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * -1 means not looked up yet; onCreate fills it from StationInfo.getIndex, and the share paths
     * pass it to StationInfo.getName when no track text is available.
     */
    int languageId = -1;
    private static boolean sStartupFlag = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is saved as "StatusText" and written back to the title
     * view in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED branches compare it with the
     * no_track string.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * This receiver and the two below are non-null exactly while registered: onStart creates and
     * registers each one only when it is null, and onStop unregisters it and nulls it, so repeated
     * onStart calls never register a receiver twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Null unless cacheConnection is connected; every cache action below checks it and otherwise
     * either skips the step or starts AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheListener cacheHelper;
    private CacheRefreshTask cacheRefreshTask;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows it once refreshMenuItem is found, and it is saved across
     * recreation as "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true whenever the
     * playlist is expandable.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updateRecyclerList call starts track 0 and clears
     * it; onCreate resets it to false.
     */
    private boolean refreshOnResume;
    /**
     * Code 1 means ringtone, 2 notification and 3 alarm; -1 means no request is waiting. It and
     * pendingTrackIndex below are set together by the two permission helpers and cleared together
     * on any result, cancel or refusal.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerMode playerType = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors in onCreate replaces this and resolvedColor with
     * colors from the toolbar theme or the swatch text color.
     */
    private int themeColor = -536870913;
    private int resolvedColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound is true only while the connection is live; serviceBindRequested stops onStart
     * from binding again while a bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Connects the activity to AudioService: it keeps the service reference, updates the controls,
     * and makes the activity's playlist and the service's playlist agree.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            // The binder carries a reference to the service; the result is null-checked below
            // before any use.
            Radio192198.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio192198.this.serviceBound = true;
            Radio192198.hasTimeDisplay();
            Radio192198.this.refreshPlaybackUi();
            // If the service is paused on this activity's playlist, the elapsed time starts
            // blinking at once, as the Paused broadcast would do.
            if (Radio192198.this.audioService != null && Radio192198.this.isPlaylistPlaying()
                    && Radio192198.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio192198.this.startBlinking();
            }
            // Three outcomes: the service has a non-empty list that matches ours, so we adopt the
            // service's object so both sides share one instance; the service has no list or an
            // empty one, so it receives ours; or it has a different non-empty list, which is left
            // alone.
            if (Radio192198.this.playlist != null && Radio192198.this.audioService != null) {
                Playlist serviceList = Radio192198.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Radio192198.this.playlist.matches(serviceList)) {
                        Radio192198.this.playlist = serviceList;
                        // Every hand-over to the service in this activity sets playerType to 3,
                        // the same value sent as the PLAYER_TYPE extra.
                        Radio192198.this.audioService.playerType = 3;
                        // isCacheEnabled() is fixed to false, so auto-play is always switched off
                        // here.
                        Radio192198.this.audioService.setAutoPlay(Radio192198.isCacheEnabled());
                        Radio192198.isCacheEnabled();
                        // The adapter must point at the adopted object too, or row states would be
                        // read from a list the service no longer updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio192198.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Radio192198.this.audioService.setPlaylist(Radio192198.this.playlist);
                    Radio192198.this.audioService.playerType = 3;
                    Radio192198.this.audioService.setAutoPlay(Radio192198.isCacheEnabled());
                }
                Radio192198.isCacheEnabled();
                // A refresh asked for earlier is carried out once the service is reachable, by
                // playing from the first track.
                if (Radio192198.this.refreshOnResume) {
                    Radio192198.this.playTrack(0);
                    Radio192198.this.refreshOnResume = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            // Only the flag is cleared; audioService keeps its reference, and serviceBindRequested
            // stays true, so onStart will not bind again until onStop resets it.
            Radio192198.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it opens this activity's cache data file, and on
     * disconnect it drops the cache helper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            Radio192198.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio192198.this.cacheServiceBound = true;
            Radio192198.this.audioCacheService.openFile("Radio192198_cache.dat");
            Radio192198.isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            Radio192198.this.cacheServiceBound = false;
            Radio192198.this.cacheHelper = null;
            Radio192198.isCacheEnabled();
        }
    };
    /**
     * These switches decide both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; with ringtone, notification and alarm false, only track
     * info and share are added.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; the track-info
     * callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog; onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The track-info text fields below are what dialog 2 shows; they are saved in the bundle and
     * restored in onCreate, so the dialog looks the same after rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo", so after recreation
     * onPrepareDialog(3) starts the fetch again; null means no fetch is wanted.
     */
    AudioItem pendingTrack;
    /**
     * Running info task; cancelling dialog 3 and onDestroy both cancel it, and finishing callbacks
     * set it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Filled from the stream-info error callback and compared by isDifferentFromLastHtml; volatile
     * so that a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    // Toggles the elapsed time view while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // The tick only acts once the time view has been found; before that, neither visibility
        // nor the flag changes.
        @Override
        public final void run() {
            if (Radio192198.this.currentTimeView != null) {
                if (Radio192198.this.blinkVisible) {
                    Radio192198.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio192198.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio192198.this.blinkVisible = !Radio192198.this.blinkVisible;
            }
        }
    });

    // Updates the progress display once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        // Each run reads the service position and reschedules itself 1000 ms later only while the
        // service reports playing, so the chain ends by itself on pause or stop; onStop also
        // removes it.
        @Override
        public final void run() {
            if (Radio192198.this.audioService != null) {
                if (Radio192198.this.seekBar != null) {
                    int position = Radio192198.this.audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (position != -1) {
                        Radio192198.this.seekBar.setProgress(position);
                        Radio192198.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio192198.this.seekBar.setProgress(position);
                        Radio192198.this.setCurrentTimeText("0:00");
                    }
                    if (Radio192198.this.audioService.isPlaying()) {
                        // The seek bar serves as the posting target when present; otherwise the
                        // time view does, as refreshPlaybackUi also uses.
                        Radio192198.this.seekBar.postDelayed(Radio192198.this.progressRunnable, 1000L);
                    }
                } else {
                    Radio192198.hasTimeDisplay();
                    int position = Radio192198.this.audioService.getPosition();
                    if (position != -1) {
                        Radio192198.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio192198.this.setCurrentTimeText("0:00");
                    }
                    if (Radio192198.this.audioService.isPlaying()) {
                        Radio192198.this.currentTimeView.postDelayed(Radio192198.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Fixed feature switches of this player layout.
    private static boolean hasSeekBar() {
        return false;
    }

    /**
     * Constant true: the time label is shown and updated.
     */
    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    /**
     * Constant false: wherever its value is passed to setAutoPlay, auto-play is turned off.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Applied to every playlist delivered by the playlist manager broadcasts, which overrides any
     * repeat mode stored in the loaded file.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the "listening to" share text for one item. With title "Song", artist "A", no album
     * and year "1990" the label is "Song (A, 1990)"; with only album "B" it is "Song (B)". Without
     * a title the uri is used, and with neither, an empty label goes into the template.
     */
    private String formatTrackLabel(AudioItem item) {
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
                // The parenthesis is added only when at least one detail exists, and details are
                // joined by ", " in the order artist, album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // The label always goes through the listening_to format string, so a null item still
        // yields that string with an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Saves the request, then sets the sound if write-storage is granted. Otherwise it asks for
     * the permission, showing the rationale first if the platform says to. The grant is finished
     * in onRequestPermissionsResult using pendingTrackIndex.
     */
    private void requestWriteAndSetRingtone(int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        // Storage permission is checked on every call, including the retry from onActivityResult,
        // so a grant made in the meantime leads straight to the switch below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first only when the platform reports that the user
            // refused before; otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons of showConfirmDialog, so the button id
                        // decides: OK asks for the permission, and any other button clears the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code (1, 2 or 3) is used as the request code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Radio192198.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio192198.this.pendingRequestCode);
                                break;
                            default:
                                Radio192198.this.pendingRequestCode = -1;
                                Radio192198.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio192198.this.pendingRequestCode = -1;
                                Radio192198.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio192198.this.pendingRequestCode = -1;
                        Radio192198.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the request code to the RingtoneManager type; an unknown code does nothing, but
            // the pending values are still cleared.
            switch (requestCode) {
                case 1:
                    this.setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist when it is no older than maxAge
     * milliseconds, e.g. 24 × 60 × 60 × 1000 = 86,400,000 for a day. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.action.LOAD", null, this, Radio192198_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192198_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called from the stream-info callback. It clears the pending fields at once, so a save during
     * the hand-over will not restart the fetch, and posts the dialog swap (close 3, show 2) to the
     * main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio192198.this.removeDialog(3);
                    Radio192198.this.fillTrackInfo(item, result);
                    Radio192198.this.trackInfoScrollY = 0;
                    Radio192198.this.showingTrackInfo = true;
                    Radio192198.this.showDialog(2);
                    Radio192198.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. result is compared with TrackResult.empty() by
     * reference, so only that instance counts as "no data". Artist, album and year are always
     * cleared here; for files the tag listener sets them afterwards.
     */
    private void fillTrackInfo(AudioItem item, TrackResult result) {
        if (result != null && result != TrackResult.empty()) {
            String eol = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // The current song follows a blank line: title "Radio X" and song "Band - Tune"
                // give "Radio X", two line separators, then "Band - Tune".
                this.trackInfoTitle = item.title + eol + eol + result.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Five lines: online when status is non-zero, otherwise offline, then current/unique
            // listeners, peak, maximum and bitrate, each from its format string.
            this.trackInfoShoutcast = (result.status != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
                    + eol + this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                    + eol + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                    + eol + this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                    + eol + this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share clickListener, so callers must switch on the button id; dismissing by
     * back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button replaces play only when playing is true and the service holds this
     * activity's playlist; in every other case play is shown. Each button is looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playVisible = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playVisible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playVisible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty url, and a file present at the path the
     * service maps that url to.
     */
    private boolean isCachedFile(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0
                && new File(this.audioCacheService.getPath(url)).exists();
    }

    /**
     * A null argument counts as not different, so a stream without a uri gets the empty result in
     * onPrepareDialog.
     */
    private boolean isDifferentFromLastHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Explains why the system write-settings screen is needed, then opens it for this package with
     * request code 50; onActivityResult(50) retries the sound request if the permission was given.
     */
    private void requestWriteSettingsPermission(int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        Radio192198.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio192198.this.pendingRequestCode = -1;
                        Radio192198.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio192198.this.pendingRequestCode = -1;
                        Radio192198.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio192198.this.pendingRequestCode = -1;
                Radio192198.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncWithServicePlaylist(Playlist newList) {
        // Does nothing unless both the service and the new list exist; with no service playlist,
        // the new list is handed over unchanged.
        if (this.audioService != null && newList != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index fix-up is skipped when the service still holds the very object this
                // activity was using.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    // A different list with other content is not replaced: the method returns
                    // before setPlaylist, and the service keeps playing what it has.
                    if (!servicePlaylist.matches(newList)) {
                        return;
                    }
                    // Keeps the service's index when its item there is the one actually playing.
                    // Otherwise the playing item is looked up in the new list, first as an item,
                    // then by uri; e.g. found at 5 makes 5 current, and not found leaves -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves that list's own current
                    // index in place.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's state, so play/pause looks the same after
                // the swap.
                newList.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newList);
            this.audioService.playerType = 3;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            this.playTrack(position);
            buildAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands over the current playlist first, so the service starts our
                    // current track even if it held another list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Index 0 is sent when there is no playlist.
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it holds this list. Otherwise
                // only the local cursor moves, and the rows are redrawn to show the new current
                // track.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes; any mode other than SEQUENTIAL counts as
                // on and switches to SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a missing playlist or mode
                // counts as OFF.
                switch ((this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; devices without a phone never show it.
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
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
        // refreshMenuItem is also cleared when the refresh item is removed, so showRefreshAction
        // then only records the request.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio192198_activity_title);
    }

    /**
     * Always "radio_event".
     */
    private static String buildAnalyticsEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        final int ordinal = item.getItemId();
        if (ordinal != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Sound items first need write-settings: if the platform allows it already,
                    // the storage step runs at once; otherwise the settings screen comes first and
                    // onActivityResult continues with the same code and position.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWriteAndSetRingtone(1, ordinal);
                        } else {
                            this.requestWriteSettingsPermission(1, ordinal);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWriteAndSetRingtone(2, ordinal);
                        } else {
                            this.requestWriteSettingsPermission(2, ordinal);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWriteAndSetRingtone(3, ordinal);
                        } else {
                            this.requestWriteSettingsPermission(3, ordinal);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    // The share text is the item label; the station-name fallback is used only if
                    // that label is empty.
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem itemC = this.playlist.getItem(ordinal);
                            String text;
                            if (itemC != null) {
                                text = this.formatTrackLabel(itemC);
                                if (text.length() == 0) {
                                    final String name = StationInfo.getName(this, this.languageId);
                                    text = this.getString(R.string.listening_to, name);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                // Track info stores the item and opens the progress dialog; the fetch itself
                // starts in onPrepareDialog(3), which is also where a recreated activity resumes
                // it.
                case 6:
                    if (this.playlist != null) {
                        AudioItem choice = this.playlist.getItem(ordinal);
                        if (choice != null) {
                            choice.kind.isStream();
                            this.pendingTrack = choice;
                            this.showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(ordinal);
                        // Only downloadable non-stream items can be cached. A bound cache service
                        // gets the request directly; otherwise the cache service is started with a
                        // DOWNLOAD intent. Here auto-play is true; group 12 below is the same with
                        // auto-play false.
                        if ((item2 != null) && item2.isDownloadable() && !item2.kind.isStream()) {
                            AudioCacheService service = this.audioCacheService;
                            if (service != null) {
                                service.requestDownload(item2.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                            buildAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem itemP = this.playlist.getItem(ordinal);
                        if ((itemP != null) && itemP.isDownloadable() && !itemP.kind.isStream()) {
                            AudioCacheService service = this.audioCacheService;
                            if (service != null) {
                                service.requestDownload(itemP.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", itemP.uri);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if ((this.playlist != null) && this.audioCacheService != null) {
                        AudioItem choice = this.playlist.getItem(ordinal);
                        if (choice != null) {
                            this.audioCacheService.cancelDownload(choice.uri);
                        }
                    }
                    result = true;
                    break;
                case 14:
                    this.playTrack(ordinal);
                    buildAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 15:
                    this.playTrack(ordinal);
                    buildAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16:
                    // Pause and stop (groups 16 and 17) act only while the service holds this
                    // playlist and the chosen position is playable; auto-play is switched off
                    // before the intent goes out.
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playingTrack = this.isPlaylistPlaying();
                        if (playingTrack && this.playlist.isPlayable(ordinal)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    result = true;
                    break;
                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playingTrack = this.isPlaylistPlaying();
                        if (playingTrack && this.playlist.isPlayable(ordinal)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    result = true;
                    break;
                case 18:
                    // Group 18 resets progress: while the service plays this list it resets
                    // playback too; in either case the cached progress for that uri goes to 0 when
                    // a cache service is bound. The rows are redrawn only if something changed.
                    boolean modified = false;
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playingTrack = this.isPlaylistPlaying();
                        if (playingTrack && this.playlist.isPlayable(ordinal)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(ordinal), 0);
                            }
                            modified = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(ordinal), 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 19:
                    // Deleting a cached file goes directly to the bound cache service, or to a
                    // DELETE intent when none is bound.
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(ordinal);
                        if (item2 != null) {
                            AudioCacheService service = this.audioCacheService;
                            if (service != null) {
                                service.deleteCachedFile(item2.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        // Handled groups return true; the superclass is asked only when nothing here handled the
        // item.
        return result || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Radio192198_activity_title);
        // The controls layout is inflated into the stub before any button lookup, because the
        // buttons exist only after inflation.
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Fetched only once; a value already set is kept.
        if (this.languageId == -1) {
            this.languageId = StationInfo.getIndex(this);
        }
        boolean hasTrackInfo = false;
        // A saved bundle means recreation: the info dialog, a pending fetch, the title text and
        // the refresh flags come back before the playlist source is chosen.
        if (bundle != null) {
            boolean showingInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                hasTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved title is shown at once, so the control bar is not blank until the service
            // reports.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.refreshOnResume = false;
        // The manager is only asked to load when it is not already loading or expanding; otherwise
        // its broadcast will deliver the list.
        if (!Radio192198_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192198_track_types, R.array.Radio192198_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // With the info dialog showing or a fetch pending, a max age of 0 is passed
                // instead of 86,400,000 ms (24 × 60 × 60 × 1000, one day).
                long maxAge = (this.showingTrackInfo || hasTrackInfo) ? 0L : 24L * 60L * 60L * 1000L;
                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built on the spot from the resource arrays, with
                // automatic source, the current shuffle mode and repeat off, and is shown at once.
                final Playlist.PlaylistExpander newPlaylist = new Playlist.PlaylistExpander(this);
                newPlaylist.path = "Radio192198/radio_playlist_687175_236164_192198";
                Playlist.PlaylistExpander newPlaylist2 = newPlaylist.withResources(this, R.array.Radio192198_track_files, R.array.Radio192198_track_titles, R.array.Radio192198_track_descriptions, R.array.Radio192198_track_types);
                newPlaylist2.source = Playlist.PlaylistSource.AUTOMATIC;
                newPlaylist2.shuffleMode = this.getPlaylistMode();
                newPlaylist2.repeatMode = Playlist.RepeatMode.OFF;
                newPlaylist2.className = this.getClass().getName();
                this.playlist = newPlaylist2.build();
                this.updateRecyclerList();
            }
        } else {
            // With no bundle the flags were never restored, so they are worked out again from the
            // resources.
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio192198_track_types, R.array.Radio192198_track_files);
                this.needRefresh = expandable;
                this.playlistExpandable = expandable;
            }
            // While an expansion is running, the refresh spinner is shown (or deferred until the
            // menu exists).
            if (Radio192198_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 means "no swatch yet": the colors come from the toolbar theme until
        // onToolbarSwatchReady provides a text color.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // shown again after recreation.
                                Radio192198.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio192198.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running task and removes the dialog,
                        // so the next info request builds a fresh one. With no task it does
                        // nothing.
                        if (Radio192198.this.pendingTask != null) {
                            Radio192198.this.pendingTask.cancel(true);
                            Radio192198.this.pendingTask = null;
                            Radio192198.this.pendingTrack = null;
                            Radio192198.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            String text = "";
            // Share text comes from the service when it has a track: "listening to" plus its
            // now-playing text, unless that text is the no_track string, then the uri for items
            // that show it. Without a service track, the local current item is used; if still
            // empty, the station name.
            if ((this.audioService != null) && this.audioService.hasTrack()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                String noTrackTitle = this.getString(R.string.no_track);
                if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(noTrackTitle)) {
                    text = this.getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if ((playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                text = this.formatTrackLabel(this.playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                final String langName = StationInfo.getName(this, this.languageId);
                text = this.getString(R.string.listening_to, langName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            this.startActivity(shareIntent);
            result = true;
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            result = true;
        } else if (id == R.id.refresh) {
            // The scroll position and player state are stored before expanding, so
            // updateRecyclerList can restore the scroll when the expanded list arrives.
            this.savePlaybackState();
            this.expandPlaylist();
            buildAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.shuffle_mode_on) {
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes need a playlist; without one, nothing is set.
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.goto_current_track) {
            // This entry only shows a toast, whatever the playlist state.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current track go to the preferences each time the
        // activity leaves the foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Sections are filled only while showingTrackInfo is true and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Each section (artist, album, year, stream status, description) follows the same
                // rule: heading, line and text are all shown when the field has text, and all
                // hidden when it is null or empty.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would be clamped to the old height. trackInfoScrollY
                        // is 0 for new info and the saved value after rotation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio192198.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Streams are queried for server status, while files are read for tags from the asset
            // or from the remote uri.
            final AudioItem pendingItem = this.pendingTrack;
            if (pendingItem != null) {
                if (pendingItem.kind.isStream()) {
                    // If the uri equals lastBadHtml the network is skipped and the empty result
                    // shows title and description only.
                    if (this.isDifferentFromLastHtml(pendingItem.uri)) {
                        this.pendingTrack = pendingItem;
                        // The task reports back through this listener; a result goes to
                        // showTrackInfo, and an error closes the spinner on the main thread.
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(TrackResult result) {
                                Radio192198.this.showTrackInfo(pendingItem, result);
                            }

                            // Codes -1 and -3 keep the returned page in lastBadHtml, and the
                            // waiting dialog closes with a toast (the pieces Radio192198$15 and
                            // $18).
                            @Override
                            public final void onError(String pageContent, int errorCode) {
                                // Other error codes show the same toast without storing the page.
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                    case StreamInfoTask.ERROR_HTTP:
                                        Radio192198.this.lastBadHtml = pageContent;
                                }
                                Radio192198.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio192198.this.removeDialog(3);
                                        Toast.makeText(Radio192198.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                        // Stored before execute, so cancelling dialog 3 can stop the task.
                        this.pendingTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    } else {
                        this.showTrackInfo(pendingItem, TrackResult.empty());
                    }
                } else {
                    this.pendingTrack = pendingItem;
                    // Shared by both file readers: it closes the spinner, fills the base fields,
                    // then adds the tags.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // The file's tags fill artist, album and year (the piece
                            // Radio192198$16); without tags they stay empty.
                            Radio192198.this.pendingTask = null;
                            Radio192198.this.pendingTrack = null;
                            Radio192198.this.removeDialog(3);
                            Radio192198.this.fillTrackInfo(pendingItem, null);
                            if (info != null) {
                                Radio192198.this.trackInfoArtist = info.artist;
                                Radio192198.this.trackInfoAlbum = info.album;
                                Radio192198.this.trackInfoYear = info.year;
                            }
                            Radio192198.this.trackInfoScrollY = 0;
                            Radio192198.this.showingTrackInfo = true;
                            Radio192198.this.showDialog(2);
                        }
                    };
                    // Local assets are opened through the AssetManager; any other uri is read by
                    // the remote task.
                    if (pendingItem.isLocalAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        this.pendingTask = infoTask;
                        try {
                            String fileName = pendingItem.uri;
                            String folder = (this.playlist != null ? this.playlist.folder : null);
                            // The playlist folder is prefixed when set: folder "tracks" and uri
                            // "a.mp3" open "tracks/a.mp3"; a null or empty folder opens "a.mp3".
                            String relativePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            infoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(relativePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio192198.this.removeDialog(3);
                                        Toast.makeText(Radio192198.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                        this.pendingTask = infoTask;
                        infoTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio192198.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio192198_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The bind intent uses the START action with player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only expandable playlists are saved; those built from resources are rebuilt each time.
        if (this.playlistExpandable && !Radio192198_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        if (this.blinkTask != null) {
            this.blinkTask.stop();
        }
        // Cleared so the views are looked up again. A null trackTitleView also makes
        // refreshPlaybackUi rewrite the title on the next update.
        this.trackTitleView = null;
        this.seekBar = null;
        // An expansion still running will not show its spinner while stopped; onCreate shows it
        // again if the manager is still expanding.
        this.hideRefreshAction();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestWriteAndSetRingtone(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Below API 23 (M) no special permission exists, so writing settings always counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE has no phone; a missing TelephonyManager is
     * counted as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephone = telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephone;
    }

    /**
     * With the menu item present the spinner shows now; otherwise the request is kept in
     * progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu build will not show the spinner.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Leaves the time visible, so stopping during an invisible phase does not hide it.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Puts the seek bar (if the layout has one) and the time back to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Only acts while the service holds this activity's playlist. It writes the time, and the
     * title only when trackTitleView is null. While playing it restarts the progress chain,
     * removing any queued run first so only one chain ticks.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null) {
            if (this.isPlaylistPlaying()) {
                if (this.audioService.hasTrack()) {
                    if (this.trackTitleView == null) {
                        String nowPlaying = this.audioService.getNowPlayingText();
                        this.setTrackTitle(nowPlaying);
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.setCurrentTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        if (this.currentTimeView != null) {
                            this.currentTimeView.removeCallbacks(this.progressRunnable);
                            this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                        }
                    }
                } else {
                    this.setCurrentTimeText("0:00");
                }
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is passed through the manager's static holder before the SAVE intent starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.action.SAVE", null, this, Radio192198_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192198_playlist.json");
        Radio192198_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Builds an empty playlist with the path and modes, hands it over through the static holder,
     * and sends the resource array ids so the manager fills and then saves it. The spinner stays
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio192198_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio192198/radio_playlist_687175_236164_192198";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.className = this.getClass().getName();
        Playlist playlistObj = playlistExpander.build();
        Radio192198_PlaylistManager.setCurrentPlaylist(playlistObj);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192198_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192198_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192198_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192198_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192198_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then scrolls to
     * the row saved by savePlaybackState; e.g. a saved "listIndex" of 12 scrolls to row 12, and no
     * saved value gives row 0.
     */
    private void updateRecyclerList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio192198));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs;
            prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int positionIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(positionIndex);
                }
            }
            // A pending refresh is carried out only when the service is reachable.
            if (this.refreshOnResume && (this.playlist != null) && (this.audioService != null)) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean same = this.playlist.matches(servicePlaylist);
                // Starts from the first track only when the service is stopped, or is paused on a
                // different playlist.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(0);
                }
                this.refreshOnResume = false;
            }
        }
    }

    /**
     * Sets the cursor, then starts the service on that position only if the adapter has an item
     * there. trackTitleView is cleared so the title is rewritten from the service. Without a live
     * binding it binds with the same intent, and onServiceConnected updates the controls.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem trackItem;
        if (adapter != null) {
            trackItem = adapter.getItem(position);
        } else {
            trackItem = null;
        }
        if ((trackItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }

        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the player state name and current
     * track when a playlist exists. commit writes synchronously, so the values are in place before
     * the activity stops.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this activity's, whether or not audio is playing;
     * most handlers use it to ignore a service busy with another list.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if ((this.audioService != null) && (this.playlist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            result = this.playlist.matches(servicePlaylist);
        }
        return result;
    }

    /**
     * Needs mounted external storage and a valid, non-stream item. A ringtone also needs
     * telephony, while notification and alarm do not. The copying is left to SetRingtoneService,
     * which gets the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem trackItem;
                if (this.playlist.isValidIndex(index)) {
                    trackItem = this.playlist.getItem(index);
                } else {
                    trackItem = null;
                }
                if (trackItem != null) {
                    if (trackItem.kind.isStream()) {
                        String ringtoneTypeName = this.ringtoneTypeName(type);
                        String message = this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (this.hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", trackItem);
                        serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(serviceIntent);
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
            String ringtoneTypeName = this.ringtoneTypeName(type);
            String message = this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * textColor -1 means "take the text color from the toolbar theme"; any other value is used as
     * is. resolvedColor becomes the theme's accent for that color. Play, pause, stop, the title
     * and the time label are then tinted with themeColor.
     */
    private void applyThemeColors(int textColor) {
        int idrslt;
        if (textColor == -1) {
            idrslt = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (idrslt != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, idrslt));
            }
        } else {
            this.themeColor = textColor;
        }
        this.resolvedColor = this.themeColor;
        idrslt = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (idrslt != 0) {
            this.resolvedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, idrslt), this.themeColor);
        }
        ImageView imgView = (ImageView) this.findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) this.findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        imgView = (ImageView) this.findViewById(R.id.stop);
        if (imgView != null) {
            imgView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Order: the activity's playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the local list and on the service's list, then saves it as "PLAYLIST_MODE"
     * in the shared AudioActivity preferences; a null or empty message shows no toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = this.getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * Same pattern for repeat: service first, then the local list, then "REPEAT_MODE" in the same
     * preference file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing several messages.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text can be restored later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Takes the manager's results. LOADED and EXPANDED both adopt the delivered list with the
     * default repeat and the current shuffle mode, sync it with the service and redraw; LOADED
     * also saves it. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap: true when the service has no list or still holds the
                // old one, in which case the service is then given the new list.
                boolean playing = (Radio192198.this.audioService != null)
                        && ((Radio192198.this.audioService.getPlaylist() == null) || Radio192198.this.audioService.getPlaylist().matches(Radio192198.this.playlist));
                Playlist.RepeatMode rm = Radio192198.defaultRepeatMode();
                Playlist.ShuffleMode sm = Radio192198.this.getPlaylistMode();
                // The list arrives through the manager's static holder, not the intent; a null
                // there leaves everything unchanged.
                Playlist list = Radio192198_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Radio192198.this.playlist = list;
                    Radio192198.this.playlist.repeatMode = rm;
                    Radio192198.this.playlist.shuffleMode = sm;
                    Radio192198.this.syncWithServicePlaylist(Radio192198.this.playlist);
                    Radio192198.this.updateRecyclerList();
                    Radio192198.this.savePlaylist();
                    if (playing) {
                        Radio192198.this.audioService.setPlaylist(Radio192198.this.playlist);
                        Radio192198.this.audioService.playerType = 3;
                    }
                    Radio192198.hasSeekBar();
                    Radio192198.hasTimeDisplay();
                    Radio192198.this.refreshPlaybackUi();
                    if (Radio192198.this.audioService != null && Radio192198.this.isPlaylistPlaying()
                            && Radio192198.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio192198.this.startBlinking();
                    }
                    Radio192198.isCacheEnabled();
                }
            } else if ("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio192198.this.expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (Radio192198.this.audioService != null)
                        && ((Radio192198.this.audioService.getPlaylist() == null) || Radio192198.this.audioService.getPlaylist().matches(Radio192198.this.playlist));
                Playlist.RepeatMode rm = Radio192198.defaultRepeatMode();
                Playlist.ShuffleMode sm = Radio192198.this.getPlaylistMode();
                Playlist list = Radio192198_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Radio192198.this.playlist = list;
                    Radio192198.this.playlist.repeatMode = rm;
                    Radio192198.this.playlist.shuffleMode = sm;
                    Radio192198.this.syncWithServicePlaylist(Radio192198.this.playlist);
                    Radio192198.this.updateRecyclerList();
                    if (playing) {
                        Radio192198.this.audioService.setPlaylist(Radio192198.this.playlist);
                        Radio192198.this.audioService.playerType = 3;
                    }
                    Radio192198.isCacheEnabled();
                }
                // The spinner stops after an expansion even when no list was delivered.
                Radio192198.this.hideRefreshAction();
            } else if ("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // have.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(text);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            Radio192198.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone broadcasts are received, and neither changes anything.
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio192198.isCacheEnabled();
        }
    }

    /**
     * Ignores every player broadcast unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio192198.this.isPlaylistPlaying()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or names no state.
                    AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(playbackStateText);
                    switch (serviceState) {
                        // Preparing shows the new title, the pause button and 0:00, and stops any
                        // blink from an earlier pause.
                        case Preparing: {
                            if (Radio192198.this.audioService != null) {
                                String nowPlaying = Radio192198.this.audioService.getNowPlayingText();
                                Radio192198.this.setTrackTitle(nowPlaying);
                            }
                            Radio192198.this.updatePlayPauseButtons(true);
                            Radio192198.this.stopBlinking();
                            if (Radio192198.this.seekBar != null) {
                                Radio192198.this.seekBar.setProgress(0);
                            }
                            Radio192198.this.setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets the progress and shows play; the title is cleared unless
                        // it is the no_track text.
                        case Stopped: {
                            Radio192198.this.resetProgress();
                            Radio192198.this.updatePlayPauseButtons(false);
                            Radio192198.this.stopBlinking();
                            if ((Radio192198.this.statusText != null) && !Radio192198.this.statusText.equals(Radio192198.this.getString(R.string.no_track))) {
                                Radio192198.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            Radio192198.hasSeekBar();
                            Radio192198.hasTimeDisplay();
                            Radio192198.this.refreshPlaybackUi();
                            Radio192198.this.updatePlayPauseButtons(true);
                            Radio192198.this.stopBlinking();
                            break;
                        }
                        // Paused shows play and blinks the time until playback resumes or stops.
                        case Paused: {
                            Radio192198.this.updatePlayPauseButtons(false);
                            Radio192198.this.startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change so their play markers follow the
                    // service.
                    RecyclerView.Adapter adapterR = Radio192198.this.recyclerView.getAdapter();
                    if (adapterR != null) {
                        adapterR.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio192198.this.seekBar != null) {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        Radio192198.this.seekBar.setProgress(position);
                        Radio192198.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio192198.hasTimeDisplay();
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        Radio192198.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Radio192198.hasNowPlayingText();
                    // An empty or missing text becomes the no_track string. A non-empty text is
                    // blanked when the service is already stopped and the title is not the
                    // no_track text, so a late update does not bring back a finished track.
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Radio192198.this.audioService != null
                                && Radio192198.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && (Radio192198.this.statusText != null) && !Radio192198.this.statusText.equals(Radio192198.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio192198.this.getString(R.string.no_track);
                    }
                    Radio192198.this.setTrackTitle(nowPlayingText);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    // Player errors replace the title until the next text or state broadcast.
                    if (errorMessage != null) {
                        Radio192198.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Reconciles the cache states of the playlist items with the files on disk and the player.
    final class CacheRefreshTask extends AsyncTask {
        Radio192198 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed = false;
            int i = 0;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Both settings are read once per run.
                final boolean purgeEnabled = CacheSettings.isCacheEnabled();
                final boolean resumeEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem current;
                    // When the service holds another list, an empty item stands in for "current",
                    // so no row counts as the playing one.
                    if (matches) {
                        current = this.activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    // The loop checks isCancelled between items, so onStop's cancel ends it early.
                    for (int size = this.activity.playlist.size(), j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameTrack = item.isSameAs(current);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // Example: a downloaded entry with the cache enabled and its file
                                // present is kept; if the file is gone, or the cache is disabled,
                                // it is marked not downloaded and the list is redrawn.
                                if (cacheItem.downloaded && (!purgeEnabled || !this.activity.isCachedFile(url))) {
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                if (resumeEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!matches || !sameTrack)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while audio plays, or
                            // PAUSED while paused; a stopped service leaves it as is.
                            if (matches && sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded check runs.
                    for (int size = this.activity.playlist.size(); i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded && (!purgeEnabled || !this.activity.isCachedFile(url))) {
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
