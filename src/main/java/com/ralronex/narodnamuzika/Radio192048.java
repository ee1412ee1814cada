/*
 * Drives a radio screen that lists a playlist of tracks or streams, controls playback through a
 * bound AudioService and shows per-track details in dialogs. onStart binds the audio service and
 * registers receivers for service state, ringtone results and playlist-manager broadcasts, and
 * onStop undoes them, so receiver and binding state only holds between the two. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio192048_PlaylistManager,
 * whose broadcasts replace the field and resync the service. Track details come from background
 * lookups whose results are posted through the handler to dialog ids 2 and 3, and their texts live
 * in fields saved across recreation.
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
import java.util.List;

public class Radio192048 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
  /**
   * True while the track-info dialog (id 2) is meant to be on screen. It is set when that dialog
   * is shown and cleared by its OK button or by cancelling. It is saved in the bundle, so after
   * recreation onPrepareDialog knows it must refill the dialog's views.
   */
  boolean showingTrackInfo;
  /**
   * Content view inflated by onCreateDialog for dialog 2. onPrepareDialog fills its sections and
   * onSaveInstanceState reads its scroll offset, so both skip that work until the dialog has been
   * created once.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog's ScrollView. It is captured on save, restored in
   * onCreate, applied after layout in onPrepareDialog, and reset to 0 whenever fresh info is
   * shown, so new content always opens at the top.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the info dialog. In onPrepareDialog an empty or null value hides that section's
   * heading, rule and text view; only the title falls back to a 'no title' string instead. All six
   * are saved and restored through the instance bundle under their own keys.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched. It is set before dialog 3 is shown, cleared by each result
   * path and by cancelling, and saved as a Parcelable so a recreated activity knows a lookup was
   * pending; onCreate then forces a fresh playlist load with a maximum age of 0.
   */
  AudioItem trackInfoItem;
  /**
   * The running info lookup, kept so cancelling the progress dialog or destroying the activity can
   * cancel it; each result path sets it back to null.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a stream URI by isNewHtml; a match makes the info dialog skip the network lookup
   * and show empty metadata. It is saved and restored through the bundle.
   */
  volatile String lastHtml;

  /**
   * The list this screen shows. Playlist-manager broadcasts replace it wholesale, and
   * onServiceConnected swaps in the service's own object when the two match, so code must re-read
   * the field rather than hold an older reference.
   */
  private Playlist playlist;
  /**
   * Registered in onStart and unregistered and nulled in onStop; null means not registered, which
   * keeps onStart from registering twice.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * True when the resource arrays describe a playlist that Radio192048_PlaylistManager must
   * expand. It selects the asynchronous load path in onCreate, the reload in onRestart and the
   * file save in onStop, and is saved in the bundle.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next onServiceConnected or setupList call starts track 0 and then clears the
   * flag, so the start happens once.
   */
  private boolean pendingRefresh;
  private boolean retainingInstance;

  /**
   * One checker shared by all instances, used by isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private static boolean firstRun;

  /**
   * Service instance taken from the binder. It is null until onServiceConnected and again after
   * onDestroy; control paths check it for null, so taps made before the binding completes do
   * nothing.
   */
  private AudioService audioService;
  /**
   * True between onServiceConnected and onServiceDisconnected or the unbind in onStop.
   */
  private boolean audioServiceBound;

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Prevents a second bindService while one is outstanding; set before binding in onStart and
   * playTrack and cleared only when onStop unbinds.
   */
  private boolean bindRequested;

  private int toolbarColor;
  /**
   * Tint for the player icons and texts, replaced by applyColors; accentColor is derived from it
   * there.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;

  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * Feature switches for the sound context actions; each gates both adding the menu entry and
   * acting on it in onContextItemSelected.
   */
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;

  /**
   * shareEnabled gates the share entry in the track context menu; showShareAction keeps or removes
   * the share item in the options menu.
   */
  private boolean shareEnabled;
  private boolean showShareAction;

  /**
   * Refresh menu item whose action view shows progress; null until the menu is built, and also
   * when the refresh action is removed from it.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it
   * through showRefresh. It is saved in the bundle so the indicator survives recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh action; set when the playlist is expandable and
   * saved in the bundle.
   */
  private boolean needRefreshAction;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * Current phase of the time-view blink, flipped on every blink tick.
   */
  private boolean blinkOn;
  private final Handler handler;
  private int lastRotation;
  private Runnable progressUpdater;
  /**
   * Last text given to the title view, kept even while the view is not cached so it can be saved,
   * restored, and compared with the 'no track' string when playback stops.
   */
  private String statusText;

  /**
   * Index passed to StationInfo to name the station in share text when no track text exists; -1
   * means unset until onCreate fills it.
   */
  int fallbackTitleRes;

  /**
   * A sound request waiting for a permission or settings result: type 1, 2 or 3 for ringtone,
   * notification or alarm, plus the playlist index. Both hold -1 when nothing is pending and are
   * reset to -1 once a request completes or is declined.
   */
  private int pendingRequestType;
  private int pendingRequestIndex;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Ticks the blink runnable while playback of this playlist is paused; onStop stops it and
   * onServiceConnected restarts it when the service is still paused on this playlist.
   */
  private BlinkTimer blinkTimer;

  /**
   * Cache service reference and its connection; the connection opens this screen's cache file as
   * soon as the service is reachable.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private ServiceConnection cacheServiceConnection;
  private CacheListener cacheListener;
  private CacheSyncTask cacheSyncTask;

  /**
   * Default play mode from PodcastPreferences, reread on every onStart.
   */
  private PlayerMode playerMode;

  private ServiceConnection audioServiceConnection;

  /**
   * One Toast reused by showToast, so a new message replaces the old one on screen instead of
   * queueing behind it.
   */
  private Toast toast;

  static {
    parentChecker = new AndromoActivity.ParentChecker();
    firstRun = true;
  }

  /**
   * Sets the starting values and builds the callbacks that need the outer instance: the one-second
   * progress ticker, the audio and cache service connections, and the blink action.
   */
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
    // Refreshes elapsed time once a second while the service reports playing. It reposts itself on
    // whichever view exists, the seek bar first and otherwise the time view, and stops
    // rescheduling on the first tick after playback stops. onStop removes it from both views, and
    // refreshPlayerUi queues it again.
    progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (Radio192048.this.audioService != null) {
          if (Radio192048.this.seekBar != null) {
            final int current = Radio192048.this.audioService.getPosition();
            // A position of -1 means the service has none, so the text shows 0:00 instead of a
            // formatted time.
            if (current != -1) {
              Radio192048.this.seekBar.setProgress(current);
              Radio192048.this.setCurrentTimeText(TimeFormatter.format(current));
            } else {
              Radio192048.this.seekBar.setProgress(current);
              Radio192048.this.setCurrentTimeText("0:00");
            }

            if (Radio192048.this.audioService.isPlaying()) {
              Radio192048.this.seekBar.postDelayed(Radio192048.this.progressUpdater, 1000L);
            }
          } else {
            final int current = Radio192048.this.audioService.getPosition();
            if (current != -1) {
              Radio192048.this.setCurrentTimeText(TimeFormatter.format(current));
            } else {
              Radio192048.this.setCurrentTimeText("0:00");
            }

            if (Radio192048.this.audioService.isPlaying()) {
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
        // The binder carries a reference to the service; this cast requires the bound service to
        // return a ServiceBinder.
        Radio192048.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        Radio192048.this.audioServiceBound = true;
        Radio192048.this.refreshPlayerUi();
        // Playback of this playlist that is still paused restarts the blinking time display that
        // onStop turned off.
        if (Radio192048.this.audioService != null && Radio192048.this.isPlayingThisPlaylist() && Radio192048.this.audioService.getState() == AudioService.PlaybackState.Paused) {
          if (Radio192048.this.blinkTimer != null) {
            Radio192048.this.blinkTimer.start();
          }
        }
        // Reconciles the two playlists. A missing or empty service playlist is given ours; a
        // matching one replaces ours so both sides share one object and the adapter shows the
        // service's current track; a different non-empty one is left alone so another screen's
        // playback is not disturbed.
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
          // A refresh requested before the service connected is carried out now, by starting the
          // first track.
          if (Radio192048.this.pendingRefresh) {
            Radio192048.this.playTrack(0);
            Radio192048.this.pendingRefresh = false;
          }
        }
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        Radio192048.this.audioServiceBound = false;
      }
    };
    cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        Radio192048.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        Radio192048.this.cacheBound = true;
        // Each connection reopens this screen's cache file in the cache service.
        Radio192048.this.audioCacheService.openFile("Radio192048_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
        Radio192048.this.cacheBound = false;
        // The listener is dropped with the connection so no callback refers to a gone service.
        Radio192048.this.cacheListener = null;
      }
    };
    // Each tick flips the time view between visible and invisible, making a paused track's time
    // blink. Code that stops the timer also forces the view visible so it is not left hidden in
    // mid-blink.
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
   * Builds the share sentence for one item. With a title it gives the title, then the non-empty
   * parts of artist, album and year in parentheses separated by commas, then the URI if the item
   * shows it. Example: title "Song", no artist, album "A", year "1999" gives "Song (A, 1999)"
   * inside the listening_to text. Without a title the URI alone is used, and an item with neither
   * gets the resource text with an empty argument.
   */
  private String describeTrack(final AudioItem audioItem) {
    String text;
    if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
      text = audioItem.title;
      final String artist = audioItem.artist;
      final String album = audioItem.album;
      final String year = audioItem.year;
      final boolean hasArtist = artist != null && artist.length() > 0;
      final boolean hasAlbum = album != null && album.length() > 0;
      final boolean hasYear = year != null && year.length() > 0;
      // Parentheses appear only when at least one of artist, album or year is non-empty, so a bare
      // title stays bare.
      if (hasArtist || hasAlbum || hasYear) {
        text = text + " (";
        if (hasArtist) {
          text = text + artist;
          if (hasAlbum) {
            text = text + ", " + album;
          }

          if (hasYear) {
            text = text + ", " + year;
          }
        } else if (hasAlbum) {
          text = text + album;
          if (hasYear) {
            text = text + ", " + year;
          }
        } else if (hasYear) {
          text = text + year;
        }

        text = text + ")";
      }

      // text is never empty here because a title is required above, so the space is always added.
      if (audioItem.showsUri()) {
        if (text.length() > 0) {
          text = text + " ";
        }

        text = text + audioItem.uri;
      }
    } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
      text = audioItem.uri;
    } else {
      text = "";
    }

    return this.getString(R.string.listening_to, text);
  }

  /**
   * Applies a sound once external-storage write permission is held. The type and index are stored
   * first so the permission callback can finish the job. Without permission it either explains
   * through a confirm dialog or asks at once, passing the type as the request code so
   * onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and alarm.
   */
  private void setSoundWithPermission(final int type, final int position) {
    this.pendingRequestType = type;
    this.pendingRequestIndex = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialogInterface, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE: {
                Radio192048.this.pendingRequestType = -1;
                Radio192048.this.pendingRequestIndex = -1;
                break;
              }
              case DialogInterface.BUTTON_POSITIVE: {
                // The stored type serves as the request code, and the stored index stays set for
                // onRequestPermissionsResult to use.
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
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
    else {
      // Maps the menu type to the RingtoneManager constant; any other type sets nothing but still
      // clears the pending request.
      switch (type) {
        case 1: {
          this.setSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          this.setSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          this.setSound(position, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      this.pendingRequestType = -1;
      this.pendingRequestIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist file. maxAgeMillisecs is the maximum age
   * in ms; 0 forces a fresh load. Results arrive in PlaylistManagerReceiver.
   */
  private void loadPlaylist(final long maxAgeMillisecs) {
    final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.action.LOAD", null, this, Radio192048_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192048_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    // The manager is started, not bound; its answer arrives only as a broadcast, which this screen
    // receives while the receiver registered in onStart is in place.
    this.startService(intent);
  }

  /**
   * Shows a stream's info once its metadata lookup returns. It clears the pending task and item
   * first, then on the UI thread closes the progress dialog and fills the fields dialog 2 reads. A
   * null result, or the one TrackResult.empty() returns, shows just the item title; otherwise a
   * non-empty song title is added under it after a blank line, and status, listeners, peak,
   * maximum and bitrate become the Shoutcast text, one per line.
   */
  private void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Radio192048.this.removeDialog(3);
          if (trackResult == null || trackResult == TrackResult.empty()) {
            Radio192048.this.trackInfoTitle = audioItem.title;
            Radio192048.this.trackInfoShoutcast = "";
          } else {
            final String lineSeparator = System.getProperty("line.separator");
            if (trackResult.getSongTitle().length() > 0) {
              Radio192048.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
            } else {
              Radio192048.this.trackInfoTitle = audioItem.title;
            }

            // A non-zero status reads as online and zero as offline; the current-listener line
            // carries both current and unique counts.
            Radio192048.this.trackInfoShoutcast = Radio192048.this.getString((trackResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio192048.this.getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator + Radio192048.this.getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator + Radio192048.this.getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator + Radio192048.this.getString(R.string.metadata_bitrate, trackResult.bitrate);
          }

          // Streams have no tag fields here, so artist, album and year are blanked and their
          // sections hide in onPrepareDialog.
          Radio192048.this.trackInfoArtist = "";
          Radio192048.this.trackInfoAlbum = "";
          Radio192048.this.trackInfoYear = "";
          Radio192048.this.trackInfoDescription = audioItem.description;
          Radio192048.this.trackInfoScrollY = 0;
          Radio192048.this.showingTrackInfo = true;
          Radio192048.this.showDialog(2);
          Radio192048.this.isNewHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service without losing the playing
   * position. When the service holds a different object that matches the new list, the new list
   * takes the service's current index, or, if that index is -1 or no longer points at the playing
   * item, the playing item's position found by item and then by URI. Example: the playing item sat
   * at index 4 and is found at index 2 in the new list, so index 2 becomes current. A non-matching
   * service playlist leaves the service untouched.
   */
  private void syncWithServicePlaylist(final Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Keep the service's current track selected in the new playlist
        if (!servicePlaylist.isSameObject(this.playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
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
          // An index of -1 or out of range leaves the new list's own current index in place.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list inherits the service's playback state whenever the service already had a
        // playlist.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
          this.setSoundWithPermission(this.pendingRequestType, this.pendingRequestIndex);
        }
      } else {
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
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
          // Pressing play replaces the service playlist with this one, even when another screen's
          // list was loaded there.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int trackIndex;
          if (this.playlist != null) {
            trackIndex = this.playlist.getCurrentIndex();
          } else {
            trackIndex = 0;
          }
          intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
          this.startService(intent);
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
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL counts as on, so a tap from any other mode turns shuffle
        // off.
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
    if (contextMenuItemId != -1) {
      switch (menuItem.getGroupId()) {
        case 1: {
          // Without system write-settings access the request first goes through the settings
          // screen, and onActivityResult resumes it on return.
          if (this.ringtoneEnabled) {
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
              final AudioItem item = this.playlist.getItem(contextMenuItemId);
              if (item != null) {
                String shareText = this.describeTrack(item);
                // With no describable text the share falls back to the station name.
                if (shareText.length() == 0) {
                  shareText = this.getString(R.string.listening_to, StationInfo.getName(this, this.fallbackTitleRes));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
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
            final AudioItem item = this.playlist.getItem(contextMenuItemId);
            if (item != null) {
              item.kind.isStream();
              this.trackInfoItem = item;
              // Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup for
              // trackInfoItem.
              this.showDialog(3);
            }
          }
          return true;
        }
        case 11: {
          if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(contextMenuItemId);
            if (item != null) {
              // Only downloadable items that are not streams are queued. The bound cache service
              // is called directly, otherwise an intent starts it. This group asks for playback
              // after the download, with AUTOPLAY true on the intent path; group 12 below is the
              // same with autoplay off.
              if (item.isDownloadable() && !item.kind.isStream()) {
                if (this.audioCacheService != null) {
                  this.audioCacheService.requestDownload(item.uri, false, true);
                } else {
                  final Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                  intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                  this.startService(intent);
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
            final AudioItem item = this.playlist.getItem(contextMenuItemId);
            if (item != null && item.isDownloadable() && !item.kind.isStream()) {
              if (this.audioCacheService != null) {
                this.audioCacheService.requestDownload(item.uri, false, false);
              } else {
                final Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                this.startService(intent);
              }
            }
          }
          return true;
        }
        case 13: {
          // Cancelling needs the bound cache service; without it the request is ignored.
          if (this.playlist != null && this.audioCacheService != null) {
            final AudioItem item = this.playlist.getItem(contextMenuItemId);
            if (item != null) {
              this.audioCacheService.cancelDownload(item.uri);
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
          boolean isCurrentTrack = false;
          // Pause acts only when the item is the current one of a playlist matching the service's,
          // so choosing it on any other row is ignored.
          if (this.audioService != null && this.playlist != null) {
            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(contextMenuItemId)) {
              isCurrentTrack = true;
            } else {
              isCurrentTrack = false;
            }
          }
          if (isCurrentTrack) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return true;
          }
          return true;
        }
        case 17: {
          boolean isCurrentTrack = false;
          // Stop follows the same rule as pause: it applies only to the current item of the
          // playlist the service holds.
          if (this.audioService != null && this.playlist != null) {
            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(contextMenuItemId)) {
              isCurrentTrack = true;
            } else {
              isCurrentTrack = false;
            }
          }
          if (isCurrentTrack) {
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
            boolean changed;
            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(contextMenuItemId)) {
              this.audioService.playerType = 3;
              this.audioService.setAutoPlay(false);
              this.audioService.resetPlayback();
              if (this.audioCacheService != null) {
                this.audioCacheService.setProgress(this.playlist.getUri(contextMenuItemId), 0);
              }
              changed = true;
            } else if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUri(contextMenuItemId), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          return true;
        }
        case 19: {
          if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(contextMenuItemId);
            if (item != null) {
              if (this.audioCacheService != null) {
                // Deletes through the bound cache service when available, otherwise starts the
                // service with a DELETE intent for the item's URI.
                this.audioCacheService.deleteCachedFile(item.uri);
              } else {
                final Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                this.startService(intent);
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
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setToolbarTitle(R.string.Radio192048_activity_title);
    final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps whatever id the inflated layout itself declares.
      viewStub.setInflatedId(View.NO_ID);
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
    // Resolved only once, so a value already set is kept.
    if (this.fallbackTitleRes == -1) {
      this.fallbackTitleRes = StationInfo.getIndex(this);
    }
    boolean trackInfoPending = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    this.pendingRefresh = false;
    if (!Radio192048_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192048_track_types, R.array.Radio192048_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        long maxAge;
        // maxAge 0 forces a fresh load so a pending or showing info dialog has current items;
        // otherwise a saved file up to DAY_IN_MILLIS (86,400,000 ms) old is accepted.
        if (this.showingTrackInfo || trackInfoPending) {
          maxAge = 0L;
        } else {
          maxAge = DateUtils.DAY_IN_MILLIS;
        }
        this.loadPlaylist(maxAge);
      } else {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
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
      // Only a fresh start recomputes these; after recreation the restored values stand.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192048_track_types, R.array.Radio192048_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Radio192048_PlaylistManager.isExpanding(this)) {
        this.showRefresh();
      }
    }
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    // "window" is the window service name; the rotation seen at creation is stored in
    // lastRotation.
    final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.lastRotation = defaultDisplay.getRotation();
    }
    // -1 asks applyColors to take the toolbar theme's foreground colour.
    this.applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    switch (id) {
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
      case 2: {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialogInterface, final int which) {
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
        // Cancelling the wait cancels the task and forgets the item before closing the dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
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
    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        this.showRefresh();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    // Cancels any running lookup and drops the service reference; unbinding itself happens in
    // onStop.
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
    boolean handled = true;
    switch (menuItem.getItemId()) {
      default: {
        handled = false;
        break;
      }
      case R.id.repeat_mode_all: {
        handled = false;
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        handled = false;
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        handled = false;
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        break;
      }
      // Shuffle actions leave handled false, so super also sees the item.
      case R.id.shuffle_mode_off: {
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.share: {
        String shareText = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
          final String nowPlayingText = this.audioService.getNowPlayingText();
          if (nowPlayingText != null) {
            if (nowPlayingText.length() > 0) {
              if (!nowPlayingText.equals(this.getString(R.string.no_track))) {
                shareText = this.getString(R.string.listening_to, nowPlayingText);
              }
            }
          }
          final AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.showsUri()) {
              if (shareText.length() > 0) {
                shareText = shareText + " ";
              }
              shareText = shareText + currentItem.uri;
            }
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          shareText = this.describeTrack(this.playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = this.getString(R.string.listening_to, StationInfo.getName(this, this.fallbackTitleRes));
        }
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(intent);
        break;
      }
      case R.id.stop: {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      }
      case R.id.refresh: {
        // Saves the scroll position and playback state before asking the manager to rebuild the
        // playlist.
        this.savePreferences();
        this.expandPlaylist();
        analyticsEvent();
        this.getActivityTitleForAnalytics();
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(menuItem);
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here keeps the list position for setupList even if the process ends while the screen
    // is hidden.
    this.savePreferences();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            titleText.setText(this.trackInfoTitle);
          } else {
            titleText.setText(this.getString(R.string.track_has_no_title));
          }
        }
        final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
        final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
        final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
        final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
        final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the newly set text has been laid out.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Radio192048.this.trackInfoScrollY);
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
      // Local copy captured by the listeners, so they keep the item even after the field is
      // cleared.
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
                  case StreamInfoTask.ERROR_HTTP:
                  case StreamInfoTask.ERROR_NO_STATUS:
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
            // The task is stored so cancelling the progress dialog can stop it.
            final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
            this.trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { trackInfoItem.uri });
          } else {
            this.showTrackInfo(trackInfoItem, TrackResult.empty());
          }
        } else {
          this.trackInfoItem = trackInfoItem;
          // Shared by the asset and remote readers. Both success and failure clear the pending
          // task and item before posting UI work, so state saved afterwards no longer records a
          // lookup in progress.
          final TrackInfoListener trackInfoListener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(final TrackInfo trackInfo) {
              Radio192048.this.trackInfoTask = null;
              Radio192048.this.trackInfoItem = null;
              // No tags (null) keep the playlist's title and description.
              Radio192048.this.trackInfoTitle = trackInfoItem.title;
              Radio192048.this.trackInfoAlbum = "";
              Radio192048.this.trackInfoArtist = "";
              Radio192048.this.trackInfoYear = "";
              Radio192048.this.trackInfoShoutcast = "";
              Radio192048.this.trackInfoDescription = trackInfoItem.description;
              if (trackInfo != null) {
                if (trackInfo.title != null && trackInfo.title.length() > 0) {
                  Radio192048.this.trackInfoTitle = trackInfo.title;
                }
                if (trackInfo.artist != null) {
                  Radio192048.this.trackInfoArtist = trackInfo.artist;
                }
                if (trackInfo.album != null) {
                  Radio192048.this.trackInfoAlbum = trackInfo.album;
                }
                if (trackInfo.year != null) {
                  Radio192048.this.trackInfoYear = trackInfo.year;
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

            public void requestFailed(final String message, final String detail) {
              Radio192048.this.trackInfoTask = null;
              Radio192048.this.trackInfoItem = null;
              // The message prefers "error: message (detail)", then "error: message", then a generic
              // failure text.
              if (detail != null) {
                final String text = Radio192048.this.getString(R.string.error) + ": " + message + " (" + detail + ")";
                if (Radio192048.this.handler != null) {
                  Radio192048.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Radio192048.this.removeDialog(3);
                      Toast.makeText(Radio192048.this, text, Toast.LENGTH_SHORT).show();
                    }
                  });
                }
              } else if (message != null) {
                final String text = Radio192048.this.getString(R.string.error) + ": " + message;
                if (Radio192048.this.handler != null) {
                  Radio192048.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Radio192048.this.removeDialog(3);
                      Toast.makeText(Radio192048.this, text, Toast.LENGTH_SHORT).show();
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
          // Local assets are read through an AssetFileDescriptor, with the playlist folder
          // prefixed when set. Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an
          // empty folder opens "a.mp3".
          if (trackInfoItem.isLocalAsset()) {
            final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
            this.trackInfoTask = assetInfoTask;
            try {
              final String uri = trackInfoItem.uri;
              final String folder = (this.playlist != null) ? this.playlist.folder : null;
              String assetPath;
              if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + uri;
              } else {
                assetPath = uri;
              }
              assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
            }
            catch (IOException ex) {
              // An asset that cannot be opened ends the wait with an error toast instead of
              // leaving the progress dialog up.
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
        // Without an item there is nothing to look up, so the wait closes with a 'no track' toast.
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
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setSound(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setSound(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setSound(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    this.pendingRequestType = -1;
    this.pendingRequestIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.resume();
      final PlaylistStatus status = Radio192048_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Recorded before the superclass keeps its instance; onPause clears it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
    if (!this.audioServiceBound && !this.bindRequested) {
      this.bindRequested = true;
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
      final IntentFilter ringtoneFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      final IntentFilter playlistFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
      }
    }
    this.refreshPlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is written back to its file unless the manager is already saving or
    // expanding.
    if (this.playlistExpandable && !Radio192048_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylistFile();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Clearing bindRequested with the binding lets the next onStart bind again.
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
    // Dropping the cached title view makes the next refreshPlayerUi set the now-playing title
    // again; the seek bar is looked up anew when needed.
    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefresh();
  }

  @Override
  protected void onToolbarSwatchReady(final int toolbarColor, final int titleAndIconColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    this.applyColors(titleAndIconColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public final void onTrackSelected(final int position) {
    if (position >= 0) {
      this.playTrack(position);
      analyticsEvent();
      this.getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      final AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneEnabled && this.hasPhone()) {
        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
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
   * Evaluates to "radio_event".
   */
  private static String analyticsEvent() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * True when the service's playlist matches this one, whatever its playback state; the audio
   * receiver uses it to ignore broadcasts about other screens' playback.
   */
  private boolean isPlayingThisPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
  }

  /**
   * Before Android 6.0 (API 23) writing system settings needed no runtime grant, so it is assumed.
   */
  private boolean canWriteSettings() {
    boolean canWrite;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays. A template playlist with
   * path, source, current shuffle mode and OFF repeat is handed over through a static setter
   * before the intent starts, and the intent carries the array ids, the file name and a request to
   * save afterwards. Progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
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

  /**
   * Attaches the playlist to the list, creating the adapter once and swapping its data later, then
   * scrolls back to the saved first visible row, 0 by default. A pending refresh starts track 0
   * only when the service is stopped, or paused on another playlist, so audio that is playing is
   * not interrupted.
   */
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
      final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        final int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
        final boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
          this.playTrack(0);
        }
        this.pendingRefresh = false;
      }
    }
  }

  private Playlist.ShuffleMode currentShuffleMode() {
    // Uses the playlist's mode, then the service's, and SEQUENTIAL when neither is available.
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, for setupList, plus the
   * playlist's playback state name and current index. commit writes synchronously before
   * returning.
   */
  private void savePreferences() {
    if (this.layoutManager != null) {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * Applies the mode to this playlist and to the service's, which may be a different object, then
   * persists it under PLAYLIST_MODE. Only a non-empty message toasts, so menu callers pass null to
   * change the mode silently.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    final SharedPreferences sharedPreferences = this.getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * Sets the mode on the service and on this playlist and persists it under REPEAT_MODE; a null or
   * empty message means no toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    final SharedPreferences sharedPreferences = this.getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE reports
   * none.
   */
  private boolean hasPhone() {
    final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * True for a non-null URI that differs from lastHtml; null never counts as new.
   */
  private boolean isNewHtml(final String trackInfoUrl) {
    return trackInfoUrl != null && !trackInfoUrl.equals(this.lastHtml);
  }

  /**
   * Syncs the player bar with the service, but only when the service holds this playlist. It sets
   * the title when no title view is cached, shows the elapsed time or 0:00 without a position or
   * track, queues the one-second ticker while playing, and switches play and pause.
   */
  private void refreshPlayerUi() {
    if (this.audioService != null && this.isPlayingThisPlaylist()) {
      if (this.audioService.hasTrack()) {
        if (this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }
        final int position = this.audioService.getPosition();
        if (position != -1) {
          this.setCurrentTimeText(TimeFormatter.format(position));
        } else {
          this.setCurrentTimeText("0:00");
        }
        if (this.audioService.isPlaying() && this.currentTimeView != null) {
          // Removing before posting keeps a single ticker queued when this runs repeatedly.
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
   * Stores the request, then on confirmation opens the system write-settings screen for this
   * package with request code 50, which onActivityResult checks on return.
   */
  private void requestWriteSettings(final int type, final int position) {
    this.pendingRequestType = type;
    this.pendingRequestIndex = position;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(final DialogInterface dialogInterface, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE: {
            Radio192048.this.pendingRequestType = -1;
            Radio192048.this.pendingRequestIndex = -1;
            break;
          }
          case DialogInterface.BUTTON_POSITIVE: {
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

  private void savePlaylistFile() {
    final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.action.SAVE", null, this, Radio192048_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192048_playlist.json");
    // The manager reads the playlist from its static holder, so the holder must be set before the
    // save intent starts.
    Radio192048_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
    // Both buttons share one listener, which tells them apart by its which argument; dismissing
    // without a button goes to the cancel listener.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * color == -1 takes the toolbar theme's foreground colour; any other value is used directly. The
   * accent colour falls back to the primary colour when the theme gives none.
   */
  private void applyColors(final int color) {
    if (color == -1) {
      final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      this.primaryColor = color;
    }
    this.accentColor = this.primaryColor;
    final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
    }
    // Tints the play, pause and stop icons with SRC_IN so only their shapes take the colour, and
    // colours the title and time texts.
    final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView titleText = (TextView) this.findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(this.primaryColor);
    }
    final TextView timeText = (TextView) this.findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(this.primaryColor);
    }
    final ImageView stopIcon = (ImageView) this.findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updatePlayPauseButtons(final boolean isPlaying) {
    // Exactly one of play and pause is visible: pause only while playing and the service holds
    // this playlist.
    final boolean playThis = isPlaying && this.isPlayingThisPlaylist();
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
   * position is the playlist index; type is 1 for ringtone, 2 for notification or 4 for alarm.
   * SetRingtoneService does the work and needs mounted external storage. Live streams can never be
   * used.
   */
  private void setSound(final int position, final int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.kind.isStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundLabel(type)), Toast.LENGTH_LONG).show();
          } else if (!this.hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String soundLabel(final int type) {
    String label = null;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        label = this.getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        label = this.getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        label = this.getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return label;
  }

  private void setCurrentTimeText(final String text) {
    // The view is looked up lazily because the control bar comes from a ViewStub.
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Selects the index, then starts the service on it if the adapter has an item there. When not
   * bound yet, the same play intent is used to bind; otherwise the UI refreshes at once. Clearing
   * trackTitleView lets refreshPlayerUi rewrite the title for the new track.
   */
  private void playTrack(final int currentTrackIndex) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(currentTrackIndex);
    }
    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem item;
    if (playlistAdapter != null) {
      item = playlistAdapter.getItem(currentTrackIndex);
    } else {
      item = null;
    }
    if (item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", currentTrackIndex);
      this.startService(intent);
      this.trackTitleView = null;
      if (!this.audioServiceBound) {
        this.bindRequested = true;
        this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        this.refreshPlayerUi();
      }
    }
  }

  private void setTrackTitle(final String text) {
    // The text is kept in statusText even when the view is missing, so it is saved and can be
    // shown later.
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  private void showRefresh() {
    // Without a menu item yet, the request is remembered for onCreateOptionsMenu.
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

  /**
   * Updates the player bar from service broadcasts, ignoring every broadcast unless the service
   * holds this playlist. State changes reset time and buttons and control blinking, which runs
   * only while Paused, then redraw the list. Position changes move the bar and time, text changes
   * update the title, and errors put the error text in the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final Radio192048 radio = Radio192048.this;
      if (radio.isPlayingThisPlaylist()) {
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
          final String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
          // The STATE extra must name a PlaybackState constant; valueOf throws for a missing or
          // unknown name.
          switch (AudioService.PlaybackState.valueOf(stateName)) {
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
              // After a stop the title is blanked unless it already shows the 'no track' text.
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
            final int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            radio.seekBar.setProgress(position);
            radio.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            radio.setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0)));
          }
        }
        else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          // An empty text becomes 'no track'. While stopped, a new text is blanked unless the
          // title already shows 'no track'.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = radio.getString(R.string.no_track);
          }
          else if (radio.audioService != null && radio.audioService.getState() == AudioService.PlaybackState.Stopped && radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
            nowPlayingText = "";
          }
          radio.setTrackTitle(nowPlayingText);
        }
        else {
          // This condition holds only for the ERROR action; a track change needs no work here.
          if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action) && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
            final String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
              radio.setTrackTitle(errorMessage);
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

  /**
   * Handles the manager's replies. A loaded or expanded playlist replaces the field, takes OFF
   * repeat and the current shuffle mode, is synced with the service and shown; NOT_LOADED falls
   * back to expansion, SAVED is ignored, and an expansion error only stops the progress indicator.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final Radio192048 radio = Radio192048.this;
      if ("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced, so the match is tested against the previous
        // playlist: the service is repointed only if it had no playlist or was playing ours.
        final boolean updateService = (radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist)));
        final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffle = radio.currentShuffleMode();
        final Playlist loadedPlaylist = Radio192048_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          radio.playlist = loadedPlaylist;
          radio.playlist.repeatMode = repeat;
          radio.playlist.shuffleMode = shuffle;
          radio.syncWithServicePlaylist(radio.playlist);
          radio.setupList();

          // A loaded playlist is saved straight back to its file.
          radio.savePlaylistFile();
          if (updateService) {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.playerType = 3;
          }
          // Paused playback of the new list resumes blinking, as in onServiceConnected.
          radio.refreshPlayerUi();

          if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == AudioService.PlaybackState.Paused) {
            if (radio.blinkTimer != null) {
              radio.blinkTimer.start();
            }
          }
        }
      }
      else if ("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        radio.expandPlaylist();
      }
      else if ("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean updateService = (radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist)));
        final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffle = radio.currentShuffleMode();
        final Playlist expandedPlaylist = Radio192048_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          radio.playlist = expandedPlaylist;
          radio.playlist.repeatMode = repeat;
          radio.playlist.shuffleMode = shuffle;
          radio.syncWithServicePlaylist(radio.playlist);
          radio.setupList();

          if (updateService) {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.playerType = 3;
          }
        }
        // Progress stops even when the manager returned no playlist.
        radio.hideRefresh();
      }
      else if (!"com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        if ("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.ERROR".equals(action)) {
          final String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
          if (status != null) {
            // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
            switch (PlaylistStatus.valueOf(status)) {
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
   * Background pass that brings the cache service's records in line with the playlist. For each
   * item it clears the downloaded flag unless file checking is on and the file exists, requeues
   * QUEUED downloads when auto-download is on, and marks only the service's current item
   * STREAMING, PLAYING or PAUSED, stopping PLAYING or STREAMING states elsewhere. It returns
   * whether anything changed so onPostExecute can redraw the list.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio192048 radio;

    @Override
    protected final Object doInBackground(final Object[] params) {
      boolean changed;
      if (this.radio.playlist != null && this.radio.audioCacheService != null) {
        final boolean verifyFiles = CacheSettings.isCacheEnabled();
        final boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
        if (this.radio.audioService != null) {
          final boolean isSamePlaylist = this.radio.playlist.matches(this.radio.audioService.getPlaylist());
          AudioItem currentItem;
          if (isSamePlaylist) {
            currentItem = this.radio.audioService.getCurrentItem();
          } else {
            // With another playlist in the service, AudioItem.empty() is used so no row matches as
            // current.
            currentItem = AudioItem.empty();
          }
          final int count = this.radio.playlist.size();
          changed = false;
          // The loop checks cancellation on each item, so a cancelled pass stops part way.
          for (int i = 0; i < count && !this.isCancelled(); i++) {
            final AudioItem item = this.radio.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              final boolean isSameAs = item.isSameAs(currentItem);
              if (this.radio.audioCacheService.hasItem(uri)) {
                final CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
                // A downloaded entry whose file is gone is no longer downloaded
                if (cacheItem.downloaded && !(verifyFiles && this.radio.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.radio.audioCacheService.getPath(uri)).exists())) {
                  this.radio.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
                final CacheItem.CacheState cacheState = cacheItem.state;
                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.kind.isStream()) {
                    this.radio.audioCacheService.requestDownload(item.uri, false, false);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameAs)) {
                  this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (isSamePlaylist && isSameAs) {
                if (this.radio.audioService.isPlaying()) {
                  if (this.radio.audioService.isStreaming()) {
                    this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (this.radio.audioService.isPaused()) {
                  this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the downloaded flags are checked.
          final int count = this.radio.playlist.size();
          changed = false;
          for (int i = 0; i < count && !this.isCancelled(); i++) {
            final AudioItem item = this.radio.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              if (this.radio.audioCacheService.hasItem(uri) && this.radio.audioCacheService.getItem(uri).downloaded && !(verifyFiles && this.radio.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.radio.audioCacheService.getPath(uri)).exists())) {
                this.radio.audioCacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else {
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
      final Boolean changed = (Boolean) result;
      // Redraws only for a pass that was not cancelled, changed something, and still has a list to
      // redraw.
      if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
        final RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
