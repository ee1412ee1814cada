/*
 * An Android activity that lists a radio playlist in a RecyclerView above a mini player (play,
 * pause, stop, current time) and drives playback through a bound AudioService. The playlist is
 * either built directly from resource arrays or, when it is expandable, requested from a
 * playlist-manager service with load, expand and save intents whose replies arrive in
 * PlaylistManagerReceiver. Playback commands go to the audio service as intents, and its state
 * broadcasts come back through AudioServiceReceiver, which updates the title, time, seek bar and
 * buttons. Context-menu actions open track info dialogs, share, cache, or set a track as a sound
 * after a permission flow that parks the request in fields. The service binding and all three
 * receivers exist only between onStart and onStop.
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

public class Radio192192 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
  //
  private String statusText;
  /**
   * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
   * fills it, and onSaveInstanceState reads the scroll offset of its scroll view.
   */
  private View trackInfoView;
  /**
   * True while the track info dialog should be up. showTrackInfo and the item-info listener set
   * it, and the dialog's OK button or cancel clears it. It is saved so a recreated activity knows
   * the dialog was open.
   */
  boolean showingTrackInfo;
  /**
   * Vertical offset of the description scroll view. It is saved on recreation and reapplied by a
   * posted scrollTo, and it is reset to 0 whenever fresh info is shown.
   */
  int trackInfoScrollY;
  /**
   * The six fields the info dialog displays. For artist, album, year, the stream status text and
   * the description, a null or empty value hides that row's heading, divider line and text. An
   * empty title shows the track_has_no_title string instead.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched behind the progress dialog (id 3). It is set before
   * showDialog(3) and cleared when a result, a cancel or an asset error ends the fetch. A non-null
   * value is saved as a parcelable so onPrepareDialog can start the fetch again after recreation.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Fetch task that is running, if any. Cancelling the progress dialog and onDestroy both cancel
   * it, and a delivered result clears it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Raw response kept from a stream-info request that failed with ERROR_HTTP or ERROR_NO_STATUS.
   * hasNewBadHtml compares a URL against it, and it is saved under "LastBad7Html". Because it is
   * volatile, a write from any thread is visible to later reads.
   */
  volatile String lastBadHtml;
  /**
   * When true, the next service connection or adapter refresh plays track 0 and then clears the
   * flag. onCreate resets it to false.
   */
  private boolean needsInitialSync;
  /**
   * Stays -1 until onCreate reads it from StationInfo. It supplies the station name for the share
   * text fallback.
   */
  int stationId = -1;
  private static boolean isFirstLaunch = true;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private Playlist playlist;
  /**
   * Read and then flipped on each blink tick, so the first tick after start, with the flag false,
   * hides the time, the next shows it, and so on.
   */
  private boolean blinkVisible = false;
  /**
   * Set when the framework asks for a non-configuration instance and cleared again by the next
   * onPause.
   */
  private boolean retainedForConfigChange;
  /**
   * Permission flow state: the request code (1 ringtone, 2 notification, 3 alarm) and the playlist
   * index it applies to. -1 in either field means nothing is pending, and every path that ends the
   * flow resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackPosition = -1;
  /**
   * Re-read from the default play mode preference on every onStart.
   */
  private PlayerMode audioSource = PlayerMode.STREAM;
  /**
   * Service instance taken from the binder on connect and dropped in onDestroy. It is not cleared
   * on unbind, so callers still check serviceBound where binding matters, and almost every use is
   * guarded by a null check.
   */
  private AudioService audioService;
  private boolean cacheServiceBound;
  /**
   * Set only through cacheServiceConnection. While it is null, the cache actions in the context
   * menu send DOWNLOAD or DELETE intents to AudioCacheService instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private CacheListener pendingTask;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private ImageButton playButton, pauseButton, stopButton;
  /**
   * Palette colour from onToolbarSwatchReady, also painted as the mini player's background.
   */
  private int toolbarColor;
  /**
   * A single Toast is reused by showToast, so successive messages update one toast instead of
   * building a new one each time.
   */
  private Toast toast = null;
  /**
   * Cancelled and cleared in onStop so its loop stops at the next isCancelled check.
   */
  private CacheSyncTask cacheSyncTask;
  //
  private int toolbarTextColor = 0xdfffffff;
  /**
   * Accent colour that applyToolbarColors derives from the toolbar theme and the text colour.
   */
  private int resolvedToolbarColor = 0xdfffffff;

  // which context menu entries and actions are offered
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  /**
   * When true, the toolbar always shows share as an action with its own icon; when false, the
   * share item is removed from the options menu.
   */
  private boolean showShareAction = true;

  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;

  //
  private static AndromoActivity.ParentChecker sharedFlags = new AndromoActivity.ParentChecker();

  //
  protected LinearLayoutManager layoutManager;

  //
  private boolean playlistExpandable;
  /**
   * Refresh item found in onCreateOptionsMenu. It stays null until the menu exists or when the
   * menu has no refresh action, and the refresh animation helpers skip their menu work while it is
   * null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
   * start it once the item is found.
   */
  private boolean progressWhenActionReady;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item. Both flags are saved with the instance
   * state.
   */
  private boolean needRefreshAction;

  //
  protected RecyclerView recyclerView;

  //
  @Override
  protected void onToolbarSwatchReady(int paletteColor, int resolvedColor) {
    if (paletteColor != -1) {
      toolbarColor = paletteColor;
      LinearLayout miniPlayerLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (miniPlayerLayout != null) {
        miniPlayerLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(resolvedColor);
  }

  //
  private boolean serviceBound = false;
  private boolean serviceStartRequested = false;
  //
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // We've bound to the audio service, cast the IBinder and get the service instance
      ServiceBinder binder = (ServiceBinder) service;
      // The reference's get() result may be null, which is why each use below checks audioService
      // first.
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      updatePlaybackUi();
      // If the service is paused on this activity's playlist, the time starts blinking again,
      // matching what AudioServiceReceiver does on a Paused broadcast.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      if (playlist != null) {
        if (audioService != null) {
          Playlist audioPlaylist = audioService.getPlaylist();
          // An empty service gets this activity's playlist without starting playback. If the
          // service already holds a matching list, the activity adopts the service's instance so
          // both share one current index and state, and the adapter is pointed at it. A
          // non-matching list in the service is left alone.
          if (audioPlaylist == null || audioPlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          } else {
            if (playlist.matches(audioPlaylist)) {
              playlist = audioPlaylist;
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter) Radio192192.this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(audioPlaylist);
              }
            }
          }
          // Runs only once a service exists, because playTrackAt needs it to send the play intent.
          if (needsInitialSync) {
            playTrackAt(0);
            needsInitialSync = false;
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  //
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // We've bound to the cache service, cast the IBinder and get the service instance
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheServiceBound = true;

      audioCacheService.openFile("Radio192192_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      pendingTask = null;
    }
  };
  // Blinks the current time while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
  //
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPos = audioService.getPosition();
          if (currentPos != -1) {
            seekBar.setProgress(currentPos);
            setCurrentTimeText(TimeFormatter.format(currentPos));
          } else {
            seekBar.setProgress(currentPos);
            setCurrentTimeText("0:00");
          }
          // if the player is playing
          if (audioService.isPlaying()) {
            // send a message after a second to repeat this method
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else  {
          int currentPos = audioService.getPosition();
          if (currentPos != -1) {
            setCurrentTimeText(TimeFormatter.format(currentPos));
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
  //
  private final Handler handler = new Handler();

  //
  private String buildNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String artistText = item.artist;
        String albumText = item.album;
        String yearText = item.year;
        boolean showArtistText = artistText != null && artistText.length() > 0;
        boolean showAlbumText = albumText != null && albumText.length() > 0;
        boolean showYearText = yearText != null && yearText.length() > 0;
        if (showArtistText || showAlbumText || showYearText) {
          nowPlayingText = trackTitle + " (";
          if (showArtistText) {
            nowPlayingText += artistText;
            if (showAlbumText) {
              nowPlayingText += ", " + albumText;
            }
            if (showYearText) {
              nowPlayingText += ", " + yearText;
            }
          } else {
            if (showAlbumText) {
              nowPlayingText += albumText;
              if (showYearText) {
                nowPlayingText += ", " + yearText;
              }
            } else {
              if (showYearText) {
                nowPlayingText += yearText;
              }
            }
          }
          nowPlayingText += ")";
        } else {
          nowPlayingText += trackTitle;
        }
        if (item.showsUri()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }
    // The text is always wrapped by the listening_to format; a null item passes an empty string to
    // it.
    return getString(R.string.listening_to, nowPlayingText);
  }

  //
  private void requestStorageAndSet(int requestCode, int position) {
    // The request code and position are parked in fields because the answer arrives later, in a
    // dialog click, a permission result or an activity result. Every exit path resets both to -1.
    pendingRequestCode = requestCode;
    pendingTrackPosition = position;
    // When storage permission is already held, the sound is set immediately below. Otherwise the
    // system either wants a rationale, shown first in a dialog whose OK requests the permission,
    // or the permission is requested directly; both requests end in onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              // Uses the parked code, which still equals requestCode because nothing else writes
              // it while the dialog is open.
              ActivityCompat.requestPermissions(Radio192192.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

              break;
            }
            // The negative button shares this listener and falls through to default, so Cancel
            // clears the parked request just as dismissing does.
            case DialogInterface.BUTTON_NEGATIVE:
            default: {
              pendingRequestCode = -1;
              pendingTrackPosition = -1;
              break;
            }
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
          }
        };
        showPermissionDialog(getString(R.string.file_save_permission_request), okListener,
            cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code only
      // clears the parked values.
      switch (requestCode) {
        case 1: {
          // This uses the parked field, not a parameter. That field was set just above from
          // position, so the two hold the same value here.
          startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;
        }
        case 3: {
          startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
          break;
        }
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackPosition = -1;
    }
  }

  //
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
          requestStorageAndSet(pendingRequestCode, pendingTrackPosition);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
      }
    }
    // Called for every request code, so results the activity does not handle still reach the base
    // class.
    super.onActivityResult(requestCode, resultCode, data);
  }

  //
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192192.PlaylistManager.action.LOAD", null, this,
        Radio192192_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192192_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  //
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  //
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          buildEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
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
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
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
        // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and anything else becomes
        // SEQUENTIAL, with a toast naming the new state.
        Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a null mode
        // counts as OFF, so the first tap then selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default: break;
        }
      }
    }
  }

  //
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    int menuItemIndex = item.getItemId();
    if (menuItemIndex != -1) {
      switch (item.getGroupId()) {
        // set as ringtone
        case 1: {
          // Setting a sound needs two permissions in turn: with write-settings access the flow
          // goes straight to the storage step, otherwise the write-settings screen is requested
          // first and onActivityResult continues the flow. Groups 2 and 3 follow the same path.
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSet(1, menuItemIndex);
            } else {
              requestWriteSettingsPermission(1, menuItemIndex);
            }
          }
          break;
        }
        // set as notification sound
        case 2: {
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSet(2, menuItemIndex);
            } else {
              requestWriteSettingsPermission(2, menuItemIndex);
            }
          }
          break;
        }
        // set as alarm sound
        case 3: {
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSet(3, menuItemIndex);
            } else {
              requestWriteSettingsPermission(3, menuItemIndex);
            }
          }
          break;
        }
        // share the track title
        case 4: {
          if (shareMenuEnabled) {
            // Shares the item's now-playing text, falling back to the station name when the text
            // is empty; a missing playlist or item shows an error toast and nothing is shared.
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem item_ = playlist.getItem(menuItemIndex);
              if (item_ != null) {
                String text = buildNowPlayingText(item_);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, StationInfo.getName(this, stationId));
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
              startActivity(shareIntent);
            }
          }
          break;
        }
        // show the track info
        case 6: {
          // Parks the item and opens the progress dialog; the fetch itself starts in
          // onPrepareDialog(3), which reads pendingTrackInfoItem.
          if (playlist != null) {
            AudioItem item_ = playlist.getItem(menuItemIndex);
            if (item_ != null) {
              item_.kind.isStream();
              pendingTrackInfoItem = item_;
              showDialog(3);
            }
          }
          break;
        }
        // cache and play
        case 11: {
          if (playlist != null) {
            AudioItem item_ = playlist.getItem(menuItemIndex);
            // Only downloadable, non-stream items are cached. The bound service is called with
            // requestDownload(uri, false, true); without it the same request goes out as a
            // DOWNLOAD intent with AUTOPLAY true.
            if (item_ != null && item_.isDownloadable() && !item_.kind.isStream()) {
              if (audioCacheService != null) {
                audioCacheService.requestDownload(item_.uri, false, true);
              } else {
                Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item_.uri);
                serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                startService(serviceIntent);
              }
              buildEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        // cache only
        case 12: {
          // Same as group 11 but with autoplay off. The break inside the bound branch skips the
          // fallback intent.
          if (playlist != null) {
            AudioItem item_ = playlist.getItem(menuItemIndex);
            if (item_ != null && item_.isDownloadable() && !item_.kind.isStream()) {
              if (audioCacheService != null) {
                audioCacheService.requestDownload(item_.uri, false, false);
                break;
              }
              Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item_.uri);
              serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
              startService(serviceIntent);
            }
          }
          break;
        }
        // cancel caching
        case 13: {
          // Cancelling needs the bound cache service; there is no intent fallback for this action.
          if (playlist != null && audioCacheService != null) {
            AudioItem item_ = playlist.getItem(menuItemIndex);
            if (item_ != null) {
              audioCacheService.cancelDownload(item_.uri);
            }
          }
          break;
        }
        // play
        case 14: {
          // Groups 14 and 15 both play the chosen index.
          playTrackAt(menuItemIndex);
          buildEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 15: {
          playTrackAt(menuItemIndex);
          buildEventName();
          getActivityTitleForAnalytics();
          break;
        }
        // pause
        case 16: {
          // Pause and stop act only when the service plays this playlist and the chosen index is
          // its current track, so a menu opened on any other row does nothing.
          if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
              && playlist.isCurrent(menuItemIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(playIntent);
          }
          break;
        }
        // stop
        case 17: {
          if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
              && playlist.isCurrent(menuItemIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(playIntent);
          }
          break;
        }
        // reset the playback progress
        case 18: {
          // For the service's current track the service playback is also reset; for any other
          // track only the cached progress is zeroed, which needs the cache service. The list is
          // redrawn only when one of these changed something.
          boolean changed = false;
          if (audioService != null && playlist != null) {
            boolean currentList = playlist.matches(audioService.getPlaylist());
            boolean currentItem = false;
            if (currentList) {
              currentItem = playlist.isCurrent(menuItemIndex);
            }
            if (currentItem) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPlayback();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
              }
              changed = true;
            } else {
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                changed = true;
              }
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // remove the cached file
        case 19: {
          // Deletes the cached file directly when the cache service is bound, otherwise through a
          // DELETE intent; the break prevents sending both.
          if (playlist != null) {
            AudioItem item_ = playlist.getItem(menuItemIndex);
            if (item_ != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(item_.uri);
                break;
              }
              Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item_.uri);
              startService(serviceIntent);
            }
          }
          break;
        }
        default:
          return super.onContextItemSelected(item);
      }
      // Reached only through the known groups above, since the default case returns early.
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  //
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The order below matters: the mini player stub is inflated before the buttons are looked up,
    // the RecyclerView and its layout manager exist before any adapter is installed, and saved
    // state is restored before the playlist age is chosen.
    super.onCreate(savedInstanceState);
    //
    setToolbarTitle(R.string.Radio192192_activity_title);
    // Setup mini player
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking the stub's
      // id.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Buttons are looked up lazily and every use is null-guarded, so a layout without one of them
    // still works.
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
    //
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    //
    if (stationId == -1) {
      // Looked up only once per instance; later onCreate calls keep the stored value.
      stationId = StationInfo.getIndex(this);
    }
    boolean showTrackInfo = false;
    if (savedInstanceState != null) {
      // Restore value of members from saved state
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        showTrackInfo = true;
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
      progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Cleared here; no path in onCreate sets it back to true.
    needsInitialSync = false;

    // check if the playlist manager is working
    boolean playlistAvailable = Radio192192_PlaylistManager.isLoading(this);
    // if the playlist manager is not working, load the playlist
    if (!playlistAvailable) {
      // set up the playlist
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio192192_track_types,
          R.array.Radio192192_track_files);
      // Expandable playlists come from the manager: the refresh action is enabled and a load is
      // requested, with the reply handled by PlaylistManagerReceiver.
      if (playlistExpandable) {
        // the line below assures the refresh button will show, if the playlist can be refreshed
        needRefreshAction = true;
        // one day
        long maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
        // While track info is being restored, the age limit drops from one day to 0.
        if (showingTrackInfo || showTrackInfo) {
          maxPlaylistAge = 0;
        }
        // load the playlist if it's not expired
        loadPlaylist(maxPlaylistAge);
      } else {
        // build a playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192192/radio_playlist_687175_236164_192192";
        expander = expander.withResources(this, R.array.Radio192192_track_files, R.array.Radio192192_track_titles,
            R.array.Radio192192_track_descriptions, R.array.Radio192192_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        playlist = expander.build();
        refreshPlaylistAdapter();
      }
    } else {
      // On a fresh start the refresh action is decided here; on recreation the saved flags from
      // above stay in force.
      if (savedInstanceState == null) {
        // Check if the playlist still needs expanding
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio192192_track_types,
            R.array.Radio192192_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio192192_PlaylistManager.isExpanding(this)) {
        // Starts at once if the menu exists, or is deferred through progressWhenActionReady until
        // onCreateOptionsMenu.
        startRefreshAnimation();
      }
    }
    // Makes the hardware volume keys adjust music volume while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    //
    AdManager.showAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    //
    applyToolbarColors(-1);
  }

  //
  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 3 is the indeterminate progress shown while info is fetched; cancelling it cancels
    // the task and removes the dialog so the next showDialog(3) builds a fresh one. Dialog 2 shows
    // the info, and both of its exits clear showingTrackInfo. Other ids go to the base class.
    Dialog dialog;
    switch (id) {
      case 3: {
        // The dialog that is shown during fetching the track information
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Acts only while a fetch task is recorded; once a result has cleared the task, a
            // cancel does nothing here.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      case 2: {
        // The dialog that shows the track information
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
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
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  //
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Share is either pinned as an always-visible action with its icon or removed. The refresh
    // item is kept and remembered only when needRefreshAction is set, and a refresh animation
    // deferred earlier is started now that the item exists.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenActionReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  //
  @Override
  protected void onDestroy() {
    // Cancels any running fetch so its listener cannot update a destroyed activity, and drops the
    // service reference.
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }

  //
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share: {
        String shareText = "";
        // The share text prefers the service's now-playing text unless it equals the no_track
        // string, plus the current item's URI when showsUri is true. Without a service track it
        // uses the playlist's current item, and an empty result falls back to the station name.
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.showsUri()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += item2.uri;
          }
        } else if (playlist != null) {
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1) {
            AudioItem item_ = playlist.getCurrentItem();
            shareText = buildNowPlayingText(item_);
          }
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, StationInfo.getName(this, stationId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.shuffle_mode_on: {
        // The shuffle items leave handled false, so the base class also receives them.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.repeat_mode_off: {
        // Repeat items count as handled only when a playlist exists; otherwise the base class gets
        // them.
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
      case R.id.refresh: {
        // The scroll position is saved first so refreshPlaylistAdapter can scroll back to it once
        // the expanded playlist arrives.
        savePlaylistPosition();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      }
      default: {
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  //
  @Override
  protected void onPause() {
    // Saves the list position and track state each time the activity leaves the foreground.
    super.onPause();
    savePlaylistPosition();
    retainedForConfigChange = false;
  }

  //
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Dialog 2 is refilled from the six info fields on every show. Dialog 3 starts the fetch for
    // the parked item.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Nothing is filled unless the dialog is flagged as showing and its view was inflated.
        if (showingTrackInfo && trackInfoView != null) {
          // Set the title
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleView.setText(trackInfoTitle);
            } else {
              titleView.setText(getString(R.string.track_has_no_title));
            }
          }
          // Set the artist
          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }
          // Set the album
          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.GONE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }
          // Set the year
          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.GONE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }
          // Set the Shoutcast information
          View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }
          // Set the description
          View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll happens after the dialog has laid out the new text;
                // scrolling before layout would have no content height to scroll into.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3: {
        // Start the track info fetching process
        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
          // Streams fetch live status with StreamInfoTask when hasNewBadHtml is true for the URI;
          // otherwise the item's own data is shown with an empty result. Other items read tags
          // from a bundled asset or a remote URI.
          if (item.kind.isStream()) {
            if (hasNewBadHtml(item.uri)) {
              pendingTrackInfoItem = item;
              StreamInfoTask.ResultListener trackInfoListener = new StreamInfoTask.ResultListener() {
                @Override
                public final void onResult(TrackResult trackResult) {
                  // showTrackInfo posts its UI work to the handler, so this may be called from the
                  // task's callback thread.
                  showTrackInfo(item, trackResult);
                }

                @Override
                public final void onError(String response, int code) {
                  // Codes -3 and -1 keep the raw response; every failure closes the progress
                  // dialog with a toast before the empty result shows the item's own info.
                  switch (code) {
                    // Both listed codes keep the raw response; any error then closes the progress
                    // dialog with a toast.
                    case StreamInfoTask.ERROR_HTTP:
                    case StreamInfoTask.ERROR_NO_STATUS:
                      lastBadHtml = response;
                      break;
                    default:
                      break;
                  }
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public final void run() {
                        removeDialog(3);
                        Toast.makeText(Radio192192.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                      }
                    });
                  }
                }
              };
              StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, TrackResult.empty());
            }
          } else {
            pendingTrackInfoItem = item;
            TrackInfoListener trackInfoListener = new TrackInfoListener() {
              @Override
              public final void onTrackInfo(TrackInfo result) {
                // A null result leaves artist, album and year empty. Title and description always
                // come from the item, and the stream status is always empty for non-stream items.
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(3);
                trackInfoTitle = item.title;
                if (result != null) {
                  trackInfoArtist = result.artist;
                  trackInfoAlbum = result.album;
                  trackInfoYear = result.year;
                } else {
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                }
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            };
            if (item.isLocalAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
              trackInfoTask = assetInfoTask;
              try {
                String filename = item.uri;
                String folder = (playlist != null ? playlist.folder : null);
                // The asset path joins the playlist folder and the file name, for example "tracks"
                // and "a.mp3" give "tracks/a.mp3"; a null or empty folder leaves just "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      showTrackInfo(item, TrackResult.empty());
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask remoteTrackInfoTask = new RemoteInfoTask(trackInfoListener);
              trackInfoTask = remoteTrackInfoTask;
              remoteTrackInfoTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no parked item, for example after a restore without one, the progress dialog is
          // removed through a post so the removal follows the show that is already in progress.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
    }
  }

  //
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  //
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // Only the first grant result is checked. Codes 1 to 3 set the matching sound on a grant; any
    // other code goes to the base class. The parked request is cleared afterwards in every case,
    // including a denial.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackPosition = -1;
  }

  //
  @Override
  protected void onRestart() {
    // Only expandable playlists are refreshed here. An EXPANDED status expands again; a SAVED
    // status reloads the saved file if younger than one day; any other status does nothing.
    super.onRestart();
    // re-expand the playlist
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Radio192192_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  //
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  //
  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept across a configuration change; onPause clears the mark
    // again.
    retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Keys written here must match those read in onCreate. The parked info item is stored only
    // when set, and the scroll offset only while the info dialog is flagged as showing and its
    // view exists, so otherwise onCreate reads the default 0.
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    //
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    // Save whether track info needs to be restored
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // Save the scroll position of the track metadata
    if (showingTrackInfo && trackInfoView != null) {
      View littleView = trackInfoView.findViewById(R.id.scrollview);
      if (littleView != null) {
        trackInfoScrollY = littleView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    // Save the local metadata
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    // Save the stream metadata
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    // The track description
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    //
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    // Save left over status text
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    // Binds with a START intent for player type 3 unless a bind is active or already requested.
    // Each receiver is registered only when its field is null, so a repeated onStart does not
    // register it twice. The UI refresh at the end works only once a service is known.
    super.onStart();
    audioSource = PodcastPreferences.getDefaultPlayMode(this);
    // bind to the audio service
    if (!serviceBound && !serviceStartRequested) {
      serviceStartRequested = true;
      Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    // Undoes onStart. The playlist is saved unless the manager is already saving, cache syncing is
    // cancelled, and the service is unbound. Receivers are unregistered and nulled so the next
    // onStart registers them again.
    super.onStop();
    // Save the playlist
    if (playlistExpandable && !Radio192192_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    //
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbind from the audio service
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStartRequested = false;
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
    // Nulling the title view makes the next updatePlaybackUi rewrite the title from the service.
    // Nulling the seek bar makes the Stopped handler look it up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  //
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  //
  private boolean hasNewBadHtml(String url) {
    // True for any non-null URL that differs from the stored bad response; a null URL always gives
    // false.
    return url != null && !url.equals(lastBadHtml);
  }

  //
  private boolean canWriteSettings() {
    // Before Android M apps could write system settings without this special access, so true is
    // returned there.
    boolean hasPermission = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      hasPermission = Settings.System.canWrite(this);
    }
    return hasPermission;
  }

  //
  @Override
  public final void onTrackSelected(int position) {
    // Negative positions, such as a row no longer in the adapter, are ignored.
    if (position >= 0) {
      playTrackAt(position);
      buildEventName();
      getActivityTitleForAnalytics();
    }
  }

  //
  private static String buildEventName() {
    // Gives "radio_event": "Radio" is lower-cased to "radio" and "_event" is appended.
    String typeName = "Radio".toLowerCase();
    return typeName + "_event";
  }

  //
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // Each entry's item id is the playlist index and its group id is the action that
    // onContextItemSelected switches on. An invalid index gives an empty menu, and the info entry
    // needs a non-null item.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  private void savePlaylist() {
    // The playlist is published through the manager's static holder before the SAVE intent starts,
    // because the intent itself carries only the file name. The manager replies with
    // PLAYLIST_SAVED.
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192192.PlaylistManager.action.SAVE", null, this,
        Radio192192_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192192_playlist.json");
    Radio192192_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void expandPlaylist() {
    // Publishes a playlist shell carrying the path and the current modes, passes the four resource
    // ids, and asks the manager to save after expanding. The refresh animation runs until
    // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192192.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio192192_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio192192/radio_playlist_687175_236164_192192";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getCurrentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = getClass().getName();
    Radio192192_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio192192_track_files);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio192192_track_titles);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio192192_track_descriptions);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio192192_track_types);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192192_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  // Protected methods

  //
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio192192_activity_title);
  }

  //
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  //
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  //
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  //
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  //
  @Override
  protected boolean isParentReachable() {
    return sharedFlags.isReachable(this, "material");
  }

  //
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  //
  private void refreshPlaylistAdapter() {
    // The adapter is created once and reused afterwards by swapping its playlist. The list then
    // scrolls to the saved "listIndex", default 0. If an initial sync is pending and a service
    // exists, track 0 plays when the service is stopped, or paused on a different playlist.
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_radio192192);
        recyclerView.setAdapter(playlistAdapter);
      } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(playlist);
        }
      }
      // scroll to the last saved position in the playlist
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        int savedIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(savedIndex);
        }
      }
      if (needsInitialSync && playlist != null && audioService != null) {
        Playlist audioPlaylist = audioService.getPlaylist();
        boolean playlistsSync = playlist.matches(audioPlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !playlistsSync)) {
          playTrackAt(0);
        }
        needsInitialSync = false;
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service currently holds a playlist matching this
      // activity's.
      if (isPlayingCurrentPlaylist()) {
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
          // The STATE extra must hold the exact name of a PlaybackState constant; Enum.valueOf
          // throws for a null or any other value.
          switch (AudioService.PlaybackState.valueOf(stateString)) {
            case Playing: {
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              break;
            }
            case Paused: {
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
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
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            }
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            }
            default:
              break;
          }
          // Redrawn after every state change so each row can show its play state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
            int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
          // nothing to update when the track changes
        } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          // An empty text becomes the no_track string. While the service is stopped and the title
          // shows something other than no_track, a new non-empty text is replaced by "", so a stop
          // keeps the title blank.
          if (text != null && text.length() != 0) {
            if (audioService != null) {
              AudioService.PlaybackState playbackState = audioService.getState();
              if (playbackState == AudioService.PlaybackState.Stopped) {
                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  text = "";
                }
              }
            }
          } else {
            text = getString(R.string.no_track);
          }
          setTrackTitle(text);
        } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
          // A broadcast without a message leaves the title as it was.
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  private void savePlaylistPosition() {
    // Stores the first fully visible row, using 0 when none is fully visible (-1), together with
    // the playlist's playback state and current index. commit writes synchronously before onPause
    // or the refresh continues.
    if (layoutManager != null) {
      // save the position of the visible items in the playlist
      int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (lastIndex == -1) {
        lastIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", lastIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void updatePlaybackUi() {
    // Runs only when the service holds this activity's playlist. The title is rewritten only when
    // no title view is cached, which happens after playTrackAt or onStop. Without a track the time
    // shows "0:00".
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPos = audioService.getPosition();
        if (currentPos != -1) {
          setCurrentTimeText(TimeFormatter.format(currentPos));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying() && currentTimeView != null) {
          // Removing before posting keeps a single pending updater, so repeated calls cannot start
          // parallel one-second loops.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void playTrackAt(int index) {
    // The index is stored on the playlist first, and the item is then read from the adapter at the
    // same index. Nothing is sent unless both the item and a service exist. Clearing the title
    // view makes updatePlaybackUi rewrite the title. When the service is not bound, the same play
    // intent is used to bind again, and the connection callback then refreshes the UI.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceStartRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  // Helper methods

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // LOADED and EXPANDED both adopt the manager's playlist with repeat off and the current
      // shuffle mode, sync it with the service, and refresh the adapter. LOADED also saves it back
      // and resumes blinking when paused. NOT_LOADED falls back to expansion. ERROR stops the
      // animation only for ERROR_EXPANDING.
      String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced: true when the service holds no playlist or one
        // matching the old list, and false when no service exists.
        boolean playlistsSync = (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the field changes, so the new list inherits the old list's shuffle mode.
        Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
        Playlist mgrList = Radio192192_PlaylistManager.getCurrentPlaylist();
        if (mgrList != null) {
          playlist = mgrList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshPlaylistAdapter();
          savePlaylist();
          // in case the loaded playlist is already the one being played, tell the service about it
          if (playlistsSync) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // In case the player is paused, start blinking the current time
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean playlistsSync = (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
        Playlist mgrList = Radio192192_PlaylistManager.getCurrentPlaylist();
        if (mgrList != null) {
          playlist = mgrList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshPlaylistAdapter();
          if (playlistsSync) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Stops whether or not the manager published a playlist, so the animation cannot stay
        // running after expansion.
        stopRefreshAnimation();
      } else if ("com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do after saving
      } else if ("com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.ERROR".equals(action)) {
        String stringStatus = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
        if (stringStatus != null) {
          // The STATUS extra must name a PlaylistStatus constant, since valueOf throws for any
          // other value.
          PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  private void applyToolbarColors(int themedToolbarTextColor) {
    // -1 means take the text colour from the toolbar theme, and a theme lookup of 0 keeps the
    // current colour; any other value is used as the colour directly. The colour then tints play,
    // pause and stop with SRC_IN and colours the title and time text.
    if (themedToolbarTextColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      toolbarTextColor = themedToolbarTextColor;
    }
    resolvedToolbarColor = toolbarTextColor;
    int resolvedToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (resolvedToolbarTheme != 0) {
      // The readable variant is computed against the theme and kept separately. The controls
      // below use toolbarTextColor.
      resolvedToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resolvedToolbarTheme), toolbarTextColor);
    }
    //
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(toolbarTextColor);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(toolbarTextColor);
    }
    ImageView buttonView = (ImageView) findViewById(R.id.stop);
    if (buttonView != null) {
      buttonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void startSetRingtoneService(int position, int ringtoneType) {
    // The checks run in order: external storage mounted, a playlist present, a valid index, a
    // non-stream item, and for ringtones a device with telephony. Each failure shows its own
    // toast. Only when all pass does SetRingtoneService start with the item, the playlist folder
    // and the sound type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.kind.isStream()) {
            Toast.makeText(Radio192192.this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio192192.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
          } else {
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Radio192192.this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG)
          .show();
    }
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when no title view exists, so the saved state and the stop checks
    // still see the latest title.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTimeText(String time) {
    // The view is looked up lazily because the mini player may be inflated after the first call,
    // or not at all.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the which argument; the cancel
    // listener covers back and outside taps.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
  }

  private void showToast(String message) {
    // Null or empty messages are ignored, and the shared toast is created on first use.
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

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only while playing on this activity's playlist; in every other case
    // the play button shows. For example, playing=true with the service on another list still
    // shows play.
    boolean play = false;
    if (playing && isPlayingCurrentPlaylist()) {
      play = true;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (play) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (play) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // True whenever the service holds a playlist matching this one, whatever the playback state.
    return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
  }

  private boolean hasTelephony() {
    // A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE gives
    // false.
    boolean hasTelephony = true;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return hasTelephony;
  }

  private void requestWriteSettingsPermission(final int requestCode, final int position) {
    // Parks the request, then asks the user. OK opens the system write-settings screen for this
    // app with request code 50, and onActivityResult resumes from there; Cancel or dismissing
    // clears the parked request.
    pendingRequestCode = requestCode;
    pendingTrackPosition = position;
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
  }

  private String getRingtoneTypeName(int ringtoneType) {
    String ringtoneTypeName;
    // Every caller passes one of the three RingtoneManager types, so the exception is reached only
    // on a new caller with another value.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        ringtoneTypeName = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        ringtoneTypeName = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        ringtoneTypeName = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return ringtoneTypeName;
  }

  private void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
    // Task state is cleared at once, while the dialog swap is posted to the handler so it runs on
    // the activity's thread even when a task callback calls this. The posted order is fixed:
    // remove the progress dialog, fill the fields, reset the scroll, set the flag, then show the
    // info dialog.
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          fillTrackInfo(item, trackResult);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewBadHtml(item.uri);
        }
      });
    }
  }

  // Fill the track info fields from the item and the stream metadata
  private void fillTrackInfo(AudioItem item, TrackResult trackResult) {
    // Stream details apply only when the result is neither null nor the object TrackResult.empty()
    // returns. A song title is placed two line separators below the item title, for example
    // "Station", blank line, "Tune". A non-zero status reads as online. Artist, album and year are
    // always cleared.
    if (trackResult != null && trackResult != TrackResult.empty()) {
      String br = System.getProperty("line.separator");
      if (trackResult.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + br + br + trackResult.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // Check the connection status
      String online = trackResult.status != 0
          ? getString(R.string.metadata_status_online)
          : getString(R.string.metadata_status_offline);
      trackInfoShoutcast = online + br
          + getString(R.string.metadata_current_listeners, trackResult.currentListeners,
              trackResult.uniqueListeners) + br
          + getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + br
          + getString(R.string.metadata_max_listeners, trackResult.maxListeners) + br
          + getString(R.string.metadata_bitrate, trackResult.bitrate);
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showText) {
    // The mode goes to both this activity's playlist and the service's, and is stored as
    // PLAYLIST_MODE in the shared "AudioActivity" preferences. A toast shows only when text is
    // given; the options menu passes null.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist audioPlaylist;
    if (audioService != null) {
      audioPlaylist = audioService.getPlaylist();
    } else {
      audioPlaylist = null;
    }
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (showText != null && showText.length() > 0) {
      showToast(showText);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String showText) {
    // Like setShuffleMode, but the service is told through its own setter, and the value is stored
    // as REPEAT_MODE.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (showText != null && showText.length() > 0) {
      showToast(showText);
    }
  }

  private Playlist.ShuffleMode getCurrentShuffleMode() {
    // The activity's playlist wins, then the service's mode, then SEQUENTIAL when neither exists.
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

  private void startRefreshAnimation() {
    // Without a menu item yet, the request is remembered instead of lost, and onCreateOptionsMenu
    // replays it.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenActionReady = false;
    } else {
      progressWhenActionReady = true;
    }
  }

  private void stopRefreshAnimation() {
    // Always clears the deferred flag, so a stop issued before the menu exists cancels a pending
    // start.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenActionReady = false;
  }

  //
  final class CacheSyncTask extends AsyncTask {
    Radio192192 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // Off the current playlist, the placeholder from AudioItem.empty() stands as the current
          // item so isCurrentItem can still be computed per row.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          for (int i = 0; i < size; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  boolean canReuse = false;
                  if (cacheEnabled) {
                    if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
                      File file = new File(activity.audioCacheService.getPath(uri));
                      if (file.exists()) {
                        canReuse = true;
                      }
                    }
                  }
                  if (!canReuse) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                CacheItem.CacheState itemState = cacheItem.state;
                // Auto-download applies only to QUEUED records; a PLAYING or STREAMING record is
                // reset only when it is not the service's current item on this playlist.
                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.kind.isStream()) {
                    activity.audioCacheService.requestDownload(item.uri, false, false);
                  }
                } else if ((itemState == CacheItem.CacheState.PLAYING
                    || itemState == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's status is set after the reset above, so it ends in its live
              // state even if it had just been set to STOPPED.
              if (isCurrentPlaylist && isCurrentItem) {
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
          // Without a service, only the downloaded-file check runs; play states are left as they
          // are.
          int size = activity.playlist.size();
          for (int i = 0; i < size; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  boolean canReuse = false;
                  if (cacheEnabled) {
                    if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
                      File file = new File(activity.audioCacheService.getPath(uri));
                      if (file.exists()) {
                        canReuse = true;
                      }
                    }
                  }
                  if (!canReuse) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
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
    protected final void onPostExecute(Object object) {
      // Skipped after cancellation; otherwise the list is redrawn only when some record changed.
      Boolean result = (Boolean) object;
      if (!isCancelled()) {
        if (result.booleanValue() && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  // Bring the loaded playlist in line with the one the audio service plays
  private void syncPlaylist(Playlist newPlaylist) {
    // If the service already holds the same object as the playlist field, no index search is
    // needed and only the state is copied. A list that does not match the new one makes the method
    // return without touching the service. Otherwise the current index comes from the service's
    // list when its item at that index is the service's current item; if not, the new list is
    // searched by item, then by URI.
    if (audioService != null && newPlaylist != null) {
      Playlist otherList = audioService.getPlaylist();
      if (otherList != null) {
        Playlist.prepare();
        if (!otherList.isSameObject(playlist)) {
          if (!otherList.matches(newPlaylist)) {
            return;
          }
          int currentIndex = otherList.getCurrentIndex();
          if (currentIndex == -1
              || !AudioItem.sameTrack(otherList.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // A -1 or out-of-range result leaves the new list's index unchanged.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The service's playback state is copied before the service receives the list, so rows
        // show the right play state on the next redraw.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }
}
