/*
 * Runs a radio playlist screen: it loads the track list through Radio192229_PlaylistManager, shows
 * it in a RecyclerView, and hands playback to a bound AudioService while the play, pause and time
 * controls mirror that service's state. Loading is asynchronous: loadPlaylist or
 * refreshPlaylistFromFile start the manager service, and PlaylistManagerReceiver takes the result
 * from the manager's static playlist, syncs it into the player and refreshes the list.
 * AudioServiceReceiver reacts to playback broadcasts only while the service plays a playlist
 * matching this one, and the shared fields audioService, playlist, statusText and the cached views
 * tie these paths together. The receivers and the player binding are set up in onStart and torn
 * down in onStop, so the two must stay paired. Context menu actions open a track info dialog,
 * whose fetch starts in onPrepareDialog, or go through a two-step permission flow before
 * SetRingtoneService runs.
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

public class Radio192229 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it whether the
     * parent activity can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Values compared with a context menu item's group id in onContextItemSelected; the item id
     * carries the track index, so one entry encodes both the action and the track.
     */
    private final static int CONTEXT_PLAY_ITEM = 14;
    private final static int CONTEXT_TOGGLE_ITEM = 15;
    private final static int CONTEXT_PAUSE_ITEM = 16;
    private final static int CONTEXT_STOP_ITEM = 17;
    private final static int CONTEXT_RESET_PROGRESS_ITEM = 18;
    private final static int CONTEXT_DOWNLOAD_AND_PLAY_ITEM = 11;
    private final static int CONTEXT_DOWNLOAD_ITEM = 12;
    private final static int CONTEXT_CANCEL_DOWNLOAD_ITEM = 13;
    private final static int CONTEXT_DELETE_ITEM = 19;
    /**
     * Group ids that onCreateTrackContextMenu uses; each entry's item id is the list position, so
     * onContextItemSelected reads the action from the group and the track from the id.
     */
    private final static int RINGTONE_GROUP = 1;
    private final static int NOTIFICATION_GROUP = 2;
    private final static int ALARM_GROUP = 3;
    private final static int SHARE_GROUP = 4;
    private final static int CONTEXT_TRACK_INFO_GROUP = 6;
    /**
     * Storage permission request codes; they are also kept in pendingRequestCode so the
     * write-settings detour can resume the same request, and onRequestPermissionsResult maps each
     * one back to a ringtone type.
     */
    private final static int REQUEST_RINGTONE_WRITE_PERMISSION = 1;
    private final static int REQUEST_NOTIFICATION_WRITE_PERMISSION = 2;
    private final static int REQUEST_ALARM_WRITE_PERMISSION = 3;
    /**
     * Result code for the system write-settings screen; onActivityResult matches it before
     * resuming the pending ringtone request.
     */
    private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Managed dialog ids. Showing the "getting" dialog starts the fetch in onPrepareDialog, and
     * the fetch result then shows the info dialog.
     */
    private final static int AUDIO_TRACK_INFO_DIALOG = 2;
    private final static int AUDIO_GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Ringtone kinds passed to SetRingtoneService and to ringtoneTypeName; ringtoneTypeName throws
     * IllegalArgumentException for any other value.
     */
    private final static int RINGTONE_TYPE_RINGTONE = 1;
    private final static int RINGTONE_TYPE_NOTIFICATION = 2;
    private final static int RINGTONE_TYPE_ALARM = 4;
    /**
     * Bundle key under which statusText is saved and restored, so the title line survives
     * recreation.
     */
    private final static String AUDIO_STATUS_TEXT = "StatusText";

    /**
     * Stays -1 until onCreate fills it from StationInfo.getIndex; sharing passes it to
     * StationInfo.getName when no track text is available.
     */
    int defaultColor = -1;
    /**
     * A pending permission request: pendingRequestCode holds the request code and
     * pendingRequestType holds the track index. -1 in either means nothing is pending. Both must
     * outlive the asynchronous permission dialog and settings screen, and they are reset to -1 on
     * each outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Contents of the track info dialog are kept in fields so onSaveInstanceState can store them
     * and onPrepareDialog can refill the dialog after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; when saved state holds it, onCreate treats the info
     * dialog as about to be reshown.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile. The stream task's error callback writes it and isNewHtml reads it; a
     * stream whose uri equals it is not fetched again.
     */
    volatile String lastBadHtml;
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * A single Toast is reused so quick repeated messages replace one another instead of queuing
     * up.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and text; applyThemeColors overwrites it with the theme or swatch
     * color.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    /**
     * serviceStarted marks that a bind was already requested, so onStart does not bind twice
     * before onServiceConnected sets serviceBound; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * When true, the first track plays once the service connects or refreshTrackList runs, and the
     * flag is then cleared; onCreate sets it to false.
     */
    private boolean pendingTrackStart;
    /**
     * Each flag gates both the matching context menu entry and its handling in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the track resources need expanding by the playlist manager; the playlist then
     * arrives asynchronously by broadcast and is saved back in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh request made before the options menu existed; onCreateOptionsMenu
     * applies it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item, or null when the menu is not created yet or has no refresh item;
     * showRefreshAction and hideRefreshAction check it.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingConfig;
    /**
     * Phase of the paused-time blink, flipped by each blinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created together with the activity on the main thread; task callbacks post their UI work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Null until onServiceConnected and again after onDestroy; callers check it before using it.
     */
    private AudioService audioService;
    private TextView currentTimeText;
    private CacheListener cacheHolder;

    /**
     * Cached title view. Setting it to null makes updatePlaybackUi fetch the now-playing text
     * again, which playTrack and onStop rely on.
     */
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up only when a Stopped broadcast arrives and cleared in onStop, so it is often null;
     * the updaters then refresh only the time text.
     */
    private SeekBar seekBar;
    /**
     * The playlist shown here. onServiceConnected may swap in the service's own instance when the
     * two match, so both can end up sharing one object.
     */
    private Playlist playlist;
    private int rotation = -1;
    private AudioServiceReceiver audioReceiver;
    /**
     * Each tick flips the current-time text between visible and invisible, making it blink while
     * paused. Code that stops the timer also sets the view visible, since a tick may have left it
     * hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // With blinkOn false the text is hidden, with true it is shown, and the flag then flips
        // for the next tick.
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;

    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheTask;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Pushes the service position into the seek bar and time text, then reposts itself one second
     * later only while the service is playing, so the loop ends on its own after a pause or stop.
     * A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling depends on isPlaying, so a single post from updatePlaybackUi
                    // keeps the clock ticking for the whole playback.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeText.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Player binding made in onStart or playTrack and released in onStop; everything that depends
     * on audioService starts once this connects.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the reconciliation below, so it first reflects whatever
            // the service was already playing.
            updatePlaybackUi();

            // A paused service makes the time blink at once, just as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service already holds a matching non-empty playlist, this activity adopts the
            // service's instance so the list shows the service's current index and state. If the
            // service has none or an empty one, this playlist is handed over. A non-empty playlist
            // that does not match is left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // From here on both sides hold the same object, so index and mode changes
                        // made here also change the service's copy.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track start requested before the service was ready is carried out now, always
                // from the first track.
                if (pendingTrackStart) {
                    playTrack(0);
                    pendingTrackStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Binding to the cache service; once connected the cache file is opened so isCachedTrack and
     * the download, delete and cancel actions can use cacheService directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.openFile("Radio192229_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Without the cache binding, the download and delete menu actions fall back to
            // starting AudioCacheService with an intent.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Builds share text for a track as "title (artist, album, year)", leaving out empty parts and
     * skipping the brackets when none exists. For a stream the uri follows after a space. Example:
     * title "Song", artist "Band", no album, year "1985" gives "Song (Band, 1985)". A track
     * without a title uses its uri or an empty string. The result is always formatted through the
     * listening_to string, and a null item yields that string with an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String trackData = "";

        if (item != null) {
            trackData = item.title;
            if (trackData != null && trackData.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Commas appear only between parts that exist: artist with year gives "(Band,
                // 1985)", album alone gives "(Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackData += " (";
                    if (hasArtist) {
                        trackData += artist;
                        if (hasAlbum) {
                            trackData += ", " + album;
                        }
                        if (hasYear) {
                            trackData += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackData += album;
                        if (hasYear) {
                            trackData += ", " + year;
                        }
                    } else if (hasYear) {
                        trackData += year;
                    }
                    trackData += ")";
                }

                // Streams get their address appended so the receiver of the share can tune in.
                if (item.kind.isStream()) {
                    if (trackData.length() > 0) {
                        trackData += " ";
                    }
                    trackData += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackData = item.uri;
                } else {
                    trackData = "";
                }
            }
        }

        return getString(R.string.listening_to, trackData);
    }

    /**
     * First step of setting a ringtone: it records the request, then asks for external storage
     * write access. The grant arrives in onRequestPermissionsResult, which reads the track index
     * back from pendingRequestType. If access is already granted, setRingtone runs at once.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        int permissionCheck;

        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;

        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android advises showing a rationale, a dialog explains the request first; only
            // its OK button goes on to ask for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time; pressing
                                // Cancel, tapping another button or dismissing the dialog resets
                                // the pending state instead.
                                ActivityCompat.requestPermissions(Radio192229.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the ringtone kind is derived from the request code
            // and applied now; an unknown code does nothing, and the pending state is cleared in
            // either case.
            switch (requestCode) {
                case REQUEST_RINGTONE_WRITE_PERMISSION:
                    setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_WRITE_PERMISSION:
                    setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_WRITE_PERMISSION:
                    setRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the caller's maximum age.
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver; the
     * latter starts a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.action.LOAD", null, this, Radio192229_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192229_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog for a stream. Task and item are cleared first so a recreated activity
     * does not restart the fetch. The UI work is posted through the handler because the result may
     * come from a task callback, and it closes the progress dialog before opening the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                    // TrackResult.empty() counts as "no stream info". Only the title is shown then,
                    // and the shoutcast section stays empty and hidden.
                    if (result != null && result != TrackResult.empty()) {
                        final String separator = System.getProperty("line.separator");

                        // With song text the title becomes the track title, a blank line, then the
                        // song, e.g. "Radio One", blank line, "Artist - Song"; without it only the
                        // track title is used.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status shows the station as online; listener counts and
                        // bitrate follow on separate lines.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results carry no tag data, so artist, album and year are emptied and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(AUDIO_TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from the last one the stream task rejected.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id;
     * dismissing the dialog in any other way goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder db;

        db = new AlertDialog.Builder(this);
        db.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean forPause) {
        // The pause button shows only when the service is playing and plays this playlist; while
        // it plays another playlist this screen keeps offering play.
        forPause = forPause && isPlayingThisPlaylist();
        // Show either the play OR the pause button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A track counts as cached when the file at the cache service's path for its url exists;
     * without a cache binding or with an empty url the answer is false.
     */
    private boolean isCachedTrack(String url) {
        boolean cached = false;

        if (cacheService != null && url != null && url.length() > 0) {
            final File file = new File(cacheService.getPath(url));

            cached = file.exists();
        }

        return cached;
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, which may
     * be the same object, then stores it. A toast shows only for a non-empty message, so menu
     * choices that pass null change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Save this for later
        final SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // The enum constant's name is stored, so renaming a constant changes the stored
                // value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Like setPlaylistMode, but the service is updated through setRepeatMode and the stored key is
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save this for later
        final SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio192229.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Second permission path for devices where this app may not write system settings: after the
     * dialog's OK it opens the system screen, and onActivityResult resumes the request held in the
     * pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri opens the settings page for this app directly.
                        final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        writeSettingsIntent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));

                        startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * The view is looked up lazily because onStop does not clear this cache but other paths may
     * run before the layout has the view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * An argument of -1 takes the text color from the toolbar theme; any other value is used as
     * given. The play, pause and stop icons are tinted with SRC_IN so only their shapes take the
     * color, and the title and time text are set to the same color.
     */
    private void applyThemeColors(int navigationBarColor) {
        final ImageView playButton;
        final ImageView pauseButton;
        final TextView trackTitleText;
        final TextView currentTimeText;
        final ImageView stopButton;
        int themeRes;
        if (navigationBarColor == -1) {
            // Use the defaults
            themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            textColor = navigationBarColor;
        }
        // The accent color starts as the text color and comes from the themed context only when a
        // toolbar theme resolves.
        accentColor = textColor;
        themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), textColor);
        }
        playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(textColor);
        }
        currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(textColor);
        }
        stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist folder and the kind. It refuses with a toast when external storage is
     * not mounted, when there is no playlist or no valid item, or when the track is a stream.
     */
    private void setRingtone(int trackIndex, int type) {
        final AudioItem item;

        final String dir = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(dir)) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(Radio192229.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean cellular;

                        cellular = isCellularNetwork();

                        // A plain ringtone needs a device with a phone radio; notification and
                        // alarm sounds are allowed either way.
                        if (!cellular && type == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(Radio192229.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Radio192229.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio192229.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio192229.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the text in statusText even when the view is missing, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Starts a track: it moves the playlist's current index, hands the playlist to the service and
     * sends the play action with the track index. Nothing is sent while the service is unbound or
     * the adapter has no item at that position.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        final AudioItem item;

        item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, Radio192229.this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi fetch and show the new now-playing
            // text.
            trackTitleText = null;

            // Without a binding, the play intent is reused for the bind; playback UI then follows
            // from onServiceConnected.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a ringtone kind to its display name for messages; other values throw
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String name;

        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RINGTONE_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion of the resource track list. The manager reads a seed playlist from
     * its static slot, so setPlaylist must run before startService. The manager saves the result
     * itself, and PLAYLIST_EXPANDED finishes the refresh indicator that showRefreshAction starts
     * here.
     */
    private void refreshPlaylistFromFile() {
        final Intent intent;

        intent = new Intent("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio192229_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192229/radio_playlist_687175_236164_192229";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current shuffle mode is kept while repeat mode is reset to OFF for the rebuilt
        // playlist.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass().getName();
        Radio192229_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192229_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192229_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192229_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192229_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192229_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and given the new
     * playlist afterwards. The scroll position is restored from the listIndex preference saved by
     * savePlaylistPosition.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            final SharedPreferences preferences;

            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192229));
            } else {
                final PlaylistAdapter adapter;

                adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                final int position = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // A pending start plays the first track only when the service is preparing or is
            // paused on a different playlist; e.g. paused on this same playlist, nothing restarts.
            // The flag is cleared either way.
            if (pendingTrackStart && playlist != null && audioService != null) {
                final boolean isSameAsCurrent = playlist.matches(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && ! isSameAsCurrent)) {
                    playTrack(0);
                }
                pendingTrackStart = false;
            }
        }
    }

    /**
     * Central check for whether service state belongs to this screen; false until the service
     * connects or when there is no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime check exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Counts a device as cellular when it reports a phone type; without a TelephonyManager it is
     * assumed cellular.
     */
    private boolean isCellularNetwork() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean cellular;

        cellular = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return cellular;
    }

    /**
     * Shuffle mode comes from this playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Expands the refresh item into its progress view. If the menu does not exist yet, the request
     * is remembered for onCreateOptionsMenu.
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
     * Also cancels a remembered request, so a later menu creation does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, time and play/pause state from the service, but only when it plays this
     * playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is refetched only after trackTitleText was cleared, by playTrack or
                // onStop, so a status written by a broadcast is not overwritten on every refresh.
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                {
                    final int pos = audioService.getPosition();

                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                }
                // The pending updater is removed before posting, so repeated calls keep exactly
                // one once-a-second loop.
                if (audioService.isPlaying() && currentTimeText != null) {
                    currentTimeText.removeCallbacks(progressUpdater);
                    currentTimeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager saves the playlist found in its static slot, so setPlaylist must run before
     * startService.
     */
    private void savePlaylistFile() {
        final Intent intent;

        intent = new Intent("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.action.SAVE", null, this, Radio192229_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192229_playlist.json");
        Radio192229_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and playback state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();
            // The current index is carried over only when the service plays another instance of
            // the same playlist as the new one, not the new one itself. In every case where
            // the service has a playlist, the new playlist takes on the service's playback state.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.isSameObject(newPlaylist)) {
                    if (! servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex;
                    AudioItem serviceCurrent;

                    currentIndex = servicePlaylist.getCurrentIndex();

                    // If the service's index is -1 or no longer points at its current item, the
                    // current item is looked up in the new playlist, first by item and then by
                    // uri; a track missing from both leaves the new playlist's index unchanged.
                    if (currentIndex == -1 || ! AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            currentIndex = newPlaylist.indexOf(serviceCurrent);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // The new playlist also reaches the service when the service had no playlist at all;
            // only the early return for a non-matching playlist skips this.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace this screen's
     * playlist and reach the service, a failed load starts an expansion, and an expansion error
     * ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean running = true;

                // running is worked out against the old playlist before it is replaced. Because &&
                // binds tighter than ||, it is false when the service is missing or holds a
                // playlist that does not match; a service with no playlist counts as running.
                if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)) {
                    running = false;
                }
                Playlist playlist2;
                final Playlist.RepeatMode repeatMode;

                repeatMode = Playlist.RepeatMode.OFF;
                // The mode is read before the playlist is replaced, so the old playlist's shuffle
                // mode carries over to the loaded one.
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                playlist2 = Radio192229_PlaylistManager.getPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service's position is synced into the new playlist
                    // first, the list then shows it, and only after that is the merged playlist
                    // saved.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistFile();
                    if (running) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service makes the time blink again after the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                refreshPlaylistFromFile();
            } else if ("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean running = true;

                if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)) {
                    running = false;
                }

                Playlist playlist2;
                final Playlist.RepeatMode repeatMode;

                repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                playlist2 = Radio192229_PlaylistManager.getPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike PLAYLIST_LOADED, nothing is saved here, since the expand request
                    // asked the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    if (running) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText;

                statusText = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must be a PlaylistStatus constant name; valueOf throws for
                    // any other string.
                    switch (PlaylistStatus.valueOf(statusText)) {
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
     * Receives playback broadcasts from the player service and updates the controls, time and
     * title. Every broadcast is ignored unless the service plays a playlist matching this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");

                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlaybackState constant; valueOf throws for a
                    // null or unknown value.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        // Paused shows the play button and makes the time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Playing restarts the progress loop through updatePlaybackUi; the time is
                        // made visible because the blink may have left it hidden.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Preparing shows the new now-playing text and pause button and resets the
                        // position to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the position and buttons and blanks the title, unless the
                        // title already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change refreshes the rows so the list shows the new playback
                    // state.
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing position extra counts as 0, shown as 0:00.
                    if (seekBar != null) {
                        final int pos;

                        pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        final int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);

                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track string. While stopped, real text is blanked
                    // unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a broadcast without a message changes
                    // nothing.
                    final String msg = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Brings cache records in line with the files and the player in the background, and reports
     * whether anything changed so the list is redrawn. It reads the activity through its radio
     * field.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio192229 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] noParams) {
            boolean changed = false;

            // Without a playlist or a cache binding nothing is checked and the result is false.
            if (radio.playlist != null && radio.cacheService != null) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean needResume = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    final boolean same;
                    final AudioItem currentTrack;
                    final int tot;

                    // Service-related states are fixed only when the service plays a matching
                    // playlist; otherwise no item counts as the current one.
                    same = radio.playlist.matches(radio.audioService.getPlaylist());
                    currentTrack = same ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    tot = radio.playlist.size();

                    // The loop checks isCancelled on each item so cancel(true) from onStop ends it
                    // early.
                    for (int i = 0; i < tot && ! isCancelled(); i++) {
                        final AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            final String url = item.uri;
                            final boolean currentItem = item.isSameAs(currentTrack);

                            if (radio.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = radio.cacheService.getItem(url);

                                // A downloaded flag survives only when caching is enabled and the
                                // file still exists. E.g. caching on and the file deleted: the
                                // flag is cleared; caching off: it is cleared even if the file
                                // exists.
                                if (cacheItem.downloaded && !(keepCached && radio.isCachedTrack(url))) {
                                    radio.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download enabled, queued non-stream downloadable items
                                // are requested again.
                                if (needResume && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&  ! item.kind.isStream()) {
                                        radio.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (! same || ! currentItem) {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (same && currentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded flags are checked.
                    final int tot = radio.playlist.size();

                    for (int i = 0; i < tot && ! isCancelled(); i++) {
                        final AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            final String url = item.uri;

                            if (radio.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = radio.cacheService.getItem(url);

                                if (cacheItem.downloaded && !(keepCached && radio.isCachedTrack(url))) {
                                    radio.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object changedValue) {
            final Boolean changed = (Boolean) changedValue;

            // A cancelled task leaves the list alone; otherwise the rows are redrawn only when the
            // background pass changed a record.
            if (! isCancelled()) {
                if (changed &&  radio.trackList != null) {
                    final RecyclerView.Adapter adapter = radio.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent;

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            // The scroll position is saved first because the rebuilt playlist restores it in
            // refreshTrackList.
            case R.id.refresh:
                savePlaylistPosition();
                refreshPlaylistFromFile();
                Radio192229.analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text comes from the service's now-playing text plus a stream uri when the
            // service has a track, else from this playlist's current item, else from the station
            // name.
            case R.id.share:
                String trackData;

                trackData = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying;
                    final AudioItem currentTrack;

                    nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a song.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&  ! nowPlaying.equals(getString(R.string.no_track))) {
                        trackData = getString(R.string.listening_to, nowPlaying);
                    }
                    currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.kind.isStream()) {
                        if (trackData.length() > 0) {
                            trackData += " ";
                        }
                        trackData += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackData = describeTrack(playlist.getCurrentItem());
                }
                String s;

                s = trackData;
                if (s.length() == 0) {
                    String label;

                    label = StationInfo.getName(this, defaultColor);
                    s = getString(R.string.listening_to, label);
                }
                final Intent sendIntent;

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only with a playlist loaded; otherwise they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,  null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        // Items not handled here are passed to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater;

        inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        {
            // The share item is pinned to the toolbar with its icon, or removed when sharing is
            // hidden.
            if (shareMenuVisible) {
                final MenuItem shareItem = menu.findItem(R.id.share);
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

            // The refresh item is kept only for expandable playlists; a refresh requested before
            // the menu existed is shown now.
            if (needRefreshAction) {
                this.refreshMenuItem = menu.findItem(R.id.refresh);
                if (startProgressWhenReady) {
                    showRefreshAction();
                }
            } else {
                this.refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192229_activity_title);

        // The controls layout is inflated into its stub; NO_ID keeps the ids defined in
        // radio_controls.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);

            final View controls = controlsStub.inflate();

            if (controls == null) {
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

        // The list has fixed size and a vertical LinearLayoutManager, which savePlaylistPosition
        // reads back.
        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = StationInfo.getIndex(this);
        }

        {
            boolean showInfo;

            showInfo = false;
            // Track info state comes back from saved state. A pending trackInfoItem counts as
            // showing info, so loading below uses a max age of 0 just as it does for an open
            // dialog.
            if (savedInstanceState != null) {
                showInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                if (trackInfoItem != null) {
                    showInfo = true;
                }
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString(AUDIO_STATUS_TEXT);
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
                startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
            // The playlist is loaded only when the manager is idle; otherwise its next broadcast
            // delivers the playlist.
            pendingTrackStart = false;
            if (!Radio192229_PlaylistManager.isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192229_track_types, R.array.Radio192229_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                    // An expandable playlist is loaded from the saved file, with a max age of 0
                    // when info is being shown and one day otherwise.
                    loadPlaylist(showingTrackInfo || showInfo ? 0L : DateUtils.DAY_IN_MILLIS);
                } else {
                    // A playlist that needs no expansion is built synchronously from the resource
                    // arrays and shown at once.
                    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                    expander.path = "Radio192229/radio_playlist_687175_236164_192229";
                    final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192229_track_files, R.array.Radio192229_track_titles,
                            R.array.Radio192229_track_descriptions, R.array.Radio192229_track_types);
                    resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                    resourceExpander.shuffleMode = getPlaylistMode();
                    resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                    resourceExpander.className = this.getClass().getName();
                    playlist = resourceExpander.build();
                    refreshTrackList();
                }
            } else {
                // While the manager is busy, expandability is worked out only on a fresh start,
                // since saved state already holds it after recreation.
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(this, R.array.Radio192229_track_types, R.array.Radio192229_track_files);
                    needRefreshAction = playlistExpandable;
                }
                if (Radio192229_PlaylistManager.isExpanding(this)) {
                    showRefreshAction();
                }
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        { // Ads
            final LinearLayout adLayout;

            adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.attachBanner(this, adLayout);
        }
        {
            final Display display;

            display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                rotation = display.getRotation();
            }
        }
        // Default colors first; onToolbarSwatchReady may repaint later.
        applyThemeColors(-1);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
        outState.putString(AUDIO_STATUS_TEXT, statusText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            // Play hands this playlist to the service and resumes at its current index, or at 0
            // without a playlist; nothing happens before the service connects.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent;

                    intent = new Intent(audioService.getPlayAction(), null, Radio192229.this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Radio192229.analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent;

                    intent = new Intent(audioService.getPauseAction(), null, Radio192229.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent;

                    intent = new Intent(audioService.getStopAction(), null, Radio192229.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go through it; otherwise
                // only this playlist's cursor moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Radio192229.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Radio192229.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms with a
                // toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating
                // a missing playlist or mode as OFF.
                final Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeat) {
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

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            Radio192229.analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192229_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds a track's context menu; each entry's group names the action and its item id is the
     * track position. Invalid positions get no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item;

            item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that setRingtone accepts for
            // ringtones.
            if (ringtoneAllowed && isCellularNetwork()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the action from the group id and the track from the item id; an id of -1 or an unknown
     * group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int index;
        boolean handled;

        handled = false;
        index = menuItem.getItemId();
        if (index != -1) {
            handled = true;

            switch (menuItem.getGroupId()) {
                // Ringtone-type actions run the storage permission step directly when writing
                // settings is allowed, otherwise they take the settings-screen detour first.
                case RINGTONE_GROUP:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_RINGTONE_WRITE_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_WRITE_PERMISSION, index);
                        }
                    }
                    break;

                case NOTIFICATION_GROUP:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_NOTIFICATION_WRITE_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_WRITE_PERMISSION, index);
                        }
                    }
                    break;

                case ALARM_GROUP:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_ALARM_WRITE_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_WRITE_PERMISSION, index);
                        }
                    }
                    break;

                // Shares the chosen track's description, falling back to the station name when the
                // text is empty.
                case SHARE_GROUP:
                    if (shareAllowed) {
                        Intent sendIntent;
                        final AudioItem item;

                        sendIntent = null;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                String trackData;

                                trackData = describeTrack(item);
                                String s;

                                s = trackData;
                                if (s.length() == 0) {
                                    String label;

                                    label = StationInfo.getName(this, defaultColor);
                                    s = getString(R.string.listening_to, label);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
                // fetch.
                case CONTEXT_TRACK_INFO_GROUP:
                {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            item.kind.isStream();
                            trackInfoItem = item;
                            showDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }

                // Only downloadable non-stream items are downloaded, through the bound cache
                // service if present, else by starting AudioCacheService; here the download asks
                // for autoplay.
                case CONTEXT_DOWNLOAD_AND_PLAY_ITEM:
                {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isDownloadable() &&  ! item.kind.isStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(item.uri, false, true);
                                } else {
                                    final Intent intent;

                                    intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                Radio192229.analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_DOWNLOAD_ITEM:
                {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isDownloadable() &&  ! item.kind.isStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(item.uri, false, false);
                                } else {
                                    final Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_DELETE_ITEM:
                {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                final Intent intent;

                                intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case CONTEXT_CANCEL_DOWNLOAD_ITEM:
                {
                    if (playlist != null && cacheService != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }

                case CONTEXT_PLAY_ITEM:
                {
                    this.playTrack(index);
                    Radio192229.analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case CONTEXT_TOGGLE_ITEM:
                {
                    this.playTrack(index);
                    Radio192229.analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the service plays this playlist and the track is
                // playable.
                case CONTEXT_PAUSE_ITEM:
                {
                    if (audioService != null && playlist != null) {
                        final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isPlayable(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case CONTEXT_STOP_ITEM:
                {
                    if (audioService != null && playlist != null) {
                        final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isPlayable(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                // Resets a track's progress. On the playing playlist the service resets playback
                // too; elsewhere only the stored cache progress goes back to 0. The list is
                // redrawn only if something was reset.
                case CONTEXT_RESET_PROGRESS_ITEM:
                {
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist, reset = false;

                        isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isPlayable(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            final RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default:
                    handled = super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Undoes onStart: saves the playlist unless the manager is busy, stops background work,
     * unbinds the service and unregisters each receiver so onStart can register them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Radio192229_PlaylistManager.isSavingOrExpanding(this)) {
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
        if (currentTimeText != null) {
            currentTimeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Dropping cached views makes updatePlaybackUi fetch fresh text after a restart.
        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running info fetch and drops the service reference so stale callbacks find nothing
     * to use.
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
     * Coming back to the screen refreshes an expandable playlist by the manager's last status:
     * re-expand after EXPANDED, load with a one-day max age after SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            final PlaylistStatus status;

            AdManager.resume();
            status = Radio192229_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromFile();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Saves the list position each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the stored fields
     * into the views, hiding each section whose text is empty; for the progress dialog it starts
     * the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == AUDIO_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfo;

                trackInfo = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfo != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfo.setText(trackInfoTitle);
                    } else {
                        trackInfo.setText(getString(R.string.track_has_no_title));
                    }
                }

                {
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText;

                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                }

                {
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText;

                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                }

                {
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText;

                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                }

                {
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText;

                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                }

                {
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText;

                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // The saved scroll offset is restored after layout by posting to the
                            // scroll view; it is applied only when a description is shown.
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
        } else if (id == AUDIO_GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.kind.isStream()) {
                    // A stream whose uri matches lastBadHtml is not fetched again and gets a
                    // title-only dialog.
                    if (isNewHtml(item.uri)) {
                        final StreamInfoTask.ResultListener callback;

                        trackInfoItem = item;

                        callback = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult trackResult) {
                                showTrackInfo(item, trackResult);
                            }

                            // Codes -3 and -1 store the HTML as the last bad HTML (as in
                            // Radio192229$15); a failure removes dialog 3 with a toast (as in
                            // Radio192229$18).
                            @Override
                            public void onError(String html, int errorCode) {
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                                            Toast.makeText(Radio192229.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // The task is stored so cancelling the progress dialog or onDestroy can
                        // stop it.
                        final StreamInfoTask task = new StreamInfoTask(callback);

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    final TrackInfoListener callback;

                    trackInfoItem = item;

                    callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // Clearing these first keeps a recreated activity from restarting a
                            // fetch that has already finished.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                                        if (trackInfo != null) {
                                            if (trackInfo.title != null && trackInfo.title.length() > 0) {
                                                trackInfoTitle = trackInfo.title;
                                            } else {
                                                trackInfoTitle = item.title;
                                            }

                                            String artist = trackInfo.artist;
                                            // The tag text "<unknown>", in any letter case, counts
                                            // as missing, so its section is hidden.
                                            if (artist != null && artist.equalsIgnoreCase("<unknown>")) {
                                                artist = null;
                                            }

                                            if (artist != null && artist.length() > 0) {
                                                trackInfoArtist = artist;
                                            } else {
                                                trackInfoArtist = "";
                                            }

                                            String album = trackInfo.album;
                                            if (album != null && album.equalsIgnoreCase("<unknown>")) {
                                                album = null;
                                            }

                                            if (album != null && album.length() > 0) {
                                                trackInfoAlbum = album;
                                            } else {
                                                trackInfoAlbum = "";
                                            }

                                            String year = trackInfo.year;
                                            if (year != null && year.equalsIgnoreCase("<unknown>")) {
                                                year = null;
                                            }

                                            if (year != null && year.length() > 0) {
                                                trackInfoYear = year;
                                            } else {
                                                trackInfoYear = "";
                                            }

                                            // A missing description becomes an empty string so the
                                            // section is hidden.
                                            final String description = item.description;
                                            if (description != null && description.length() > 0) {
                                                trackInfoDescription = description;
                                            } else {
                                                trackInfoDescription = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(AUDIO_TRACK_INFO_DIALOG);
                                        } else {
                                            StringBuilder infoText = new StringBuilder();

                                            if (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0) {
                                                trackInfoTitle = trackInfo.title;
                                                infoText.append(getString(R.string.track_title, trackInfo.title));
                                            } else {
                                                String msg = item.title;

                                                if (msg != null && msg.length() > 0) {
                                                    infoText.append(getString(R.string.track_title, msg));
                                                }
                                            }
                                            if (infoText.length() == 0) {
                                                infoText.append(getString(R.string.track_has_no_title));
                                            }
                                            trackInfoTitle = infoText.toString();
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(AUDIO_TRACK_INFO_DIALOG);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    if (item.isLocalAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);

                        trackInfoTask = task;
                        try {
                            String dataSource = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder when there is one:
                            // folder "tracks" and uri "song.mp3" give "tracks/song.mp3".
                            if (folder != null && ! "".equals(folder)) {
                                dataSource = folder + "/" + dataSource;
                            }

                            final AssetFileDescriptor fd = getAssets().openFd(dataSource);

                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                                        String info = item.title;
                                        if (info == null || info.length() == 0) {
                                            info = getString(R.string.track_has_no_title);
                                        }
                                        trackInfoTitle = info;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(AUDIO_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(callback);

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog closes and the
                // fetch state is cleared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                            trackInfoTask = null;
                            trackInfoItem = null;
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates the managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and the progress dialog cancels a running fetch
     * when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG:
                final LayoutInflater inflater;

                inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog clears showingTrackInfo so it is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case AUDIO_GETTING_TRACK_INFO_DIALOG:
                ProgressDialog alertDialog = new ProgressDialog(this);

                dialog = alertDialog;
                alertDialog.setMessage(getString(R.string.getting_track_info));
                alertDialog.setIndeterminate(true);
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled; removeDialog then discards the
                        // managed dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Back from the system settings screen, the pending ringtone request resumes with the storage
     * permission step if settings may now be written, and is dropped otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies a granted storage permission to the track in pendingRequestType; a denial does
     * nothing, and the pending state is reset either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Sets up what onStop releases: the player binding, unless one was already requested, and one
     * receiver each for playback, ringtone and playlist broadcasts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(Radio192229.this);
        if (! serviceBound) {
            if (! serviceStarted) {
                final Intent intent;

                serviceStarted = true;
                // The START action and player-type extra go to the bind only; playTrack or the
                // play button send the start itself later.
                intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Shows the service state right away when already bound; otherwise onServiceConnected does
        // it.
        updatePlaybackUi();
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index when
     * a playlist exists, in this activity's private preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            final int first =  layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the position falls back to 0.
            final int position = first == -1 ? 0 : first;
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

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
     * A swatch background of -1 leaves the controls background unchanged; the text color always
     * goes to applyThemeColors, where -1 means the theme's default.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            {
                final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

                if (controlsLayout != null) {
                    controlsLayout.setBackgroundColor(toolbarColor);
                }
            }
        }
        applyThemeColors(textColor);
    }


}
