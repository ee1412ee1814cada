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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import java.util.List;

/**
 * Radio screen: shows one fixed playlist, drives AudioService through start intents, and mirrors
 * its state from broadcasts. Player type 3 is stamped on the service and on play intents wherever
 * this screen hands over its playlist.
 */
public class Radio192048 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  volatile String lastHtml;

  private Playlist playlist;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private boolean playlistExpandable;
  private boolean pendingRefresh;
  private boolean retainingInstance;

  private static AndromoActivity.ParentChecker parentChecker;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private static boolean firstRun;

  private AudioService audioService;
  private boolean audioServiceBound;

  private AudioServiceReceiver audioServiceReceiver;

  private boolean bindRequested;

  private int toolbarColor;
  /**
   * Colour sentinel until applyColors runs; onCreate always calls applyColors, so controls never
   * keep this value.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;

  private SetRingtoneReceiver setRingtoneReceiver;

  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;

  private boolean shareEnabled;
  private boolean showShareAction;

  private MenuItem refreshItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private boolean blinkOn;
  private final Handler handler;
  private int lastRotation;
  private Runnable progressUpdater;
  private String statusText;

  int fallbackTitleRes;

  private int pendingRequestType;
  private int pendingRequestIndex;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private BlinkTimer blinkTimer;

  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private ServiceConnection cacheServiceConnection;
  private CacheListener cacheListener;
  private CacheSyncTask cacheSyncTask;

  private PlayerMode playerMode;

  private ServiceConnection audioServiceConnection;

  private Toast toast;

  static {
    parentChecker = new AndromoActivity.ParentChecker();
    firstRun = true;
  }

  public Radio192048() {
    showingTrackInfo = false;
    trackInfoTitle = null;
    trackInfoAlbum = null;
    trackInfoArtist = null;
    trackInfoYear = null;
    trackInfoShoutcast = null;
    trackInfoDescription = null;
    trackInfoScrollY = 0;
    trackInfoItem = null;
    trackInfoTask = null;
    lastHtml = null;
    playlist = null;
    playlistManagerReceiver = null;
    playlistExpandable = false;
    pendingRefresh = false;
    retainingInstance = false;
    recyclerView = null;
    layoutManager = null;
    audioService = null;
    audioServiceBound = false;
    audioServiceReceiver = null;
    bindRequested = false;
    toolbarColor = 0x0;
    setRingtoneReceiver = null;
    ringtoneEnabled = false;
    notificationEnabled = false;
    alarmEnabled = false;
    shareEnabled = true;
    showShareAction = true;
    refreshItem = null;
    startProgressWhenReady = false;
    needRefreshAction = false;
    seekBar = null;
    currentTimeView = null;
    trackTitleView = null;
    blinkOn = false;
    handler = new Handler();
    lastRotation = -1;
    // Updates the time readout once a second while the service reports playing; it stops
    // rescheduling itself as soon as playback is not playing. Position -1 means no position and
    // shows "0:00".
    progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (Radio192048.this.audioService != null) {
          if (Radio192048.this.seekBar != null) {
            final int current = Radio192048.this.audioService.getPosition();
            if (current != -1) {
              Radio192048.this.seekBar.setProgress(current);
              Radio192048.this.setCurrentTimeText(TimeFormatter.format(current));
            } else {
              // The seek bar is set to -1 here too; the readout still shows "0:00".
              Radio192048.this.seekBar.setProgress(current);
              Radio192048.this.setCurrentTimeText("0:00");
            }

            if (Radio192048.this.audioService.isPlaying()) {
              Radio192048.this.seekBar.postDelayed(Radio192048.this.progressUpdater, 1000L);
            }
          } else {
            final int current2 = Radio192048.this.audioService.getPosition();
            if (current2 != -1) {
              Radio192048.this.setCurrentTimeText(TimeFormatter.format(current2));
            } else {
              Radio192048.this.setCurrentTimeText("0:00");
            }

            if (Radio192048.this.audioService.isPlaying()) {
              // currentTimeView is assumed non-null on this branch; setCurrentTimeText above has
              // just tried to look it up.
              Radio192048.this.currentTimeView.postDelayed(Radio192048.this.progressUpdater, 1000L);
            }
          }
        }
      }
    };
    fallbackTitleRes = -1;
    pendingRequestType = -1;
    pendingRequestIndex = -1;
    playerMode = PlayerMode.STREAM;
    toast = null;
    primaryColor = -536870913;
    accentColor = -536870913;
    audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        // The binder holds a reference to the service; get() can yield null, so later steps check
        // audioService again.
        Radio192048.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        Radio192048.this.audioServiceBound = true;
        Radio192048.this.refreshPlayerUi();
        // A paused track resumes the blinking time readout after a rebind, matching the Paused
        // broadcast handling.
        if (Radio192048.this.audioService != null && Radio192048.this.isPlayingThisPlaylist() && Radio192048.this.audioService.getState() == AudioService.PlaybackState.Paused) {
          if (Radio192048.this.blinkTimer != null) {
            Radio192048.this.blinkTimer.start();
          }
        }
        if (Radio192048.this.playlist != null && Radio192048.this.audioService != null) {
          final Playlist servicePlaylist = Radio192048.this.audioService.getPlaylist();
          if (servicePlaylist != null && servicePlaylist.size() != 0) {
            // Adopt the service's copy when it holds the same playlist
            if (Radio192048.this.playlist.matches(servicePlaylist)) {
              Radio192048.this.playlist = servicePlaylist;
              Radio192048.this.audioService.playerType = 3;
              Radio192048.this.audioService.setAutoPlay(false);
              final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio192048.this.recyclerView.getAdapter();
              if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(servicePlaylist);
              }
            }
          } else {
            Radio192048.this.audioService.setPlaylist(Radio192048.this.playlist);
            Radio192048.this.audioService.playerType = 3;
            Radio192048.this.audioService.setAutoPlay(false);
          }
          // A refresh requested before binding starts the first track once the service is
          // available.
          if (Radio192048.this.pendingRefresh) {
            Radio192048.this.playTrack(0);
            Radio192048.this.pendingRefresh = false;
          }
        }
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
        Radio192048.this.audioServiceBound = false;
      }
    };
    cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        Radio192048.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        Radio192048.this.cacheBound = true;
        // Opens this screen's cache file as soon as the cache service binds.
        Radio192048.this.audioCacheService.openFile("Radio192048_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
        Radio192048.this.cacheBound = false;
        // Drops the listener with the connection so nothing is called on a dead service.
        Radio192048.this.cacheListener = null;
      }
    };
    // Toggles the time readout between visible and invisible on each tick to show the paused
    // state.
    blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (Radio192048.this.currentTimeView != null) {
          if (Radio192048.this.blinkOn) {
            Radio192048.this.currentTimeView.setVisibility(View.VISIBLE);
          } else {
            Radio192048.this.currentTimeView.setVisibility(View.INVISIBLE);
          }

          Radio192048.this.blinkOn = !Radio192048.this.blinkOn;
        }
      }
    });
    cacheListener = null;
    cacheSyncTask = null;
  }

  /**
   * Builds the share text: "Title (artist, album, year)" using only the non-empty parts, then a
   * space and the URI when shareable. With only an album "Song" gives "Song (Album)". Without a
   * title it falls back to the URI, then to an empty string, and the result is always wrapped in
   * the listening_to string.
   */
  private String describeTrack(final AudioItem audioItem) {
    String s;
    if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
      s = audioItem.title;
      final String f = audioItem.artist;
      final String g = audioItem.album;
      final String h = audioItem.year;
      final boolean b = f != null && f.length() > 0;
      final boolean b2 = g != null && g.length() > 0;
      final boolean b3 = h != null && h.length() > 0;
      if (b || b2 || b3) {
        String s2 = s + " (";
        if (b) {
          String s3 = s2 + f;
          if (b2) {
            s3 = s3 + ", " + g;
          }

          s2 = s3;
          if (b3) {
            s2 = s3 + ", " + h;
          }
        } else if (b2) {
          String s4 = s2 + g;
          if (b3) {
            s4 = s4 + ", " + h;
          }

          s2 = s4;
        } else if (b3) {
          s2 = s2 + h;
        }

        s = s2 + ")";
      }

      String s5 = s;
      // s is never empty here because a title is required above, so the space is always added.
      if (audioItem.showsUri()) {
        String s6 = s;
        if (s.length() > 0) {
          s6 = s + " ";
        }

        s5 = s6 + audioItem.uri;
      }

      s = s5;
    } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
      s = audioItem.uri;
    } else {
      s = "";
    }

    return this.getString(R.string.listening_to, s);
  }

  /**
   * Sets a ringtone (1), notification (2) or alarm (3) sound after storage permission. The request
   * type and index are kept in fields because the permission result arrives later in
   * onRequestPermissionsResult. Every outcome resets both fields to -1.
   */
  private void setSoundWithPermission(final int n, final int n2) {
    this.pendingRequestType = n;
    this.pendingRequestIndex = n2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialogInterface, final int n) {
            // -1 is the positive button and -2 the negative one. Only the positive button keeps
            // the pending fields, for the permission callback to use.
            switch (n) {
              case -2: {
                Radio192048.this.pendingRequestType = -1;
                Radio192048.this.pendingRequestIndex = -1;
                break;
              }
              case -1: {
                // The request type is passed as the request code, and onRequestPermissionsResult
                // switches on it.
                ActivityCompat.requestPermissions(Radio192048.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio192048.this.pendingRequestType);
                break;
              }
              default: {
                Radio192048.this.pendingRequestType = -1;
                Radio192048.this.pendingRequestIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            Radio192048.this.pendingRequestType = -1;
            Radio192048.this.pendingRequestIndex = -1;
          }
        });
      } else {
        // The request code is the type 1..3 that onRequestPermissionsResult expects.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
      }
    }
    else {
      // Maps the request type to the setSound type: 3 maps to 4 for alarm, and soundLabel accepts
      // only 1, 2 and 4.
      switch (n) {
        case 1: {
          this.setSound(n2, 1);
          break;
        }
        case 2: {
          this.setSound(n2, 2);
          break;
        }
        case 3: {
          this.setSound(n2, 4);
          break;
        }
      }
      this.pendingRequestType = -1;
      this.pendingRequestIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist file. n is the maximum age in ms; 0
   * forces a fresh load. Results arrive in PlaylistManagerReceiver.
   */
  private void loadPlaylist(final long n) {
    final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.action.LOAD", null, this, Radio192048_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192048_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
    this.startService(intent);
  }

  /**
   * Can be called from the stream task's callback, so UI work is posted to the main-thread
   * handler. The task and item fields are cleared first, so a later cancel does not act on a
   * finished request.
   */
  private void showTrackInfo(final AudioItem trackInfoUrl, final TrackResult trackResult) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Radio192048.this.removeDialog(3);
          // Compared by reference with the shared empty result, which means no metadata.
          if (trackResult == null || trackResult == TrackResult.empty()) {
            Radio192048.this.trackInfoTitle = trackInfoUrl.title;
            Radio192048.this.trackInfoShoutcast = "";
          } else {
            final String property = System.getProperty("line.separator");
            if (trackResult.getSongTitle().length() > 0) {
              Radio192048.this.trackInfoTitle = trackInfoUrl.title + property + property + trackResult.getSongTitle();
            } else {
              Radio192048.this.trackInfoTitle = trackInfoUrl.title;
            }

            // Shows status, listeners, peak, max and bitrate on separate lines using the platform
            // line separator.
            Radio192048.this.trackInfoShoutcast = Radio192048.this.getString((trackResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Radio192048.this.getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + property + Radio192048.this.getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + property + Radio192048.this.getString(R.string.metadata_max_listeners, trackResult.maxListeners) + property + Radio192048.this.getString(R.string.metadata_bitrate, trackResult.bitrate);
          }

          Radio192048.this.trackInfoArtist = "";
          Radio192048.this.trackInfoAlbum = "";
          Radio192048.this.trackInfoYear = "";
          Radio192048.this.trackInfoDescription = trackInfoUrl.description;
          Radio192048.this.trackInfoScrollY = 0;
          Radio192048.this.showingTrackInfo = true;
          Radio192048.this.showDialog(2);
          // The result is not used.
          Radio192048.this.isNewHtml(trackInfoUrl.uri);
        }
      });
    }
  }

  /**
   * Hands newPlaylist to the service. When the service already plays the same playlist under a
   * different object, it carries over the current track. The index is taken from the service's
   * playlist only when it still points at the service's current item; otherwise the item is looked
   * up by identity, then by URI. An index that is not found leaves the new playlist's selection
   * unchanged.
   */
  private void syncWithServicePlaylist(final Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Keep the service's current track selected in the new playlist
        if (!servicePlaylist.isSameObject(this.playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            // A different playlist is returned without calling setPlaylist, so the service keeps
            // playing its own.
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            final AudioItem currentAudioItem = this.audioService.getCurrentItem();
            if (currentAudioItem != null) {
              index = newPlaylist.indexOf(currentAudioItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentAudioItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied for the same playlist or an identical one, so the row states
        // stay correct.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  @Override
  protected void onActivityResult(final int n, final int n2, final Intent intent) {
    // 50 is the request code used by requestWriteSettings. After the system write-settings screen
    // returns, it retries the pending sound request, which then asks for storage permission.
    if (n == 50) {
      if (this.canWriteSettings()) {
        if (this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
          this.setSoundWithPermission(this.pendingRequestType, this.pendingRequestIndex);
        }
      } else {
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
      }
    }

    super.onActivityResult(n, n2, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          // Play always installs this screen's playlist in the service before starting it, and
          // takes over from any other playlist.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          final Intent intent2 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int c;
          if (this.playlist != null) {
            c = this.playlist.getCurrentIndex();
          } else {
            // With no playlist, track 0 is requested.
            c = 0;
          }
          intent2.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", c);
          intent2.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
          this.startService(intent2);
          analyticsEvent();
          this.getActivityTitleForAnalytics();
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
        // Skipping goes through the service only when it plays this playlist. Otherwise only the
        // local selection moves and the list redraws.
        if (this.isPlayingThisPlaylist()) {
          this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (this.isPlayingThisPlaylist()) {
          this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
          if (adapter2 != null) {
            adapter2.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        } else {
          this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // The switch is on the playlist's current mode (OFF without a playlist), so each tap moves
        // to the next mode.
        switch ((this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case ONE_TRACK: {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
          }
          case OFF: {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem menuItem) {
    final int contextMenuItemId = menuItem.getItemId();
    // The item id carries the playlist index, and the group id selects the action. Every known
    // group consumes the event even when its feature is disabled.
    if (contextMenuItemId != -1) {
      switch (menuItem.getGroupId()) {
        case 1: {
          if (this.ringtoneEnabled) {
            // Writing system sound settings needs the WRITE_SETTINGS grant on API 23+. Without it
            // the user is sent to the system screen first.
            if (this.canWriteSettings()) {
              this.setSoundWithPermission(1, contextMenuItemId);
            } else {
              this.requestWriteSettings(1, contextMenuItemId);
            }
          }
          return true;
        }
        case 2: {
          if (this.notificationEnabled) {
            if (this.canWriteSettings()) {
              this.setSoundWithPermission(2, contextMenuItemId);
            } else {
              this.requestWriteSettings(2, contextMenuItemId);
            }
          }
          return true;
        }
        case 3: {
          if (this.alarmEnabled) {
            if (this.canWriteSettings()) {
              this.setSoundWithPermission(3, contextMenuItemId);
            } else {
              this.requestWriteSettings(3, contextMenuItemId);
            }
          }
          return true;
        }
        case 4: {
          Intent intent = null;
          if (this.shareEnabled) {
            if (this.playlist != null) {
              final AudioItem b = this.playlist.getItem(contextMenuItemId);
              if (b != null) {
                final String describeTrack = this.describeTrack(b);
                String part_0 = describeTrack;
                // An empty description falls back to the app name.
                if (describeTrack.length() == 0) {
                  part_0 = this.getString(R.string.listening_to, StationInfo.getName(this, this.fallbackTitleRes));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", part_0);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              this.startActivity(intent);
            }
          }
          return true;
        }
        case 6: {
          if (this.playlist != null) {
            final AudioItem b2 = this.playlist.getItem(contextMenuItemId);
            if (b2 != null) {
              b2.kind.isStream();
              this.trackInfoItem = b2;
              // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch using
              // trackInfoItem.
              this.showDialog(3);
            }
          }
          return true;
        }
        case 11: {
          if (this.playlist != null) {
            final AudioItem b3 = this.playlist.getItem(contextMenuItemId);
            if (b3 != null) {
              // Live streams and items that are not cacheable are never downloaded.
              if (b3.isDownloadable() && !b3.kind.isStream()) {
                if (this.audioCacheService != null) {
                  this.audioCacheService.requestDownload(b3.uri, false, true);
                } else {
                  // Without a bound cache service, the download is requested by intent through the
                  // application context.
                  final Intent intent2 = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent2.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", b3.uri);
                  intent2.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                  this.startService(intent2);
                }
                analyticsEvent();
                this.getActivityTitleForAnalytics();
              }
            }
          }
          return true;
        }
        case 12: {
          if (this.playlist != null) {
            final AudioItem b4 = this.playlist.getItem(contextMenuItemId);
            if (b4 != null && b4.isDownloadable() && !b4.kind.isStream()) {
              if (this.audioCacheService != null) {
                this.audioCacheService.requestDownload(b4.uri, false, false);
              } else {
                final Intent intent3 = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent3.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", b4.uri);
                intent3.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                this.startService(intent3);
              }
            }
          }
          return true;
        }
        case 13: {
          if (this.playlist != null && this.audioCacheService != null) {
            final AudioItem b5 = this.playlist.getItem(contextMenuItemId);
            if (b5 != null) {
              this.audioCacheService.cancelDownload(b5.uri);
            }
          }
          return true;
        }
        case 14: {
          this.playTrack(contextMenuItemId);
          analyticsEvent();
          this.getActivityTitleForAnalytics();
          return true;
        }
        case 15: {
          this.playTrack(contextMenuItemId);
          analyticsEvent();
          this.getActivityTitleForAnalytics();
          return true;
        }
        case 16: {
          boolean b6 = false;
          if (this.audioService != null && this.playlist != null) {
            boolean b7;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(contextMenuItemId)) {
              b7 = true;
            } else {
              b7 = false;
            }
            b6 = b7;
          }
          if (b6) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return true;
          }
          return true;
        }
        case 17: {
          boolean b8 = false;
          if (this.audioService != null && this.playlist != null) {
            boolean b9;
            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(contextMenuItemId)) {
              b9 = true;
            } else {
              b9 = false;
            }
            b8 = b9;
          }
          if (b8) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return true;
          }
          return true;
        }
        // Resets saved progress to 0. For the current track the player is also reset first, so
        // it restarts from the beginning.
        case 18: {
          if (this.audioService != null && this.playlist != null) {
            boolean b10;
            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(contextMenuItemId)) {
              this.audioService.playerType = 3;
              this.audioService.setAutoPlay(false);
              this.audioService.resetPlayback();
              if (this.audioCacheService != null) {
                this.audioCacheService.setProgress(this.playlist.getUri(contextMenuItemId), 0);
              }
              b10 = true;
            } else if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUri(contextMenuItemId), 0);
              b10 = true;
            } else {
              b10 = false;
            }
            if (b10) {
              final RecyclerView.Adapter adapter3 = this.recyclerView.getAdapter();
              if (adapter3 != null) {
                adapter3.notifyDataSetChanged();
              }
            }
          }
          return true;
        }
        case 19: {
          if (this.playlist != null) {
            final AudioItem b12 = this.playlist.getItem(contextMenuItemId);
            if (b12 != null) {
              if (this.audioCacheService != null) {
                this.audioCacheService.deleteCachedFile(b12.uri);
              } else {
                final Intent intent4 = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent4.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", b12.uri);
                this.startService(intent4);
              }
            }
          }
          return true;
        }
      }
    }

    return super.onContextItemSelected(menuItem);
  }

  @Override
  public void onCreate(final Bundle bundle) {
    super.onCreate(bundle);
    this.setToolbarTitle(R.string.Radio192048_activity_title);
    final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // -1 keeps the stub's own id from being applied to the inflated layout, so music_controls is
      // never reassigned.
      viewStub.setInflatedId(-1);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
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
    if (this.fallbackTitleRes == -1) {
      this.fallbackTitleRes = StationInfo.getIndex(this);
    }
    boolean startProgressWhenReady = false;
    // Restores track-info state across recreation. A saved trackInfoItem means a fetch was in
    // progress, which forces a fresh playlist load below.
    if (bundle != null) {
      this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.lastHtml = bundle.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        startProgressWhenReady = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      // The field is restored separately from the local flag above, which only controls the load
      // age.
      this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    this.pendingRefresh = false;
    // Skipped while the manager is already loading or expanding; its broadcast will deliver the
    // playlist instead.
    if (!Radio192048_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192048_track_types, R.array.Radio192048_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        long n;
        // Max age 0 forces a reload while track info is pending. Otherwise a saved playlist up to
        // one day (86,400,000 ms) old is reused.
        if (this.showingTrackInfo || startProgressWhenReady) {
          n = 0L;
        } else {
          n = 86400000L;
        }
        this.loadPlaylist(n);
      } else {
        // A playlist that cannot be expanded is built directly from the resource arrays and shown
        // at once, with no service call.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This id must match the one in expandPlaylist, because playlist identity comparisons
        // depend on it.
        expander.path = "Radio192048/radio_playlist_687175_236164_192048";
        final Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Radio192048_track_files, R.array.Radio192048_track_titles, R.array.Radio192048_track_descriptions, R.array.Radio192048_track_types);
        withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
        withTracks.shuffleMode = this.currentShuffleMode();
        withTracks.repeatMode = Playlist.RepeatMode.OFF;
        withTracks.className = this.getClass().getName();
        this.playlist = withTracks.build();
        this.setupList();
      }
    } else {
      if (bundle == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192048_track_types, R.array.Radio192048_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Radio192048_PlaylistManager.isExpanding(this)) {
        this.showRefresh();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume.
    this.setVolumeControlStream(3);
    AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.lastRotation = defaultDisplay.getRotation();
    }
    // -1 means use the toolbar theme's foreground colour.
    this.applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(final int n) {
    Dialog dialog;
    switch (n) {
      default: {
        dialog = super.onCreateDialog(n);
        break;
      }
      case 2: {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        // Track info dialog: closing or cancelling it clears showingTrackInfo, so it is not
        // restored after recreation.
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialogInterface, final int n) {
            Radio192048.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            Radio192048.this.showingTrackInfo = false;
          }
        }).create();
        break;
      }
      case 3: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            // Cancelling the progress dialog stops the running fetch. removeDialog forces a fresh
            // dialog the next time.
            if (Radio192048.this.trackInfoTask != null) {
              Radio192048.this.trackInfoTask.cancel(true);
              Radio192048.this.trackInfoTask = null;
              Radio192048.this.trackInfoItem = null;
              Radio192048.this.removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.showShareAction) {
      final MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(2);
        if (item != null) {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh action exists only for expandable playlists. A spinner requested before the menu
    // existed starts now.
    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        this.showRefresh();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // This overload of super takes the inflater and a false flag.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem menuItem) {
    boolean b = true;
    boolean b2 = false;
    switch (menuItem.getItemId()) {
      default: {
        b = b2;
        break;
      }
      // Repeat actions return true only when a playlist exists; otherwise super handles the item.
      case R.id.repeat_mode_all: {
        b = b2;
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          b = true;
          break;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        b = b2;
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          b = true;
          break;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        b = b2;
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          b = true;
          break;
        }
        break;
      }
      // Shuffle actions leave b false, so super also sees the item.
      case R.id.shuffle_mode_off: {
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        b = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        b = false;
        break;
      }
      case R.id.share: {
        String title = "";
        String s;
        if (this.audioService != null && this.audioService.hasTrack()) {
          final String w = this.audioService.getNowPlayingText();
          String string = title;
          if (w != null) {
            string = title;
            if (w.length() > 0) {
              string = title;
              // The service's placeholder "no track" text is never shared.
              if (!w.equals(this.getString(R.string.no_track))) {
                string = this.getString(R.string.listening_to, w);
              }
            }
          }
          title = string;
          final AudioItem y = this.audioService.getCurrentItem();
          if (y != null) {
            title = string;
            if (y.showsUri()) {
              String string2 = string;
              if (string.length() > 0) {
                string2 = string + " ";
              }
              title = string2 + y.uri;
            }
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          title = this.describeTrack(this.playlist.getCurrentItem());
        }
        s = title;
        if (title.length() == 0) {
          s = this.getString(R.string.listening_to, StationInfo.getName(this, this.fallbackTitleRes));
        }
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", s);
        this.startActivity(intent);
        break;
      }
      case R.id.stop: {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        b = true;
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved before the list is rebuilt by expansion.
        this.savePreferences();
        this.expandPlaylist();
        analyticsEvent();
        this.getActivityTitleForAnalytics();
        break;
      }
      // This action always reports that there is no current track.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
    }
    if (!b) {
      b = super.onOptionsItemSelected(menuItem);
    }
    return b;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position and player state are written on every pause so setupList can scroll back.
    this.savePreferences();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(final int n, final Dialog dialog) {
    super.onPrepareDialog(n, dialog);
    if (n == 2) {
      // Fills the info dialog; each section is hidden (GONE) when its text is empty.
      if (this.showingTrackInfo && this.trackInfoView != null) {
        final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            textView.setText(this.trackInfoTitle);
          } else {
            textView.setText(this.getString(R.string.track_has_no_title));
          }
        }
        final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
        final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (viewById != null) {
            viewById.setVisibility(View.VISIBLE);
          }
          if (viewById2 != null) {
            viewById2.setVisibility(View.VISIBLE);
          }
          if (textView2 != null) {
            textView2.setText(this.trackInfoArtist);
            textView2.setVisibility(View.VISIBLE);
          }
        } else {
          if (viewById != null) {
            viewById.setVisibility(View.GONE);
          }
          if (viewById2 != null) {
            viewById2.setVisibility(View.GONE);
          }
          if (textView2 != null) {
            textView2.setVisibility(View.GONE);
          }
        }
        final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
        final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
        final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (viewById3 != null) {
            viewById3.setVisibility(View.VISIBLE);
          }
          if (viewById4 != null) {
            viewById4.setVisibility(View.VISIBLE);
          }
          if (textView3 != null) {
            textView3.setText(this.trackInfoAlbum);
            textView3.setVisibility(View.VISIBLE);
          }
        } else {
          if (viewById3 != null) {
            viewById3.setVisibility(View.GONE);
          }
          if (viewById4 != null) {
            viewById4.setVisibility(View.GONE);
          }
          if (textView3 != null) {
            textView3.setVisibility(View.GONE);
          }
        }
        final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
        final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
        final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (viewById5 != null) {
            viewById5.setVisibility(View.VISIBLE);
          }
          if (viewById6 != null) {
            viewById6.setVisibility(View.VISIBLE);
          }
          if (textView4 != null) {
            textView4.setText(this.trackInfoYear);
            textView4.setVisibility(View.VISIBLE);
          }
        } else {
          if (viewById5 != null) {
            viewById5.setVisibility(View.GONE);
          }
          if (viewById6 != null) {
            viewById6.setVisibility(View.GONE);
          }
          if (textView4 != null) {
            textView4.setVisibility(View.GONE);
          }
        }
        final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (viewById7 != null) {
            viewById7.setVisibility(View.VISIBLE);
          }
          if (viewById8 != null) {
            viewById8.setVisibility(View.VISIBLE);
          }
          if (textView5 != null) {
            textView5.setText(this.trackInfoShoutcast);
            textView5.setVisibility(View.VISIBLE);
          }
        } else {
          if (viewById7 != null) {
            viewById7.setVisibility(View.GONE);
          }
          if (viewById8 != null) {
            viewById8.setVisibility(View.GONE);
          }
          if (textView5 != null) {
            textView5.setVisibility(View.GONE);
          }
        }
        final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
        final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
        final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (viewById9 != null) {
            viewById9.setVisibility(View.VISIBLE);
          }
          if (viewById10 != null) {
            viewById10.setVisibility(View.VISIBLE);
          }
          if (textView6 != null) {
            textView6.setText(this.trackInfoDescription);
            textView6.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after layout. Otherwise scrollTo has no content
              // height to scroll into.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Radio192048.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (viewById9 != null) {
            viewById9.setVisibility(View.GONE);
          }
          if (viewById10 != null) {
            viewById10.setVisibility(View.GONE);
          }
          if (textView6 != null) {
            textView6.setVisibility(View.GONE);
          }
        }
      }
    } else if (n == 3) {
      // Prepares the progress dialog by starting the matching fetch: stream metadata for live
      // streams, embedded tags for assets, remote tags otherwise.
      final AudioItem trackInfoItem = this.trackInfoItem;
      if (trackInfoItem != null) {
        if (trackInfoItem.kind.isStream()) {
          // The same URI as the last request skips the network and shows empty metadata. lastHtml
          // is set only by a failed lookup (codes -3 and -1) and by restoring it from the bundle.
          if (this.isNewHtml(trackInfoItem.uri)) {
            this.trackInfoItem = trackInfoItem;
            final StreamInfoTask.ResultListener streamInfoListener = new StreamInfoTask.ResultListener() {
              @Override
              public void onResult(final TrackResult trackResult) {
                Radio192048.this.showTrackInfo(trackInfoItem, trackResult);
              }

              // Only codes -3 and -1 keep the returned HTML (as Radio192048$15 does); every failure
              // closes the waiting dialog with a toast (as Radio192048$18 does). The empty result
              // follows.
              @Override
              public void onError(final String html, final int errorCode) {
                switch (errorCode) {
                  case -3:
                  case -1:
                    Radio192048.this.lastHtml = html;
                    break;
                  default:
                    break;
                }
                if (Radio192048.this.handler != null) {
                  Radio192048.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Radio192048.this.removeDialog(3);
                      Toast.makeText(Radio192048.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            };
            final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
            this.trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { trackInfoItem.uri });
          } else {
            this.showTrackInfo(trackInfoItem, TrackResult.empty());
          }
        } else {
          this.trackInfoItem = trackInfoItem;
          final TrackInfoListener trackInfoListener = new TrackInfoListener() {
            // Runs off the main thread; fields are set here and the dialogs are switched on the
            // handler.
            @Override
            public void onTrackInfo(final TrackInfo trackInfo) {
              Radio192048.this.trackInfoTask = null;
              Radio192048.this.trackInfoItem = null;
              // No tags (null) keep the playlist's title and description.
              final TrackInfo info = trackInfo;
              Radio192048.this.trackInfoTitle = trackInfoItem.title;
              Radio192048.this.trackInfoAlbum = "";
              Radio192048.this.trackInfoArtist = "";
              Radio192048.this.trackInfoYear = "";
              Radio192048.this.trackInfoShoutcast = "";
              Radio192048.this.trackInfoDescription = trackInfoItem.description;
              if (info != null) {
                if (info.title != null && info.title.length() > 0) {
                  Radio192048.this.trackInfoTitle = info.title;
                }
                if (info.artist != null) {
                  Radio192048.this.trackInfoArtist = info.artist;
                }
                if (info.album != null) {
                  Radio192048.this.trackInfoAlbum = info.album;
                }
                if (info.year != null) {
                  Radio192048.this.trackInfoYear = info.year;
                }
              }
              if (Radio192048.this.handler != null) {
                Radio192048.this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Radio192048.this.removeDialog(3);
                    Radio192048.this.trackInfoScrollY = 0;
                    Radio192048.this.showingTrackInfo = true;
                    Radio192048.this.showDialog(2);
                  }
                });
              }
            }

            public void requestFailed(final String s, final String s2) {
              Radio192048.this.trackInfoTask = null;
              Radio192048.this.trackInfoItem = null;
              // The message prefers "error: s (s2)", then "error: s", then a generic failure text.
              if (s2 != null) {
                final String s3 = Radio192048.this.getString(R.string.error) + ": " + s + " (" + s2 + ")";
                if (Radio192048.this.handler != null) {
                  Radio192048.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Radio192048.this.removeDialog(3);
                      Toast.makeText(Radio192048.this, s3, Toast.LENGTH_SHORT).show();
                    }
                  });
                }
              } else if (s != null) {
                final String s4 = Radio192048.this.getString(R.string.error) + ": " + s;
                if (Radio192048.this.handler != null) {
                  Radio192048.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Radio192048.this.removeDialog(3);
                      Toast.makeText(Radio192048.this, s4, Toast.LENGTH_SHORT).show();
                    }
                  });
                }
              } else if (Radio192048.this.handler != null) {
                Radio192048.this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Radio192048.this.removeDialog(3);
                    Toast.makeText(Radio192048.this, R.string.error_request_failed, Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }
          };
          if (trackInfoItem.isLocalAsset()) {
            final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
            this.trackInfoTask = assetInfoTask;
            try {
              final String uri = trackInfoItem.uri;
              final String folder = (this.playlist != null) ? this.playlist.folder : null;
              String s;
              // Asset paths are relative to the playlist folder when one is set.
              if (folder != null && !"".equals(folder)) {
                s = folder + "/" + uri;
              } else {
                s = uri;
              }
              assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
            }
            catch (IOException ex) {
              ex.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Radio192048.this.removeDialog(3);
                    Toast.makeText(Radio192048.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
            this.trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[] { trackInfoItem.uri });
          }
        }
      } else if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Radio192048.this.removeDialog(3);
            Toast.makeText(Radio192048.this, R.string.error_no_track, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
    switch (n) {
      case 1: {
        // 0 is PERMISSION_GRANTED. The pending fields are cleared afterwards whether or not access
        // was granted.
        if (array2.length > 0 && array2[0] == 0) {
          this.setSound(this.pendingRequestIndex, 1);
          break;
        }
        break;
      }
      case 2: {
        if (array2.length > 0 && array2[0] == 0) {
          this.setSound(this.pendingRequestIndex, 2);
          break;
        }
        break;
      }
      case 3: {
        if (array2.length > 0 && array2[0] == 0) {
          this.setSound(this.pendingRequestIndex, 4);
          break;
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(n, array, array2);
        break;
      }
    }
    this.pendingRequestType = -1;
    this.pendingRequestIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Coming back to the screen resumes a manager job that finished while the screen was away: an
    // expanded result is expanded again, and a saved one is reloaded if under a day old.
    if (this.playlistExpandable) {
      AdManager.resume();
      final PlaylistStatus status = Radio192048_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change; onPause clears it again.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(final Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (this.trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    bundle.putString("LastBad7Html", this.lastHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is taken live from the dialog so the restored dialog reopens at the same
    // place.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
      if (viewById != null) {
        this.trackInfoScrollY = viewById.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
    // bindRequested stops a second bind while the first is still connecting.
    if (!this.audioServiceBound && !this.bindRequested) {
      this.bindRequested = true;
      // BIND_AUTO_CREATE starts the service if needed; the START action and player type travel
      // with the bind intent.
      final Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      final IntentFilter intentFilter2 = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      intentFilter2.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      intentFilter2.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.registerReceiver(this.setRingtoneReceiver, intentFilter2);
      }
    }
    if (this.playlistManagerReceiver == null) {
      final IntentFilter intentFilter3 = new IntentFilter("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter3.addAction("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter3.addAction("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter3.addAction("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter3.addAction("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.ERROR");
      intentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.registerReceiver(this.playlistManagerReceiver, intentFilter3);
      }
    }
    this.refreshPlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already writing it.
    if (this.playlistExpandable && !Radio192048_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylistFile();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinding and unregistering here pair with onStart, so no callback reaches a stopped screen.
    // The flags are reset so the next start binds again.
    if (this.audioServiceBound) {
      this.unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.bindRequested = false;
    }
    if (this.audioServiceReceiver != null) {
      this.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
    if (this.blinkTimer != null) {
      this.blinkTimer.stop();
    }
    if (this.seekBar != null) {
      this.seekBar.removeCallbacks(this.progressUpdater);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.removeCallbacks(this.progressUpdater);
    }
    // Views are dropped so they are looked up again on the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefresh();
  }

  @Override
  protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
    // -1 means no swatch colour; the controls keep their background.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    this.applyColors(n);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public final void onTrackSelected(final int n) {
    // Negative positions, for example RecyclerView.NO_POSITION, are ignored.
    if (n >= 0) {
      this.playTrack(n);
      analyticsEvent();
      this.getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int n) {
    // Menu items carry the row index as item id and the action as group id; see
    // onContextItemSelected.
    if (this.playlist != null && this.playlist.isValidIndex(n)) {
      final AudioItem b = this.playlist.getItem(n);
      if (b != null) {
        contextMenu.setHeaderTitle(b.title);
        contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneEnabled && this.hasPhone()) {
        contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio192048_activity_title);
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
    return this.getResources().getStringArray(R.array.activity_000_classes);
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

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Always yields "radio_event"; callers ignore the result.
   */
  private static String analyticsEvent() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * True only when the service is bound and holds this same playlist. Most UI updates from the
   * service are gated on it.
   */
  private boolean isPlayingThisPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    boolean canWrite;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Runtime WRITE_SETTINGS exists only from API 23; earlier versions grant it at install.
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. The
   * empty playlist passed through setCurrentPlaylist carries id and modes. PLAYLIST_EXPANDED or
   * ERROR later hides the spinner.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio192048_PlaylistManager.class);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio192048/radio_playlist_687175_236164_192048";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = this.currentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = this.getClass().getName();
    Radio192048_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192048_track_files);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192048_track_titles);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192048_track_descriptions);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192048_track_types);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192048_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.showRefresh();
  }

  private void setupList() {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio192048));
      } else {
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(this.playlist);
        }
      }
      final SharedPreferences preferences = this.getPreferences(0);
      if (preferences != null) {
        final int int1 = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(int1);
        }
      }
      // A pending refresh starts track 0 only when the service is stopped, or paused on another
      // playlist, so it never interrupts this playlist.
      if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
        final boolean a = this.playlist.matches(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !a)) {
          this.playTrack(0);
        }
        this.pendingRefresh = false;
      }
    }
  }

  private Playlist.ShuffleMode currentShuffleMode() {
    // Uses the playlist's mode, then the service's, and SEQUENTIAL when neither is available.
    Playlist.ShuffleMode g = null;
    if (g == null) {
      if (this.playlist != null) {
        g = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        g = this.audioService.getShuffleMode();
      } else {
        g = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return g;
  }

  private void savePreferences() {
    if (this.layoutManager != null) {
      // -1 means no fully visible row, so the position is stored as 0.
      int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (n == -1) {
        n = 0;
      }
      final SharedPreferences preferences = this.getPreferences(0);
      if (preferences != null) {
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit != null) {
          edit.putInt("listIndex", n);
          if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playbackState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Updates both the local and the service playlist so either one used next has the same mode. The
   * choice is stored for other audio screens under PLAYLIST_MODE.
   */
  private void setShuffleMode(final Playlist.ShuffleMode e_2, final String s) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = e_2;
    }
    Playlist s2;
    if (this.audioService != null) {
      s2 = this.audioService.getPlaylist();
    } else {
      s2 = null;
    }
    if (s2 != null) {
      s2.shuffleMode = e_2;
    }
    final SharedPreferences sharedPreferences = this.getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      final SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", e_2.name());
        edit.commit();
      }
    }
    if (s != null && s.length() > 0) {
      this.showToast(s);
    }
  }

  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    final SharedPreferences sharedPreferences = this.getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      final SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (s != null && s.length() > 0) {
      this.showToast(s);
    }
  }

  /**
   * Counts as a phone unless the type is PHONE_TYPE_NONE (0). A missing TelephonyManager also
   * counts as a phone.
   */
  private boolean hasPhone() {
    final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * True for a non-null URI other than lastHtml.
   */
  private boolean isNewHtml(final String trackInfoUrl) {
    return trackInfoUrl != null && !trackInfoUrl.equals(this.lastHtml);
  }

  private void refreshPlayerUi() {
    if (this.audioService != null && this.isPlayingThisPlaylist()) {
      if (this.audioService.hasTrack()) {
        // The title is filled only when not already looked up, so broadcast text is not
        // overwritten.
        if (this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }
        final int z = this.audioService.getPosition();
        if (z != -1) {
          this.setCurrentTimeText(TimeFormatter.format(z));
        } else {
          this.setCurrentTimeText("0:00");
        }
        if (this.audioService.isPlaying() && this.currentTimeView != null) {
          this.currentTimeView.removeCallbacks(this.progressUpdater);
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.setCurrentTimeText("0:00");
      }
      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Saves the pending request and sends the user to the system write-settings screen for this
   * package. The result comes back through onActivityResult with code 50.
   */
  private void requestWriteSettings(final int n, final int n2) {
    this.pendingRequestType = n;
    this.pendingRequestIndex = n2;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(final DialogInterface dialogInterface, final int i) {
        switch (i) {
          case -2: {
            Radio192048.this.pendingRequestType = -1;
            Radio192048.this.pendingRequestIndex = -1;
            break;
          }
          case -1: {
            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
            Radio192048.this.startActivityForResult(intent, 50);
            break;
          }
          default: {
            Radio192048.this.pendingRequestType = -1;
            Radio192048.this.pendingRequestIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(final DialogInterface dialogInterface) {
        Radio192048.this.pendingRequestType = -1;
        Radio192048.this.pendingRequestIndex = -1;
      }
    });
  }

  /**
   * The playlist is passed to the manager through a static slot before the save intent is sent.
   */
  private void savePlaylistFile() {
    final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.action.SAVE", null, this, Radio192048_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192048_playlist.json");
    Radio192048_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * Reuses one toast so quick repeated taps replace the text instead of stacking toasts.
   */
  private void showToast(final String s) {
    if (s != null && s.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(s);
        this.toast.show();
      }
    }
  }

  private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
    // The same listener serves the positive and negative buttons; it tells them apart by the
    // button code.
    new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * n == -1 takes the toolbar theme's foreground colour; any other value is used directly. The
   * accent colour falls back to the primary colour when the theme gives none.
   */
  private void applyColors(final int n) {
    if (n == -1) {
      final int e = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (e != 0) {
        this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, e));
      }
    } else {
      this.primaryColor = n;
    }
    this.accentColor = this.primaryColor;
    final int e2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (e2 != 0) {
      this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, e2), this.primaryColor);
    }
    final ImageView imageView = (ImageView) this.findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
    if (imageView2 != null) {
      imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView textView = (TextView) this.findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }
    final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
    if (textView2 != null) {
      textView2.setTextColor(this.primaryColor);
    }
    final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
    if (imageView3 != null) {
      imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updatePlayPauseButtons(final boolean b) {
    // Pause shows only while playing this playlist; in every other case play shows.
    final boolean playThis = b && this.isPlayingThisPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (playThis) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (playThis) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * n is the playlist index; n2 is 1 for ringtone, 2 for notification or 4 for alarm.
   * SetRingtoneService does the work and needs mounted external storage. Live streams can never be
   * used.
   */
  private void setSound(final int n, final int n2) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem b;
        if (this.playlist.isValidIndex(n)) {
          b = this.playlist.getItem(n);
        } else {
          b = null;
        }
        if (b != null) {
          if (b.kind.isStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundLabel(n2)), Toast.LENGTH_LONG).show();
          } else if (!this.hasPhone() && n2 == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", b);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", n2);
            this.startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundLabel(n2)), Toast.LENGTH_LONG).show();
    }
  }

  private String soundLabel(final int n) {
    String s = null;
    switch (n) {
      case 1: {
        s = this.getString(R.string.ringtone);
        break;
      }
      case 2: {
        s = this.getString(R.string.notification_sound);
        break;
      }
      case 4: {
        s = this.getString(R.string.alarm_sound);
        break;
      }
      default: {
        // soundLabel accepts only 1, 2 and 4; any other type throws.
        throw new IllegalArgumentException("Invalid type: " + n);
      }
    }
    return s;
  }

  private void setCurrentTimeText(final String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * The index is stored before lookup, so the service gets the selection even if the adapter has
   * no item. Nothing plays unless the adapter item exists and the service is bound.
   */
  private void playTrack(final int currentTrackIndex) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(currentTrackIndex);
    }
    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem b;
    if (playlistAdapter != null) {
      b = playlistAdapter.getItem(currentTrackIndex);
    } else {
      b = null;
    }
    if (b != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", currentTrackIndex);
      this.startService(intent);
      this.trackTitleView = null;
      if (!this.audioServiceBound) {
        this.bindRequested = true;
        // When not yet bound, binding with the same intent lets onServiceConnected refresh the UI.
        this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        this.refreshPlayerUi();
      }
    }
  }

  private void setTrackTitle(final String text) {
    // Kept so the title survives recreation through StatusText.
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  private void showRefresh() {
    // Shows the spinner in the refresh action. When the menu is not built yet, the request is
    // remembered for onCreateOptionsMenu.
    if (this.refreshItem != null) {
      MenuItemCompat.expandActionView(this.refreshItem);
      this.startProgressWhenReady = false;
    } else {
      this.startProgressWhenReady = true;
    }
  }

  private void hideRefresh() {
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.startProgressWhenReady = false;
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final Radio192048 radio = Radio192048.this;
      // Broadcasts about other playlists are ignored, so this screen's controls reflect only its
      // own playlist.
      if (radio.isPlayingThisPlaylist()) {
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
          final String stringExtra = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
          // valueOf throws on a null or unknown state string.
          switch (AudioService.PlaybackState.valueOf(stringExtra)) {
            case Preparing: {
              if (radio.audioService != null) {
                radio.setTrackTitle(radio.audioService.getNowPlayingText());
              }
              radio.updatePlayPauseButtons(true);
              if (radio.blinkTimer != null && radio.currentTimeView != null) {
                radio.blinkTimer.stop();
                radio.currentTimeView.setVisibility(View.VISIBLE);
              }
              if (radio.seekBar != null) {
                radio.seekBar.setProgress(0);
              }
              radio.setCurrentTimeText("0:00");
              break;
            }
            case Stopped: {
              if (radio.seekBar == null) {
                radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
              }
              if (radio.seekBar != null) {
                radio.seekBar.setProgress(0);
              }
              radio.setCurrentTimeText("0:00");
              radio.updatePlayPauseButtons(false);
              if (radio.blinkTimer != null && radio.currentTimeView != null) {
                radio.blinkTimer.stop();
                radio.currentTimeView.setVisibility(View.VISIBLE);
              }
              // After a stop, any real title is cleared; the "no track" text stays.
              if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                radio.setTrackTitle("");
                break;
              }
              break;
            }
            case Playing: {
              radio.refreshPlayerUi();
              radio.updatePlayPauseButtons(true);
              if (radio.blinkTimer != null && radio.currentTimeView != null) {
                radio.blinkTimer.stop();
                radio.currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            }
            case Paused: {
              radio.updatePlayPauseButtons(false);
              if (radio.blinkTimer != null) {
                radio.blinkTimer.start();
                break;
              }
              break;
            }
            default: {
              break;
            }
          }
          final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
          if (radio.seekBar != null) {
            final int intExtra2 = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            radio.seekBar.setProgress(intExtra2);
            radio.setCurrentTimeText(TimeFormatter.format(intExtra2));
          } else {
            radio.setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0)));
          }
        }
        else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String s2 = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          if (s2 == null || s2.length() == 0) {
            s2 = radio.getString(R.string.no_track);
          }
          else if (radio.audioService != null && radio.audioService.getState() == AudioService.PlaybackState.Stopped && radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
            s2 = "";
          }
          radio.setTrackTitle(s2);
        }
        else {
          if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action) && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
            final String stringExtra2 = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
            if (stringExtra2 != null) {
              radio.setTrackTitle(stringExtra2);
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final Radio192048 radio = Radio192048.this;
      if ("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist is replaced: the service takes the new playlist only if it
        // has none or already holds this one.
        final boolean hasmPlaylist = (radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist)));
        final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffle = radio.currentShuffleMode();
        final Playlist loadedPlaylist = Radio192048_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          radio.playlist = loadedPlaylist;
          radio.playlist.repeatMode = repeat;
          radio.playlist.shuffleMode = shuffle;
          radio.syncWithServicePlaylist(radio.playlist);
          radio.setupList();

          // Saving right after loading refreshes the file's age.
          radio.savePlaylistFile();
          if (hasmPlaylist) {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.playerType = 3;
          }
          radio.refreshPlayerUi();

          if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == AudioService.PlaybackState.Paused) {
            if (radio.blinkTimer != null) {
              radio.blinkTimer.start();
            }
          }
        }
      }
      else if ("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist usable, so it is rebuilt from resources.
        radio.expandPlaylist();
      }
      else if ("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean hasmPlaylist = (radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist)));
        final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffle = radio.currentShuffleMode();
        final Playlist expandedPlaylist = Radio192048_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          radio.playlist = expandedPlaylist;
          radio.playlist.repeatMode = repeat;
          radio.playlist.shuffleMode = shuffle;
          radio.syncWithServicePlaylist(radio.playlist);
          radio.setupList();

          if (hasmPlaylist) {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.playerType = 3;
          }
        }
        radio.hideRefresh();
      }
      else if (!"com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        if ("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.ERROR".equals(action)) {
          final String stringExtra = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
          if (stringExtra != null) {
            // valueOf throws on an unknown status name.
            switch (PlaylistStatus.valueOf(stringExtra)) {
              case ERROR_EXPANDING: {
                radio.hideRefresh();
                break;
              }
              default: {
                break;
              }
            }
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reconciles cache entries with the playlist and player: downloaded files that are missing are
   * unmarked, queued downloads resume, and stale playing or streaming states are reset. Returns
   * true when anything changed so the list redraws. radio must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio192048 radio;

    @Override
    protected final Object doInBackground(final Object[] array) {
      boolean b;
      if (this.radio.playlist != null && this.radio.audioCacheService != null) {
        final boolean verifyFiles = CacheSettings.isCacheEnabled();
        final boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
        if (this.radio.audioService != null) {
          final boolean a2 = this.radio.playlist.matches(this.radio.audioService.getPlaylist());
          AudioItem a3;
          if (a2) {
            a3 = this.radio.audioService.getCurrentItem();
          } else {
            a3 = AudioItem.empty();
          }
          final int a4 = this.radio.playlist.size();
          b = false;
          // The loop checks for cancellation on each item so onStop can end it early.
          for (int n = 0; n < a4 && !this.isCancelled(); n++) {
            final AudioItem b3 = this.radio.playlist.getItem(n);
            if (b3 != null) {
              final String uri = b3.uri;
              final boolean a5 = b3.isSameAs(a3);
              if (this.radio.audioCacheService.hasItem(uri)) {
                final CacheItem item = this.radio.audioCacheService.getItem(uri);
                // A downloaded entry whose file is gone is no longer downloaded
                if (item.downloaded && !(verifyFiles && this.radio.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.radio.audioCacheService.getPath(uri)).exists())) {
                  this.radio.audioCacheService.setDownloaded(uri, false);
                  b = true;
                }
                final CacheItem.CacheState a6 = item.state;
                if (resumeQueued && a6 == CacheItem.CacheState.QUEUED) {
                  if (b3.isDownloadable() && !b3.kind.isStream()) {
                    this.radio.audioCacheService.requestDownload(b3.uri, false, false);
                  }
                } else if ((a6 == CacheItem.CacheState.PLAYING || a6 == CacheItem.CacheState.STREAMING) && (!a2 || !a5)) {
                  this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  b = true;
                }
              }
              if (a2 && a5) {
                if (this.radio.audioService.isPlaying()) {
                  if (this.radio.audioService.isStreaming()) {
                    this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    b = true;
                  } else {
                    this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    b = true;
                  }
                } else if (this.radio.audioService.isPaused()) {
                  this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  b = true;
                }
              }
            }
          }
        } else {
          final int a7 = this.radio.playlist.size();
          b = false;
          for (int i = 0; i < a7 && !this.isCancelled(); i++) {
            final AudioItem b5 = this.radio.playlist.getItem(i);
            if (b5 != null) {
              final String uri = b5.uri;
              if (this.radio.audioCacheService.hasItem(uri) && this.radio.audioCacheService.getItem(uri).downloaded && !(verifyFiles && this.radio.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.radio.audioCacheService.getPath(uri)).exists())) {
                this.radio.audioCacheService.setDownloaded(uri, false);
                b = true;
              }
            }
          }
        }
      }
      else {
        b = false;
      }
      return new Boolean(b);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object o) {
      final Boolean b = (Boolean) o;
      // No redraw after cancel, since the screen may be stopped.
      if (!this.isCancelled() && b && this.radio.recyclerView != null) {
        final RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
