/*
 * Runs a radio playlist screen: it lists the playlist's tracks in a RecyclerView and controls a
 * bound AudioService by sending it play, pause, stop, previous and next intents. The playlist is
 * built at once from resource arrays in onCreate, or, when expandable, is loaded, expanded and
 * saved by the Radio192144_PlaylistManager service. PlaylistManagerReceiver turns that service's
 * broadcasts into a new playlist, which syncServicePlaylist hands to the audio service. onStart
 * binds the service and registers three receivers and onStop undoes both, so AudioServiceReceiver
 * updates the UI only while the screen is started. Per-track context menu actions set sounds after
 * permission round trips, share text, manage cached downloads or fetch track info into two managed
 * dialogs, whose contents survive recreation through the saved-instance bundle.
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

/**
 * Acts as the click listener for the control buttons and as the track click and context-menu
 * listener that refreshTrackList hands to PlaylistAdapter. All playback goes through the bound
 * AudioService. The activity keeps its own Playlist and compares it with the service's to tell
 * whether this screen's tracks are the ones loaded.
 */
public class Radio192144 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
  // Context menu groups
  private static final int RINGTONE_TYPE = 1;
  /**
   * The ringtone, notification and alarm group ids also serve as runtime permission request codes.
   * requestStoragePermission passes them to requestPermissions, and onRequestPermissionsResult
   * maps them back to RingtoneManager types, handing any other code to the superclass.
   */
  private static final int NOTIFICATION_TYPE = 2;
  private static final int ALARM_TYPE = 3;
  private static final int SHARE_TYPE = 4;
  private static final int TRACK_INFO_TYPE = 6;
  /**
   * onCreateTrackContextMenu here adds items only for the track info, ringtone, notification,
   * alarm and share groups. onContextItemSelected also handles these download, cache, playback and
   * delete groups whenever a menu item carries one of them.
   */
  private static final int PLAY_FROM_DOWNLOAD_TYPE = 11;
  private static final int DOWNLOAD_TYPE = 12;
  private static final int CANCEL_TYPE = 13;
  private static final int PLAY_TYPE = 14;
  private static final int RESUME_TYPE = 15;
  private static final int PAUSE_TYPE = 16;
  private static final int STOP_TYPE = 17;
  private static final int RESET_TYPE = 18;
  private static final int DELETE_TYPE = 19;

  // Dialog ids
  private static final int TRACK_INFO_DIALOG = 2;
  /**
   * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog builds each dialog
   * once, and onPrepareDialog fills it or starts its fetch every time it is shown.
   */
  private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

  /**
   * Request code for the system write-settings screen opened from requestWriteSettingsPermission;
   * onActivityResult matches it before continuing the pending sound action.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  // Saved instance state keys
  private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate; onRestoreInstanceState
   * does nothing beyond the superclass, so onCreate is where they are read.
   */
  private static final String TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
  private static final String STATUS_TEXT_KEY = "StatusText";

  // Preference keys
  private static final String PREF_LIST_INDEX_KEY = "listIndex";
  /**
   * Keys in the activity-private preferences written by savePlaylistState. refreshTrackList reads
   * back the list index; this class never reads the player state or current track.
   */
  private static final String PREF_PLAYER_STATE_KEY = "playerState";
  private static final String PREF_CURRENT_TRACK_KEY = "currentTrack";

  private static boolean sDefaultVisible = true;
  /**
   * Static, so one checker serves every instance of this activity; isParentReachable delegates to
   * it.
   */
  private static AndromoActivity.ParentChecker sParentReachability =
      new AndromoActivity.ParentChecker();
  /**
   * Tint colour from onToolbarSwatchReady, applied as the background of the music controls. It
   * stays 0 until a swatch other than -1 arrives.
   */
  private int toolbarColor;

  protected RecyclerView trackList;
  protected LinearLayoutManager trackLayoutManager;
  /**
   * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can be
   * saved in the bundle and compared with the no_track placeholder in AudioServiceReceiver.
   */
  private String statusText;
  /**
   * The refresh action of the current options menu. It is null before the menu exists or when the
   * refresh action was removed, and startRefreshAnimation defers through startProgressWhenReady
   * while it is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu then
   * starts the animation, which clears it. The flag is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * True when the playlist is expandable, so onCreateOptionsMenu keeps the refresh item; set in
   * onCreate or restored from the bundle.
   */
  private boolean needRefreshAction;
  /**
   * Background cache reconciliation task; onStop cancels it with interruption and drops the
   * reference.
   */
  private Radio192144.CacheSyncTask metadataTask;
  /**
   * True when the resource arrays describe a playlist the manager must expand; it gates saving in
   * onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * True while the track info dialog is meant to be visible. It is set when the info is ready and
   * cleared by the dialog's OK button or cancel. It is saved so a recreated activity reloads the
   * playlist with a zero maximum age.
   */
  boolean showingTrackInfo;
  /**
   * Request to start track 0 once both the playlist and the service are ready. onServiceConnected
   * or refreshTrackList consumes and clears it, whichever finds its preconditions first; onCreate
   * sets it false.
   */
  private boolean autoPlayPending;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  /**
   * This screen's playlist. It is replaced by the service's own instance when the two match, and
   * by the manager's playlist after a load or expansion, so other objects may hold the same
   * instance.
   */
  private Playlist playlist;

  /**
   * Cleared when the cache service disconnects.
   */
  private CacheListener pendingCachePrompt;
  /**
   * Station label index from StationInfo.getIndex, looked up once in onCreate while still -1 and
   * used for the fallback share text.
   */
  int appLabelRes = -1;

  /**
   * Sound action (a ringtone, notification or alarm group id) and playlist position waiting on a
   * permission step; -1 in both means nothing is pending. Together they carry the request across
   * the rationale dialog, the system settings screen and the permission callback. Each of those
   * paths resets both to -1 when the request ends or is declined.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionItem = -1;

  /**
   * Bundle key for the track whose info was being fetched when state was saved.
   */
  private final static String GET_TRACK_INFO_KEY = "GettingTrackInfo";

  /**
   * Control views are looked up lazily by id. onStop clears seekBar and trackTitleView so they are
   * found again, and a null trackTitleView also tells updatePlaybackUi to refresh the title.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Each receiver is non-null while registered: onStart creates and registers one only when its
   * field is null, and onStop unregisters it and nulls the field.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * Default play mode, read from PodcastPreferences on each onStart.
   */
  private PlayerMode streamType = PlayerMode.STREAM;
  /**
   * A single Toast reused by showToast, so a new message replaces the previous text instead of
   * queueing a second toast.
   */
  private Toast toast = null;
  /**
   * Text and accent colours for the controls; applyToolbarColors overwrites both.
   */
  private int themeColor = -536870913;
  private int themeAccentColor = -536870913;
  /**
   * Service instance taken from the binder in onServiceConnected. It stays set after a disconnect
   * and is cleared only in onDestroy, which is why the code tests it for null rather than testing
   * audioServiceBound.
   */
  private AudioService audioService;
  private boolean audioServiceBound = false;
  /**
   * Set as soon as bindService is called, before the connection callback arrives, so onStart and
   * playTrack do not bind a second time. onStop resets it together with audioServiceBound after
   * unbinding.
   */
  private boolean bindRequested = false;
  /**
   * Cache service from cacheConnection. Download and delete use it directly when present and fall
   * back to intents otherwise; cancel and the cache part of reset act only when it is present.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  /**
   * Feature flags for the per-track context menu. Each one gates both adding the item in
   * onCreateTrackContextMenu and acting on it in onContextItemSelected.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;

  /**
   * Decides whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
   */
  private boolean shareOptionVisible = true;

  /**
   * Visibility the blink timer applies on its next tick; onStop does not reset it.
   */
  private boolean timeVisible = false;

  /**
   * Handler on the looper of the thread that creates the activity. It runs dialog and toast work
   * from the track info callbacks on that thread.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Contents of the track info dialog, filled by showTrackInfo or the track info listener, applied
   * by onPrepareDialog and saved in the bundle. A null or empty field hides that section.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. The progress dialog's onPrepareDialog reads it to start a
   * task, and onSaveInstanceState parcels it so a recreated activity still knows it.
   */
  AudioItem pendingTrack;
  /**
   * Running info task; it is cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Root of the inflated track info layout, kept so onPrepareDialog and onSaveInstanceState can
   * reach its views.
   */
  private View trackInfoView;
  /**
   * Last html value recorded by the stream info onError callback; isNewBadHtml compares against
   * it. It is volatile, so a write on one thread is seen by reads on another.
   */
  volatile String lastBadHtml;
  /**
   * Display rotation captured at the end of onCreate.
   */
  private int lastRotation = -1;

  /**
   * Bind callback for AudioService. After taking the service from the binder it refreshes the
   * controls, restarts the paused blink, reconciles the two playlists and runs any pending
   * autoplay.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      ServiceBinder binder = (ServiceBinder) serviceBinder;
      audioService = (AudioService) binder.serviceReference.get();
      audioServiceBound = true;
      // Runs before the playlists are reconciled, so it only takes effect when the service's
      // playlist already matches this screen's.
      updatePlaybackUi();
      if (audioService != null && isPlaylistPlaying()) {
        // A paused player makes the time label blink.
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          blinkTimer.start();
        }
      }

      // A non-empty service playlist that matches is adopted, so this screen and the service share
      // one instance with one current index and state, and the adapter switches to it. A service
      // with no playlist or an empty one receives this screen's playlist. A non-empty service
      // playlist that does not match is left alone, so whatever else is loaded stays.
      if (playlist != null && audioService != null) {
        Playlist loadedPlaylist = audioService.getPlaylist();
        if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
          if (playlist.matches(loadedPlaylist)) {
            playlist = loadedPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(loadedPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // Autoplay is consumed here only when a playlist exists; otherwise refreshTrackList may
        // consume it later.
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared. audioService keeps its old reference, and bindRequested stays
      // set, so onStart does not bind again until onStop resets it.
      audioServiceBound = false;
    }
  };

  /**
   * Bind callback for the cache service; the service opens this screen's own cache file as soon as
   * it connects.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      ServiceBinder binder = (ServiceBinder) serviceBinder;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.openFile("Radio192144_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      // A prompt waiting on the cache service is dropped with the connection.
      pendingCachePrompt = null;
    }
  };

  /**
   * Toggles the time label on each tick so the elapsed time blinks while paused. It flips the flag
   * after applying it, so the first tick shows the state the flag held before.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Polls the service position once a second. It reschedules itself only while the service reports
   * playing, so the loop ends by itself when playback stops. It posts on the seek bar when one is
   * set and on the time label otherwise, and onStop removes it from both.
   */
  private Runnable positionUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none, and the label then shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(positionUpdater, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTime(TimeFormatter.format(position));
          } else {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(positionUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds share text for a track. With a title, the text is the title plus artist, album and year
   * joined by commas in parentheses, then the uri when showsUri is true. For example, title Song,
   * artist A, no album and year 1999 give Song (A, 1999). Without a title the text is the uri
   * alone, and showsUri is not consulted. The result always goes through the listening_to format,
   * even when the text is empty.
   */
  private String describeNowPlaying(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title == null || title.length() <= 0) { // no title
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      } else { // has title
        text = title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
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
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Starts or continues a sound action that needs storage access. The action and position are
   * stored first, because the permission result arrives later in onRequestPermissionsResult with
   * the action as request code. When storage access is already granted, it runs saveTrackAsSound
   * at once for the three sound types and clears the pending pair; any other type is dropped.
   */
  private void requestStoragePermission(int pendingPermissionType, int pendingPermissionItem) {
    this.pendingPermissionType = pendingPermissionType;
    this.pendingPermissionItem = pendingPermissionItem;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale is due, the explanation dialog comes first and the
      // request is made only from its positive button; declining or cancelling clears the pending
      // pair.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message =
            getString(com.ralronex.narodnamuzika.R.string.file_save_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                // Reads the field rather than the parameter because this runs after the dialog is
                // answered; the two hold the same value unless another request replaced it
                // meanwhile.
                ActivityCompat.requestPermissions(Radio192144.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    Radio192144.this.pendingPermissionType);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                Radio192144.this.pendingPermissionType = -1;
                Radio192144.this.pendingPermissionItem = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Radio192144.this.pendingPermissionType = -1;
            Radio192144.this.pendingPermissionItem = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            pendingPermissionType);
      }
    } else { // permission granted
      switch (pendingPermissionType) {
        case RINGTONE_TYPE:
          saveTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_TYPE:
          saveTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_TYPE:
          saveTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      this.pendingPermissionType = -1;
      this.pendingPermissionItem = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file with the caller's maximum
   * age in milliseconds. onCreate passes 0 while track info is being restored and one day
   * otherwise, as does onRestart. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, and the latter triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(
        "com.ralronex.narodnamuzika.Radio192144.PlaylistManager.action.LOAD", null, this,
        Radio192144_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
        "Radio192144_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  /**
   * Shows stream info. The task and pending track are cleared at once, and the dialog work is
   * posted to the UI handler so this can be called from a task callback. Without metadata only the
   * item title is shown. With metadata the song title is added under a blank line and a status
   * block is built.
   */
  private void showTrackInfo(final AudioItem result, final TrackResult metadata) {
    trackInfoTask = null;
    pendingTrack = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(TRACK_INFO_PROGRESS_DIALOG);
          if (metadata == null || metadata == TrackResult.empty()) {
            trackInfoTitle = result.title;
            trackInfoShoutcast = "";
          } else { // has track info
            // For example, item title Radio and song title Tune give Radio, an empty line, then
            // Tune. The status block has five lines: online or offline by whether status is
            // non-zero, current and unique listeners, peak, maximum and bitrate.
            final String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = result.title + newline + newline + metadata.getSongTitle();
            } else {
              trackInfoTitle = result.title;
            }
            trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline)) + newline +
                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          // Streams carry no artist, album or year here, so these are blanked and onPrepareDialog
          // hides those sections; the scroll offset is reset for the new content.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = result.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewBadHtml(result.uri);
        }
      });
    }
  }

  /**
   * True only for a non-null value that differs from lastBadHtml; null, or a repeat of the last
   * recorded value, gives false. onPrepareDialog calls it with the stream uri, and onError calls
   * it with the html it receives, so only values not just recorded are recorded and reported.
   */
  private boolean isNewBadHtml(String html) {
    boolean isNewBadHtml = false;
    if (html != null && !html.equals(lastBadHtml)) {
      isNewBadHtml = true;
    }
    return isNewBadHtml;
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; a back
   * press or an outside touch goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Reached only when canWriteSettings is false, which happens from API 23 up. It explains the
   * need and, on OK, opens the system write-settings screen for this package with
   * startActivityForResult. onActivityResult then checks the grant and continues with
   * requestStoragePermission. Declining or cancelling clears the pending pair.
   */
  private void requestWriteSettingsPermission(int pendingPermissionType,
      int pendingPermissionItem)
  {
    this.pendingPermissionType = pendingPermissionType;
    this.pendingPermissionItem = pendingPermissionItem;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case Dialog.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          case Dialog.BUTTON_NEGATIVE:
          default:
            Radio192144.this.pendingPermissionType = -1;
            Radio192144.this.pendingPermissionItem = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        Radio192144.this.pendingPermissionType = -1;
        Radio192144.this.pendingPermissionItem = -1;
      }
    });
  }

  /**
   * Shows a short toast and ignores null or empty text. The single Toast is created on first use
   * and afterwards only has its text replaced, so rapid messages update one toast.
   */
  private void showToast(String description) {
    if (description != null && description.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(description);
        toast.show();
      }
    }
  }

  /**
   * Swaps play and pause so exactly one of them is visible. A playing service counts only when it
   * holds this screen's playlist; otherwise play is shown even if other audio plays. Buttons are
   * looked up lazily, and a missing one is skipped.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isPlayingThis = isPlaying && isPlaylistPlaying();
    if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
    if (playButton != null) {
      if (isPlayingThis) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
    if (pauseButton != null) {
      if (isPlayingThis) { // playing
        pauseButton.setVisibility(View.VISIBLE);
      } else { // not playing
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Colours the play, pause and stop icons and the title and time text. An argument of -1 means
   * the text colour of the toolbar theme, and the previous colour is kept when that theme
   * attribute does not resolve; any other value is used as is. The accent starts as the same
   * colour and is replaced by the theme's accent when a toolbar theme exists. onCreate calls this
   * with -1, and onToolbarSwatchReady with the swatch text colour.
   */
  private void applyToolbarColors(int toolbarColor) {
    if (toolbarColor == -1) {
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      themeColor = toolbarColor;
    }
    themeAccentColor = themeColor;

    int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (theme != 0) {
      themeAccentColor =
          ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(themeColor);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(themeColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Return from the system write-settings screen. The result code is not consulted; the grant is
   * checked directly. The flow continues to the storage permission step only when the grant was
   * given and an action is pending.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
          requestStoragePermission(pendingPermissionType, pendingPermissionItem);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound, with the
   * playlist folder and the RingtoneManager type. Each failed check shows its own long toast: no
   * external storage, no playlist, an invalid position or missing item, or a live stream. A
   * ringtone on a device without phone service also gets a toast. The service reports its outcome
   * as a broadcast to SetRingtoneReceiver.
   */
  private void saveTrackAsSound(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem pressedAudioItem = null;
        if (playlist.isValidIndex(position)) {
          pressedAudioItem = playlist.getItem(position);
        }
        if (pressedAudioItem != null) {
          if (pressedAudioItem.kind.isStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
          } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
            // Reached for non-stream items when the device has phone service or the type is not a
            // ringtone, so notification and alarm sounds need no phone.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM",
                pressedAudioItem);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Sets the elapsed time text, looking the label up on first use and doing nothing when the
   * layout has none.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Makes a position current and asks the service to play it. The index is set on this screen's
   * playlist even when the service is missing, but nothing is sent without both an adapter item
   * and the service. The playlist goes to the service before the play intent, whose TRACK_INDEX
   * extra picks the track.
   */
  private void playTrack(int posn) {
    if (playlist != null) {
      playlist.setCurrentIndex(posn);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(posn) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", posn);
        startService(intent);
        // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text again
        // for the new track.
        trackTitleView = null;
        // When no connection exists yet, the same play intent doubles as the bind intent, and
        // bindRequested keeps onStart from binding a second time.
        if (!audioServiceBound) {
          bindRequested = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * Routes the control buttons. Play resumes at the playlist's current index, or at 0 without a
   * playlist; pause and stop only send the service action. Previous and next go to the service
   * when it holds this playlist; otherwise they just move this playlist's index and redraw the
   * list. Shuffle toggles between sequential and shuffle. Repeat cycles off, one track, all tracks
   * and back to off, with a null repeat mode counting as off.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ?
              playlist.getCurrentIndex() : 0);
          intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // isPlaylistPlaying is true only with a non-null service, so the service calls in this
        // branch have one.
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getNextAction(), null, this,
              audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
          default:
            break;
        }
      }
    }
  }

  /**
   * Dispatches context menu picks. The menu group id holds the action type and the item id holds
   * the playlist position, as set in onCreateTrackContextMenu. An item id of -1 and unknown groups
   * fall through to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the playlist position set in onCreateTrackContextMenu. Every known group
    // returns true even when its feature flag is off, so such picks are consumed without effect.
    boolean isSet = false;
    int index = item.getItemId();
    if (index != -1) {
      int group = item.getGroupId();
      switch (group) {
        case RINGTONE_TYPE:
          if (ringtoneMenuEnabled) {
            // When the write-settings grant is missing, it is obtained first, and the storage
            // permission step follows from onActivityResult. The notification and alarm groups use
            // the same two-step path.
            if (canWriteSettings()) {
              requestStoragePermission(RINGTONE_TYPE, index);
            } else {
              requestWriteSettingsPermission(RINGTONE_TYPE, index);
            }
          }
          isSet = true;
          break;
        case NOTIFICATION_TYPE:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(NOTIFICATION_TYPE, index);
            } else {
              requestWriteSettingsPermission(NOTIFICATION_TYPE, index);
            }
          }
          isSet = true;
          break;
        case ALARM_TYPE:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(ALARM_TYPE, index);
            } else {
              requestWriteSettingsPermission(ALARM_TYPE, index);
            }
          }
          isSet = true;
          break;
        case SHARE_TYPE:
          // Shares the chosen track's description as plain text, or shows a toast instead when the
          // playlist or item is missing.
          if (shareMenuEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem particularItem = playlist.getItem(index);
              if (particularItem != null) {
                String text = describeNowPlaying(particularItem);
                // If no text has come from the audio player, use a general "listen on" message
                if (text.length() == 0) {
                  text = getString(R.string.listening_to,
                      com.ralronex.narodnamuzika.StationInfo.getName(this, appLabelRes));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          isSet = true;
          break;
        // Play and resume both go through playTrack with the chosen position.
        case PLAY_TYPE:
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          isSet = true;
          break;
        case RESUME_TYPE:
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          isSet = true;
          break;
        case PAUSE_TYPE:
          // Pause and stop act only when the service holds this playlist and the chosen position
          // is its current track; picks on any other row are ignored.
          if (audioService != null && playlist != null) {
            boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrent(index);
            if (isPlaylistPlaying) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass()));
            }
          }
          isSet = true;
          break;
        case STOP_TYPE:
          if (audioService != null && playlist != null) {
            boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrent(index);
            if (isPlaylistPlaying) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass()));
            }
          }
          isSet = true;
          break;
        case DOWNLOAD_TYPE:
          if (playlist != null) {
            AudioItem particularItem = playlist.getItem(index);
            if (particularItem != null) {
              // Streams and items that are not downloadable are skipped. A bound cache service
              // takes the request directly. Otherwise an intent starts AudioCacheService with the
              // uri and the autoplay flag, which is false here and true for the play-from-download
              // group.
              if (particularItem.isDownloadable() && !particularItem.kind.isStream()) {
                if (audioCacheService != null) {
                  audioCacheService.requestDownload(particularItem.uri, false, false);
                } else {
                  Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", particularItem.uri);
                  intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          isSet = true;
          break;
        case PLAY_FROM_DOWNLOAD_TYPE:
          if (playlist != null) {
            AudioItem particularItem = playlist.getItem(index);
            if (particularItem != null) {
              if (particularItem.isDownloadable() && !particularItem.kind.isStream()) {
                if (audioCacheService != null) {
                  audioCacheService.requestDownload(particularItem.uri, false, true);
                } else {
                  Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", particularItem.uri);
                  intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              }
            }
          }
          isSet = true;
          break;
        case CANCEL_TYPE:
          // Cancelling needs a bound cache service; unlike download and delete, there is no intent
          // fallback.
          if (playlist != null && audioCacheService != null) {
            AudioItem particularItem = playlist.getItem(index);
            if (particularItem != null) {
              audioCacheService.cancelDownload(particularItem.uri);
            }
          }
          isSet = true;
          break;
        case DELETE_TYPE:
          if (playlist != null) {
            AudioItem particularItem = playlist.getItem(index);
            if (particularItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(particularItem.uri);
              } else {
                Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", particularItem.uri);
                startService(deleteIntent);
              }
            }
          }
          isSet = true;
          break;
        case RESET_TYPE:
          // For a track that is not the current one in the service, only the cache service's
          // stored progress is zeroed, so nothing happens without a bound cache service. The list
          // is redrawn only when something changed.
          if (audioService != null && playlist != null) {
            boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrent(index);
            boolean didSomething = false;
            if (isPlaylistPlaying) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              // Resetting the playing track also rewinds the service before its saved progress is
              // zeroed.
              audioService.resetPlayback();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(index), 0);
              }
              didSomething = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(index), 0);
              didSomething = true;
            }
            if (didSomething) {
              RecyclerView.Adapter adapter = trackList.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          isSet = true;
          break;
        case TRACK_INFO_TYPE:
          // Only the progress dialog is shown here. The fetch itself starts in onPrepareDialog,
          // which reads pendingTrack, so pendingTrack has to be set before showDialog.
          if (playlist != null) {
            AudioItem particularItem = playlist.getItem(index);
            if (particularItem != null) {
              particularItem.kind.isStream();
              pendingTrack = particularItem;
              showDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          }
          isSet = true;
          break;
      }
    }
    if (!isSet) {
      isSet = super.onContextItemSelected(item);
    }
    return isSet;
  }

  /**
   * Localized name of a RingtoneManager type, used in toasts. Only ringtone, notification and
   * alarm are accepted; any other value throws IllegalArgumentException, and the callers here pass
   * only those three.
   */
  private String getSoundTypeName(int type) {
    String name;
    switch (type) {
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
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * Lower-cases the activity type, giving radio_event.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Saves the track info state. The scroll offset is read from the live dialog view only while the
   * dialog is shown; otherwise the key is absent and onCreate falls back to 0. pendingTrack is
   * parcelled only while a fetch is in progress.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) {
      outState.putParcelable(GET_TRACK_INFO_KEY, pendingTrack);
    }
    outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    outState.putBoolean(TRACK_INFO_KEY, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  /**
   * Binds the audio service unless a bind is already in effect or pending, then registers
   * receivers for playback, ringtone and playlist manager broadcasts. Each receiver is created
   * only when its field is null, so a repeated onStart without onStop does not register twice. The
   * final updatePlaybackUi refreshes the controls when the service is still connected from before.
   */
  @Override
  protected void onStart() {
    super.onStart();
    streamType = PodcastPreferences.getDefaultPlayMode(this);
    if (!audioServiceBound && !bindRequested) {
      bindRequested = true;
      // The bind intent names the START action and player type 3; BIND_AUTO_CREATE creates the
      // service if it is not running.
      Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
      IntentFilter filter =
          new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updatePlaybackUi();
  }

  /**
   * Undoes onStart. The playlist is saved when it is expandable and the manager is neither saving
   * nor expanding. The service is unbound with both flags reset, so the next onStart binds again.
   * The receivers are unregistered, position polling and blinking stop, the cached seek bar and
   * title views are cleared so they are looked up afresh, and the refresh animation collapses.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio192144_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    if (audioServiceBound) {
      unbindService(audioConnection);
      audioServiceBound = false;
      bindRequested = false;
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
      currentTimeView.removeCallbacks(positionUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(positionUpdater);
    }
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Before API 23 there is no separate grant, so the result is true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Takes the shuffle mode from this playlist first, then from the service, then falls back to
   * sequential when neither exists. A playlist whose mode is null gives null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // default
      }
    }
    return shuffleMode;
  }

  /**
   * False only when a TelephonyManager exists and reports no phone radio; a missing manager counts
   * as having phone service.
   */
  private boolean hasPhoneService() {
    boolean hasPhone = true;
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      int phoneType = manager.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        hasPhone = false;
      }
    }
    return hasPhone;
  }

  /**
   * Asks the manager to save the playlist file. The intent carries only the file name; the
   * playlist itself goes through the manager's static setCurrentPlaylist, which is set before the
   * service is started.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent(
        "com.ralronex.narodnamuzika.Radio192144.PlaylistManager.action.SAVE", null, this,
        Radio192144_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
        "Radio192144_playlist.json");
    Radio192144_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * True when the service holds a playlist matching this screen's, whatever its playback state; it
   * does not check that audio is actually playing.
   */
  private boolean isPlaylistPlaying() {
    boolean isPlaylistPlaying = false;
    if (audioService != null && playlist != null) {
      isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
    }
    return isPlaylistPlaying;
  }

  /**
   * Expands the refresh action view when the menu exists; otherwise it records the request so
   * onCreateOptionsMenu can start it.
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
   * Also clears the deferred flag, so a stop that comes before the menu exists cancels a pending
   * start.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Row taps from the adapter; negative positions are ignored.
   */
  @Override
  public final void onTrackSelected(int position) {
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the toolbar menu. The share item is pinned with its icon or removed. The refresh item
   * is kept only when needRefreshAction is set, and any animation deferred while the menu did not
   * exist starts then. The result comes from the superclass overload that takes the inflater.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareOptionVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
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
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the list position and playback state each time the screen is paused.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Cancels any track info fetch and drops the pending track and the service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandled = false;
    Intent intent = null;
    String status = null;
    Playlist.ShuffleMode shuffleMode = null;
    Playlist.RepeatMode repeatMode = null;
    switch (item.getItemId()) {
      case R.id.share:
        // Share text comes from the service when it has a track, even one from another playlist.
        // The no_track placeholder is skipped, and the uri is added when the item shows it.
        // Without a service track, it describes this playlist's current item, and the station-name
        // fallback covers empty text.
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 &&
              !nowPlayingText.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem trackItem = audioService.getCurrentItem();
          if (trackItem != null && trackItem.showsUri()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += trackItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = describeNowPlaying(playlist.getCurrentItem());
        }
        // If no text has come from the audio player, use a general "listen on" message
        if (text.length() == 0) {
          text = getString(R.string.listening_to,
              com.ralronex.narodnamuzika.StationInfo.getName(this, appLabelRes));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        isHandled = true;
        break;
      // Refresh saves the list state and re-expands the playlist from the resources, which also
      // starts the refresh animation.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        isHandled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        isHandled = true;
        break;
      // The shuffle and repeat items pass a null status, so no toast appears. The shuffle items
      // leave isHandled false, so the item is also passed to the superclass; the repeat items
      // count as handled only when a playlist exists.
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, status);
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, status);
        break;
      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        isHandled = true;
        break;
      case R.id.repeat_mode_off:
        repeatMode = Playlist.RepeatMode.OFF;
        if (playlist != null) {
          isHandled = true;
          setRepeatMode(repeatMode, status);
        }
        break;
      case R.id.repeat_mode_single:
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        if (playlist != null) {
          isHandled = true;
          setRepeatMode(repeatMode, status);
        }
        break;
      case R.id.repeat_mode_all:
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        if (playlist != null) {
          isHandled = true;
          setRepeatMode(repeatMode, status);
        }
        break;
    }
    return isHandled || super.onOptionsItemSelected(item);
  }

  /**
   * Builds each managed dialog once. The track info dialog keeps its inflated view in
   * trackInfoView and clears showingTrackInfo on OK or cancel. The progress dialog is
   * indeterminate; cancelling it cancels the running task and removes the dialog so it is rebuilt
   * next time.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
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
      case TRACK_INFO_PROGRESS_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
   * Runs every time a managed dialog is shown, filling the info dialog or starting the fetch
   * behind the progress dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG:
        // Each artist, album, year, status and description section is shown with its heading and
        // divider line when its text is non-empty, and hidden with GONE otherwise. The title falls
        // back to the no-title string.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleView.setText(trackInfoTitle);
            } else {
              titleView.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistLabel != null) {
              artistLabel.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistLabel != null) {
              artistLabel.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }
          View albumLabel = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumLabel != null) {
              albumLabel.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumLabel != null) {
              albumLabel.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }
          View yearLabel = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearLabel != null) {
              yearLabel.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearLabel != null) {
              yearLabel.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }
          View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastLabel != null) {
              shoutcastLabel.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastLabel != null) {
              shoutcastLabel.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }
          View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionLabel != null) {
              descriptionLabel.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              // The saved scroll offset is applied in a posted runnable, so it runs after the new
              // description text is laid out.
              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            if (descriptionLabel != null) {
              descriptionLabel.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case TRACK_INFO_PROGRESS_DIALOG:
        // Starts the fetch for pendingTrack. Without one, the progress dialog is removed through a
        // post, which covers a dialog restored after its fetch ended. Streams use StreamInfoTask,
        // unless isNewBadHtml rejects the uri, in which case empty info is shown at once. Other
        // tracks use AssetInfoTask for packaged assets and RemoteInfoTask otherwise.
        final AudioItem result = pendingTrack;
        if (result != null) {
          TrackInfoListener listener;
          if (result.kind.isStream()) {
            if (!isNewBadHtml(result.uri)) {
              showTrackInfo(result, TrackResult.empty());
            } else { // new bad html
              pendingTrack = result;
              StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
                @Override
                public void onResult(TrackResult metadata) {
                  // A null result clears the recorded value and the pending track and shows the
                  // uri in a toast instead of the dialog.
                  if (metadata != null) {
                    lastBadHtml = null;
                    showTrackInfo(result, metadata);
                  } else {
                    lastBadHtml = null;
                    pendingTrack = null;
                    if (uiHandler != null) {
                      uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                          removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                          showToast(result.uri);
                        }
                      });
                    }
                  }
                }

                // A failure closes the progress dialog. The html is recorded and the uri toasted
                // only when the html differs from the last recorded value, so repeated identical
                // failures stay silent.
                @Override
                public void onError(String html, int code) {
                  trackInfoTask = null;
                  pendingTrack = null;
                  if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                      }
                    });
                  }
                  if (isNewBadHtml(html)) {
                    lastBadHtml = html;
                    if (uiHandler != null) {
                      uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                          showToast(result.uri);
                        }
                      });
                    }
                  }
                }
              };
              // The task is kept in trackInfoTask so the progress dialog's cancel and onDestroy
              // can cancel it.
              trackInfoTask = new StreamInfoTask(streamListener);
              ((StreamInfoTask) trackInfoTask).execute(result.uri);
            }
          } else { // non-streamed
            pendingTrack = result;
            listener = new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                trackInfoTask = null;
                pendingTrack = null;
                // Closes the progress dialog before the track info dialog opens.
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                trackInfoTitle = result.title;
                if (info != null) {
                  trackInfoArtist = info.artist;
                  trackInfoAlbum = info.album;
                  trackInfoYear = info.year;
                } else {
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                }
                trackInfoShoutcast = "";
                trackInfoDescription = result.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
              }
            };
            if (result.isLocalAsset()) {
              trackInfoTask = new AssetInfoTask(listener);
              try {
                String fileName = result.uri;
                // Assets live under the playlist folder when one is set: folder music and uri
                // a.mp3 open music/a.mp3, while a null or empty folder opens the uri as given.
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                  fileName = playlist.folder + "/" + fileName;
                }
                ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(fileName));
              } catch (IOException e) {
                // When the asset cannot be opened, the task and pending track are dropped and the
                // uri is toasted in place of the dialog.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrack = null;
                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                      showToast(result.uri);
                    }
                  });
                }
              }
            } else { // remote track
              trackInfoTask = new RemoteInfoTask(listener);
              ((RemoteInfoTask) trackInfoTask).execute(result.uri);
            }
          }
        } else {
          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
              }
            });
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Maps the three sound request codes back to RingtoneManager types and saves the pending track
   * when the first result is a grant. The pending pair is reset afterwards for every request code,
   * including those passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_TYPE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          saveTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_TYPE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          saveTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_TYPE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          saveTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionItem = -1;
  }

  /**
   * On return to a stopped screen with an expandable playlist, ads resume and the manager's saved
   * status decides the next step. EXPANDED re-expands and SAVED reloads with a one-day maximum
   * age; any other status leaves the playlist as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Radio192144_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  /**
   * Records that a configuration change is retaining this instance; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Shows the playlist. The first call creates the adapter with this activity as click and
   * context-menu listener, and later calls swap the playlist in. The list scrolls to the index
   * saved by savePlaylistState, or 0 when none was saved. A pending autoplay starts track 0 when
   * the service is preparing, or is paused on another playlist. The request is cleared either way
   * once playlist and service exist.
   */
  private void refreshTrackList() {
    if (trackList != null) {
      if (trackList.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this,
            this, this, playlist, R.layout.audio_list_row_radio192144);
        trackList.setAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int scrollPosition = 0;
        scrollPosition = prefs.getInt(PREF_LIST_INDEX_KEY, scrollPosition);
        if (trackLayoutManager != null) {
          trackLayoutManager.scrollToPosition(scrollPosition);
        }
      }
      if (autoPlayPending && playlist != null && audioService != null) {
        boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
        if (audioService.isPreparing() || (audioService.isPaused() && !isPlaylistPlaying)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * A tint of -1 leaves the control background unchanged. The text colour goes to
   * applyToolbarColors, where -1 again means the theme's colour.
   */
  @Override
  protected void onToolbarSwatchReady(int tintColor, int textColor) {
    if (tintColor != -1) {
      toolbarColor = tintColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  /**
   * Starts a fresh expansion. A skeleton playlist is placed in the manager's static slot, with the
   * path, automatic source, current shuffle mode, repeat off and this class name. The intent names
   * the resource arrays for files, titles, descriptions and types, plus the file to save to
   * afterwards. Completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING
   * status, and either one stops the refresh animation started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.ralronex.narodnamuzika.Radio192144.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio192144_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio192144/radio_playlist_687175_236164_192144";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = getClass().getName();
    Radio192144_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio192144_track_files);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio192144_track_titles);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio192144_track_descriptions);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio192144_track_types);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
        "Radio192144_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Adds items only for a valid position, each with the position as item id so
   * onContextItemSelected can find the track. The header uses the track title, or a generic title
   * when the item is null, in which case no track info item is added. The ringtone item also needs
   * phone service.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_INFO_TYPE, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(RINGTONE_TYPE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(NOTIFICATION_TYPE, position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(ALARM_TYPE, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(SHARE_TYPE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Screen title reported to analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio192144_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Parent activity class names come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Delegates to the shared static checker with the material argument.
   */
  @Override
  protected boolean isParentReachable() {
    return sParentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Applies the shuffle mode to this playlist and separately to the service's playlist, which may
   * be the same object. It then stores the mode's name under PLAYLIST_MODE in the AudioActivity
   * preferences with a synchronous commit. A non-empty status is shown as a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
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
    SharedPreferences prefs =
        getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (status != null && status.length() > 0) {
      showToast(status);
    }
  }

  /**
   * Follows the shuffle pattern, except the service is updated through setRepeatMode rather than
   * by writing its playlist's field; the mode is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs =
        getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (status != null && status.length() > 0) {
      showToast(status);
    }
  }

  /**
   * Stores the first fully visible row, the playlist's playback state name and its current index.
   * When no row is fully visible, as with an empty list, NO_POSITION becomes 0. Nothing is saved
   * without a layout manager.
   */
  private void savePlaylistState() {
    if (trackLayoutManager != null) {
      int listPos = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (listPos == RecyclerView.NO_POSITION) {
        listPos = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREF_LIST_INDEX_KEY, listPos);
          if (playlist != null) {
            editor.putString(PREF_PLAYER_STATE_KEY, playlist.playbackState.name());
            editor.putInt(PREF_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Supplies this screen's layout to the superclass.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the screen. It inflates the radio controls into their stub, wires the buttons and list,
   * and restores saved state. It then either builds a static playlist at once or asks the manager
   * to load an expandable one. Finally ads are attached, the rotation is recorded and default
   * colours are applied.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio192144_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps whatever id the inflated layout's root declares instead of replacing it.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) { stopButton = (ImageButton) findViewById(R.id.stop); }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    trackLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(trackLayoutManager);
    if (appLabelRes == -1) {
      appLabelRes = com.ralronex.narodnamuzika.StationInfo.getIndex(this);
    }
    boolean restoringTrackInfo = false;
    if (savedInstanceState != null) {
      // Track info counts as being restored when the dialog was showing or a fetch was pending;
      // either one makes loadPlaylist below ask for a zero maximum age.
      restoringTrackInfo = showingTrackInfo =
          savedInstanceState.getBoolean(TRACK_INFO_KEY);
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      pendingTrack = savedInstanceState.getParcelable(GET_TRACK_INFO_KEY);
      if (pendingTrack != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }
    autoPlayPending = false;
    // When the manager is idle, the resource arrays decide the path: an expandable playlist is
    // loaded from file, and a static one is built from the arrays and shown at once. When the
    // manager is already busy, as after a recreation in the middle of a load, its result arrives
    // later by broadcast.
    if (!Radio192144_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Radio192144_track_types,
              R.array.Radio192144_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
      } else { // static playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192144/radio_playlist_687175_236164_192144";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
            R.array.Radio192144_track_files, R.array.Radio192144_track_titles,
            R.array.Radio192144_track_descriptions, R.array.Radio192144_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.className = getClass().getName();
        playlist = resourceExpander.build();
        refreshTrackList();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start the flags are computed here; a restored instance already has them from
        // the bundle.
        needRefreshAction = playlistExpandable =
            Playlist.isExpandable(this, R.array.Radio192144_track_types,
                R.array.Radio192144_track_files);
      }
      // An expansion already under way gets its refresh animation back.
      if (Radio192144_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // load ads
    com.ralronex.narodnamuzika.AdManager.attach(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
    {
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        lastRotation = display.getRotation();
      }
    }
    applyToolbarColors(-1);
  }

  /**
   * Refreshes the controls only when the service holds this playlist. The title is fetched only
   * while trackTitleView is null, and the time shows the service position or 0:00. During playback
   * any pending poll on the label is removed before a new one is posted, so this call adds no
   * second loop there. Play and pause buttons follow the playing state.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlaylistPlaying()) {
      boolean active = audioService.hasTrack();
      if (active) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        } else {
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
            currentTimeView.postDelayed(positionUpdater, 1000);
          }
        }
      } else { // no track
        setCurrentTime("0:00");
      }
      boolean playing = audioService.isPlaying();
      updatePlayPauseButtons(playing);
    }
  }

  /**
   * Background pass that reconciles the cache service's records with the playlist and the service
   * state. The activity field has to be set before execute, because doInBackground reads it.
   * onPostExecute redraws the list when any record changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio192144 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
      boolean changed = false;
      // With both a playlist and a cache service, an entry marked downloaded is unmarked unless
      // proactive caching is on and its file exists. Queued entries are requested when
      // auto-download is on. Playing or streaming entries that are not the service's current item
      // become STOPPED. The current item takes STREAMING, PLAYING or PAUSED from the service. Each
      // item checks for cancellation first.
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean isProactiveRequested = CacheSettings.isCacheEnabled();
        boolean isAutoDownloadRequested = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist =
              activity.playlist.matches(activity.audioService.getPlaylist());
          // isCurrentItem is combined with isCurrentPlaylist below, so an item of this list counts
          // as current only while the service holds this playlist.
          AudioItem current = isCurrentPlaylist ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          int len = activity.playlist.size();
          for (int i = 0; i < len; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(current);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem ci = activity.audioCacheService.getItem(uri);
                if (ci.downloaded) {
                  boolean isProactiveSuccessful =
                      isProactiveDeletionSuccessful(isProactiveRequested, uri);
                  if (!isProactiveSuccessful) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                CacheItem.CacheState state = ci.state;
                if (isAutoDownloadRequested && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.kind.isStream()) {
                    activity.audioCacheService.requestDownload(item.uri, false, false);
                  }
                } else if (state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING)
                {
                  if (!isCurrentPlaylist || !isCurrentItem) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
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
                } // ...otherwise leave status unchanged
              }
            }
          }
        } else { // audio service not available
          // Without the audio service only the downloaded flags are reconciled.
          int len = activity.playlist.size();
          for (int i = 0; i < len; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem ci = activity.audioCacheService.getItem(uri);
                boolean isCached = ci.downloaded;
                if (isCached) {
                  boolean isCleared = isProactiveDeletionSuccessful(isProactiveRequested, uri);
                  if (!isCleared) {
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

    /**
     * True only when proactive caching is requested, the cache service exists, the uri is
     * non-empty and a file exists at its cache path. Callers clear the downloaded flag on false,
     * so with caching off every downloaded entry is unmarked even if its file is still there.
     */
    private boolean isProactiveDeletionSuccessful(boolean isProactiveRequested, String uri) {
      boolean isProactiveSuccessful = false;
      if (isProactiveRequested && activity.audioCacheService != null && uri != null &&
          uri.length() > 0 &&
          new File(activity.audioCacheService.getPath(uri)).exists())
      {
        isProactiveSuccessful = true;
      }
      return isProactiveSuccessful;
    }

    @Override
    protected final void onPostExecute(Object o) {
      // Nothing is redrawn after cancellation or when no entry changed.
      Boolean changed = (Boolean) o;
      if (!isCancelled()) {
        if (changed && activity.trackList != null) {
          RecyclerView.Adapter adapter = activity.trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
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
   * Updates the controls from service broadcasts and ignores all of them while the service holds
   * another playlist. A missing or unknown state name makes valueOf throw, since the name is not
   * checked first. After any state change the list is redrawn so the rows reflect the new state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlaylistPlaying()) { // playing the playlist (not the streamer)
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

          switch (AudioService.PlaybackState.valueOf(stateName)) {
            // Preparing shows pause, stops blinking with the time visible, zeroes the seek bar and
            // time, and takes the title from the service.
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
              setCurrentTime("0:00");
              break;
            // Stopped shows play and zero time, and blanks the title unless it already holds the
            // no_track placeholder.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track)))
              {
                setTrackTitle("");
              }
              break;
            case Paused:
              // Paused shows play and starts the time label blinking.
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            case Playing:
              // Playing refreshes position polling and the title through updatePlaybackUi and
              // stops any blink.
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            default:
              break;
          }

          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
          // Position broadcasts carry SEEK_POSITION, which defaults to 0 when absent.
          if (seekBar != null) {
            int position =
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else { // no seek bar
            int position =
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            setCurrentTime(TimeFormatter.format(position));
          }
        } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String title = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          // Missing or empty text becomes the no_track placeholder.
          if (title == null || title.length() == 0) {
            title = getString(R.string.no_track);
          } else if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            // If player is in Stopped state and there *was* some status text to show (presumably
            // containing some sort of status text), then we cause now-playing text to effectively
            // no longer be shown in the status box.
            title = "";
          }
          setTrackTitle(title);
        } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
          // ignored
        } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
          // Error text replaces the title; a missing message leaves it unchanged.
          String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
          if (text != null) {
            setTrackTitle(text);
          }
        }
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

  // Hands the new playlist to the audio service, keeping the current track position when
  // the service is already playing the same playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service holds a different object that matches the new playlist, its current track
    // is carried over. The service's current index is kept while it still points at the service's
    // current item; otherwise the item is searched for in the new list, first as an item and then
    // by uri. For example, a current index of -1 with the item found at 5 makes 5 current. A
    // non-matching playlist is not handed over. A service without a playlist simply receives the
    // new one.
    if (audioService != null && newPlaylist != null) {
      Playlist playingPlaylist = audioService.getPlaylist();
      if (playingPlaylist != null) {
        Playlist.prepare();
        // Callers set the playlist field to newPlaylist first, so this identity check compares the
        // service's playlist with the new one.
        if (!playingPlaylist.isSameObject(playlist)) {
          if (!playingPlaylist.matches(newPlaylist)) {
            return;
          }
          int curIndex = playingPlaylist.getCurrentIndex();
          // If indices don't match, or if the current track hasn't been set, we'll try to
          // find the new current index that should be (ideally) the same as the old index
          if (curIndex == -1 ||
              !AudioItem.sameTrack(playingPlaylist.getItem(curIndex),
                  audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              curIndex = newPlaylist.indexOf(currentItem);
              if (curIndex == -1) {
                curIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              curIndex = -1;
            }
          }
          // ...and set it if it's valid.
          if (newPlaylist.isValidIndex(curIndex)) {
            newPlaylist.setCurrentIndex(curIndex);
          }
        }
        // The new playlist takes the service's playback state, so its rows show the state the
        // service is in.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Handles the manager's results. LOADED and EXPANDED replace this screen's playlist with the
   * manager's, reset repeat to off and hand the playlist to the service. Only LOADED saves the
   * file again and refreshes the playback controls. EXPANDED stops the refresh animation even
   * without a playlist. NOT_LOADED starts an expansion, SAVED is ignored, and ERROR stops the
   * animation only for an expansion failure.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before the playlist is replaced, so it tests the service against the previous
        // playlist; a service without a playlist counts as current.
        boolean isCurrentPlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Also read before the replacement, so the new playlist keeps the previous playlist's
        // shuffle mode, or else the service's, or sequential.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio192144_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          savePlaylistFile();
          // When the service held the previous playlist, it gets the new one whether or not
          // syncServicePlaylist handed it over.
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null && isPlaylistPlaying()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean isCurrentPlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio192144_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      } else if ("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Can ignore
      } else if ("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusString =
            intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for a status name the enum lacks.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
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
   * Stores the text as statusText and shows it in the title view when the layout has one.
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
}
