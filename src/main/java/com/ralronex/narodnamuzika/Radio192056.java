/*
 * Runs one radio screen: it lists a playlist in a RecyclerView, shows play, pause, stop and time
 * controls, and passes user actions to a bound AudioService by starting it with action intents.
 * The playlist is either built straight from resource arrays or, when expandable, loaded, expanded
 * and saved by Radio192056_PlaylistManager. The manager's results come back as broadcasts that
 * replace the shared playlist field and hand it to the service through attachPlaylist. onStart
 * binds the service and registers three receivers, and onStop undoes both, so playback and
 * playlist broadcasts only reach the screen while it is started. Track details are fetched by
 * background tasks behind a progress dialog and shown in a second managed dialog whose fields
 * survive recreation through the saved bundle. Setting a track as ringtone, notification or alarm
 * sound first passes a write-settings step, then a storage permission step, and only then starts
 * SetRingtoneService.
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
import com.ralronex.narodnamuzika.CacheItem.CacheState;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons, and refreshTrackList passes it to
 * PlaylistAdapter as the track click listener and the context menu listener.
 */
public class Radio192056 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
   * StatusText, and it is compared against the no_track string to decide whether a stop or a new
   * now-playing text should blank the title.
   */
  private String statusText;

  private static boolean firstRun = true;

  // Audio service
  private AudioService audioService;
  /**
   * True from onServiceConnected until onServiceDisconnected or onStop; playTrack reads it to
   * decide whether it must bind again.
   */
  private boolean audioServiceBound = false;
  /**
   * Set before bindService is called, so that another onStart before the connection arrives does
   * not issue a second bind; onStop clears it together with audioServiceBound.
   */
  private boolean audioServiceBindRequested = false;
  /**
   * Brings this screen in line with the service once it is bound: it refreshes the controls,
   * resumes blinking for a paused track of this list, and makes sure the service holds a playlist.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The service is read through the binder's serviceReference; updatePlaybackState and the
      // checks below both cope with the result being null.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      audioServiceBound = true;
      updatePlaybackState();
      if (audioService != null && isPlayingPlaylist()) {
        if (audioService.getState() == PlaybackState.Paused)
          startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();
        // An empty or missing service playlist is replaced by this screen's list without starting
        // playback, while a service that is playing some unrelated list is left alone.
        if (p == null || p.size() == 0) {
          // Service has no playlist yet
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (p != null) {
          // Service already has a playlist
          if (playlist.matches(p)) {
            // Adopting the service's own instance makes the screen and the service share one
            // object, so any change either side makes to it, such as its current index, is seen by
            // both, and the adapter is pointed at the same object.
            playlist = p;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(p);
            }
          }
        }
        // A queued autoplay starts the first track once both a playlist and a service exist, and
        // the flag is cleared so it fires only once.
        if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioServiceBound = false;
    }
  };

  // Cache service
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Keeps the cache service reference and opens this screen's cache data file as soon as the
   * service connects.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      String filepath = "Radio192056_cache.dat";
      audioCacheService.openFile(filepath);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheStatusHolder = null;
    }
  };

  // Views
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private CacheListener cacheStatusHolder;
  /**
   * Reused by showToast, so that a new message replaces the text of the toast already on screen
   * instead of queueing a second one.
   */
  private Toast toast = null;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private SeekBar seekBar;

  // Misc
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  /**
   * Tint for the control icons and the title and time texts. applyColors replaces it with the
   * toolbar theme's text color, or with the swatch text color when onToolbarSwatchReady supplies
   * one.
   */
  private int textColor = -1 ^ 0x20000000;
  /**
   * True when the resource arrays describe an expandable playlist. Such lists are loaded, expanded
   * and saved through Radio192056_PlaylistManager instead of being built in onCreate, and the flag
   * is saved and restored across recreation.
   */
  private boolean playlistExpandable;
  /**
   * Read by onServiceConnected and refreshTrackList; onCreate resets it to false on every
   * creation.
   */
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  private int toolbarColor;
  private int accentColor = -1 ^ 0x20000000;
  /**
   * Cancelled and dropped in onStop so no sync runs while the screen is hidden.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * with the string material.
   */
  private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
  /**
   * Feature switches read by onCreateTrackContextMenu and onContextItemSelected. With these
   * initial values only the share entry joins the track info entry in the context menu, and
   * showShareAction keeps the share action in the toolbar.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * The list this screen shows. It is built in onCreate, replaced by PlaylistManagerReceiver, or
   * swapped for the service's matching instance, and isPlayingPlaylist compares it with the
   * service's list through matches.
   */
  private Playlist playlist;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Station index from StationInfo, used to name the station in share text; -1 means it has not
   * been looked up yet.
   */
  int appNameId = -1;

  // Refreshing playlist
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
   * start it once the item is found. It is saved across recreation.
   */
  private boolean refreshPending;
  /**
   * Whether the refresh action stays in the options menu; it is set for expandable playlists only.
   */
  private boolean needRefreshAction;

  // Blinking
  private boolean blinkVisible = false;
  /**
   * Created on the main thread, so runnables that the track info callbacks post here run on it and
   * may touch dialogs and views.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * The tick does nothing until setCurrentTimeText has looked up timeCurrentView.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible)
          timeCurrentView.setVisibility(View.VISIBLE);
        else
          timeCurrentView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Broadcast receivers
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  // Constants
  private PlayerMode playbackSource = PlayerMode.STREAM;
  /**
   * IDs for the managed dialogs opened with showDialog: 2 is the filled track info dialog, and 3
   * is the indeterminate progress dialog shown while the information is fetched.
   */
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Codes 1 to 3 serve both as runtime permission request codes and as the choice of sound type,
   * while 50 marks the return from the system write-settings screen in onActivityResult.
   */
  private final static int REQUEST_SET_RINGTONE = 1;
  private final static int REQUEST_SET_NOTIFICATION_SOUND = 2;
  private final static int REQUEST_SET_ALARM_SOUND = 3;
  private final static int REQUEST_WRITE_SETTINGS = 50;
  /**
   * One day, passed as the maximum age of the saved playlist file to the manager's LOAD action.
   */
  private final static long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;
  /**
   * Sound request and track index that are waiting on a permission step. A value of -1 means
   * nothing is pending, and the permission flow resets both when it completes or is declined.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  // Track info
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  /**
   * Item whose information is being fetched. A non-null value marks a fetch in progress, which
   * onCreate treats like an open dialog when it restores state.
   */
  AudioItem trackInfoItem;
  /**
   * The running info task, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last stream whose metadata request failed with one of two error codes, so
   * isNewBadUrl skips a new request for it. It is volatile so that a write from the listener is
   * visible to whichever thread reads it.
   */
  volatile String lastBadUrl;
  /**
   * True while the filled track info dialog is open; its OK button and its cancel clear it.
   */
  boolean showingTrackInfo;

  // Progress animation
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int millis = audioService.getPosition();
          // -1 is the service's value for no position, and the text then reads 0:00.
          if (millis != -1) {
            seekBar.setProgress(millis);
            setCurrentTimeText(TimeFormatter.format(millis));
          }
          else {
            // ProgressBar clamps values below its minimum, so -1 shows as an empty bar.
            seekBar.setProgress(millis);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        }
        else {
          int positionMillis = audioService.getPosition();
          if (positionMillis != -1) {
            setCurrentTimeText(TimeFormatter.format(positionMillis));
          }
          else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  @Override
  public void onTrackSelected(int index) {
    // A negative index, such as RecyclerView.NO_POSITION, is ignored.
    if (index >= 0) {
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // Each entry's group id names the action and its item id carries the track index, which
    // onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification sound, 3
    // alarm sound and 4 share.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneEnabled) {
        // The ringtone entry also needs telephony; hasPhone counts a missing TelephonyManager as a
        // phone.
        if (hasPhone()) {
          menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio192056_activity_title);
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
    return navHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Return from the system write-settings screen. The result code is not consulted; the grant is
    // checked again directly. If it was granted and a sound request is pending, the flow moves on
    // to the storage permission; otherwise the pending request is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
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
    if (v != null) {
      int viewId = v.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          // Play hands this screen's list to the service first and asks for the list's current
          // index, or for 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          i.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ?
            playlist.getCurrentIndex() : 0);
          i.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
          startService(i);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(i);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
      }
      else if (viewId == R.id.prev) {
        // When the service plays this list, it moves between tracks itself. Otherwise only the
        // local current index moves and the rows are redrawn, and nothing is played.
        if (isPlayingPlaylist()) {
          Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(i);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(i);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // A null shuffle mode counts as not sequential, so the toggle then sets SEQUENTIAL.
        ShuffleMode mode = getPlaylistMode();
        if (mode == ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // A missing playlist or repeat mode counts as OFF, so the cycle OFF, ONE_TRACK, ALL_TRACKS
        // and back to OFF then starts at ONE_TRACK.
        RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
          : RepeatMode.OFF;
        switch (mode) {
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
        } // end switch
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    int index = item.getItemId();
    if (index != -1) {
      switch (item.getGroupId()) {
        // A sound choice needs two grants. When canWriteSettings is false,
        // requestSettingsPermission and onActivityResult handle write access first;
        // requestStoragePermission then handles storage. A disabled feature still consumes the
        // item.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_SET_RINGTONE, index);
            }
            else {
              requestSettingsPermission(REQUEST_SET_RINGTONE, index);
            }
          }
          handled = true;
          break;

        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
            }
            else {
              requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
            }
          }
          handled = true;
          break;

        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_SET_ALARM_SOUND, index);
            }
            else {
              requestSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
            }
          }
          handled = true;
          break;

        case 4:
          if (shareEnabled) {
            String txt = null;
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(index);
              if (trackItem != null) {
                txt = formatNowPlaying(trackItem);
                // formatNowPlaying already wraps its text in listening_to; an empty result falls
                // back to naming the station.
                int len = txt.length();
                if (len == 0) {
                  txt = getString(R.string.listening_to,
                    StationInfo.getName(this, appNameId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          handled = true;
          break;

        // Streams and files take the same path here; onPrepareDialog for the progress dialog
        // chooses the fetcher by the item's kind.
        case 6:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              if (trackItem.kind.isStream()) {
                trackInfoItem = trackItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
              }
              else {
                trackInfoItem = trackItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
          }
          handled = true;
          break;

        // Groups 11 and 12 download a downloadable, non-stream track, with and without autoplay.
        // When no cache service is bound, the request is sent as a DOWNLOAD intent instead.
        case 11:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.kind.isStream()) {
              if (audioCacheService != null) {
                audioCacheService.requestDownload(trackItem.uri, false, true);
              }
              else {
                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          handled = true;
          break;

        case 12:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.kind.isStream()) {
              if (audioCacheService != null) {
                audioCacheService.requestDownload(trackItem.uri, false,
                  false);
              }
              else {
                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          handled = true;
          break;

        case 13:
          // Cancelling needs a bound cache service; without one the item is ignored.
          if (playlist != null && audioCacheService != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              audioCacheService.cancelDownload(trackItem.uri);
            }
          }
          handled = true;
          break;

        case 14:
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;

        case 15:
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;

        case 16:
          // Pause and stop act only when the service plays this list and the chosen track is its
          // current one; other rows are ignored.
          if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            boolean needsPlaylist = playlist.matches(p)
              && playlist.isCurrent(index);
            if (needsPlaylist) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(i);
            }
          }
          handled = true;
          break;

        case 17:
          if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            boolean needsPlaylist = playlist.matches(p)
              && playlist.isCurrent(index);
            if (needsPlaylist) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(i);
            }
          }
          handled = true;
          break;

        case 18:
          // Resets the track's saved progress to 0 in the cache service, and for the current track
          // of this list it also resets the service's playback. Rows are redrawn only when
          // something changed.
          if (audioService != null && playlist != null) {
            boolean changed = false;
            Playlist p = audioService.getPlaylist();
            boolean needsPlaylist = playlist.matches(p)
              && playlist.isCurrent(index);
            if (needsPlaylist) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPlayback();
              if (audioCacheService != null)
                audioCacheService.setProgress(
                  playlist.getUri(index), 0);
              changed = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setProgress(
                playlist.getUri(index), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = trackList
                .getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;

        case 19:
          // Deletes the cached copy directly when the cache service is bound, or through a DELETE
          // intent otherwise.
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(trackItem.uri);
              }
              else {
                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                startService(intent);
              }
            }
          }
          handled = true;
          break;

        default:
          handled = super.onContextItemSelected(item);
          break;

      } // end switch
    }
    else
      handled = super.onContextItemSelected(item);
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio192056_activity_title);
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated root with the id from its own layout.
      musicControls.setInflatedId(View.NO_ID);
      View theView = musicControls.inflate();
      if (theView == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    // Each button is looked up only if not already set, and each one gets this activity as its
    // click listener.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    // audio_main must contain the recycler, because the list is used here and in later handlers
    // without a null check.
    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    if (appNameId == -1)
      appNameId = StationInfo.getIndex(this);

    // A restored open info dialog and a restored pending fetch both count as getting track info.
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = showingTrackInfo;
      // These keys must match the ones written in onSaveInstanceState.
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingAutoPlay = false;
    // When the manager is idle, the list is requested or built now. When it is already loading or
    // expanding, the result arrives through PlaylistManagerReceiver, and playlist stays null until
    // then.
    if (!Radio192056_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio192056_track_types,
        R.array.Radio192056_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // While track info is being restored, a maximum age of 0 is sent instead of one day.
        long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0L : PLAYLIST_MAX_AGE_MILLIS;
        loadPlaylist(maxAgeMillis);
      }
      else {
        // A non-expandable list is built synchronously from the resource arrays and shown at once;
        // repeat starts OFF and shuffle comes from getPlaylistMode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192056/radio_playlist_687175_236164_192056";
        expander = expander.withResources(this, R.array.Radio192056_track_files,
          R.array.Radio192056_track_titles, R.array.Radio192056_track_descriptions,
          R.array.Radio192056_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.className = getClass().getName();
        playlist = expander.build();
        refreshTrackList();
      }
    }
    else {
      // On a fresh start the expandable flag is computed; after recreation the restored value is
      // kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio192056_track_types,
          R.array.Radio192056_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio192056_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // The hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Banner ads to be shown at bottom of activity
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
      .getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 asks applyColors to take the text color from the toolbar theme.
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach its
        // fields and its scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
          null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Clearing the flag keeps a closed dialog from reopening after recreation, since the
              // flag is saved in the bundle.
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
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog theDialog = new ProgressDialog(this);
        theDialog.setMessage(getString(R.string.getting_track_info));
        theDialog.setIndeterminate(true);
        theDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the fetch and removes the dialog, so the next showDialog builds a
            // new one and starts a new fetch.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = theDialog;
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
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
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending)
        startRefreshAnimation();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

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

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share: {
        String txt = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          // The no_track placeholder is not shared as a title.
          if (title != null && title.length() > 0
            && !title.equals(getString(R.string.no_track)))
            txt = getString(R.string.listening_to, title);
          AudioItem nowPlayingItem = audioService.getCurrentItem();
          // Example: now-playing text T with a URI-showing item at U gives listening_to filled
          // with T, then a space, then U.
          if (nowPlayingItem != null && nowPlayingItem.showsUri()) {
            if (txt.length() > 0) {
              txt += " ";
            }
            txt += nowPlayingItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          txt = formatNowPlaying(playlist.getCurrentItem());
        }
        int len = txt.length();
        if (len == 0) {
          txt = getString(R.string.listening_to, StationInfo.getName(this, appNameId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
        startActivity(shareIntent);
        handled = true;
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        handled = true;
        break;
      }

      case R.id.refresh: {
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }

      // Shuffle items report unhandled, so after the mode is set the superclass also receives
      // them.
      case R.id.shuffle_mode_on: {
        setPlaylistMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }

      case R.id.shuffle_mode_off: {
        setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }

      // Repeat items are handled only when a playlist exists; otherwise they go to the superclass.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      default:
        break;

    } // end switch

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Each section's heading, divider and text are shown only when its value is non-empty, and
      // are gone otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        // Title
        TextView theTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (theTextView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            theTextView.setText(trackInfoTitle);
          }
          else
            theTextView.setText(getString(R.string.track_has_no_title));
        }

        // Artist
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        theTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (theTextView != null) {
            theTextView.setText(trackInfoArtist);
            theTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (theTextView != null)
            theTextView.setVisibility(View.GONE);
        }

        // Album
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        theTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (theTextView != null) {
            theTextView.setText(trackInfoAlbum);
            theTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (theTextView != null)
            theTextView.setVisibility(View.GONE);
        }

        // Year
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        theTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (theTextView != null) {
            theTextView.setText(trackInfoYear);
            theTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (theTextView != null)
            theTextView.setVisibility(View.GONE);
        }

        // Shoutcast
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        theTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (theTextView != null) {
            theTextView.setText(trackInfoShoutcast);
            theTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (theTextView != null)
            theTextView.setVisibility(View.GONE);
        }

        // Description
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        theTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (theTextView != null) {
            theTextView.setText(trackInfoDescription);
            theTextView.setVisibility(View.VISIBLE);
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // The scroll is posted so it runs after layout, when the content has a height to
              // scroll within.
              scroll.post(new Runnable() {
                @Override
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (theTextView != null)
            theTextView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Streams get server metadata from StreamInfoTask unless this URL is the last one that
      // failed, in which case the dialog opens at once with an empty result.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.kind.isStream()) {
          if (isNewBadUrl(item.uri)) {
            trackInfoItem = item;
            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
              @Override
              public void onError(String theUrl, int errorCode) {
                // Only codes -1 and -3 remember what failed; lastBadUrl is saved in the bundle, so
                // this holds after a recreate too. Every failure closes the progress dialog with a
                // toast, and the empty result that follows shows the local fields.
                switch (errorCode) {
                  case StreamInfoTask.ERROR_NO_STATUS:
                  case StreamInfoTask.ERROR_HTTP:
                    lastBadUrl = theUrl;
                    break;
                  default:
                    break;
                }
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      Toast.makeText(Radio192056.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }

              @Override
              public void onResult(TrackResult track) {
                showTrackInfo(item, track);
              }
            };
            StreamInfoTask task = new StreamInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
          else {
            showTrackInfo(item, TrackResult.empty());
          }
        }
        else {
          trackInfoItem = item;
          TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              // Dialog 3 is dismissed first, then the track info dialog 2 is filled in and shown;
              // with no tags (none found or the file could not be read) they are left empty.
              trackInfoItem = null;
              trackInfoTask = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              trackInfoTitle = item.title;
              if (info != null) {
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
                trackInfoYear = info.year;
              }
              else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
              }
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }
          };
          // File tracks get their tags from AssetInfoTask for bundled assets or from
          // RemoteInfoTask otherwise, and both report through the same listener.
          if (item.isLocalAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;

            try {
              // Retrieve info for local asset
              String filepath = item.uri;
              // Asset paths are relative to the playlist folder: folder music with uri a.mp3 opens
              // music/a.mp3.
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder))
                filepath = folder + "/" + filepath;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                });
              }
            }
          }
          else {
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      }
      else {
        // No item to get info for
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              showToast(getString(R.string.error_could_not_get_selected_item));
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case REQUEST_SET_NOTIFICATION_SOUND: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case REQUEST_SET_ALARM_SOUND: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Radio192056_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playbackSource = PodcastPreferences.getDefaultPlayMode(this);
    if (!audioServiceBound && !audioServiceBindRequested) {
      audioServiceBindRequested = true;
      Intent i = new Intent("com.ralronex.narodnamuzika.audio.action.START", null,
        this, AudioService.class);
      i.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        registerReceiver(audioReceiver, audioFilter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      audioFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        registerReceiver(ringtoneReceiver, audioFilter);
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        registerReceiver(playlistReceiver, filter);
    }
    updatePlaybackState();
  }

  /** Hands a newly loaded playlist to the audio service, keeping the current track. */
  private void attachPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist p = audioService.getPlaylist();
      // With no service list, the new list is handed over as it is.
      if (p != null) {
        Playlist.prepare();
        // Callers have already stored newPlaylist in playlist, so this compares the service's list
        // with the new one; when isSameObject holds, only the playback state is copied.
        if (!p.isSameObject(playlist)) {
          // A service playing an unrelated list keeps it, and this method returns without any
          // hand-over.
          if (!p.matches(newPlaylist)) {
            return;
          }
          // Find the service's current track in the new playlist
          int trackIndex = p.getCurrentIndex();
          // The service's index is kept when it still points at the service's current item.
          // Otherwise the item is searched for in the new list, first as an item and then by URI,
          // and -1 leaves the new list's index unchanged.
          if (trackIndex == -1 || !AudioItem.sameTrack(p.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem trackItem = audioService.getCurrentItem();
            if (trackItem != null) {
              trackIndex = newPlaylist.indexOf(trackItem);
              if (trackIndex == -1) {
                // No exact match, try matching the URI
                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
              }
            }
            else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Radio192056_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioServiceBound) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBindRequested = false;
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
    if (blinkController != null) {
      blinkController.stop();
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressRunnable);
    }
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressRunnable);
    }

    // Dropping these makes updatePlaybackState set the title again after the next start, because
    // it writes the title only while trackTitleView is null.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int titleTextColor) {
    // -1 means no swatch color: the controls keep their background but are still re-tinted.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
      if (audioControls != null) {
        audioControls.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(titleTextColor);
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

  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Service broadcasts are acted on only while the service plays this screen's list.
      if (isPlayingPlaylist()) {
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
          // The STATE extra must name a PlaybackState; valueOf throws for a missing or unknown
          // name.
          PlaybackState theState = PlaybackState.valueOf(state);
          switch (theState) {
            // Preparing shows the new title and the pause button and resets the time to 0:00; each
            // state sets the play and pause buttons and the blinking to match.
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

            case Playing:
              updatePlaybackState();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;

            // Stopping resets the time and the seek bar, and blanks the title unless it already
            // reads no_track.
            case Stopped:
              resetProgress();
              updatePlayPauseButtons(false);
              stopBlinking();
              if (statusText != null
                && !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
              break;

            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;

            default:
              break;
          }
          // Rows are redrawn after every state change so that their play indicators follow the
          // service.
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // A missing position extra reads as 0, which shows as 0:00.
            int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // This local shadows the field, which is read through Radio192056.this below.
          String statusText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          // Empty text becomes no_track. With the service stopped and a real title showing, the
          // new text is blanked instead; for example, title Song with new text Song 2 leaves an
          // empty title.
          if (statusText == null || statusText.length() == 0) {
            statusText = getString(R.string.no_track);
          }
          else if (audioService != null) {
            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Stopped) {
              String statusTitle = Radio192056.this.statusText;
              if (statusTitle != null && !statusTitle.equals(getString(R.string.no_track)))
                statusText = "";
            }
          }
          setTrackTitle(statusText);
        }
        else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

        }
        else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
          // A service error message replaces the title text.
          String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
          if (error != null) {
            setTrackTitle(error);
          }
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Loaded and expanded lists both reset repeat to OFF, keep the previous list's shuffle mode,
      // and go to the service through attachPlaylist.
      if ("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This must be computed before playlist is replaced below, because matches compares
        // against the old list. A service with no list counts as playing this screen's list.
        boolean currentPlaying = audioService != null && (audioService.getPlaylist() == null
          || audioService.getPlaylist().matches(playlist));
        RepeatMode repeatMode = RepeatMode.OFF;
        // Read before playlist is replaced, so the old list's shuffle mode carries over.
        ShuffleMode shuffleMode = Radio192056.this.getPlaylistMode();
        Playlist loadedList = Radio192056_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylist(playlist);
          refreshTrackList();
          // A freshly loaded list is written back at once.
          savePlaylist();
          // This hands the list over even when attachPlaylist returned early because the lists no
          // longer match, as long as the service was playing the old list or had none.
          if (currentPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackState();
          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getState() == PlaybackState.Paused) {
              Radio192056.this.startBlinking();
            }
          }
        }
      }
      else if ("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A list that could not be loaded is expanded from its sources instead.
        expandPlaylist();
      }
      else if ("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Works like a load but does not save here, since expandPlaylist asks the manager to save
        // after expanding; the refresh animation stops either way.
        boolean currentPlaying = audioService != null && (audioService.getPlaylist() == null
          || audioService.getPlaylist().matches(playlist));
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = Radio192056.this.getPlaylistMode();
        Playlist loadedList = Radio192056_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylist(playlist);
          refreshTrackList();
          if (currentPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        Radio192056.this.stopRefreshAnimation();
      }
      else if ("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      }
      else if ("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.ERROR".equals(action)) {
        String stringStatus = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
        if (stringStatus != null) {
          // The status extra must name a PlaylistStatus, and only ERROR_EXPANDING ends the refresh
          // animation.
          PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
          switch (status) {
            case ERROR_EXPANDING:
              Radio192056.this.stopRefreshAnimation();
              break;

            default:
              break;
          } // end switch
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
      }
      else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Brings the cache entries for this list in line with the cache settings, the files on disk and
   * the current playback, working in the background, and returns whether any entry changed.
   * activity must be set before execute, since every step dereferences it.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio192056 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean getExisting = CacheSettings.isCacheEnabled();
        boolean autoCache = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          Playlist current = activity.audioService.getPlaylist();
          boolean isCurrent = activity.playlist.matches(current);
          // When the service plays another list, AudioItem.empty() is compared instead;
          // itemIsCurrent only counts together with isCurrent, so no entry is then treated as
          // current.
          AudioItem currentAudio = isCurrent ? activity.audioService.getCurrentItem()
            : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean itemIsCurrent = item.isSameAs(currentAudio);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService
                  .getItem(uri);
                if (cacheItem.downloaded) {
                  // A downloaded flag is cleared when caching is off or when the cached file is
                  // gone.
                  if (!getExisting || !activity.hasCachedFile(uri)) {
                    activity.audioCacheService.setDownloaded(uri,
                      false);
                    changed = true;
                  }
                }
                CacheState state = cacheItem.state;
                // With auto-download on, queued entries are requested again, and playing or
                // streaming marks on any entry other than the current one are reset to STOPPED.
                if (autoCache && state == CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.kind.isStream()) {
                    activity.audioCacheService.requestDownload(
                      item.uri, false, false);
                  }
                }
                else if (state == CacheState.PLAYING
                  || state == CacheState.STREAMING) {
                  if (!isCurrent || !itemIsCurrent) {
                    activity.audioCacheService.setStatus(uri,
                      CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current item's status follows the service: STREAMING or PLAYING while it
              // plays, PAUSED when paused, and unchanged otherwise.
              if (isCurrent && itemIsCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService
                      .setStatus(uri,
                        CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    activity.audioCacheService
                      .setStatus(uri,
                        CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri,
                    CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a service, only the downloaded flags are checked.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded && (!getExisting || !activity.hasCachedFile(uri))) {
                  activity.audioCacheService.setDownloaded(uri, false);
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
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      boolean changed = ((Boolean) result).booleanValue();
      // Rows are redrawn only for a finished, uncancelled run that changed something.
      if (!isCancelled() && changed && activity.trackList != null) {
        final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /** Gets the name for sound type. */
  private String getSoundTypeName(int type) {
    String retVal = "";
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        retVal = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        retVal = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        retVal = getString(R.string.alarm_sound);
        break;
      }
      default:
        // Only the three RingtoneManager types that setTrackAsSound uses are accepted.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return retVal;
  }

  /** Gets the event string for analytics. */
  private static String getEventName() {
    // Yields radio_event.
    return "Radio".toLowerCase() + "_event";
  }

  private void expandPlaylist() {
    // Publishes a list built with this screen's path and modes but without the resource arrays,
    // then asks the manager to expand the arrays and save the result to Radio192056_playlist.json.
    // A PLAYLIST_EXPANDED or ERROR broadcast ends the animation started here.
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio192056_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio192056/radio_playlist_687175_236164_192056";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = RepeatMode.OFF;
    expander.className = getClass().getName();
    Radio192056_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192056_track_files);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192056_track_titles);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192056_track_descriptions);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192056_track_types);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192056_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  private boolean canWriteSettings() {
    // Before API 23, writing system settings needs no runtime grant, so the result is true there.
    boolean retVal = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
      ? Settings.System.canWrite(this) : true);
    return retVal;
  }

  /**
   * Builds "title (album, artist, year) uri", skipping the empty parts. With no title, the
   * URI alone is used, and it can be empty. The result is always wrapped in the listening_to
   * string.
   */
  private String formatNowPlaying(AudioItem item) {
    String txt = "";
    if (item != null) {
      txt = item.title;
      if (txt != null && txt.length() > 0) {
        // Check if we have at least one of album, artist, or year
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null
          && album.length() > 0;
        boolean hasArtist = artist != null
          && artist.length() > 0;
        boolean hasYear = year != null
          && year.length() > 0;
        // Example: title Song, no album, artist Band and year 1999 give Song (Band, 1999).
        if (hasAlbum || hasArtist || hasYear) {
          txt += " (";
          if (hasAlbum) {
            txt += album;
            if (hasArtist) {
              txt += ", " + artist;
            }
            if (hasYear) {
              txt += ", " + year;
            }
          }
          else if (hasArtist) {
            txt += artist;
            if (hasYear) {
              txt += ", " + year;
            }
          }
          else if (hasYear) {
            txt += year;
          }
          txt += ")";
        }
        if (item.showsUri()) {
          if (txt.length() > 0)
            txt += " ";
          txt += item.uri;
        }
      }
      else {
        // No title, fall back to the URI
        txt = item.uri != null && item.uri.length() > 0 ? item.uri : "";
      }
    }
    txt = getString(R.string.listening_to, txt);
    return txt;
  }

  private boolean hasPhone() {
    TelephonyManager theManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
    boolean retVal = (theManager == null
      || theManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return retVal;
  }

  private boolean hasCachedFile(String uri) {
    boolean retVal = false;
    // False without a bound cache service or for a null or empty URI; otherwise the result is
    // whether the cache service's path for the URI exists on disk.
    if (audioCacheService != null && uri != null && uri.length() > 0) {
      File item = new File(audioCacheService.getPath(uri));
      retVal = item.exists();
    }
    return retVal;
  }

  private boolean isNewBadUrl(String theUrl) {
    // True for any non-null URL other than lastBadUrl, so a null URL never starts a request and a
    // null lastBadUrl blocks nothing.
    if (theUrl != null && !theUrl.equals(lastBadUrl)) {
      return true;
    }
    else
      return false;
  }

  /** Closes the progress dialog and shows the track info dialog. */
  private void showTrackInfo(final AudioItem item, final TrackResult result) {
    // Clearing these first means a recreate before the post runs will not start another fetch.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      // The dialog changes are posted so they run on the handler's thread, whichever thread the
      // listener calls from.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadUrl(item.uri);
        }
      });
    }
  }

  /** Fills the track info fields from the item and the stream metadata. */
  private void setTrackInfo(AudioItem item, TrackResult result) {
    // Only a result other than the TrackResult.empty() reference counts as metadata. The stream's
    // song title goes two line breaks below the item title, and status, listener counts and
    // bitrate fill the Shoutcast section, where a nonzero status reads as online.
    if (result != null && result != TrackResult.empty()) {
      String newline = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + newline + newline + result.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = new StringBuilder()
        .append(result.status != 0 ? getString(R.string.metadata_status_online)
          : getString(R.string.metadata_status_offline)).append(newline)
        .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
        .append(getString(R.string.metadata_peak_listeners,
          Integer.valueOf(result.peakListeners))).append(newline)
        .append(getString(R.string.metadata_max_listeners,
          Integer.valueOf(result.maxListeners))).append(newline)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
        .toString();
    }
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are always blank on this path, and the description comes from the
    // item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /** Loads a saved playlist. */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.action.LOAD", null, this,
      Radio192056_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192056_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    // Nothing is returned here; the loaded list is picked up by PlaylistManagerReceiver.
    startService(intent);
  }

  /** Stops blinking and shows the time indicator steadily. */
  private void stopBlinking() {
    // Does nothing while the time view has not been looked up, so any blinking keeps running then.
    if (blinkController != null && timeCurrentView != null) {
      blinkController.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /** Starts blinking the time indicator for the paused state. */
  private void startBlinking() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  private void requestSettingsPermission(final int requestCode, final int index) {
    // Remembers the request, then offers to open the system write-settings page for this package;
    // coming back lands in onActivityResult with REQUEST_WRITE_SETTINGS. Cancel, back or dismissal
    // clears the pending pair.
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent settingsIntent = new Intent(
              Settings.ACTION_MANAGE_WRITE_SETTINGS);
            settingsIntent.setData(Uri
              .parse("package:com.ralronex.narodnamuzika"));
            startActivityForResult(settingsIntent,
              REQUEST_WRITE_SETTINGS);
            break;
          }

          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        } // end switch
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showPermissionDialog(getString(R.string.write_settings_permission_request),
      listener, cancelListener);
  }

  /** Attaches the playlist to the track list and restores the list position. */
  private void refreshTrackList() {
    if (trackList != null) {
      // The adapter is created once, and afterwards it is only given the new list.
      if (trackList.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this,
          this, this, playlist, R.layout.audio_list_row_radio192056);
        trackList.setAdapter(adapter);
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        // listIndex is the first fully visible row saved by savePosition, or 0 when none was
        // saved.
        int index = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      if (pendingAutoPlay) {
        if (playlist != null && audioService != null) {
          boolean needsPlaylist = playlist.matches(
            audioService.getPlaylist());
          // Reads as stopped, or as paused on another list; a paused track of this list is not
          // restarted.
          if (audioService.isStopped() || audioService.isPaused() && !needsPlaylist) {
            playTrack(0);
          }
          pendingAutoPlay = false;
        }
      }
    }
  }

  /** Gets the shuffle mode. */
  private ShuffleMode getPlaylistMode() {
    ShuffleMode mode = null;
    if (mode == null) {
      // The local playlist wins over the service, and SEQUENTIAL is used only when neither exists;
      // a playlist whose shuffleMode is null yields null.
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        }
        else {
          mode = ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return mode;
  }

  /** Saves the playlist */
  private void savePlaylist() {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.action.SAVE", null, this,
      Radio192056_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192056_playlist.json");

    // Set before the intent is sent, so the list is in place whenever the manager handles SAVE.
    Radio192056_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /** Starts the refresh animation, or defers it until the menu item exists. */
  private void startRefreshAnimation() {
    // Requests made before the item exists are replayed by onCreateOptionsMenu through
    // refreshPending.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshPending = false;
    }
    else {
      refreshPending = true;
    }
  }

  /** Whether the audio service is playing this activity's playlist. */
  private boolean isPlayingPlaylist() {
    // False whenever either side is missing; otherwise matches decides, not object identity.
    boolean retVal = (audioService != null && playlist != null)
      && playlist.matches(audioService.getPlaylist());
    return retVal;
  }

  /** Stops the refresh animation */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshPending = false;
  }

  /** Resets the progress indicator */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /** Sets up indicator text according to the current playback state */
  private void updatePlaybackState() {
    // Does nothing unless the service plays this list. The title is written only while
    // trackTitleView is null, and any pending progress run on the time view is removed before a
    // new one is posted.
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressRunnable);
          timeCurrentView.postDelayed(progressRunnable, 1000);
        }
      }
      else
        setCurrentTimeText("0:00");
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /** Updates play and pause buttons in UI according to current playback state */
  private void updatePlayPauseButtons(boolean playing) {
    // A service playing another list leaves the play button shown; when both buttons exist,
    // exactly one of play and pause is visible.
    playing = playing && isPlayingPlaylist();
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

  /** Saves the current position in UI for resuming later. */
  private void savePosition() {
    if (layoutManager != null) {
      int firstCompletelyVisibleItem = layoutManager
        .findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, as with an empty list, is saved as 0.
      if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
        firstCompletelyVisibleItem = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstCompletelyVisibleItem);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously before returning, so the values are stored before the
          // screen goes on pausing.
          editor.commit();
        }
      }
    }
  }

  /** Sets up and shows a permission request dialog. */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener theListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // The same listener serves OK and Cancel and tells them apart by the which argument.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, theListener)
      .setNegativeButton(android.R.string.cancel, theListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  private void requestStoragePermission(int requestCode, final int index) {
    // Three outcomes: an existing grant runs the sound action now, a rationale case shows an
    // explanation whose OK asks again, and otherwise the system prompt appears. Prompt results
    // arrive in onRequestPermissionsResult with the same request code.
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;
    boolean shouldShowRationale = false;
    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain first, then request again from the dialog
        shouldShowRationale = true;
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
      if (shouldShowRationale) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Previous permission denied, request again
                ActivityCompat.requestPermissions(Radio192056.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            } // end switch
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showPermissionDialog(getString(R.string.file_save_permission_request), listener,
          cancelListener);
      }
    }
    else {
      // Permission granted already, go for it
      int soundType = RingtoneManager.TYPE_RINGTONE;
      switch (requestCode) {
        case REQUEST_SET_RINGTONE:
          soundType = RingtoneManager.TYPE_RINGTONE;
          setTrackAsSound(index, soundType);
          break;

        case REQUEST_SET_NOTIFICATION_SOUND:
          soundType = RingtoneManager.TYPE_NOTIFICATION;
          setTrackAsSound(index, soundType);
          break;

        case REQUEST_SET_ALARM_SOUND:
          soundType = RingtoneManager.TYPE_ALARM;
          setTrackAsSound(index, soundType);
          break;

        default:
          break;
      } // end switch
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void setCurrentTimeText(String text) {
    // Looks the view up lazily, and every time update goes through here.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private void setPlaylistMode(ShuffleMode mode, String message) {
    // Sets the mode on this screen's list and on the service's list, which may be the same object,
    // and stores it under PLAYLIST_MODE in the shared AudioActivity preferences. Menu calls pass
    // null and so show no toast.
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist audioPlaylist = null;
    if (audioService != null)
      audioPlaylist = audioService.getPlaylist();
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setRepeatMode(RepeatMode mode, String message) {
    // The service gets the mode through its setter and the local list through its field;
    // REPEAT_MODE is stored beside PLAYLIST_MODE.
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    SharedPreferences preferences = getSharedPreferences(
      "com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(
          "REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setTrackAsSound(int index, int soundType) {
    // Checks in order that external storage is mounted, that a playlist exists and that the index
    // is valid. It then refuses streams, and refuses ringtones without telephony; otherwise
    // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.kind.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(soundType)), Toast.LENGTH_LONG)
              .show();
          }
          else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(
              "com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra(
              "com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra(
              "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  private void showToast(String text) {
    // Null or empty text shows nothing; the first call creates the reused toast.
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

  private void applyColors(int theTextColor) {
    // -1 takes the text color from the toolbar theme when it resolves and otherwise keeps the
    // current one, while any other value is used as it is. The accent is then derived from that
    // text color.
    if (theTextColor == -1) {
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    }
    else {
      textColor = theTextColor;
    }
    accentColor = textColor;
    int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (theme != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
    }
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(textColor);
    }
    titleView = (TextView) findViewById(R.id.time_current);
    if (titleView != null) {
      titleView.setTextColor(textColor);
    }
    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void playTrack(int index) {
    if (playlist != null) {
      // The playlist's current index is set first, so even without a service the chosen row
      // becomes current; the item comes from the adapter, and playback needs a connected service.
      playlist.setCurrentIndex(index);
    }
    AudioItem item = null;
    PlaylistAdapter theAdapter = (PlaylistAdapter) trackList.getAdapter();
    if (theAdapter != null) {
      item = theAdapter.getItem(index);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      i.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
      startService(i);
      // Nulling the view makes updatePlaybackState write the new title.
      trackTitleView = null;
      // When not bound, the play intent is reused for binding, and onServiceConnected then
      // refreshes the controls.
      if (!audioServiceBound) {
        audioServiceBindRequested = true;
        bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackState();
      }
    }
  }

  private void setTrackTitle(String title) {
    // statusText is recorded even without a view, so it is saved and restored with the bundle.
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
}
