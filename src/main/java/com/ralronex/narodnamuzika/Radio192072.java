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
 * Implements the button click listener and the adapter's track-click and context-menu callbacks,
 * so the PlaylistAdapter hands row events straight back to this activity.
 */
public class Radio192072 extends AndromoActivity
    implements
      View.OnClickListener,
      PlaylistAdapter.TrackClickListener,
      PlaylistAdapter.TrackContextMenuListener {
  /**
   * Gives the base activity the parent class names from a string array resource; isParentReachable
   * works together with the shared checker below.
   */
  @Override
  public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
  /**
   * Static, so every instance of this screen shares one checker.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * -1 means not yet resolved; onCreate fills it from StationInfo.getIndex, and the share actions
   * use it to get the station name when there is no track text.
   */
  int appTheme = -1;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored across
   * recreation.
   */
  private boolean needRefresh;
  /**
   * True when the playlist comes through the manager service rather than straight from resources;
   * onRestart and onStop reload or save the list only in that case.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first track is played once both the playlist and the service are ready;
   * refreshList and onServiceConnected each consume it and clear it.
   */
  private boolean autoPlayPending;
  private static boolean firstRun = true;

  /**
   * Managed dialog IDs, used by showDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACKINFO = 2;
  private static final int DIALOG_GETTING_TRACKINFO = 3;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * The refresh menu item, or null before the menu exists or when the menu has no refresh item;
   * startRefresh and stopRefresh expand and collapse its action view.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a refresh that was started before the menu existed, so onCreateOptionsMenu can show
   * the progress later; it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Set while the instance is being retained across a configuration change and cleared again in
   * onPause.
   */
  private boolean retainingInstance;

  /**
   * True while the track info result dialog is open; onCreate uses it to reload the playlist at
   * once, and the OK button and cancel both clear it.
   */
  boolean showingTrackInfo;
  /**
   * Content view of the result dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
   * can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the description's ScrollView, saved with the state and reapplied after the
   * dialog is laid out.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; while it is non-null it is saved as "GettingTrackInfo", and
   * onCreate then treats track info as restored.
   */
  AudioItem trackInfoItem;
  /**
   * The running info task, so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Volatile because StreamInfoTask's onError callback writes it; isNewBadHtml compares a stream
   * URI with it, and on a match the stream fetch is skipped and an empty result is shown.
   */
  volatile String lastBadHtml;

  /**
   * Colour reported by onToolbarSwatchReady and used as the music controls' background.
   */
  private int swatchColor;

  // request codes:

  /** Request code to set ringtone. */
  private static final int REQUEST_CODE_SET_RINGTONE = 1;
  /** Request code to set notification sound. */
  private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
  /** Request code to set alarm sound. */
  private static final int REQUEST_CODE_SET_ALARM = 3;
  /** Request code to change system settings. */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * These two hold a sound-setting request across the permission dialogs and the system settings
   * screen; -1 in either one means no request is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  /**
   * Replaced in onStart with the stored default play mode.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;
  private Toast toast = null;

  private CacheListener cacheHolder;

  /**
   * Default ARGB colours for the control icons and text; applyThemeColor overwrites both from
   * onCreate and again when the toolbar swatch arrives.
   */
  private int textColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * The last text passed to setTrackTitle, stored even when the view is missing; it is compared
   * with the no_track string when deciding whether to blank the title, and it is saved across
   * recreation.
   */
  private String statusText;

  /**
   * serviceBound is set on connection, while bindRequested blocks a second bindService while one
   * is already pending; onStop resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /** Whether the context menu should show the ringtone option. */
  private boolean ringtoneEnabled = false;
  /** Whether the context menu should show the notification option. */
  private boolean notificationEnabled = false;
  /** Whether the context menu should show the alarm option. */
  private boolean alarmEnabled = false;
  /** Whether the context menu should show the share option. */
  private boolean shareEnabled = true;
  /** Whether the options menu should show the share option as an action instead of under overflow. */
  private boolean showShare = true;

  /**
   * Toggled on each blink tick so that the next tick shows the opposite visibility.
   */
  private boolean blinkOn = false;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private ImageButton stopButton;

  /** The currently bound AudioService. */
  private AudioService audioService;
  /** The currently bound AudioCacheService. */
  private AudioCacheService audioCacheService;
  /**
   * Set on cache service connection and cleared on disconnection.
   */
  private boolean cacheBound;

  /**
   * Created on the thread that builds the activity, the main thread, so posted runnables run where
   * views can be touched.
   */
  private final Handler handler = new Handler();

  /** A blink timer for the current time while paused. */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // The time view is looked up lazily by showTime, so a tick may come before it exists.
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /** Receives the results of SetRingtoneService. */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // No feedback is shown for these results.
      if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /** Receive status changes from AudioService, predominantly to update UI controls. */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Handles state, position, now-playing text and error broadcasts from the player service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      // get the action:
      String action = intent.getAction();

      // Acts only when the service's playlist matches this screen's playlist, so broadcasts about
      // another playlist leave these controls untouched.
      if (isPlayingThisPlaylist()) {
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

          // Enum.valueOf throws when the state extra is missing or is not a PlaybackState constant
          // name.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          switch (playbackState) {
            case Playing:
              // The no-argument form refreshes the time and restarts the one-second updater; the
              // boolean form then forces the pause-visible layout.
              updateControls();
              updateControls(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updateControls(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            // A track about to start resets the seek bar and time to zero and shows the service's
            // now-playing text.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updateControls(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              showTime("0:00");
              break;
            case Stopped:
              // onStop sets seekBar to null, so it is looked up again here before being reset.
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              showTime("0:00");
              updateControls(false);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // clear the status message unless it is the "no track" text:
              if (statusText == null || statusText.equals(getString(R.string.no_track))) {
              } else {
                setTrackTitle("");
              }
              break;
          }

          // Every state change rebinds all rows so they show the new playback state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }

        } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
          // get current seek bar position:
          if (seekBar != null) {
            int current = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            seekBar.setProgress(current);
            showTime(TimeFormatter.format(current));
          } else {
            int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            showTime(TimeFormatter.format(position));
          }

        } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          // Missing or empty text becomes no_track; otherwise, with the service stopped and any
          // other status showing, the title is blanked, so a stopped service with "Song A" showing
          // gets "" instead of the new text.
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else if (audioService != null) {
            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }
          setTrackTitle(text);

        } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
          // This is for errors like a file that could not be found.
          String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
          // A null message leaves the current title in place.
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Reconciles each playlist item's cache entry with the files on disk and the live player state
   * in the background, then redraws the list when anything changed; audioActivity must be set
   * before execute.
   */
  final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
    Radio192072 audioActivity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Void... args) {
      // go through each audio item in the playlist and bring its cache status
      // in line with the player and the files on disk.

      boolean changed = false;
      // These activity fields are read from the background thread.
      AudioCacheService cacheService = audioActivity.audioCacheService;
      Playlist playlist = audioActivity.playlist;

      // Without a playlist or a cache service the result is false, so onPostExecute redraws
      // nothing.
      if (playlist == null || cacheService == null) {
        return new Boolean(changed);
      }

      // deleteEnabled holds the cache-enabled setting, and resumeEnabled holds the auto-download
      // setting.
      boolean deleteEnabled = CacheSettings.isCacheEnabled();
      boolean resumeEnabled = CacheSettings.isAutoDownloadEnabled();

      AudioService audioService = audioActivity.audioService;

      if (audioService != null) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        // When the service plays another playlist, a placeholder item stands in for the player's
        // current item.
        AudioItem playerItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

        int maxCount = playlist.size();
        for (int i = 0; i < maxCount && !isCancelled(); i++) {
          AudioItem item = playlist.getItem(i);
          if (item == null) {
            continue;
          }

          String uri = item.uri;
          boolean isPlayerItem = item.isSameAs(playerItem);
          if (cacheService.hasItem(uri)) {
            boolean deleteFile = false;
            CacheItem cacheItem = cacheService.getItem(uri);
            // A downloaded entry keeps its flag only when caching is enabled and its file exists;
            // so with caching off the flag is cleared even if the file is still on disk.
            if (cacheItem.downloaded) {
              if (deleteEnabled) {
                if (audioActivity.isCachedFile(uri)) {
                  deleteFile = true;
                }
              }
              if (!deleteFile) {
                cacheService.setDownloaded(uri, false);
                changed = true;
              }
            }

            CacheItem.CacheState status = cacheItem.state;
            // Queued downloads resume only with auto-download on, and only for downloadable items
            // that are not live streams.
            if (resumeEnabled && status == CacheItem.CacheState.QUEUED) {
              if (item.isDownloadable() && !item.kind.isStream()) {
                cacheService.requestDownload(item.uri, false, false);
              }
            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
              if (!samePlaylist || !isPlayerItem) {
                cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
          }

          // The player's own item takes STREAMING, PLAYING or PAUSED from the live service; a
          // stopped service leaves its entry unchanged.
          if (samePlaylist && isPlayerItem) {
            if (audioService.isPlaying()) {
              if (audioService.isStreaming()) {
                cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                changed = true;
              } else {
                cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                changed = true;
              }
            } else if (audioService.isPaused()) {
              cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
              changed = true;
            }
          }
        }
      } else {
        int maxCount = playlist.size();
        for (int i = 0; i < maxCount && !isCancelled(); i++) {
          AudioItem item = playlist.getItem(i);
          if (item == null) {
            continue;
          }

          String uri = item.uri;
          if (cacheService.hasItem(uri) && cacheService.getItem(uri).downloaded
              && !(deleteEnabled && audioActivity.isCachedFile(uri))) {
            cacheService.setDownloaded(uri, false);
            changed = true;
          }
        }
      }

      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Runs on the main thread, and redraws only when the task was not cancelled and some entry
      // changed.
      if (!isCancelled() && result) {
        // refresh the UI:
        if (audioActivity.recyclerView != null) {
          RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
  private CacheStatusTask cacheStatusTask;

  /** Receive status changes from playlist manager. */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // get the action:
      String action = intent.getAction();

      // The saved playlist was read, so it replaces the current one and is merged with what the
      // service is playing.
      if ("com.ralronex.narodnamuzika.Radio192072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Here, we have to merge the loaded playlist with the app state for the
        // playlist.

        boolean replaceService = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));

        // Repeat resets to OFF on each load, while shuffle is read here, before the field is
        // reassigned, so it carries over from the old playlist.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Radio192072_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Merged before refreshList so the adapter already sees the current index restored from
          // the service.
          mergeWithServicePlaylist(playlist);

          refreshList();

          // Writes the merged list back through the manager, which also makes it the manager's
          // current playlist.
          savePlaylist();

          if (replaceService) {
            // rebind playlist to service:
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateControls();

          // A service left paused on this playlist starts the time blinking again.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }

      } else if ("com.ralronex.narodnamuzika.Radio192072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The saved playlist could not be loaded, so build it again.
        expandPlaylist();

      } else if ("com.ralronex.narodnamuzika.Radio192072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Merge the expanded playlist with app state.

        boolean replaceService = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Radio192072_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergeWithServicePlaylist(playlist);

          refreshList();

          if (replaceService) {
            // rebind playlist to service:
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // hide load/expand progress indicator:
        stopRefresh();

      } else if ("com.ralronex.narodnamuzika.Radio192072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.ralronex.narodnamuzika.Radio192072.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING is acted on, by
        // hiding the progress, and other statuses are ignored.
        String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefresh();
              break;
          }
        }
      }
    }
  }

  /** Carries the player's position over to the new playlist and hands it to the service. */
  private void mergeWithServicePlaylist(Playlist newPlaylist) {
    // Both call sites assign playlist = newPlaylist first, so the isSameObject test asks whether
    // the service already holds this very object, in which case no index search is needed.
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        if (!currentPlaylist.isSameObject(playlist)) {
          // A service playing an unrelated playlist keeps it: the method returns without handing
          // over the new list.
          if (!currentPlaylist.matches(newPlaylist)) {
            return;
          }
          // Search new playlist for current item.
          int index = currentPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.sameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An invalid index, such as -1 or one past the new list's end, leaves the new list's own
          // current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the live state so the rows and savePosition report the right playback state.
        newPlaylist.playbackState = audioService.getState();
      }

      // the service listens to this, so it needs to be updated:
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * On connection, takes the service from the binder, refreshes the controls, and reconciles
   * playlists.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioService = (AudioService) serviceBinder.serviceReference.get();
      serviceBound = true;
      updateControls();

      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // If the service has no playlist or an empty one, it gets this one; if its playlist matches,
      // this screen adopts the service's object so both share one instance; a different non-empty
      // playlist is left alone, and isPlayingThisPlaylist then keeps these controls idle.
      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(audioServicePlaylist)) {
          playlist = audioServicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(audioServicePlaylist);
          }
        }
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheBound = true;

      // Opens this screen's cache data file as soon as the cache service connects.
      audioCacheService.openFile("Radio192072_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The service reference itself is kept; only the flags and the holder are cleared.
      cacheBound = false;
      cacheHolder = null;
    }
  };

  /**
   * A single Toast is reused so that quick messages replace each other instead of queueing; null
   * or empty messages show nothing.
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
   * Before API 23 the permission is granted at install time, so this returns true.
   */
  private boolean canWriteSettings() {
    boolean granted = true;
    Context context = this;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      granted = Settings.System.canWrite(context);
    }
    return granted;
  }

  /**
   * True only when the cache service is bound, the URI is non-empty and a file exists at the path
   * the service maps the URI to.
   */
  private boolean isCachedFile(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getPath(uri)).exists();
  }

  /**
   * Builds "title (album, artist, year)" from the non-empty parts, for example "Song (Best Of,
   * Band)" when there is no year, then appends the URI when the item shows it; with no title the
   * URI alone is used, and with nothing at all an empty text still goes through the listening_to
   * format.
   */
  private String getListeningText(AudioItem currentItem) {
    String text = "";
    if (currentItem != null) {
      String title = currentItem.title;
      if (title != null && title.length() > 0) {
        text = title;

        String album = currentItem.album;
        String artist = currentItem.artist;
        String date = currentItem.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasDate = date != null && date.length() > 0;

        if (hasAlbum || hasArtist || hasDate) {
          text += " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasDate) {
              text += ", " + date;
            }
          } else if (hasArtist) {
            text += artist;
            if (hasDate) {
              text += ", " + date;
            }
          } else if (hasDate) {
            text += date;
          }
          text += ")";
        }

        if (currentItem.showsUri()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += currentItem.uri;
        }
      } else {
        String uri = currentItem.uri;
        if (uri != null && uri.length() > 0) {
          text = currentItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Checks in order that external storage is mounted, that a playlist and a valid item exist and
   * that the item is not a live stream, then hands the job to SetRingtoneService, whose results
   * come back to SetRingtoneReceiver.
   */
  private void setSound(int index, int type) {
    String externalStorageState = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        return;
    }

    if (playlist == null) {
      // No playlist.
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem audioItem = playlist.isValidIndex(index)? playlist.getItem(index) : null;
    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    } else {
      boolean isLiveStream = audioItem.kind.isStream();
      if (isLiveStream) {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
      } else if (isMobileNetwork() || type != RingtoneManager.TYPE_RINGTONE) {
        // begin in a service:
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Accepts only the three RingtoneManager types and throws for anything else.
   */
  private String getSoundName(int type) {
    String soundName;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        soundName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        soundName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        soundName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return soundName;
  }

  /**
   * The device counts as mobile unless TelephonyManager reports PHONE_TYPE_NONE, so a missing
   * manager also counts as mobile.
   */
  private boolean isMobileNetwork() {
    boolean isMobile = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      int type = tm.getPhoneType();
      if (type == TelephonyManager.PHONE_TYPE_NONE) {
        isMobile = false;
      }
    }
    return isMobile;
  }

  /**
   * Stores the request, then explains the need; OK opens the system write-settings screen for this
   * package, whose return is handled in onActivityResult, while Cancel or dismissal clears the
   * pending request.
   */
  private void requestWriteSettings(final int requestCode, int itemIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) {
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        } else {
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
          startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    };

    showPermissionRationale(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument.
   */
  private void showPermissionRationale(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(rationale);
    builder.setPositiveButton(android.R.string.ok, clickListener);
    builder.setNegativeButton(android.R.string.cancel, clickListener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  /**
   * The mode comes from the playlist, then the service, and is SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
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

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the settings screen the permission is read again through canWriteSettings and
    // resultCode is not consulted; when it was granted, the pending request goes on to the storage
    // permission step.
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingItemIndex != -1) {
            setSoundWithPermission(pendingRequestCode, pendingItemIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }

        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Shows the player position and reposts itself every 1000 ms while playing, on the seek bar when
   * there is one and otherwise on the time view; a position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      int posVal = 0;
      if (seekBar != null) {
        posVal = audioService.getPosition();

        if (posVal != -1) {
          seekBar.setProgress(posVal);
          showTime(TimeFormatter.format(posVal));
        } else {
          // ProgressBar clamps values below its minimum, so -1 shows as an empty bar.
          seekBar.setProgress(posVal);
          showTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }

      } else {
        posVal = audioService.getPosition();

        if (posVal != -1) {
          showTime(TimeFormatter.format(posVal));
        } else {
          showTime("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000);
        }

      }
    }
  };

  /**
   * Does nothing unless the service is playing this playlist.
   */
  private void updateControls() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        // The title comes from the service only when the view reference was reset, for example by
        // playTrack or onStop.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int size = audioService.getPosition();
        if (size != -1) {
          showTime(TimeFormatter.format(size));
        } else {
          showTime("0:00");
        }
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            // Removing first keeps repeated calls from stacking several one-second updater loops.
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        showTime("0:00");
      }

      if (audioService.isPlaying()) {
        updateControls(true);
      } else {
        updateControls(false);
      }
    }
  }

  /**
   * Shows exactly one of play and pause, and shows play whenever another playlist is active, even
   * if that one is playing.
   */
  private void updateControls(boolean playing) {
    boolean isPlaying = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only with a bound service whose playlist matches this screen's playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    int id = v.getId();
    // Play hands this playlist to the service, then sends the play action with the current index
    // (0 with no playlist) and player type 3.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, ((Object)audioService).getClass());
        intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }

    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, ((Object)audioService).getClass());
        startService(intent);
      }

    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, ((Object)audioService).getClass());
        startService(intent);
      }

    } else if (id == R.id.prev) {
      // With the service on this playlist the service moves tracks; otherwise only the local
      // current index moves and the rows are redrawn, with no playback.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, ((Object)audioService).getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, ((Object)audioService).getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else if (id == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }

    } else if (id == R.id.indicator_repeat) {
      // The switch starts from the playlist's current mode, so each tap moves to the next mode.
      Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      // Each tap goes OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
      // mode.
      switch (repeatMode) {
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

  @Override
  public void onTrackSelected(int position) {
    // Negative positions, such as -1 for a row with no adapter position, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Sets the index first so that the list and the play intent agree, then starts playback only
   * when the adapter has an item at that index and the service is bound.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem currentItem = (adapter != null ? adapter.getItem(index) : null);
    if (currentItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, ((Object) audioService).getClass());
        intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
        startService(intent);

        trackTitleView = null; // allow it to be refetched in case this is a new instance:

        // The same play intent is reused for binding when the connection was lost, so the service
        // is both started and bound.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateControls();
        }
      }
    }
  }

  /**
   * Group IDs encode the action and item IDs carry the row index, and onContextItemSelected reads
   * both back; the ringtone entry appears only on devices with a phone radio.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }

    AudioItem item = playlist.getItem(index);

    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneEnabled && isMobileNetwork()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // On long-press, get index of context menu item.
    int index = item.getItemId();
    // An item ID of -1 is not a row, so the base class handles it.
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    // Act on group ID.
    int groupId = item.getGroupId();

    switch (groupId) {
      // Groups 14 and 15 both play the chosen row.
      case 14:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 15:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Group 11 downloads and plays when done, and group 12 only downloads; without a bound cache
      // service the request goes to AudioCacheService as an intent, and streams and
      // non-downloadable items are skipped.
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
            if (audioCacheService != null) {
              audioCacheService.requestDownload(audioItem.uri, false, true);
            } else {
              Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
              startService(intent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
            if (audioCacheService != null) {
              audioCacheService.requestDownload(audioItem.uri, false, false);
            } else {
              Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      // Cancelling needs a bound cache service; otherwise nothing happens.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      // Pause (16) and stop (17) act only when the service is on this playlist and the row is
      // playable.
      case 16:
        if (audioService != null && playlist != null) {
          boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
          boolean allowed = isSamePlaylist && playlist.isPlayable(index);
          if (allowed) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, ((Object) audioService).getClass());
            startService(intent);
          }
        }
        break;

      case 17:
        if (audioService != null && playlist != null) {
          boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
          boolean allowed = isSamePlaylist && playlist.isPlayable(index);
          if (allowed) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, ((Object) audioService).getClass());
            startService(intent);
          }
        }
        break;

      // Group 18 resets playback and the row's cached progress to 0; when another playlist is
      // active it resets only the progress, and the rows are redrawn when either reset happened.
      case 18:
        if (audioService != null && playlist != null) {
          boolean pauseOrStop = false;
          boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
          boolean allowed = isSamePlaylist && playlist.isPlayable(index);
          if (allowed) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(index), 0);
            }
            pauseOrStop = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(index), 0);
            pauseOrStop = true;
          }
          if (pauseOrStop) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Group 19 deletes the row's cached file, directly through the service or through an intent.
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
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

      // Only records the item and opens the progress dialog; onPrepareDialog starts the actual
      // fetch.
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            boolean isStream = audioItem.kind.isStream();
            trackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACKINFO);
          }
        }
        break;

      // Setting a sound first needs the write-settings permission and then storage permission in
      // setSoundWithPermission; the enabled flag is checked again here as well.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, index);
          } else {
            requestWriteSettings(REQUEST_CODE_SET_RINGTONE, index);
          }
        }
        break;

      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION, index);
          } else {
            requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, index);
          }
        }
        break;

      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_CODE_SET_ALARM, index);
          } else {
            requestWriteSettings(REQUEST_CODE_SET_ALARM, index);
          }
        }
        break;

      // Shares the row's listening text, falling back to the station name when that text is empty.
      case 4:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem currentTrack = playlist.getItem(index);
            if (currentTrack != null) {
              String text = getListeningText(currentTrack);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, StationInfo.getName(this, appTheme));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    // Every case that breaks out of the switch reports the item as consumed.
    return true;
  }

  /**
   * Stores the request; if storage permission is missing it either asks at once or first shows a
   * rationale, and the answer arrives in onRequestPermissionsResult under the same request code;
   * if it is already granted, the sound is set now and the pending request cleared.
   */
  private void setSoundWithPermission(int requestCode, int itemIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
          this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (!shouldShowRationale) {
        ActivityCompat.requestPermissions(
            this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      } else {
        String rationale = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The positive button uses pendingRequestCode as it stands when tapped; the negative
            // button and any other button clear the request.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(
                    Radio192072.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        };
        showPermissionRationale(rationale, clickListener, cancelListener);
      }
    } else {
      switch (requestCode) {
        case REQUEST_CODE_SET_RINGTONE:
          setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_CODE_SET_NOTIFICATION:
          setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_CODE_SET_ALARM:
          setSound(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Inflates the controls, wires the buttons and list, restores saved state, and then picks where
   * the playlist comes from.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Radio192072_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      // With NO_ID the inflated layout keeps the ID from its own root element.
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflatedView = viewStub.inflate();
      if (inflatedView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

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

    // The layout must contain the recycler view; it is used without a null check here and in later
    // methods.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appTheme == -1) {
      appTheme = StationInfo.getIndex(this);
    }

    boolean restoredTrackInfo = false;
    if (savedInstanceState != null) {
      // Restored track info covers both an open result dialog and a fetch that was still in
      // progress.
      restoredTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        restoredTrackInfo = true;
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

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    autoPlayPending = false;
    // While the manager is busy, a fresh start computes the expandable flag and an expansion in
    // progress shows the refresh spinner; the result then arrives by broadcast.
    if (Radio192072_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio192072_track_types, R.array.Radio192072_track_files);
        needRefresh = playlistExpandable;
      }
      if (Radio192072_PlaylistManager.isExpanding(this)) {
        startRefresh();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio192072_track_types, R.array.Radio192072_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        long maxAgeMillis = 0l;
        if (showingTrackInfo || restoredTrackInfo) {
          // reload right away while track info is being shown
        } else {
          // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), so a saved playlist older than a day is
          // not used.
          maxAgeMillis = 86400000l;
        }
        loadPlaylist(maxAgeMillis);
      } else {
        // local playlist:
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Uses the same path string that expandPlaylist builds, so both kinds of playlist carry
        // one key.
        builder.path = "Radio192072/radio_playlist_687175_236164_192072";
        builder = builder.withResources(this, R.array.Radio192072_track_files, R.array.Radio192072_track_titles, R.array.Radio192072_track_descriptions, R.array.Radio192072_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }

    // -1 makes applyThemeColor derive the text colour from the toolbar theme.
    applyThemeColor(-1);
  }

  private int initialRotation = -1;

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row that
   * savePosition stored (0 by default).
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, Radio192072.this, playlist, R.layout.audio_list_row_radio192072);
        recyclerView.setAdapter(adapter);
      } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(playlist);
        }
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        int index = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }

      // Autoplay starts track 0 only if the service is stopped or paused on another playlist, and
      // the flag is cleared either way.
      if (autoPlayPending && playlist != null && audioService != null) {
        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Expanding the action view shows the refresh progress; before the menu exists the request is
   * only recorded.
   */
  private void startRefresh() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefresh() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShare) {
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

    // The refresh item stays only for manager-built playlists, and a deferred refresh starts as
    // soon as the item exists.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefresh();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels a running info fetch and drops the service reference; unbinding itself happens in
   * onStop.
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

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = false;
    switch (id) {
      // Prefers the service's now-playing text (not the no_track string) plus the URI when shown,
      // then the playlist's current item, then the station name.
      case R.id.share:
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.showsUri()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += item2.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            text = getListeningText(currentItem);
          }
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, StationInfo.getName(this, appTheme));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, ((Object) audioService).getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved first so that refreshList returns to the same row when the
        // expanded playlist arrives.
        savePosition();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      // handled stays false for the shuffle items, so super.onOptionsItemSelected also sees them.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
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
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Updates both this screen's playlist and the service's playlist (these may be the same object),
   * then stores the mode name; commit writes synchronously.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist audioPlaylist = (audioService != null)? audioService.getPlaylist() : null;
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through its setter and the local playlist through its field, and the
   * name is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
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
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Uses the item index stored before the request; the pending request is cleared in every case,
   * including denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_SET_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_CODE_SET_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_CODE_SET_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * Publishes an empty playlist shell with this path and modes as the manager's target, then asks
   * the manager to expand it from the resource arrays and save it; the answer comes back as
   * PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192072.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192072_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

    String key = "Radio192072" +'/';
    key += "radio_playlist_687175_236164_192072";
    builder.path = key;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.className = getClass().getName();
    Playlist newPlaylist = builder.build();
    Radio192072_PlaylistManager.setCurrentPlaylist(newPlaylist);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192072_track_files);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192072_track_titles);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192072_track_descriptions);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192072_track_types);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192072_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefresh();
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
   * receiver rebuild by expanding.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192072.PlaylistManager.action.LOAD", null, this, Radio192072_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192072_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192072.PlaylistManager.action.SAVE", null, this, Radio192072_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192072_playlist.json");
    // Published before the service starts, so the SAVE action writes this screen's current list.
    Radio192072_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores the scroll row, playback state and current track each time the screen pauses.
    savePosition();
    retainingInstance = false;
  }

  private void savePosition() {
    if (layoutManager == null) {
      return;
    }
    // -1 means no row is fully visible, which is stored as row 0.
    int firstCompletePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstCompletePosition == -1) {
      firstCompletePosition = 0;
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstCompletePosition);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the retention; onPause clears the flag again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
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
   * The keys written here must match the ones onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the dialog only while it is showing; otherwise the old value
    // is not written.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Fills each section of the result dialog from the saved fields, hiding the heading, the
      // line and the text of any empty section.
      case DIALOG_TRACKINFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleView.setText(trackInfoTitle);
            } else {
              titleView.setText(getString(R.string.track_has_no_title));
            }
          }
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
              String description = trackInfoDescription;
              descriptionView.setText(description);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after layout has measured the new text; before that
                // the view has no content height to scroll through.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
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

      case DIALOG_GETTING_TRACKINFO:
        // Runs each time the progress dialog is shown: a stream fetches station data unless its
        // URI matches lastBadHtml, a bundled asset is read through AssetInfoTask, and any other
        // item goes through RemoteInfoTask.
        if (trackInfoItem != null) {
          final AudioItem item = trackInfoItem;
          if (item.kind.isStream()) {
            if (!isNewBadHtml(item.uri)) {
              showTrackInfo(item, TrackResult.empty());
            } else {
              trackInfoItem = item;
              StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                @Override
                public void onResult(TrackResult trackResult) {
                  showTrackInfo(item, trackResult);
                }

                // Statuses -3 and -1 keep the returned html in lastBadHtml; every failure ends in
                // a toast, and the empty result follows through onResult.
                @Override
                public void onError(String html, int status) {
                  switch (status) {
                    case StreamInfoTask.ERROR_HTTP:
                    case StreamInfoTask.ERROR_NO_STATUS:
                      lastBadHtml = html;
                      break;
                    default:
                      break;
                  }
                  // The callback's UI work is posted to the main thread through the handler.
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACKINFO);
                      Toast.makeText(Radio192072.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              };
              StreamInfoTask task = new StreamInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          } else {
            trackInfoItem = item;
            // Title and description come from the item; artist, album and year from the file's
            // tags, blanked when it has none.
            TrackInfoListener listener = new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                // Clearing trackInfoItem stops onSaveInstanceState from storing it as a fetch
                // still in progress.
                removeDialog(DIALOG_GETTING_TRACKINFO);
                trackInfoTask = null;
                trackInfoTitle = item.title;
                trackInfoArtist = info != null ? info.artist : "";
                trackInfoAlbum = info != null ? info.album : "";
                trackInfoYear = info != null ? info.year : "";
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoItem = null;
                showingTrackInfo = true;
                trackInfoScrollY = 0;
                showDialog(DIALOG_TRACKINFO);
              }
            };
            if (item.isLocalAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;
              try {
                String uri = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // A non-empty folder is prefixed, so folder "music" and URI "a.mp3" open
                // "music/a.mp3".
                if (folder != null && !"".equals(folder)) {
                  uri = folder + "/" + uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(uri);
                task.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACKINFO);
                      showTrackInfo(item, TrackResult.empty());
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask task = new RemoteInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no item to look up, the progress dialog just closes.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                // close the progress dialog:
                removeDialog(DIALOG_GETTING_TRACKINFO);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * May be called from a task callback, so the fields are reset at once and all dialog work is
   * posted to the main thread.
   */
  private void showTrackInfo(final AudioItem item, final TrackResult result) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACKINFO);

          String sep = System.getProperty("line.separator");
          // The empty result is compared by reference with TrackResult.empty(); in that case only
          // the item's own title is shown.
          if (result == null || result == TrackResult.empty()) {
            // no station info, show the plain title:
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            if (result.getSongTitle().length() > 0) {
              // For example, an item "Radio X" with song "Tune" shows "Radio X", a blank line,
              // then "Tune".
              trackInfoTitle = item.title + sep + sep + result.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero status reads as online, followed by lines for current and unique
            // listeners, peak, maximum and bitrate.
            trackInfoShoutcast = (result.status != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                + sep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                + sep + getString(R.string.metadata_peak_listeners, result.peakListeners)
                + sep + getString(R.string.metadata_max_listeners, result.maxListeners)
                + sep + getString(R.string.metadata_bitrate, result.bitrate);
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACKINFO);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * False for a null URI or one equal to lastBadHtml, which makes the stream branch skip its
   * fetch.
   */
  private boolean isNewBadHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }


  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch(id) {
      // The view is kept in trackInfoView for onPrepareDialog and for saving the scroll offset;
      // both OK and cancel mark the dialog as closed.
      case DIALOG_TRACKINFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case DIALOG_GETTING_TRACKINFO:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog stops the running fetch; with no task running, the dialog
        // just closes.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACKINFO);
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

  @Override
  protected void onRestart() {
    super.onRestart();

    // For manager-built playlists, an EXPANDED status re-expands and a SAVED status reloads with a
    // 24-hour maximum age; other statuses do nothing.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus playlistStatus = Radio192072_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        long maxAgeMillis = 86400000l;
        loadPlaylist(maxAgeMillis);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    // Guarded by both flags so a bind that is still pending is not requested twice.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only while its field is null, and onStop unregisters it and sets
    // it back to null.
    if (audioReceiver == null) {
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
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192072.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192072.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192072.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // Controls refresh only once the service is bound; before that updateControls does nothing.
    updateControls();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Skipped while the manager is saving or expanding, to keep two writes of the same file apart.
    if (playlistExpandable && !Radio192072_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }
    // Unbinds only after a completed connection, and resets bindRequested so the next onStart
    // binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }

    // Cleared so both views are looked up again when the screen returns.
    trackTitleView = null;
    seekBar = null;

    stopRefresh();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A swatch of -1 leaves the controls' background as it is; the action bar colour still goes to
   * applyThemeColor.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int actionBarColor) {
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.swatchColor);
      }
    }
    applyThemeColor(actionBarColor);
  }

  /**
   * With -1 the text colour comes from the toolbar theme attribute, and otherwise it is the given
   * colour; the icons are then tinted with SRC_IN so each keeps its shape and takes that colour.
   */
  private void applyThemeColor(int actionBarColor) {
    if (actionBarColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      textColor = actionBarColor;
    }

    accentColor = textColor;
    int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
    }

    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
    if (trackTitleTextView != null) {
      trackTitleTextView.setTextColor(textColor);
    }

    TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
    if (currentTimeTextView != null) {
      currentTimeTextView.setTextColor(textColor);
    }

    ImageView stopButton = (ImageView)findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The text is recorded even when the view cannot be found, so it is still saved and restored.
   */
  private void setTrackTitle(String name) {
    statusText = name;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(name);
    }
  }

  /**
   * Looks the time view up lazily, and the blink timer and updater then reuse it.
   */
  private void showTime(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  /**
   * Lower-cases "Radio", so the result is "radio_event".
   */
  private static String getEventName() {
    String eventName = "Radio".toLowerCase() + "_event";
    return eventName;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Uses the static checker shared by every instance, with the "material" argument.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio192072_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

}
