/*
 * Shows a station playlist in a list and drives playback through a bound AudioService, mirroring
 * its state in play and pause buttons, a title line and a blinking elapsed-time label. In onStart
 * it binds the audio and cache services and registers four broadcast receivers, and onStop undoes
 * all of that; from then on, service callbacks and broadcasts push state into the screen. The
 * playlist is either built at once from resource arrays in onCreate or arrives from
 * Radio192025_PlaylistManager, which hands it over through a static current-playlist slot followed
 * by a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Row context-menu actions set a track as a
 * phone sound after a write-settings then storage-permission chain, share a now-playing line, or
 * fetch track info in a task shown first in a progress dialog and then in an info dialog. Shuffle
 * and repeat choices are stored in shared preferences and copied to the local playlist and to the
 * service.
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

import com.ralronex.narodnamuzika.AudioService.PlaybackState;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click handler for the playback controls and as the track tap and context-menu
 * listener passed to PlaylistAdapter in updatePlaylistAdapter.
 */
public class Radio192025 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Last text given to setTrackTitle. It is saved as StatusText and reapplied in onCreate. It is
     * also compared with the no_track string, so a Stopped state blanks only a real title.
     */
    private String statusText;

    /**
     * Swatch colour from onToolbarSwatchReady, painted behind the music controls. It stays 0 when
     * the swatch callback reports -1.
     */
    private int toolbarColor;
    /**
     * Station index, -1 until onCreate asks StationInfo. It is used to name the station in share
     * text when no track text is available.
     */
    int stationIndex = -1;

    /**
     * Ringtone request carried across the permission dialogs, the system settings screen and the
     * permission callback: 1 is ringtone, 2 notification, 3 alarm and -1 none. The same number is
     * used as the runtime-permission request code, so onRequestPermissionsResult receives it back
     * unchanged.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of that request. It is set and cleared together with pendingRingtoneType,
     * and -1 means nothing is pending.
     */
    private int pendingTrackPosition = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast reused by showToast, so each message rewrites and reshows it instead of creating a
     * new Toast per call.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and text colour for the title and time. applyToolbarTheme
     * replaces it with the toolbar theme's text colour or with the colour the swatch callback
     * supplies.
     */
    private int themeTextColor = 0xdfffffff;
    /**
     * Starts equal to the text colour and is recomputed from the toolbar theme in
     * applyToolbarTheme.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Set by onServiceConnected from the binder's service reference and cleared in onDestroy. Most
     * methods test it for null because commands issued before the bind completes have no service
     * to reach.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the connection is lost. When it is
     * false, playTrackAt binds again itself.
     */
    private boolean serviceBound = false;

    private CacheListener cacheListener;
    private boolean cacheServiceBound;
    /**
     * Cache service obtained through cacheConnection. While it is null, download and delete
     * actions fall back to starting AudioCacheService with an intent, and isCachedFile reports
     * false.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null only while that receiver is registered. onStart registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field, so no
     * receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Gates for the track context-menu entries. They are checked when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blink tick applies to the time label; it is flipped on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Content view of the track-info dialog (id 2). It is inflated in onCreateDialog and filled in
     * onPrepareDialog, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's description. It is saved while the dialog shows and
     * restored after the description text is set.
     */
    int trackInfoScrollY;

    /**
     * Texts of the info dialog sections; a null or empty section is hidden. They are saved in
     * instance state so a recreated activity can refill the dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows. It is saved as
     * GettingTrackInfo so a recreated activity knows a fetch was under way. It is cleared when the
     * fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * Running track-info fetch. The progress dialog's cancel listener or onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * HTML kept from the last failed stream-info request. The error callback writes it and posts
     * its UI work through uiHandler; volatile makes that write visible to reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Playlist shown in the list. After onServiceConnected adopts a matching service playlist,
     * this is the very object the service holds.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that Radio192025_PlaylistManager must
     * expand. In that case loading, saving and the refresh action all go through that service.
     */
    private boolean playlistExpandable;

    /**
     * Request to start the first track once both the playlist and the service exist. Whichever of
     * onServiceConnected and updatePlaylistAdapter first sees both consumes it.
     */
    private boolean autoPlayFirst;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the options menu keeps its refresh item; only expandable playlists need it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation asked for before the menu existed. onCreateOptionsMenu starts it, and
     * the flag survives recreation in instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread, where dialogs and toasts must be handled.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Views looked up lazily and cached. onStop and playTrackAt null some of them so the next use
     * looks them up again.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True while the info dialog is meant to be visible. The dialog's OK button and cancel clear
     * it, and it is saved so a recreated activity reloads the info.
     */
    boolean showingTrackInfo;
    /**
     * Set while a non-configuration instance is being retained and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Ticks once a second while the service plays. Each tick writes the position to the seek bar,
     * if one has been found, and always to the time label, then reposts itself on whichever view
     * it used; a position of -1 shows 0:00. When the service is not playing it does not repost,
     * which ends the loop until updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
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
     * Connection to AudioService. onServiceDisconnected reports only a lost connection, while
     * normal unbinding happens in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Stores the service, refreshes the controls and resumes blinking if our playlist is
        // paused. It then reconciles playlists. A missing or empty service playlist receives ours.
        // A matching service playlist replaces ours, so both sides share one object, and the
        // adapter is pointed at it. A service playlist that does not match is left playing. Only
        // after that does a pending autoPlayFirst start track 0.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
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
                    // The adapter may not exist yet if the playlist is still loading, hence the
                    // null check.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayFirst is consumed here only when a local playlist exists.
                if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile("Radio192025_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Toggles the time label's visibility on each tick to signal paused playback. It is started
     * when the service is paused on our playlist and stopped by stopBlinking or onStop. Ticks do
     * nothing while the time view is null.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Formats a now-playing line: the title, then artist, album and year joined by commas in
     * parentheses, then the uri when the item showsUri. Example: title Song, artist A, no album
     * and year 1999 give Song (A, 1999). With no title the uri alone is used, and a null item
     * gives empty text. In every case the result is passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;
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
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            } else {
                text = "";
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a track as a sound, after the write-settings check. If storage
     * permission is already granted, type 1, 2 or 3 maps to the RingtoneManager ringtone,
     * notification or alarm constant, and the pending pair is cleared. Otherwise it asks for the
     * permission, first showing an explanation when the system says a rationale is due. The type
     * is used as the request code, so onRequestPermissionsResult can finish the job using
     * pendingTrackPosition.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        this.getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button shares this listener, so any button other than
                        // positive falls to default and drops the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192025.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Any other type does nothing but still clears the pending pair.
            switch (ringtoneType) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks Radio192025_PlaylistManager to load the JSON playlist file, passing an age limit for
     * the manager to apply. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. On PLAYLIST_NOT_LOADED, PlaylistManagerReceiver expands the playlist from
     * resources instead.
     */
    private void loadSavedPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.action.LOAD", null, this, Radio192025_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192025_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the info fields from a stream result and opens the info dialog. The task and pending
     * item are cleared at once, so saved state no longer reports a fetch in progress. The dialog
     * work is posted to uiHandler so it runs on the UI thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackResult trackResult) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null or empty result gives a dialog with the title only. Otherwise the
                    // song title follows the item title after a blank line, and five lines fill
                    // the stream status section: online state, current and unique listeners, peak,
                    // maximum and bitrate. A nonzero status counts as online.
                    if (trackResult == null || trackResult == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = (trackResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackResult.maxListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate ,trackResult.bitrate);
                    }

                    // Stream results carry no tag data, so the artist, album and year sections are
                    // emptied and stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog fills dialog 2 from these fields.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds a two-button message dialog. Both buttons report to okListener, which tells them
     * apart by its which argument. Cancelling the dialog, for example with back, goes to
     * cancelListener instead.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service plays this
     * screen's playlist, so playback of another list leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the service maps that uri to.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * False for null text and for text equal to lastBadHtml. onPrepareDialog uses it to skip a
     * stream fetch whose uri matches the stored value.
     */
    private boolean isNewBadHtml(String text) {
        return text != null && !text.equals(lastBadHtml);
    }

    /**
     * Finds the time label on first use, and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * First step of setting a track as a sound, used when Settings.System.canWrite is false. OK
     * opens the system write-settings screen for this package with request code 50.
     * onActivityResult then checks the permission again and continues into the storage-permission
     * step with the pending pair. Cancel or the negative button drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = position;

        showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                Radio192025.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    // Brings the given playlist in line with the one the service currently holds, then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. When the service has no
        // playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds a different object, that object must match the new
                // playlist, or the call returns without handing anything over. The service's
                // current index is kept when it still points at the service's current item.
                // Otherwise the current item is looked up in the new playlist, first as an item,
                // then by uri. Example: index -1 and a current item with uri u found at position 2
                // of the new list set the new list's index to 2. An invalid index leaves the new
                // list's index unchanged.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when the service holds this same object, so
                // playlist and service agree before the hand-over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Tags the service with player type 3, the same value this activity sends as
            // PLAYER_TYPE.
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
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
     * Applies a shuffle mode to the local playlist and to the service's playlist. It then stores
     * the enum name as PLAYLIST_MODE in the shared preference file that getPlaylistMode reads
     * first; commit writes synchronously. The toast appears only for a non-empty message, so the
     * menu path passes null to stay silent.
     */
    private void setPlaylistMode(ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist and stores its name as
     * REPEAT_MODE. onClick derives the next mode from the local playlist, so without a playlist
     * the cycle always starts from OFF.
     */
    private void setRepeatMode(RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Chooses the control colours. A colour of -1 means: take the text colour of the context
     * themed by the toolbar_theme attribute, keeping the current colour if the attribute is
     * absent. Any other value is used as given. The accent is then derived from the same themed
     * context. The play, pause and stop icons are tinted with SRC_IN, so only their shapes take
     * the colour, and the title and time text take it too.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeTextColor = color;
        }
        accentColor = themeTextColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeTextColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(themeTextColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeTextColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream and, for ringtones only, that the device has a phone
     * radio. Each failure shows its own long toast. When all checks pass, SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so the text still survives an
     * instance-state save.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Cached title view. updatePlaybackUi writes the service's now-playing text only while this
     * field is null, so playTrackAt and onStop null it to make the next update refresh the title.
     */
    private TextView trackTitleView;

    /**
     * Starts the track at a position. It moves the playlist cursor, reads the item through the
     * adapter (so the list must be set up), hands the playlist to the service with autoplay off
     * and sends the play action with the index. If the service is not yet bound, the same intent
     * also binds it, and serviceStarting stops onStart from binding a second time. If it is bound,
     * the controls refresh at once. Without an item or a service, only the cursor moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            // A track with a copy in the audio cache plays from that file.
            if (CacheSettings.isCacheEnabled() && isCachedFile(item.uri)) {
                intent.putExtra("com.ralronex.narodnamuzika.extra.CACHED_PATH", audioCacheService.getPath(item.uri));
            }
            this.startService(intent);

            // Forces updatePlaybackUi to set the title from the new track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Label used in toast messages. Only the three RingtoneManager types are valid; any other
     * value throws IllegalArgumentException. setTrackAsSound passes only those three.
     */
    private String getRingtoneTypeLabel(int type) {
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

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192025_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A descriptor with path,
     * saved shuffle mode, repeat OFF and this class name goes into the manager's static
     * current-playlist slot. The intent names the file, title, description and type arrays, plus
     * the JSON file to save to afterwards. The refresh spinner runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192025_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192025/radio_playlist_687175_236164_192025";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio192025_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192025_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192025_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192025_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192025_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192025_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePlaybackState (0 if none). A pending autoPlayFirst starts track 0
     * when the service is preparing, or when it is paused on a different playlist; && binds
     * tighter than ||, so preparing alone is enough. The flag is consumed whether or not a track
     * starts, but only when both playlist and service exist.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192025);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayFirst && playlist != null && audioService != null) {
                boolean isPlayingOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !isPlayingOurPlaylist) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * A stored PLAYLIST_MODE wins. Otherwise the local playlist's mode is used, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        String savedMode = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = ShuffleMode.valueOf(savedMode);
        }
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
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * playback state and current index, in this activity's private preferences. It runs in onPause
     * and before a refresh, so updatePlaylistAdapter can scroll back to the same row. Nothing is
     * saved while the layout manager is missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisibleItem == -1) {
                topVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisibleItem);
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
     * Compares with matches rather than identity, so a reloaded copy of the same list still counts
     * as ours. Returns false with no service or no playlist.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M an app needs no runtime grant to write system settings, so this reports
     * true there.
     */
    private boolean hasWriteSettingsPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The intent carries only the file name. The playlist itself goes through the manager's static
     * slot, which is set just before the service is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.action.SAVE", null, this, Radio192025_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192025_playlist.json");
        Radio192025_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static boolean isFirstRun = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches the control buttons. Play hands the playlist to the service and plays its current
     * index (0 without a playlist); pause and stop just send the service action, and all three
     * need a bound service. Previous and next go to the service only when it plays our playlist.
     * Otherwise they move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                return;
            } else if (id == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }  else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                ShuffleMode mode = getPlaylistMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. The current mode is read from
                // the local playlist, and a missing one is treated as OFF.
                RepeatMode newMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (newMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                return;
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu. The group id names the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info) and the item id carries the row position, which onContextItemSelected
     * reads back. An invalid position gives an empty menu, and the ringtone entry also needs a
     * phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularService()) {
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

    /**
     * Decodes the group as the action and the item id as the row position; item id -1 goes to the
     * superclass. Groups 1 to 3 check write-settings permission, then storage permission, before
     * setting a sound. Group 4 shares the row's now-playing text. Group 6 stores the item and
     * opens the progress dialog, whose onPrepareDialog starts the fetch. Groups 11 to 19 handle
     * downloads, playback and cache entries, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (hasWriteSettingsPermission()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (hasWriteSettingsPermission()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (hasWriteSettingsPermission()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    // Falls back to the station name when the formatted text is
                                    // empty.
                                    nowPlayingText = this.getString(R.string.listening_to, StationInfo.getName(this, stationIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download with autoplay: a direct call when the cache service is bound,
                        // otherwise a DOWNLOAD intent. Streams and non-downloadable items are
                        // skipped. The resulting DOWNLOADED or ALREADY_IN_CACHE broadcast makes
                        // AudioCacheServiceReceiver play the track.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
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
                        // Same as the previous group, but with autoplay off.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Cancelling needs the bound service; there is no intent fallback.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause, and stop below, act only when the service plays our playlist and the
                    // row is playable.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingOurPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isPlayingOurTrack = isPlayingOurPlaylist && playlist.isPlayable(position);
                        if (isPlayingOurTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingOurPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isPlayingOurTrack = isPlayingOurPlaylist && playlist.isPlayable(position);
                        if (isPlayingOurTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Rewinds the row. For our playing track the service resets playback. In
                    // either case, the cached progress for the row's uri returns to 0 and the list
                    // is redrawn. For another playlist, nothing changes when no cache service is
                    // bound.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingOurPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isPlayingOurTrack = isPlayingOurPlaylist && playlist.isPlayable(position);
                        boolean updateListView = false;
                        if (isPlayingOurTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updateListView = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updateListView = true;
                        }
                        if (updateListView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy directly, or through a DELETE intent when the cache
                    // service is unbound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Sets up the controls, the list and the playlist. Saved state restores the info-dialog
     * fields, the title, the refresh flags and any fetch in progress. When the playlist manager is
     * idle, an expandable playlist is loaded from its saved file, with age limit 0 if track info
     * must be shown again and a day otherwise, while a plain playlist is built at once from
     * resource arrays. When the manager is busy, its later broadcast delivers the playlist, and
     * the spinner restarts if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192025_activity_title);

        ViewStub controlsMoreStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsMoreStub != null) {
            controlsMoreStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id that the radio_controls layout gives its root.
            controlsMoreStub.setInflatedId(View.NO_ID);
            if (controlsMoreStub.inflate() == null) {
                controlsMoreStub.setVisibility(View.GONE);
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
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The index is looked up only once per instance.
        if (stationIndex == -1) {
            stationIndex = StationInfo.getIndex(this);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was under way or the info dialog was open.
            trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create; nothing in this method requests autoplay.
        autoPlayFirst = false;
        if (!Radio192025_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192025_track_types, R.array.Radio192025_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadSavedPlaylist(showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192025/radio_playlist_687175_236164_192025";
                expander = expander.withResources(this, R.array.Radio192025_track_files, R.array.Radio192025_track_titles, R.array.Radio192025_track_descriptions, R.array.Radio192025_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.className = getClass().getName();

                playlist = expander.build();
                updatePlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the flags are recomputed; a restored
                // start keeps the saved ones.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio192025_track_types, R.array.Radio192025_track_files);
            }
            if (Radio192025_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        this.applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs: id 2 is the info dialog around trackInfoView, and id 3 is the
     * indeterminate progress dialog shown during a fetch. Both ways of leaving id 2 clear
     * showingTrackInfo. Cancelling id 3 cancels the task and removes the dialog, but only when a
     * task exists. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater infoLayoutInflater = LayoutInflater.from(this);
                trackInfoView = infoLayoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
                infoDialogBuilder.setTitle(R.string.audio_context_menu_track_info);
                infoDialogBuilder.setView(trackInfoView);
                infoDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                infoDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = infoDialogBuilder.create();
                break;
            case 3:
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
                            pendingTrackItem = null;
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

    /**
     * Share is pinned to the toolbar with its icon, or removed when disabled. The refresh item
     * stays only when it is needed, and a refresh requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * After the superclass teardown, cancels any running fetch and drops the pending item and the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service first: its now-playing text, unless that is empty or
     * the no_track string, plus the uri when the current item showsUri. Without a service track it
     * uses the playlist's current item, and with nothing at all the station name. Shuffle items
     * return unhandled so the superclass also sees them; repeat items do so only when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        if (id == R.id.share) {
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText = this.getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = this.getString(R.string.listening_to, StationInfo.getName(this, stationIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

            startActivity(shareIntent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.refresh) {
            // Saves the scroll row first, so the rebuilt list returns to it.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the scroll row and playback position every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog. For id 2, each section's heading, divider and text are shown only
     * when its text is non-empty, and an empty title shows track_has_no_title. For id 3, it starts
     * the fetch that fits the item's kind, and every outcome removes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; before
                            // layout there is nothing to scroll.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams query the stream status with StreamInfoTask, unless the uri matches
                // lastBadHtml; then the empty result gives a title-only dialog without any
                // request.
                if (audioItem.kind.isStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult trackResult) {
                                showTrackInfoDialog(audioItem, trackResult);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only codes -3 and -1 keep the failing HTML, in lastBadHtml.
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                }
                                // A failure clears the fetch state and posts the dialog removal
                                // and the toast to the UI thread.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio192025.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    } else {
                        showTrackInfoDialog(audioItem, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    // Tag result for a file. The dialog gets the item title and description, plus
                    // artist, album and year, all blank when no info came back. It has no stream
                    // status section.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
                            showDialog(2);
                        }
                    };
                    // Bundled assets are opened from the app's assets, prefixed with the playlist
                    // folder when one is set: folder music and uri a.mp3 open music/a.mp3. A
                    // failure to open ends the fetch with unable_to_read_file. Other tracks go to
                    // RemoteInfoTask with their uri.
                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask audioTask = new AssetInfoTask(listener);
                        trackInfoTask = audioTask;
                        try {
                            String fileName = audioItem.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                            audioTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio192025.this, R.string.unable_to_read_file, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    public void run() {
                        Radio192025.this.removeDialog(3);
                        Toast.makeText(Radio192025.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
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
     * The request code is the ringtone type from setRingtoneWithPermission, so codes 1, 2 and 3
     * map back to the three RingtoneManager types. An empty result array, as when the request is
     * interrupted, or a denial does nothing. The pending pair is cleared in every case, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        switch (code) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Code 50 returns from the write-settings screen, which the user may leave without granting,
     * so the permission is checked again. With the grant, a still-pending request moves on to the
     * storage-permission step. Without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (hasWriteSettingsPermission()) {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For expandable playlists, refreshes the ad and resyncs with the manager's status. An
     * EXPANDED playlist is expanded again and a SAVED one is reloaded with a one-day limit; other
     * statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio192025_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Marks that a non-configuration instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is captured only while the info
     * dialog shows; otherwise no TrackInfoScrollY is written and onCreate's default of 0 applies.
     * GettingTrackInfo is written only while a fetch is pending.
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
            View innerView = trackInfoView.findViewById(R.id.scrollview);
            if (innerView != null) {
                trackInfoScrollY = innerView.getScrollY();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A copy that is ready (downloaded now, or already in the cache) plays when the request
            // asked for it; playTrackAt plays the cached file. A uri not in this playlist plays
            // nothing.
            if ("com.ralronex.narodnamuzika.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ralronex.narodnamuzika.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if (intent.getBooleanExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false) && playlist != null) {
                    playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.ralronex.narodnamuzika.extra.FROM_URI")));
                }
            } else if ("com.ralronex.narodnamuzika.AudioCache.broadcast.ERROR".equals(action)) {
                // The error message goes to the reusable toast; a null or empty message shows
                // nothing.
                showToast(intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE"));
            }

            // Every cache broadcast, including the status, load and delete notices, ends with a
            // full list redraw.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds the audio service with a START intent unless it is already bound or a bind is pending,
     * binds the cache service, and registers the receivers that feed playback, ringtone, playlist
     * and cache events into the screen. updatePlaybackUi does nothing until the service connects,
     * and onServiceConnected calls it again then.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent audioIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.ralronex.narodnamuzika.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ralronex.narodnamuzika.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ralronex.narodnamuzika.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ralronex.narodnamuzika.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ralronex.narodnamuzika.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ralronex.narodnamuzika.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Takes the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and the saved shuffle mode, sync it into the service and rebuild
     * the list. If the service was playing our old list, or no list at all, the new playlist is
     * handed over. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isPlayingOurPlaylist;

            if ("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares against the list the screen
                // has shown until now.
                isPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode mode = RepeatMode.OFF;
                ShuffleMode shuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio192025_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    // Only the loaded path saves here, because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylistToFile();
                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode mode = RepeatMode.OFF;
                ShuffleMode shuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio192025_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define; only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache sync, unbinds both services, unregisters all receivers and stops the
     * timers. serviceStarting is cleared along with the unbind, so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio192025_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            this.unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            this.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped so they are found again after a restart. Nulling trackTitleView
        // also lets the next updatePlaybackUi set the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background alone. The title and icon colour, which may
     * also be -1, goes to applyToolbarTheme, which then resolves the theme colour itself.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleAndIconColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleAndIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Set when a bind has been requested, and cleared only when onStop unbinds. This stops onStart
     * and playTrackAt from binding twice while a connection is pending.
     */
    private boolean serviceStarting = false;

    /**
     * Expands the refresh item's action view if the menu exists; otherwise leaves a flag that
     * onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a stop that comes before the menu exists cancels a
     * pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Leaves the label visible even if the last tick hid it; needs both the timer and the view.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar lazily, then zeroes it and the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the controls only when the service plays our playlist. With a track, it sets the
     * title once per cleared trackTitleView, shows the position (0:00 for -1) and, while playing,
     * restarts the one-second progress loop. Removing pending callbacks first keeps repeated calls
     * from running several loops at once.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingOurPlaylist()) {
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
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Applies service broadcasts only while the service plays our playlist. A STATE_CHANGED
     * without a STATE extra makes valueOf throw NullPointerException.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingOurPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    PlaybackState newState = PlaybackState.valueOf(intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE"));
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    switch (newState) {
                        // Preparing shows pause, stops blinking and resets the time. Stopped
                        // resets the time and clears a real title, while no_track stays. Playing
                        // refreshes everything, and Paused shows play and starts blinking. The
                        // list is redrawn after any state change.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {

                    // The position extra defaults to 0. It goes to the seek bar when one has been
                    // found, and to the time label in either case.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        int progress = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. After a stop, a real title already showing is
                    // blanked instead of replaced, in line with the Stopped state handling.
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache record of every playlist item with the files on disk and with the
     * service's playback, off the UI thread, and tells onPostExecute whether anything changed. It
     * reads everything through owner, which must be set before execute. Each loop checks
     * isCancelled, so a cancel from onStop ends the work between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio192025 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateNeeded = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoResume = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlayingOurPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() is used as the current item.
                    AudioItem currentItem = isPlayingOurPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (owner.audioCacheService.hasItem(uri)) {
                                // Sync item state with cache
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A record marked downloaded is cleared when caching is off or its
                                // file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && owner.isCachedFile(uri))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        updateNeeded = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, queued downloadable non-stream items are
                                // requested again without autoplay. Otherwise a PLAYING or
                                // STREAMING record is set to STOPPED unless it belongs to our
                                // current track.
                                if (autoResume && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        owner.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingOurPlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }

                            // Sync item state with AudioService
                            if (isPlayingOurPlaylist && isCurrentItem) {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. Any other service
                                // state leaves the record unchanged.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateNeeded = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateNeeded = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the audio service, only the downloaded flags are checked.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.audioCacheService.hasItem(uri)) {
                                // Sync item state with cache
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && owner.isCachedFile(uri))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                if (owner.audioCacheService != null) {
                }
            }

            return new Boolean(updateNeeded);
        }

        @Override
        protected void onPostExecute(Boolean updateNeeded) {
            // A cancelled task never redraws; otherwise the list is redrawn only when a record
            // changed.
            if (!isCancelled()) {
                if (updateNeeded) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
