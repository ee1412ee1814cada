/*
 * Runs a radio screen that lists a playlist built from resource arrays and lets the user play,
 * pause, stop and step through it. Its per-track context menu offers ringtone, share, track-info
 * and cache actions. Playback lives in AudioService, which is bound in onStart and unbound in
 * onStop. Commands go to the service as intents through startService, and state comes back as
 * broadcasts to AudioServiceReceiver. Radio192214_PlaylistManager loads, expands and saves the
 * list in the background and answers through PlaylistManagerReceiver, which swaps the new list in
 * and syncs it with the service. Track info is fetched when dialog 3 is prepared, and the
 * callbacks fill the trackInfo fields before showing dialog 2.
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

public class Radio192214 
    extends AndromoActivity 
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener, 
               PlaylistAdapter.TrackContextMenuListener {
    // Service binding
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or onServiceDisconnected fires; onStop
     * calls unbindService only while it is set.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the
     * connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested;
    /**
     * Bound cache service; while it is null, the context actions fall back to AudioCacheService
     * intents or skip the work, and CacheCheckTask returns without scanning.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Running cache scan; onStop cancels it and drops the reference.
     */
    private CacheCheckTask cacheCheckTask;
    // Receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingStatusTask;
    // Ringtones and alarms
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Same gate for the share entry of the track context menu.
     */
    private boolean shareAllowed = true;
    /**
     * Ringtone request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for
     * none. The same number is used as the runtime-permission request code, so
     * onRequestPermissionsResult can tell the three apart.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position the pending request applies to, or -1. Every outcome (grant, refusal,
     * cancel, direct success) resets this and pendingRingtoneType together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read by onCreateOptionsMenu: true forces the share item into the toolbar, false removes it.
     */
    private boolean showShareAction = true;
    /**
     * List shown in the RecyclerView. It may be replaced by the service's own instance when the
     * two match, or by the manager's list after a load or expand.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    // UI elements
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitleText, kept even when the view cannot be found; it is saved
     * with the instance state and read by the Stopped checks in AudioServiceReceiver.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Animations
    private boolean blinkOn = false;
    /**
     * Built during construction on the main thread, so runnables posted from task callbacks touch
     * views and dialogs on that thread.
     */
    private final Handler handler = new Handler();
    // Toast messages
    private Toast toast = null;
    // Colors
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Background colour from the toolbar swatch, also painted on the music controls frame.
     */
    private int toolbarColor;
    // Toolbar menu
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh entry belongs in the menu; set when the playlist can be expanded and
     * saved in the instance state.
     */
    private boolean refreshNeeded;
    /**
     * A spinner requested before the menu existed; onCreateOptionsMenu starts it once the refresh
     * item is available.
     */
    private boolean refreshSpinnerOn;
    /**
     * Shared by every instance; answers isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean firstRun = true;
    // Track info
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup in flight; cancelled when dialog 3 is cancelled or the activity is destroyed, and
     * cleared by every result path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied when
     * dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2; a null or empty field hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is open; its OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Text kept from a failed stream lookup; volatile, so a write from a task callback on any
     * thread is seen by later reads. onPrepareDialog skips the network lookup for a stream whose
     * uri equals it.
     */
    volatile String lastTrackInfoHtml;
    // Misc
    private boolean playlistExpandable;
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    private boolean retainingConfig;    // Are we retaining the config
    /**
     * When set, track 0 is played once the service connects or the list is refreshed; onCreate
     * clears it and both paths clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Station index from StationInfo, looked up once in onCreate while still -1; share text uses
     * it to name the station.
     */
    int appLabelId = -1;

    /**
     * Receives the palette picked for the toolbar. A background of -1 means no colour, and the
     * controls frame keeps its look; a text colour of -1 makes applyThemeColors fall back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackColor, int toolbarTextColor) {
        if (toolbarBackColor != -1) {
            toolbarColor = toolbarBackColor;
            LinearLayout frame = (LinearLayout)findViewById(R.id.music_controls);
            if (frame != null) {
                frame.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    /**
     * Asks the playlist manager service to load Radio192214_playlist.json, passing maxAgeMillis
     * under the MAX_AGE_MILLISECS extra. onCreate sends one day normally and 0 when track info is
     * being restored, and onRestart sends one day. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.action.LOAD",
                                   null, this, Radio192214_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
                        "Radio192214_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * True only for non-null text that differs from lastTrackInfoHtml. A null argument returns
     * false, which sends onPrepareDialog down the no-lookup path.
     */
    private boolean isDifferentFromLastHtml(String latestHtml) {
        return latestHtml != null && !latestHtml.equals(lastTrackInfoHtml);
    }

    /**
     * Second permission step for ringtone types 1 to 3, reached once WRITE_SETTINGS is available.
     * With storage permission it calls setAsRingtone at once. Without it, it records the request
     * and asks for WRITE_EXTERNAL_STORAGE with the type number as the request code.
     */
    private void setRingtoneWithPermission(int ringtoneType, 
                                           int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat
                      .checkSelfPermission(this, 
                                           Manifest.permission
                                                   .WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
            // If the user has refused before, an explanation comes first: OK starts the permission
            // request, and Cancel or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                                   this, 
                                   Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // showChoiceDialog wires this listener to both buttons, so the switch
                            // tells them apart; default falls through into the negative case and
                            // clears the request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingRingtoneType, which
                                    // onRequestPermissionsResult reads back as 1, 2 or 3 together
                                    // with pendingTrackIndex.
                                    ActivityCompat.requestPermissions(Radio192214.this,
                                                                      new String[] {
                                                                          Manifest.permission
                                                                                  .WRITE_EXTERNAL_STORAGE
                                                                      },
                                                                      pendingRingtoneType);
                                    break;
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, 
                                                  new String[] {
                                                      Manifest.permission
                                                              .WRITE_EXTERNAL_STORAGE
                                                  },
                                                  ringtoneType);
            }
        } else {
            // Maps the menu type numbers to RingtoneManager types; for example type 2 on position
            // 4 calls setAsRingtone(4, TYPE_NOTIFICATION). Any other number sets nothing and only
            // clears the pending fields.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be separate objects. It then stores the mode name under PLAYLIST_MODE in the shared
     * preferences file. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before the method
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist
     * directly, and the mode name is stored under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop are intents addressed to the bound
     * service's class, so they do nothing until the service has connected. Prev and next instead
     * move the local playlist when the service is not playing this list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist goes to the service first, so the play action starts
                    // this list at its current index, or at 0 with no playlist. Player type 3 is
                    // set both on the service and in the extra, the value this activity uses
                    // wherever it drives the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop carry no extras; the service acts on whatever it is currently
                    // playing.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, stepping goes through it. Otherwise
                // only the highlighted position moves and the rows are redrawn, and without a
                // playlist a long toast reports the error.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
                // with a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, so the first tap then selects ONE_TRACK for the service and
                // preferences.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds a track's long-press menu. The group id names the action and the item id carries the
     * position, which onContextItemSelected reads back. The groups added here are 6 track info, 1
     * ringtone, 2 notification, 3 alarm and 4 share. Invalid positions get an empty menu, and a
     * null item gets a generic title and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony; isPhoneCapable counts a missing
                // TelephonyManager as capable.
                if (ringtoneAllowed && isPhoneCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the playlist
     * position. onCreateTrackContextMenu adds only groups 1 to 4 and 6, but groups 11 to 19 are
     * handled here as well. Every recognised group reports the event as processed, even when its
     * guard skips the work.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean processed = false;
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneAllowed) {
                        // The settings permission comes first. Without it, the system
                        // write-settings page opens and the request resumes in onActivityResult;
                        // with it, the storage check in setRingtoneWithPermission follows.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    processed = true;
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);    
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    processed = true;
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                                setRingtoneWithPermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                    }
                    processed = true;
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // An empty text falls back to the station name from StationInfo. A
                                // missing item or playlist shows an error toast, and nothing is
                                // shared.
                                String msg = buildNowPlayingText(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, StationInfo.getName(this, appLabelId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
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
                    processed = true;
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.kind.isStream();
                            // The item is parked in pendingTrackInfoItem for onPrepareDialog,
                            // which starts the lookup when progress dialog 3 is shown.
                            pendingTrackInfoItem = item2;
                            showDialog(3);    
                        }
                    }
                    processed = true;
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Only downloadable, non-stream items are queued. The bound cache service
                        // is called directly; otherwise a DOWNLOAD intent carries the uri with
                        // AUTOPLAY true to AudioCacheService.
                        if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item2.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                    processed = true;
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Same as group 11 except that auto-play is off on both paths.
                        if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item2.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                }
                case 13: {
                    // Cancelling works only through the bound cache service; with no binding the
                    // request is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    processed = true;
                    break;
                }
                case 14:
                // Groups 14 and 15 both start the track at the chosen position.
                case 15: {
                    playTrackAt(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    processed = true;
                    break;
                }
                case 16: {
                    // Pause applies only when the service is playing this list and the position is
                    // its current track; auto-play is turned off before the pause intent is sent.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    processed = true;
                    break;
                }
                case 17: {
                    // Stop follows the same rule as pause: this list, current track, auto-play off
                    // first.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    processed = true;
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        // Restart: for the current track the service's playback is reset and, with
                        // a cache binding, the stored progress goes to 0. For any other track only
                        // the stored progress is reset, which needs the cache service. The rows
                        // are redrawn only when one of these happened.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    processed = true;
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Deleting the cached file goes through the binding when present,
                            // otherwise as a DELETE intent with the item's uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                }
            }
        }
        
        // Position -1 and unrecognised groups fall through to the superclass.
        return processed || super.onContextItemSelected(item);
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    private static String getEventPrefix() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192214_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Overridden empty without calling super, so no superclass handling runs for this hint.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; the next onPause
        // clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the controls and wires the buttons and list. It then restores the saved fields and
     * chooses how to obtain the playlist: built here from resources, loaded or expanded through
     * the manager, or left to a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192214_activity_title);
        // The controls come from a ViewStub swapped for radio_controls; NO_ID leaves the inflated
        // root with the id its own layout gives it. If inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached, then each gets this activity as its
        // click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Fixed size lets the RecyclerView skip relayout when rows change but the list's own size
        // does not.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The station index is looked up once; later calls keep the first value.
        if (appLabelId == -1) {
            appLabelId = StationInfo.getIndex(this);
        }
        // Set when track info is showing or still being fetched
        boolean autoPlay = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match onSaveInstanceState exactly, including LastBad7Html.
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            autoPlay = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is refilled only when a title was saved.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinnerOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoPlay = false;
        // When the manager has no job in flight, an expandable list is loaded from the saved file
        // and a fixed list is built right here.
        if (!Radio192214_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, 
                                                    R.array.Radio192214_track_types, 
                                                    R.array.Radio192214_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The load gets a one-day age unless track info was showing or being fetched, in
                // which case it gets 0. For example, after a rotation with the info dialog open,
                // showingTrackInfo is true, so 0 is sent.
                loadPlaylist(!showingTrackInfo && !autoPlay ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built in place from the four resource arrays, with repeat off
                // and the current shuffle mode, and shown at once without a manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192214/radio_playlist_687175_236164_192214";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, 
                                             R.array.Radio192214_track_files, 
                                             R.array.Radio192214_track_titles, 
                                             R.array.Radio192214_track_descriptions, 
                                             R.array.Radio192214_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // A manager job is already running, for example one started by the previous instance.
            // A fresh start recomputes the refresh flag, and an expansion in progress shows the
            // spinner; PlaylistManagerReceiver handles the outcome.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, 
                                                        R.array.Radio192214_track_types, 
                                                        R.array.Radio192214_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio192214_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Share is forced into the toolbar when showShareAction is set, and removed otherwise. The
     * refresh entry stays only when refreshNeeded; a spinner requested earlier starts now that the
     * item exists. Without the entry, refreshMenuItem is cleared so spinner calls do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerOn) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        final int id = item.getItemId();
        if (id == R.id.share) {
            String msg = "";
            // The service's now-playing text comes first, wrapped in listening_to, with the item's
            // uri added after a space when showsUri is true. Text equal to no_track is ignored.
            // Without a service track, the playlist's current item is used; with neither, the
            // station name is shared.
            if (audioService != null && audioService.hasTrack()) {
                String s = audioService.getNowPlayingText();
                if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, s );
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += currentItem.uri;
                } 
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, StationInfo.getName(this, appLabelId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
            processed = true;
        } else if (id ==  R.id.stop) {
            // The toolbar stop is consumed even without a service, so the superclass never sees
            // it.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            processed = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat menu entries take effect, and are consumed, only while a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (id== R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        } else if (id == R.id.refresh) {
            // Refresh first stores the scroll position, so refreshList can return to it when the
            // expanded list arrives.
            saveListState();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            processed = true;
        } else if (id == R.id.goto_current_track) {
            // This entry always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types sent by setRingtoneWithPermission. A grant sets
     * the sound for pendingTrackIndex; a denial, or an empty result from an interrupted request,
     * does nothing. The pending fields are cleared after every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Binds AudioService, creating it if needed, with a START intent for player type 3. It then
     * registers the three receivers and refreshes the controls from whatever the service reports.
     * Each registration is guarded by a null check, and only onStop unregisters and nulls them, so
     * a receiver is never registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                                       null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, 
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Service broadcasts cover state, now-playing text, position, track change and errors;
            // CATEGORY_DEFAULT is added to each filter.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // All five manager results reach PlaylistManagerReceiver, including the saved notice,
            // which it ignores.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // If the service is already bound, this refreshes the controls right away; otherwise
        // onServiceConnected does it.
        updatePlayerUi();
    }

    /**
     * Completes the bind started in onStart or playTrackAt and reconciles the two playlists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused session of this list starts the blinking time display again.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // Reconciling the lists: an empty service takes this activity's list, and a
                // matching service list replaces ours so both sides share one object and the
                // adapter shows the service's current track. A different list that is playing is
                // left alone. Auto-play is turned off in both taken branches.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    // No player playlist, let's assign ours to it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                // A requested auto-play starts track 0 once, then the flag is cleared.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect, the cache service opens Radio192214_cache.dat, the record file for this
            // activity's tracks.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.openFile("Radio192214_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingStatusTask = null;
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved when the screen goes to the background, unless the manager
        // is already saving or expanding it.
        if (this.playlistExpandable && 
            !Radio192214_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheCheckTask != null) {
            // Cancel with interruption; the scan loop also checks isCancelled before each item.
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (serviceBound) {
            // Unbinding resets both flags, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinker != null) {
            blinker.stop();
        }
        // Dropping the views makes setTrackTitleText and setCurrentTimeText look them up again. A
        // null trackTitleView also lets updatePlayerUi rewrite the title from the service after
        // the restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state go to preferences on every pause, so they survive
        // even if the process ends afterwards.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An unfinished lookup is cancelled, and the pending item and service reference are
        // dropped with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Mirrors the keys read in onCreate. The pending item is stored only during a lookup, and
        // the scroll offset is written only while dialog 2 is showing; otherwise onCreate reads
        // the default 0.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerOn);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
    protected void onRestart() {
        // On return from the background, an expandable list follows the manager's last recorded
        // status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day age, and
        // any other status does nothing. Ads are resumed only on this path.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio192214_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                       @Override
                                       public final void onClick(DialogInterface dialog, int which) {
                                           // Closing with OK or by cancelling clears
                                           // showingTrackInfo, so a later rotation does not reopen
                                           // the dialog.
                                           showingTrackInfo = false;
                                       }
                                   })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog(3) builds a fresh one and prepares again; with no
                        // recorded task nothing happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }});
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are filled only while showingTrackInfo is set. A missing title shows
            // track_has_no_title, and each other field shows its heading, divider and text when
            // non-empty and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog's content has
                        // been laid out and has a height to scroll within.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override 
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks a lookup by item kind: stream status, bundled asset tags or remote
            // tags. A missing item removes the dialog.
            AudioItem trackInfoItem = pendingTrackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.kind.isStream()) {
                    // A stream with no uri, or whose uri equals the stored failure text, goes
                    // straight to showTrackInfo with the empty result. Dialog 2 then shows only
                    // the title and description.
                    if (!isDifferentFromLastHtml(trackInfoItem.uri)) {
                        showTrackInfo(trackInfoItem, TrackResult.empty());
                    } else {
                        pendingTrackInfoItem = trackInfoItem;
                        final AudioItem item = trackInfoItem;
                        // Otherwise a StreamInfoTask fetches the stream status. Success hands the
                        // result to showTrackInfo; failure clears the task state and, on the main
                        // thread, closes the progress dialog and shows a toast.
                        final StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                @Override
                                public final void onResult(TrackResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public final void onError(String html, int errorCode) {
                                    // Only codes -1 and -3 store their text as track info HTML.
                                    switch (errorCode) {
                                        case StreamInfoTask.ERROR_HTTP:
                                        case StreamInfoTask.ERROR_NO_STATUS:
                                            lastTrackInfoHtml = html;
                                    }
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public final void run() {
                                                removeDialog(3);
                                                Toast.makeText(Radio192214.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }});
                        trackInfoTask = task;
                        task.execute(trackInfoItem.uri);
                    }
                } else {
                    pendingTrackInfoItem = trackInfoItem;
                    final AudioItem item = trackInfoItem;
                    // Non-stream items read tags: bundled assets through a file descriptor, other
                    // items by uri. Both end in showTrackTags.
                    if (trackInfoItem.isLocalAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(new TrackInfoListener() {
                                @Override
                                public final void onTrackInfo(TrackInfo trackInfo) {
                                    showTrackTags(item, trackInfo);
                                }});
                        trackInfoTask = task;
                        try {
                            String folder;
                            String assetPath;
                            assetPath = trackInfoItem.uri;   
                            folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path; with folder "music" and
                            // uri "a.mp3" the opened asset is "music/a.mp3". A null or empty
                            // folder leaves the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }                 
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            task.execute(fd);
                        }
                        catch (IOException exception) {
                            // When the asset cannot be opened, the dialog swap is still posted,
                            // and dialog 2 then shows just the title and description.
                            exception.printStackTrace();
                            this.trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        showTrackInfo(item, null); 
                                    } 
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask task2 = new RemoteInfoTask(new TrackInfoListener() {
                                @Override
                                public final void onTrackInfo(TrackInfo trackInfo) {
                                    showTrackTags(item, trackInfo);
                                }});
                        trackInfoTask = task2;
                        task2.execute(trackInfoItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item, such as a dialog reshown after its lookup ended, removal
                // is posted rather than done inside this prepare call.
                handler.post(new Runnable() { public final void run() { removeDialog(3); } });
            }
        }
    }

    /**
     * Swaps dialog 3 for dialog 2, which shows the item's tags; without tags they are cleared.
     */
    private void showTrackTags(AudioItem item, TrackInfo trackInfo) {
        // The progress dialog goes first, so dialog 2 replaces it rather than opening above it.
        removeDialog(3);
        trackInfoTask = null;
        trackInfoTitle = item.title;
        if (trackInfo != null) {
            trackInfoArtist = trackInfo.artist;
            trackInfoAlbum = trackInfo.album;
            trackInfoYear = trackInfo.year;
        } else {
            // Without tags, the three fields are set to empty strings, which hides their sections.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
        }
        // Tag lookups carry no stream status, so the shoutcast section is hidden and the view
        // starts at the top.
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        pendingTrackInfoItem = null;
        showDialog(2);
    }

    /**
     * The stream lookup and a failed asset open end here. The task and pending item are cleared at once, and the dialog
     * swap is posted to the handler so the fields and dialogs change on the main thread.
     */
    private void showTrackInfo(AudioItem item, TrackResult result) {
        trackInfoTask = null;
        final AudioItem newItem = item;
        final TrackResult newResult = result;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // The empty result is compared by reference with what TrackResult.empty()
                    // returns. Either it or null gives the plain view with only title and
                    // description.
                    if (newResult != null && newResult != TrackResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        // A song title is added after a blank line; item "Station" with song
                        // "Tune" gives "Station", two line separators, then "Tune".
                        if (newResult.getSongTitle().length() > 0) {
                            trackInfoTitle = newItem.title + eol + eol + newResult.getSongTitle();
                        } else {
                            trackInfoTitle = newItem.title;
                        }  
                        // Status 0 reads as offline and anything else as online. The block then
                        // lists current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        String upBlock = newResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = upBlock + eol +
                                             getString(R.string.metadata_current_listeners, newResult.currentListeners, newResult.uniqueListeners) + eol +
                                             getString(R.string.metadata_peak_listeners, newResult.peakListeners) + eol +
                                             getString(R.string.metadata_max_listeners, newResult.maxListeners) + eol +
                                             getString(R.string.metadata_bitrate, newResult.bitrate);
                    } else {
                        trackInfoTitle = newItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = newItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(newItem.uri);
                }});
        }
    }

    /**
     * Records the request and offers the system write-settings page for this package. Request code
     * 50 brings control back to onActivityResult; refusing or cancelling drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, 
                                                int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                              new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                            intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                            startActivityForResult(intent, 50);
                                            break;
                                        default:
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingRingtoneType = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
    }

    private void showChoiceDialog(String title,
                                  DialogInterface.OnClickListener positiveListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel both call positiveListener, which switches on the button id; back or an
        // outside touch calls cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title)
               .setPositiveButton(android.R.string.ok, positiveListener)
               .setNegativeButton(android.R.string.cancel, positiveListener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23; earlier versions report true here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // The result code is not read; the permission is checked directly. With it granted and a
        // request pending, control moves to the storage permission step; otherwise the request is
        // dropped.
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    /**
     * Moves the playlist cursor, then plays from that index if the adapter has an item there and
     * the service exists. The whole playlist is handed to the service with auto-play off before
     * the play intent is sent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing trackTitleView makes the next updatePlayerUi rewrite the title from the
                // service.
                trackTitleView = null;
                // If the service is not bound, the same play intent is used to bind it, and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Checks before handing the work to SetRingtoneService: external storage mounted, a playlist,
     * a valid position, not a live stream, and telephony for the ringtone type. Each failed check
     * shows its own toast. The service receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names a RingtoneManager type for error toasts; any other value throws, and the callers pass
     * only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String s;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return s;
    }

    // Carries the current track over from the service's playlist when the new playlist holds the same tracks.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist lastPlaylist = audioService.getPlaylist();
            if (lastPlaylist != null) {
                Playlist.prepare();
                // The test is against the playlist field, which the receivers have already set to
                // newPlaylist; when the service still holds that same object no index work is
                // needed.
                if (!lastPlaylist.isSameObject(playlist)) {
                    // A service list with different tracks stops the sync here, and newPlaylist is
                    // not handed to the service.
                    if (!lastPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int lastIndex = lastPlaylist.getCurrentIndex();
                    // The service's last index is trusted only if it still points at the item
                    // being played. Otherwise the played item is looked up in newPlaylist with
                    // indexOf, then by uri. Example: the service list's current index is 3 but it
                    // plays track B, which sits at 5 in the new list, so 5 becomes current.
                    if (lastIndex == -1 || 
                        !AudioItem.sameTrack(lastPlaylist.getItem(lastIndex), 
                                          audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            lastIndex = newPlaylist.indexOf(currentItem);
                            if (lastIndex == -1) {
                                lastIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            lastIndex = -1;
                        }
                    }
                    // An unfound item leaves -1, which fails isValidIndex, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(lastIndex)) {
                        newPlaylist.setCurrentIndex(lastIndex);
                    }
                }
                // The new list takes the service's playback state so rows can show it.
                newPlaylist.playbackState = audioService.getState();
            }
            // The new list is handed to the service even when the service had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service is playing this
     * playlist; broadcasts about any other list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for null
                    // or unknown names.
                    AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
                    switch (audioState) {
                        // Preparing shows the new title and the pause button, resets the seek bar
                        // and time to 0:00, and stops blinking with the time left visible.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlayerUi();
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused swaps back to the play button and starts the blinking time
                        // display.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up again here, since onStop clears the
                            // reference.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already reads no_track, so a stopped
                            // player does not keep showing the old track.
                            if (statusText != null && 
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows depend on the playback state, so the list is redrawn after every state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar when one is known and always refresh the
                    // time text.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and the title is not no_track, so a late update does not bring back
                    // a stopped track's name.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && 
                            audioService.getState() == AudioService.PlaybackState.Stopped && 
                            statusText != null && 
                            !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // Error text replaces the title and is kept in statusText like any other
                    // title.
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results and swaps the produced list into the activity and
     * the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service should take the new list if it has none or
                // is playing the list being replaced.
                boolean shouldRestoreAudioPlaylist = 
                    audioService != null && 
                    (audioService.getPlaylist() == null || 
                    audioService.getPlaylist().matches(playlist));
                // Repeat starts again at OFF, while shuffle carries over from the list being
                // replaced, the service or the default, because it is read before playlist
                // changes.
                Playlist.RepeatMode prevRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode prevShuffle = getPlaylistMode();
                Playlist newPlaylist = Radio192214_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeat;
                    playlist.shuffleMode = prevShuffle;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // A loaded list is written back to the file at once.
                    savePlaylistFile();
                    if (shouldRestoreAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && 
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list, the list is rebuilt from the resource arrays, which also
                // shows the spinner.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldRestoreAudioPlaylist = 
                    audioService != null && 
                    (audioService.getPlaylist() == null || 
                     audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode prevRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode prevShuffle = getPlaylistMode();
                Playlist newPlaylist = Radio192214_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeat;
                    playlist.shuffleMode = prevShuffle;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (shouldRestoreAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshSpinner();
            } else if ("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.ERROR".equals(action)) {
                String val = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (val != null) {
                    // PlaylistStatus.valueOf throws for an unknown status name; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(val);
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background scan that reconciles the cache service's per-item records with files on disk and
     * with the player's state. It returns whether any record changed, so onPostExecute can redraw
     * the rows.
     */
    final class CacheCheckTask extends AsyncTask {
        /**
         * Activity whose playlist and services are scanned; doInBackground reads it immediately,
         * so it must be set before execute.
         */
        Radio192214 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean valuesUpdated;
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled, exists below is always false, so every downloaded flag is
                // cleared.
                boolean autoDeleteEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Every use of sameAsCurrent is combined with playlistMatches, so it matters
                    // only when this list is the one the service plays.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    valuesUpdated = false;
                    for (int i = 0, count = activity.playlist.size(); i < count; ++i) {
                        // Cancellation is checked before each item, so onStop can stop a long scan
                        // part way.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean sameAsCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(itemUri);
                                // Check if "downloaded" file has disappeared.
                                if (cachedItem.downloaded) {
                                    boolean exists = autoDeleteEnabled && activity.cacheService != null && 
                                        itemUri != null && itemUri.length() > 0 && new File(activity.cacheService.getPath(itemUri)).exists();
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        valuesUpdated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cachedItem.state;
                                // With auto-download on, queued entries that are downloadable
                                // files rather than streams are requested without auto-play.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || 
                                           cacheState == CacheItem.CacheState.STREAMING) {
                                    // Not current item; make sure status is not playing
                                    if (!playlistMatches || !sameAsCurrent) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        valuesUpdated = true;
                                    }
                                }
                            }
                            // If we are playing this playlist, ensure that this item matches the current player item
                            // and state.
                            if (playlistMatches && sameAsCurrent) {
                                // Playing maps to STREAMING or PLAYING depending on the source,
                                // and paused maps to PAUSED; any other service state leaves the
                                // record unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        valuesUpdated = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        valuesUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    valuesUpdated = true;
                                } 
                            }
                        }
                    }
                } else {
                    // Without the player only the missing-file check runs, so no status records
                    // change.
                    valuesUpdated = false;
                    for (int i = 0, count = activity.playlist.size(); i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(itemUri);
                                // Check if "downloaded" file has disappeared.
                                if (cachedItem.downloaded) {
                                    boolean exists = autoDeleteEnabled && activity.cacheService != null && 
                                        itemUri != null && itemUri.length() > 0 && new File(activity.cacheService.getPath(itemUri)).exists();
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        valuesUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                valuesUpdated = false;
            }
            return new Boolean(valuesUpdated);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean valuesUpdated = (Boolean)result;
            // A cancelled scan never redraws, even if it changed records before stopping.
            if (!isCancelled() && valuesUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * A swatch colour wins. With -1, the text colour comes from the toolbar theme, and it keeps
     * its previous value if the theme attribute does not resolve. The accent is derived from the
     * same theme but only stored. The text colour tints the play, pause and stop icons and colours
     * the title and time.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor != -1) {
            textColor = toolbarTextColor;
        } else {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        accentColor = textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView info = (TextView)findViewById(R.id.track_title);
        if (info != null) {
            info.setTextColor(textColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts a background expansion. A playlist built without the resource arrays, carrying this
     * activity's path, modes and class name, is placed in the manager's static slot. The intent
     * names the four resource arrays and the JSON file to save once expanded. The result comes
     * back to PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.ralronex.narodnamuzika.Radio192214.PlaylistManager.action.EXPAND", 
            null, 
            this.getApplicationContext(),
            Radio192214_PlaylistManager.class
        );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192214/radio_playlist_687175_236164_192214";      
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        Playlist playlistToExpand = builder.build();
        Radio192214_PlaylistManager.setCurrentPlaylist(playlistToExpand);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 
                        R.array.Radio192214_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 
                        R.array.Radio192214_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                        R.array.Radio192214_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                        R.array.Radio192214_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
                        "Radio192214_playlist.json");     
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); 
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Builds share text: the title, or the uri when there is no title, then any artist, album and
     * year in parentheses joined by commas, then the uri when showsUri. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)" inside listening_to. Details and
     * uri are added only when a title exists, and a null item gives listening_to with an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = item != null && item.title != null && item.title.length() > 0 ? item.title : (item != null && item.uri != null && item.uri.length() > 0) ? item.uri : "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackInfo += " (";
                    if (haveArtist) {
                        trackInfo += artist;
                        if (haveAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            trackInfo += album;
                            if (haveYear) {
                                trackInfo += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                trackInfo += year;
                            }
                        }
                    }
                    trackInfo += ")";
                }
                if (item.showsUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this activity as context
     * and as both listeners, and later calls swap its list. The scroll position stored by
     * saveListState is restored afterwards.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                                               this, 
                                               this, 
                                               this, 
                                               playlist, 
                                               R.layout.audio_list_row_radio192214));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            if (pendingAutoPlay && 
                playlist != null && 
                audioService != null) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Auto-play starts track 0 when the service has a track, or is paused on a
                // different list; the flag is cleared either way.
                if (audioService.hasTrack() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Shuffle mode by precedence: the local playlist's, then the service's, then SEQUENTIAL. The
     * local variable starts null, so the inner lookup always runs.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, for refreshList to scroll back to.
     * With a playlist it also stores the playback state name and current index. Nothing is saved
     * before layoutManager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True when the service's playlist matches this activity's; most control updates and every
     * service broadcast depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The manager receives the playlist through its static current-playlist slot rather than the
     * intent, so the slot is filled before SAVE starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.action.SAVE", 
                                   null,
                                   this,
                                   Radio192214_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
                        "Radio192214_playlist.json");
        Radio192214_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the menu item present, the action view expands now and the deferred flag is cleared.
     * Otherwise refreshSpinnerOn remembers the request, and onCreateOptionsMenu starts the spinner
     * later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerOn = false;
        } else {
            refreshSpinnerOn = true;
        }
    }

    /**
     * Telephony is assumed when there is no TelephonyManager; only PHONE_TYPE_NONE counts as
     * incapable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The deferred flag is cleared even without a menu item, so a pending spinner does not start
     * later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerOn = false;
    }

    /**
     * Empty messages are skipped; the single toast is created once and then only retexted.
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
     * The time view is looked up lazily, so calls before inflation or after a failed lookup change
     * nothing on screen.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view cannot be found, so the saved state keeps the
        // latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Syncs the controls with the service while it plays this list. The title is set only if the
     * view reference was dropped, a position of -1 shows as 0:00, and a one-second progress loop
     * runs while playing. Removing callbacks before posting keeps a single loop alive.
     */
    private void updatePlayerUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Play and pause swap visibility: pause shows only while playing this list, and play shows
     * otherwise; the stop button is not touched.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean enableButtons = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enableButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enableButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }        
    }

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself after a pause or stop until updatePlayerUi restarts it. A position of -1 reaches the
     * seek bar unchanged but shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else  {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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
     * Each tick flips the time view between visible and invisible. Paused states start the timer,
     * and callers that stop it set the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = blinkOn ? false : true;
            }
        }
    });
}
