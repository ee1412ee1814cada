/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending intents to a bound AudioService while receiving its state, position, title and error
 * broadcasts. The playlist is built from resource arrays either directly in onCreate or through
 * the Radio192052_PlaylistManager service, which loads, expands and saves a JSON file and answers
 * by broadcast; PlaylistManagerReceiver then adopts the new playlist and hands it to the audio
 * service. Per-track context menus open track info dialogs fed by background lookups, set
 * ringtones behind write-settings and storage permissions, share text and manage cached downloads.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and unregisters
 * them. The playlist and audioService fields are shared by nearly every path, and
 * playlist.matches(audioService.getPlaylist()) decides whether the service's playback belongs to
 * this screen.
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
 * Track taps and track context menus from PlaylistAdapter come back through the two listener
 * interfaces, and the player buttons come back through onClick.
 */
public class Radio192052 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
  /**
   * Set in onToolbarSwatchReady only when the swatch gives a colour other than -1, and then
   * painted as the background of the music controls.
   */
  private int toolbarColor;//菜单栏颜色
  /**
   * Last text given to setTrackTitle; it is kept even when the title view is missing, saved in the
   * instance state, and compared with the no_track string to decide whether a stop clears the
   * title.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and set to null in onDestroy; it stays null until
   * the first connection, so every control path checks it before sending an intent.
   */
  private AudioService audioService;

  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Cancelled and cleared in onStop so that a running cache sync does not outlive the visible
   * screen.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Inflated once when the track info dialog is first created; onPrepareDialog fills its rows and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;

  /**
   * Vertical scroll of the track info dialog, saved across recreation, reset to 0 whenever new
   * info is shown and applied by a posted scrollTo once the text is laid out.
   */
  int trackInfoScrollY;

  /**
   * Contents of the track info dialog, filled either by showTrackInfo or by the file metadata
   * listener and saved in the bundle so that a reopened dialog shows the same text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched; it is non-null while the progress dialog waits, is saved as
   * a Parcelable, and its presence on recreate makes onCreate reload the playlist with a max age
   * of 0.
   */
  AudioItem pendingTrackItem;
  /**
   * Lookup now running for the progress dialog; cancelling that dialog or destroying the activity
   * cancels it with interruption allowed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Receives the HTML of a failed stream lookup for two error codes; hasNewHtml compares an item's
   * uri against it, and when they are equal the stream lookup is skipped and an empty result is
   * shown.
   */
  volatile String lastHtml;

  /**
   * Whether the track resources need the playlist manager; it chooses between loading and building
   * in onCreate, enables the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Cleared in every onCreate; while it is set, the service connection or refreshPlaylistView
   * starts track 0 and then clears it, so it triggers at most one start.
   */
  private boolean autoPlayPending;
  /**
   * Raised while a configuration-change instance is being retained and lowered again in onPause.
   */
  private boolean retainingConfig;
  /**
   * Station index, -1 until onCreate reads it from StationInfo; the share paths use it for the
   * station name when no track text is available.
   */
  int defaultSourceId = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh item, found in onCreateOptionsMenu only when needRefreshAction is set and null
   * otherwise; showRefreshAction and hideRefreshAction expand or collapse it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show refresh progress made before the menu existed, so that
   * onCreateOptionsMenu can apply it once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Set when the playlist is expandable; it keeps the refresh item in the options menu and is
   * saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is up; its OK button and cancel clear it, and on recreate it
   * forces the playlist reload to use a max age of 0.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheListener trackInfoHelper;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * The pair pendingRequestCode and pendingTrackId remembers a ringtone request across the
   * permission dialog or the system settings round trip; -1 in either one means no request is
   * waiting.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackId = -1;

  /**
   * Overwritten in every onStart with the default play mode from PodcastPreferences.
   */
  private PlayerMode playerType = PlayerMode.STREAM;
  /**
   * One Toast is reused by showToast, so a new message replaces the text of the previous one
   * instead of queueing behind it.
   */
  private Toast toast = null;

  /**
   * Replaced in applyToolbarColors by a theme text colour or by a custom colour; it tints the
   * play, pause and stop icons and the title and time text.
   */
  private int primaryColor = -536870913;

  private int secondaryColor = -536870913;
  /**
   * serviceBindRequested blocks a second bindService from onStart while a bind is on its way;
   * onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false;

  private boolean serviceBindRequested = false;

  /**
   * With ringtone, notification and alarm set to false, those entries are not added to the track
   * context menu, and their handlers do nothing even for matching group ids.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Toggled on every blink tick; it starts false, so the first tick hides the time.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity and used to post dialog work so that it runs
   * after the current callback returns.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read once in onCreate.
   */
  private int screenRotation = -1;


  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    // Called when the connection with the service is established
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder holds the service through serviceReference, whose get() may return null, which
      // is why the code below checks audioService again.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      Radio192052.this.serviceBound = true;
      // The controls are refreshed at once, because the updatePlaybackUi call in onStart ran
      // before the service was known.
      Radio192052.this.updatePlaybackUi();
      // A paused track that belongs to this playlist flashes its time, so the blink timer stopped
      // in onStop is restarted.
      if (audioService != null && isPlaybackActive() &&
              (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      // An empty service receives this playlist without auto-play; a service holding a matching
      // playlist becomes the owner of the shared object, and this screen and its adapter switch to
      // the service's copy so the current index agrees; any other playlist in the service is left
      // alone.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else {
          if (playlist.matches(serviceList)) {
            playlist = serviceList;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        // A pending auto-start runs only after the playlists are reconciled, so that track 0
        // refers to the list the service now holds.
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    // Called when the connection with the service disconnects unexpectedly
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is dropped; audioService keeps its last reference until onDestroy.
      Radio192052.this.serviceBound = false;
    }
  };


  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    // Called when the connection with the service is established
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      Radio192052.this.cacheServiceBound = true;
      // Each radio screen opens its own cache file once the cache service connects.
      audioCacheService.openFile("Radio192052_cache.dat");
    }

    // Called when the connection with the service disconnects unexpectedly
    @Override
    public void onServiceDisconnected(ComponentName className) {
      Radio192052.this.cacheServiceBound = false;
      // trackInfoHelper is dropped together with the cache connection.
      trackInfoHelper = null;
    }
  };
  /**
   * Each tick applies the current blinkVisible and then flips it, so the time alternates between
   * hidden and shown while the timer runs.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * The updater reposts itself every 1000 ms only while the service reports playing, so the chain
   * ends on its own after a pause or stop; a position of -1 shows 0:00.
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
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
        else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Example: title Song, album A, no artist, year 1999 gives Song (A, 1999); with only an artist
   * and a year it gives Song (B, 1999); an empty title falls back to the uri. The result is then
   * wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      text = audioItem.title;
      if (text == null || text.length() <= 0) {
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          text = audioItem.uri;
        }
        else {
          text = "";
        }
      }
      else {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          text += " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        // For items that show their uri it is appended after one space; for example Song (A)
        // becomes Song (A) followed by the uri.
        if (audioItem.showsUri()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  // --------------------------------------------------------------------
  // PlaylistAdapter.TrackClickListener
  // --------------------------------------------------------------------

  @Override
  public void onTrackSelected(int trackId) {
    // Negative track ids are ignored, so a tap that has no position starts nothing.
    if (trackId >= 0) {
      // Play the requested track
      playTrack(trackId);
      buildAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  // --------------------------------------------------------------------
  // PlaylistAdapter.TrackContextMenuListener
  // --------------------------------------------------------------------

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int trackId) {
    // The track index is stored as the item id and the action as the group id;
    // onContextItemSelected decodes both. The track info entry appears only when the item exists,
    // and the ringtone entry only on a device with a phone radio.
    if (playlist != null && playlist.isValidIndex(trackId)) {
      int menuStringId = 0;
      AudioItem audioItem = playlist.getItem(trackId);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menuStringId = R.string.audio_context_menu_track_info;
        menu.add(TRACK_INFO_MENU_GROUP_ID, trackId, 0, menuStringId);
      }
      else {
        menuStringId = R.string.audio_context_menu_title;
        menu.setHeaderTitle(menuStringId);
      }
      if (ringtoneMenuEnabled && isPhoneDevice()) {
        menuStringId = R.string.audio_context_menu_ringtone;
        menu.add(RINGTONE_MENU_GROUP_ID, trackId, 0, menuStringId);
      }
      if (notificationMenuEnabled) {
        menuStringId = R.string.audio_context_menu_notification_sound;
        menu.add(NOTIFICATION_MENU_GROUP_ID, trackId, 0, menuStringId);
      }
      if (alarmMenuEnabled) {
        menuStringId = R.string.audio_context_menu_alarm_sound;
        menu.add(ALARM_MENU_GROUP_ID, trackId, 0, menuStringId);
      }
      if (shareMenuEnabled) {
        menuStringId = R.string.audio_context_menu_share;
        menu.add(SHARE_MENU_GROUP_ID, trackId, 0, menuStringId);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio192052_activity_title);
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
    // Reachability of the parent screen is decided by the shared static ParentChecker for the
    // material style.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Runs when the user returns from the system write-settings screen; if the permission is now
   * held and a request is waiting, the ringtone flow resumes, and otherwise the waiting request is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case WRITE_SETTINGS_REQUEST_CODE:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackId != -1) {
            setRingtoneWithPermission(pendingRequestCode, pendingTrackId);
          }
        }
        else {
          pendingRequestCode = -1;
          pendingTrackId = -1;
        }
        break;

      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands this playlist to the service and sends the play action with the playlist's current
   * index, or 0 without a playlist, plus player type 3.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(), null, Radio192052.this,
                  audioService.getClass());
          int trackId = 0;
          if (playlist != null) {
            trackId = playlist.getCurrentIndex();
          }
          intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackId);
          intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
          startService(intent);

          buildAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }

      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, Radio192052.this,
                  audioService.getClass());
          startService(intent);
        }
      }

      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Radio192052.this,
                  audioService.getClass());
          startService(intent);
        }
      }

      else if (id == R.id.prev) {
        // When the service plays this playlist, it moves to the previous track itself; otherwise
        // only the local index moves back and the list is redrawn so that the highlight changes.
        if (isPlaybackActive()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, Radio192052.this,
                  audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }

      else if (id == R.id.next) {
        // Same split as previous: the service advances while it plays this playlist, otherwise the
        // local playlist advances with the MANUAL reason and the list is redrawn.
        if (isPlaybackActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null, Radio192052.this,
                  audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
        // the new state.
        if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // The current mode is read from the playlist, so each tap moves to the next repeat mode.
        Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        // The cycle runs OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows its
        // own toast.
        switch (currentMode) {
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
   * An item id of -1 carries no track and goes straight to the superclass; for any other id, the
   * id is the track index and the group id picks the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Set to true if we handle the selected item
    boolean itemSelected = false;

    int trackId = item.getItemId();
    switch (trackId) {
      case -1:
        return super.onContextItemSelected(item);

      default: {
        int groupId = item.getGroupId();
        switch (groupId) {
          // Play and resume both go through playTrack, which selects the track and starts it in
          // the service.
          case PLAY_MENU_GROUP_ID:
            playTrack(trackId);
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
            itemSelected = true;
            break;

          case RESUME_MENU_GROUP_ID:
            playTrack(trackId);
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
            itemSelected = true;
            break;

          // Pause and stop reach the service only when it holds this playlist and the track is
          // playable; the item counts as handled either way.
          case PAUSE_MENU_GROUP_ID:
            if (audioService != null && playlist != null) {
              if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio192052.this,
                        audioService.getClass());
                startService(intent);
              }
            }
            itemSelected = true;
            break;

          case STOP_MENU_GROUP_ID:
            if (audioService != null && playlist != null) {
              if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, Radio192052.this,
                        audioService.getClass());
                startService(intent);
              }
            }
            itemSelected = true;
            break;

          // A reshuffle resets the service's playback and zeroes the cached progress for the
          // track's uri; when the service is on another playlist, only the progress is reset, and
          // only if the cache service is bound. The list is redrawn when either happened.
          case RESHUFFLE_MENU_GROUP_ID: {
            if (audioService != null && playlist != null) {
              boolean shuffled = false;
              if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.resetPlayback();
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(trackId), 0);
                }
                shuffled = true;
              }
              else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(trackId), 0);
                shuffled = true;
              }
              if (shuffled) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            itemSelected = true;
            break;
          }

          // Ringtone setting needs two permissions: write settings is checked here and external
          // storage inside setRingtoneWithPermission. PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE
          // is 1, the same value as RINGTONE_MENU_GROUP_ID, so that method's switch maps it to
          // TYPE_RINGTONE; notification uses 2 and alarm uses 3 in the same way.
          case RINGTONE_MENU_GROUP_ID:
            if (ringtoneMenuEnabled) {
              if (canWriteSettings()) {
                setRingtoneWithPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, trackId);
              }
              else {
                requestWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, trackId);
              }
            }
            itemSelected = true;
            break;

          case NOTIFICATION_MENU_GROUP_ID:
            if (notificationMenuEnabled) {
              if (canWriteSettings()) {
                setRingtoneWithPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackId);
              }
              else {
                requestWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackId);
              }
            }
            itemSelected = true;
            break;

          case ALARM_MENU_GROUP_ID:
            if (alarmMenuEnabled) {
              if (canWriteSettings()) {
                setRingtoneWithPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, trackId);
              }
              else {
                requestWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, trackId);
              }
            }
            itemSelected = true;
            break;

          // Only the item is stored and the progress dialog opened here; onPrepareDialog for that
          // dialog starts the actual lookup.
          case TRACK_INFO_MENU_GROUP_ID: {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackId);
              if (audioItem != null) {
                audioItem.kind.isStream();
                pendingTrackItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
            itemSelected = true;
            break;
          }

          // Get asks for a download with auto-play, using the bound cache service directly or,
          // when it is not bound, a DOWNLOAD intent that starts AudioCacheService; streams and
          // items that cannot be downloaded are skipped.
          case GET_TRACK_MENU_GROUP_ID:
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackId);
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                // Use the cache service if it is bound
                if (audioCacheService != null) {
                  audioCacheService.requestDownload(audioItem.uri, false, true);
                }
                else {
                  Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                  startService(downloadIntent);
                }
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
              }
            }
            itemSelected = true;
            break;

          // Download follows the same two routes as get, but with auto-play off.
          case DOWNLOAD_TRACK_MENU_GROUP_ID:
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackId);
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind
                      .isStream()) {
                // Use the cache service if it is bound
                if (audioCacheService != null) {
                  audioCacheService.requestDownload(audioItem.uri, false, false);
                }
                else {
                  Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
            itemSelected = true;
            break;

          // Cancelling a download needs the bound cache service; there is no intent fallback as
          // there is for download and delete.
          case CANCEL_DOWNLOAD_MENU_GROUP_ID:
            if (playlist != null && audioCacheService != null) {
              AudioItem audioItem = playlist.getItem(trackId);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
              }
            }
            itemSelected = true;
            break;

          // Deleting the cached file uses the bound service or else a DELETE intent carrying the
          // uri.
          case DELETE_TRACK_MENU_GROUP_ID:
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackId);
              if (audioItem != null) {
                if (audioCacheService != null) {
                  audioCacheService.deleteCachedFile(audioItem.uri);
                }
                else {
                  Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                          getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                  startService(deleteIntent);
                }
              }
            }
            itemSelected = true;
            break;

          // The share text comes from buildNowPlayingText; if it is empty, the station name for
          // defaultSourceId is shared instead. A missing item or playlist shows an error toast,
          // and no chooser opens.
          case SHARE_MENU_GROUP_ID:
            if (shareMenuEnabled) {
              Intent shareIntent = null;
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackId);
                if (audioItem != null) {
                  String shareText = buildNowPlayingText(audioItem);
                  if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationInfo.getName(this,
                            defaultSourceId));
                  }
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                }
                else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item,
                          Toast.LENGTH_LONG).show();
                }
              }
              else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }

              // Launch the "share with" activity if there was
              // no error with the current track
              if (shareIntent != null) {
                startActivity(shareIntent);
              }
            }
            itemSelected = true;
            break;
        }
        break;
      }
    }
    // Every known group sets itemSelected, so only unknown group ids reach the superclass here.
    if (!itemSelected) {
      itemSelected = super.onContextItemSelected(item);
    }
    return itemSelected;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio192052_activity_title);

    // The radio controls layout replaces the stub; clearing the inflated id keeps the controls'
    // own ids, such as play and pause, that the code below looks up.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list's size is fixed by its layout, not by its content, and the linear manager is kept
    // in a field so that savePlaybackState can read the first visible row.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultSourceId == -1) {
      defaultSourceId = StationInfo.getIndex(this);
    }

    boolean gettingTrackInfo = false;
    // Restoring brings back the track info dialog state, the last failing HTML and a pending
    // lookup item; a pending item marks that a lookup was under way.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO, false);
      lastHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
      pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (pendingTrackItem != null) {
        gettingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY, false);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION, false);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE, false);
    }

    // Auto-play does not survive recreation.
    autoPlayPending = false;

    // The playlist manager is already loading or expanding the playlist
    if (Radio192052_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio192052_track_types,
                R.array.Radio192052_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio192052_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Load the playlist if it is expandable
    else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio192052_track_types,
              R.array.Radio192052_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The normal max age is 1000*60*60*24 = 86,400,000 ms; while track info is shown or being
        // fetched, 0 is passed instead.
        long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
        loadPlaylistWithMaxAge(maxAge);
      }

      // Build the playlist from the resources because it is not expandable
      else {
        // A playlist that does not need expanding is built right away from the track arrays, and
        // the adapter is attached at once.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio192052/radio_playlist_687175_236164_192052";
        Playlist.PlaylistExpander resourceExpander = playlistExpander
                .withResources(this, R.array.Radio192052_track_files, R.array.Radio192052_track_titles,
                        R.array.Radio192052_track_descriptions, R.array.Radio192052_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // At this point in a new activity neither the playlist nor the service is set yet, so this
        // gives SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
        resourceExpander.shuffleMode = shuffleMode;
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.className = getClass().getName();
        playlist = resourceExpander.build();

        refreshPlaylistView();
      }
    }

    // Volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));


    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      screenRotation = display.getRotation();
    }

    // -1 asks for the toolbar theme's own text colour, before any swatch colour arrives.
    applyToolbarColors(-1);
  }

  /**
   * Create the specified dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    // The info dialog's view is kept in trackInfoView for onPrepareDialog. Cancelling the progress
    // dialog cancels the lookup and removes the dialog, so the next request builds it again and
    // prepares a fresh lookup.
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                    Radio192052.this.showingTrackInfo = false;
                  }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Radio192052.this.showingTrackInfo = false;
          }
        }).create();
        break;
      }

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (Radio192052.this.trackInfoTask != null) {
              Radio192052.this.trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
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
   * The share action is pinned to the toolbar with its icon when enabled and removed otherwise;
   * the refresh item stays only when the playlist is expandable, and a progress request made
   * earlier is applied once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {// 菜单里显示的内容和逻辑在这里实现
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);


    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * A lookup still running is cancelled so that its listener does not open dialogs for a destroyed
   * activity.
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

  // 点击菜单项后进行的操作
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemSelected = false;
    switch (item.getItemId()) {
      // Sharing prefers the service's now-playing text when it has a track, adds the current uri
      // when the item shows it, and otherwise uses the playlist's current item; with no text at
      // all it shares the station name.
      case R.id.share: {
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String pretext = "";
          String currentTitle = audioService.getNowPlayingText();
          if (currentTitle != null && currentTitle.length() > 0 && !currentTitle
                  .equals(getString(R.string.no_track))) {
            pretext = getString(R.string.listening_to, currentTitle);
          }
          AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null && currentTrack.showsUri()) {
            if (pretext.length() > 0) {
              pretext += " ";
            }
            pretext += currentTrack.uri;
          }
          shareText = pretext;
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentTrack = playlist.getCurrentItem();
          shareText = buildNowPlayingText(currentTrack);
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, StationInfo.getName(this,
                  defaultSourceId));
        }

        // Launch the "share with" activity
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);

        itemSelected = true;
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Radio192052.this,
                  audioService.getClass());
          startService(intent);
        }
        itemSelected = true;
        break;
      }

      // Refresh saves the list position and player state first and then starts a full expansion,
      // whose result arrives as PLAYLIST_EXPANDED.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        buildAnalyticsEventName();

        getActivityTitleForAnalytics();

        itemSelected = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          itemSelected = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          itemSelected = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          itemSelected = true;
        }
        break;

      // The go-to-current-track item only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        itemSelected = true;
        break;
    }

    return itemSelected || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The scroll position, player state and current index are written on every pause so that
    // refreshPlaylistView can scroll back to the same row.
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each row of artist, album, year, stream status and description shows its heading, divider
    // and text only when its value is non-empty, and hides all three otherwise; a missing title
    // shows track_has_no_title.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleTextView;
        View headingTextView;
        View lineTextView;
        TextView dataTextView;

        titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleTextView.setText(trackInfoTitle);
          }
          else {
            titleTextView.setText(getString(R.string.track_has_no_title));
          }
        }
        headingTextView = trackInfoView.findViewById(R.id.artist_heading);
        lineTextView = trackInfoView.findViewById(R.id.artist_line);
        dataTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.VISIBLE);
          }
          if (lineTextView != null) {
            lineTextView.setVisibility(View.VISIBLE);
          }
          if (dataTextView != null) {
            dataTextView.setText(trackInfoArtist);
            dataTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.GONE);
          }
          if (lineTextView != null) {
            lineTextView.setVisibility(View.GONE);
          }
          if (dataTextView != null) {
            dataTextView.setVisibility(View.GONE);
          }
        }
        headingTextView = trackInfoView.findViewById(R.id.album_heading);
        lineTextView = trackInfoView.findViewById(R.id.album_line);
        dataTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.VISIBLE);
          }
          if (lineTextView != null) {
            lineTextView.setVisibility(View.VISIBLE);
          }
          if (dataTextView != null) {
            dataTextView.setText(trackInfoAlbum);
            dataTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.GONE);
          }
          if (lineTextView != null) {
            lineTextView.setVisibility(View.GONE);
          }
          if (dataTextView != null) {
            dataTextView.setVisibility(View.GONE);
          }
        }
        headingTextView = trackInfoView.findViewById(R.id.year_heading);
        lineTextView = trackInfoView.findViewById(R.id.year_line);
        dataTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.VISIBLE);
          }
          if (lineTextView != null) {
            lineTextView.setVisibility(View.VISIBLE);
          }
          if (dataTextView != null) {
            dataTextView.setText(trackInfoYear);
            dataTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.GONE);
          }
          if (lineTextView != null) {
            lineTextView.setVisibility(View.GONE);
          }
          if (dataTextView != null) {
            dataTextView.setVisibility(View.GONE);
          }
        }
        headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
        dataTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.VISIBLE);
          }
          if (lineTextView != null) {
            lineTextView.setVisibility(View.VISIBLE);
          }
          if (dataTextView != null) {
            dataTextView.setText(trackInfoShoutcast);
            dataTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.GONE);
          }
          if (lineTextView != null) {
            lineTextView.setVisibility(View.GONE);
          }
          if (dataTextView != null) {
            dataTextView.setVisibility(View.GONE);
          }
        }
        headingTextView = trackInfoView.findViewById(R.id.description_heading);
        lineTextView = trackInfoView.findViewById(R.id.description_line);
        dataTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.VISIBLE);
          }
          if (lineTextView != null) {
            lineTextView.setVisibility(View.VISIBLE);
          }
          if (dataTextView != null) {
            dataTextView.setText(trackInfoDescription);
            dataTextView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Scrolling is posted so that it runs after the description text has been laid out;
              // an immediate scrollTo could be clamped by a view that is still empty.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.GONE);
          }
          if (lineTextView != null) {
            lineTextView.setVisibility(View.GONE);
          }
          if (dataTextView != null) {
            dataTextView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Preparing the progress dialog starts the lookup: a stream goes to StreamInfoTask unless
      // hasNewHtml says its uri equals lastHtml, and a file goes to AssetInfoTask when it is a
      // local asset or to RemoteInfoTask otherwise.
      final AudioItem audioItem = pendingTrackItem;
      if (audioItem != null) {
        if (audioItem.kind.isStream()) {
          if (hasNewHtml(audioItem.uri)) {
            pendingTrackItem = audioItem;
            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
              public void onResult(TrackResult trackResult) {
                showTrackInfo(audioItem, trackResult);
              }

              public void onError(String html, int errorCode) {
                // Only codes -3 and -1 keep the returned HTML (Radio192052$15). The lookup failed:
                // the progress dialog closes with a toast (Radio192052$18); the empty result follows.
                switch (errorCode) {
                  case StreamInfoTask.ERROR_HTTP:
                  case StreamInfoTask.ERROR_NO_STATUS:
                    lastHtml = html;
                    break;
                  default:
                    break;
                }
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(Radio192052.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            };
            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
            this.trackInfoTask = streamInfoTask;
            streamInfoTask.execute(audioItem.uri);
          }
          else {
            showTrackInfo(audioItem, TrackResult.empty());
          }
        }
        else {
          pendingTrackItem = audioItem;
          TrackInfoListener metadataListener = new TrackInfoListener() {
            public void onTrackInfo(TrackInfo trackInfo) {
              // Dialog 3 shows progress, dialog 2 the file's tags (Radio192052$16). A null result
              // still opens the dialog, with empty artist, album and year.
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              trackInfoTask = null;
              trackInfoTitle = audioItem.title;
              if (trackInfo != null) {
                trackInfoArtist = trackInfo.artist;
                trackInfoAlbum = trackInfo.album;
                trackInfoYear = trackInfo.year;
              }
              else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
              }
              trackInfoShoutcast = "";
              trackInfoDescription = audioItem.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              pendingTrackItem = null;
              showDialog(DIALOG_TRACK_INFO);
            }
          };
          if (audioItem.isLocalAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
            this.trackInfoTask = assetInfoTask;
            try {
              String path = audioItem.uri;
              // Asset paths are relative to the playlist folder when it has one; for example,
              // folder music and uri a.mp3 open music/a.mp3.
              if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                path = playlist.folder + "/" + path;
              }
              AssetFileDescriptor afd = getAssets().openFd(path);
              assetInfoTask.execute(afd);
            }
            catch (IOException e) {
              // A file that cannot be opened still produces a dialog: the task is dropped and an
              // empty result is posted to showTrackInfo.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              final AudioItem finalCurrentItem = audioItem;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    if (finalCurrentItem != null) {
                      showTrackInfo(finalCurrentItem, TrackResult.empty());
                    }
                  }
                });
              }
            }
          }
          else {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataListener);
            this.trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(audioItem.uri);
          }
        }
      }
      else {
        // Without a pending item there is nothing to look up, so closing the dialog is posted
        // rather than done in the middle of preparing it.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              // The failure is told in a toast (Radio192052$18).
              Toast.makeText(Radio192052.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
  public void onRequestPermissionsResult(int requestCode, String permissions[],
                                         int[] grantResults) {
    // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; only the first
    // grant result is checked.
    switch (requestCode) {
      case PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
        // The saved track index travels in pendingTrackId; both pending values are cleared
        // below whatever the result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          setRingtoneFromItem(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          setRingtoneFromItem(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          setRingtoneFromItem(pendingTrackId, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackId = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On restart, an expandable playlist follows the manager's stored status: EXPANDED triggers a
    // new expansion, and SAVED reloads the file with the one-day max age.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio192052_PlaylistManager.readStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(1000 * 60 * 60 * 24);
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
    // Marks that the activity is being recreated for a configuration change; onPause lowers the
    // flag again.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
    }
    outState.putString(LAST_BAD_7_HTML, lastHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll position is saved only while the dialog is showing and its scroll view exists;
    // otherwise the key is absent and onCreate reads 0.
    if (showingTrackInfo &&
            trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to the audio service if it isn't bound yet
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    // Register to receive status broadcasts
    if (audioServiceReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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
      IntentFilter filter;
      filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // This does nothing until the service is connected and holds this playlist; onServiceConnected
    // repeats it.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist if it is expandable
    if (playlistExpandable) {
      if (!Radio192052_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Disconnect from service (if connected)
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    // Unregister to stop receiving broadcasts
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
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    // Dropping the cached title view makes updatePlaybackUi set the title again, because it writes
    // the title only when trackTitleView is null.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int bkColor, int textColor) {
    // The controls take the swatch background only when the swatch gives a colour other than -1;
    // the text colour is applied in both cases.
    if (bkColor != -1) {
      this.toolbarColor = bkColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Before Android M there is no runtime write-settings permission, so the check passes.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException.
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

  // True unless the device reports that it has no phone radio
  private boolean isPhoneDevice() {
    boolean isPhoneDevice = false;
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager also counts as a phone; only PHONE_TYPE_NONE rules the device
    // out.
    if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      isPhoneDevice = true;
    }
    else {
      isPhoneDevice = false;
    }
    return isPhoneDevice;
  }

  /**
   * A null argument gives false; for example, when lastHtml holds the same string as the uri, the
   * answer is false.
   */
  private boolean hasNewHtml(String html) {
    return (html != null && !html.equals(lastHtml));
  }

  private void applyToolbarColors(int customColor) {
    // -1 means the theme's text colour, used only if the toolbar theme attribute resolves; if it
    // does not, the previous primaryColor stays. The secondary colour is the theme's accent
    // colour, or the primary colour when there is no theme.
    if (customColor == -1) {
      int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (resId != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
      }
    }
    else {
      primaryColor = customColor;
    }

    this.secondaryColor = primaryColor;
    int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (resId != 0) {
      this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
    }

    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    ImageView stopIcon = (ImageView) findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Runtime check of the WRITE_EXTERNAL_STORAGE permission through the support library.
   */
  private boolean canWriteExternalStorage() {
    return ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The time view is looked up lazily, so calls made before the controls exist or after they
   * disappear do nothing.
   */
  private void setCurrentTimeText(String currentTimeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTimeText);
    }
  }

  /**
   * The manager loads the JSON playlist file and reports PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
   * which leads to expandPlaylist.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.action.LOAD", null, this,
            Radio192052_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192052_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  private void playTrack(int trackId) {
    if (playlist != null) {
      // The index is set before the adapter lookup so that the highlighted row and the index the
      // service receives agree.
      playlist.setCurrentIndex(trackId);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem currentItem = (adapter != null) ? adapter.getItem(trackId) : null;
    // Without a connected service nothing plays; when the service reference exists but the flag
    // says unbound, the same play intent is also used to bind.
    if (currentItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackId);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * A first visible row of NO_POSITION (-1), as in an empty list, is saved as 0; the values go to
   * this activity's private preferences.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == RecyclerView.NO_POSITION) {
        firstVisibleItem = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);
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
   * The new mode reaches the service, the local playlist and the shared preferences file; a null
   * or empty toast, as passed by the options menu, shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_REPEAT_MODE, newMode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * The mode is taken from the playlist, then from the service, and falls back to SEQUENTIAL.
   */
  private Playlist.ShuffleMode resolveShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * The service's playlist is updated as well because it can be a different object from this
   * screen's playlist.
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
    }
    if (audioService != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        serviceList.shuffleMode = newMode;
      }
    }
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_SHUFFLE_MODE, newMode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * The title view is looked up once and cached until playTrack or onStop clears it.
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
   * Both pending values are cleared once the work starts.
   */
  private void setRingtoneWithPermission(int requestCode, int trackId) {
    pendingRequestCode = requestCode;
    pendingTrackId = trackId;

    // Can we write to shared storage?
    if (canWriteExternalStorage()) {
      int type = 0;
      // Request codes 1, 2 and 3 give the three RingtoneManager types; any other code leaves type
      // at 0 and sets nothing.
      switch (requestCode) {
        case RINGTONE_MENU_GROUP_ID:
          type = RingtoneManager.TYPE_RINGTONE;
          break;
        case NOTIFICATION_MENU_GROUP_ID:
          type = RingtoneManager.TYPE_NOTIFICATION;
          break;
        case ALARM_MENU_GROUP_ID:
          type = RingtoneManager.TYPE_ALARM;
          break;
      }
      if (type != 0) {
        setRingtoneFromItem(trackId, type);
      }

      pendingRequestCode = -1;
      pendingTrackId = -1;
    }

    // We need permissions to write to shared storage
    else {
      // When the system asks for a rationale, a confirm dialog comes first, and its OK requests
      // the permission with the stored request code, which onRequestPermissionsResult receives
      // back; cancel or dismissal drops the waiting request.
      if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat
                                .requestPermissions(Radio192052.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackId = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
      }
    }
  }

  /**
   * One click listener serves both buttons and tells them apart by the whichButton argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Before the menu exists the request is only recorded, and onCreateOptionsMenu applies it.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Active means that the service holds a playlist matching this one, not that anything is
   * playing; receivers and button states rely on this test.
   */
  private boolean isPlaybackActive() {
    boolean active = false;
    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
      active = true;
    }
    return active;
  }

  private void updatePlaybackUi() {
    // The title is written only when trackTitleView is null, and the progress updater is removed
    // before it is posted so that a single 1000 ms chain runs.
    if (audioService != null && isPlaybackActive()) {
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
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only when playing and active; for example, playing=true while the service plays
    // another playlist still shows play.
    boolean showPause = playing && isPlaybackActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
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
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Hands the given playlist to the audio service, keeping the track the service is on
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service list is a different object from the current playlist and does not match the
    // new one, nothing is handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isSameObject(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The track is found in the new list first through the service list's index, if that
          // index still holds the service's current item, then by item, then by uri; -1 leaves the
          // new list's own index. Example: a service at index 4 holding its current item moves the
          // new list to index 4.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1
                  || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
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
        // The service's playback state is copied so that the adapter draws the right state for the
        // adopted list.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * True only when the cache service is bound, the uri is non-empty and the file at its cache path
   * exists.
   */
  private boolean isCachedFilePresent(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
  }

  private void setRingtoneFromItem(int trackId, int ringtoneType) {
    // External storage must be mounted; a live stream cannot be set, and a ringtone needs a phone
    // radio. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        boolean isSelectable = playlist.isValidIndex(trackId);
        AudioItem audioItem = isSelectable ? playlist.getItem(trackId) : null;
        if (audioItem != null) {
          if (audioItem.kind.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneIntent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * OK opens the system write-settings screen for this package; the result returns to
   * onActivityResult with request code 50, where the waiting request resumes.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackId) {
    pendingRequestCode = requestCode;
    pendingTrackId = trackId;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackId = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackId = -1;
      }
    });
  }

  private void refreshPlaylistView() {
    if (recyclerView != null) {
      // The adapter is created once and later only given the new playlist, so the RecyclerView
      // keeps the same adapter.
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, // trackClickListener
                this, // trackContextMenuListener
                playlist, R.layout.audio_list_row_radio192052);
        recyclerView.setAdapter(adapter);
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // The row saved by savePlaybackState, or 0 if none was saved, is scrolled into view.
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // Start the first track if auto-play is pending
      if (autoPlayPending && playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.matches(servicePlaylist);
        // Auto-play starts track 0 when the service is stopped, or paused on a different playlist;
        // a pause on this playlist is left alone. Either way the pending flag is cleared.
        boolean resume = audioService.isStopped()
                || (audioService.isPaused() && !samePlaylist);
        if (resume) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.action.SAVE", null, this,
            Radio192052_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192052_playlist.json");
    // The playlist is handed to the manager through its static setter before the SAVE intent
    // starts, and the manager writes it to the JSON file.
    Radio192052_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * A skeleton playlist with path, source, shuffle and repeat OFF goes to the manager through its
   * static setter, along with the track resource ids; the manager saves after expanding. The local
   * playlist shadows the field, so this screen keeps its old list until PLAYLIST_EXPANDED arrives.
   */
  private void expandPlaylist() {
    // Start the playlist manager
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio192052_PlaylistManager.class);

    // Build the playlist
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.path = "Radio192052/radio_playlist_687175_236164_192052";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
    playlistExpander.shuffleMode = shuffleMode;
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.className = getClass().getName();
    Playlist playlist = playlistExpander.build();
    Radio192052_PlaylistManager.setCurrentPlaylist(playlist);

    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192052_track_files);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192052_track_titles);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192052_track_descriptions);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192052_track_types);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192052_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  private static String buildAnalyticsEventName() {
    // Gives radio_event.
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * The task and pending item are cleared at once; the dialog work is posted through the handler
   * so that it runs after the calling callback returns.
   */
  private void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // An empty result is recognised by identity with TrackResult.empty(). Stream metadata
          // fills the status block: status 0 reads offline and any other value reads online,
          // followed by lines for current and unique listeners, peak listeners, maximum listeners
          // and bitrate.
          if (trackResult != null && trackResult != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title from the stream is added below the item title after a blank line.
            if (trackResult.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + trackResult
                      .getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (trackResult.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) +
                    lineSeparator + getString(R.string.metadata_current_listeners,
                    trackResult.currentListeners, trackResult
                            .uniqueListeners) +
                    lineSeparator + getString(R.string.metadata_peak_listeners, trackResult
                    .peakListeners) +
                    lineSeparator + getString(R.string.metadata_max_listeners, trackResult
                    .maxListeners) +
                    lineSeparator + getString(R.string.metadata_bitrate, trackResult.bitrate);
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Empty or null messages are ignored; the shared toast is created on first use with empty text
   * and then retexted.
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
   * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
   */
  private static final String STATUS_TEXT = "StatusText";

  /**
   * Keys inside the PREFS_NAME preferences file that hold the repeat and shuffle mode names.
   */
  private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
  private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";

  private static final String LAST_BAD_7_HTML = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static final String PREFS_NAME = "com.ralronex.narodnamuzika.AudioActivity";

  /**
   * IDs of the track info dialog and of its progress dialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * These request codes equal the ringtone, notification and alarm menu group ids, which
   * setRingtoneWithPermission relies on when it maps a code to a ringtone type.
   */
  private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
  private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
  private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM = 3;

  /**
   * Context-menu group ids; onContextItemSelected switches on them and the track index travels as
   * the item id.
   */
  private static final int RINGTONE_MENU_GROUP_ID = 1;
  private static final int NOTIFICATION_MENU_GROUP_ID = 2;
  private static final int ALARM_MENU_GROUP_ID = 3;
  private static final int GET_TRACK_MENU_GROUP_ID = 11;
  private static final int DOWNLOAD_TRACK_MENU_GROUP_ID = 12;
  private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;

  private static final int PLAY_MENU_GROUP_ID = 14;
  private static final int RESUME_MENU_GROUP_ID = 15;

  private static final int PAUSE_MENU_GROUP_ID = 16;
  private static final int STOP_MENU_GROUP_ID = 17;

  private static final int DELETE_TRACK_MENU_GROUP_ID = 19;

  private static final int TRACK_INFO_MENU_GROUP_ID = 6;
  private static final int SHARE_MENU_GROUP_ID = 4;

  private static final int RESHUFFLE_MENU_GROUP_ID = 18;

  /**
   * Request code for the system write-settings screen, checked in onActivityResult.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
  private static boolean autoPlayEnabled = true;

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String intentAction = intent.getAction();
      // Broadcasts are ignored unless the service holds a playlist matching this one, so another
      // screen's playback does not change these controls.
      if (isPlaybackActive()) {
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(intentAction)) {
          String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
          // The extra must name a PlaybackState constant; valueOf throws for any other name.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
          switch (playbackState) {
            // Preparing shows pause, stops the blink with the time visible, and resets the
            // position to 0:00.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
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

            case Stopped:
              // The seek bar is looked up again here because onStop cleared it; the title is
              // blanked unless it already reads no_track.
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
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            // Playing refreshes the whole control area, which also restarts the one-second
            // progress updates.
            case Playing:
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;

            // Paused shows play and starts the blinking time.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;

            default:
              break;
          }
          // The list is redrawn after each state change so that the rows reflect the new playback
          // state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }

        else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(intentAction)) {
          // A missing position extra counts as 0; the seek bar moves only when one has been found.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }

        else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
          String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track; while stopped, new text blanks the title unless it already
          // reads no_track.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          }
          else {
            boolean stopped = audioService != null && audioService.getState()
                    == AudioService.PlaybackState.Stopped;
            if (stopped) {
              boolean hasText = statusText != null && !statusText.equals(getString(R.string.no_track));
              if (hasText) {
                nowPlayingText = "";
              }
            }
          }
          setTrackTitle(nowPlayingText);
        }

        else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(intentAction)) {
        }

        else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(intentAction)) {
          // A service error replaces the title with the error message when one is given.
          String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // sameList is computed before the playlist is replaced: it holds when the service has no
      // list or matches the old one. The loaded list then gets repeat OFF and the current shuffle
      // mode, and is synced, shown and saved; a matching service receives it again.
      if ("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean sameList = (audioService != null) && ((audioService.getPlaylist() == null)
                || audioService.getPlaylist().matches(playlist));
        Playlist loadedPlaylist = null;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
        loadedPlaylist = Radio192052_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // After adopting the list, a paused track that belongs to it starts the blinking time
          // again.
          if (audioService != null
                  && isPlaybackActive()
                  && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A stored playlist that could not be loaded is rebuilt by expanding.
        expandPlaylist();
      }
      else if ("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Expansion follows the same path as loading but does not save here, because the EXPAND
        // intent asked the manager to save after expanding; refresh progress is hidden even when
        // no playlist came back.
        boolean sameList = (audioService != null) && ((audioService.getPlaylist() == null)
                || audioService.getPlaylist().matches(playlist));
        Playlist newlyExpandedPlaylist = null;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
        newlyExpandedPlaylist = Radio192052_PlaylistManager.getCurrentPlaylist();
        if (newlyExpandedPlaylist != null) {
          playlist = newlyExpandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();

          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
      }
      else if ("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          // Among error statuses, only ERROR_EXPANDING changes the screen, by hiding refresh
          // progress.
          switch (status) {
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

  /**
   * The activity field must be set before execute, because doInBackground reads everything through
   * it. The task reconciles cache entries with the playlist and returns a Boolean that says
   * whether the list needs redrawing.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio192052 activity;

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean autoDelete = CacheSettings.isCacheEnabled();
        boolean retryFailed = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another playlist, each item is compared with AudioItem.empty()
          // instead of the service's current item.
          AudioItem currentTrack = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int maxIndex = activity.playlist.size();
          for (int trackIndex = 0; trackIndex < maxIndex; trackIndex++) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(trackIndex);
            if (audioItem != null) {
              String trackUri = audioItem.uri;
              boolean currentItem = audioItem.isSameAs(currentTrack);
              if (activity.audioCacheService.hasItem(trackUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                if (cacheItem.downloaded) {
                  // Example: with caching off, exists is false for every entry, so every
                  // downloaded flag is cleared.
                  boolean exists = autoDelete && activity.isCachedFilePresent(trackUri);
                  if (!exists) {
                    activity.audioCacheService.setDownloaded(trackUri, false);
                    changed = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // When auto-download is on, queued downloadable items that are not streams are
                // requested again; PLAYING or STREAMING entries that are not the current track are
                // set to STOPPED.
                if (retryFailed && (state == CacheItem.CacheState.QUEUED)) {
                  if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                    activity.audioCacheService.requestDownload(audioItem.uri, false, false);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!sameList || !currentItem) {
                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's entry is set from the service: STREAMING or PLAYING while it
              // plays, PAUSED while paused.
              if (sameList && currentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a connected service only the downloaded flags are checked.
          int maxIndex = activity.playlist.size();
          for (int trackIndex = 0; trackIndex < maxIndex; trackIndex++) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(trackIndex);
            if (audioItem != null) {
              String trackUri = audioItem.uri;
              if (activity.audioCacheService.hasItem(trackUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                if (cacheItem.downloaded) {
                  boolean exists = autoDelete && activity.isCachedFilePresent(trackUri);
                  if (!exists) {
                    activity.audioCacheService.setDownloaded(trackUri, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
      Boolean changed = (Boolean) obj;
      // The list is redrawn only for a run that was not cancelled and changed something.
      if (!isCancelled()) {
        if (changed) {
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
}
