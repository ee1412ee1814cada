/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, a seek
 * bar and a time label, all driven by a bound AudioService that the activity commands by sending
 * action intents through startService. The playlist is either built at once from resource arrays
 * or, when those arrays need expanding, loaded, expanded and saved by Radio192050_PlaylistManager,
 * whose broadcasts PlaylistManagerReceiver turns into a swap of the playlist field and a hand-off
 * to the service. AudioServiceReceiver and the progress and blink runnables keep the controls in
 * step with the service, but only while the service plays a playlist that matches this one. Track
 * context menu actions reach ringtone setting through a write-settings check followed by a storage
 * permission check, and reach track info through a progress dialog, an async query and a track
 * info dialog. Dialog flags, track info text and status text survive recreation through
 * onSaveInstanceState and onCreate.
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

/**
 * PlaylistAdapter calls back into onTrackSelected and onCreateTrackContextMenu, and the control
 * buttons are wired to onClick in onCreate, so this instance is the listener for both the list and
 * the player bar.
 */
public class Radio192050 extends AndromoActivity implements
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener, View.OnClickListener {

  /**
   * Sent as the FILENAME extra on every load, save and expand request, so all three playlist
   * manager actions read and write the same file.
   */
  protected static final String PLAYLIST_FILENAME = "Radio192050_playlist.json";
  /**
   * Opened on the cache service as soon as cacheConnection reports the binding.
   */
  private static final String CACHE_FILENAME = "Radio192050_cache.dat";

  /**
   * Keys inside getPreferences(MODE_PRIVATE); savePlaylistState writes all three, and
   * refreshTrackList reads LIST_INDEX back to restore the list scroll position.
   */
  private static final String PLAYER_STATE = "playerState";
  private static final String LIST_INDEX = "listIndex";
  private static final String CURRENT_TRACK = "currentTrack";

  /**
   * Sent to the service as the PLAYER_TYPE extra and written to audioService.playerType before
   * every playlist hand-off, so the service always receives the same value from this screen.
   */
  private static final int PLAYER_TYPE = 3;

  /**
   * Ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog runs the info
   * query and then gives way to the track info dialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;
  /**
   * Request code for the system write-settings screen; it is 50 so it cannot collide with the
   * permission request codes 1 to 3 that stand for the sound types.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  private static boolean sFirstRun = true;

  /**
   * One checker shared by every instance; isParentReachable asks it about this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();

  /**
   * Inflated once in onCreateDialog, filled each time in onPrepareDialog, and read in
   * onSaveInstanceState to capture the scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical offset restored into the info dialog's scroll view; reset to 0 whenever fresh info is
   * shown and captured from the view when state is saved.
   */
  int trackInfoScrollY;
  /**
   * Text for the track info dialog; written by setTrackInfoText and the asset tag listener,
   * rendered by onPrepareDialog, and saved and restored under the TrackInfo* keys so an open
   * dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; set before DIALOG_PROGRESS is shown, read by
   * onPrepareDialog, cleared once a result or cancel arrives, and saved as "GettingTrackInfo" so
   * onCreate knows a query was in flight.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info query; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * isNewHtml compares a stream uri with this value and, when they are equal, the stream query is
   * skipped and an empty result shown instead; it is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;
  private CacheListener cacheListener;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheTask;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;

  /**
   * Last text handed to setTrackTitle; saved and restored so the player bar keeps its title across
   * recreation, and compared with the no_track string when deciding whether to blank the title.
   */
  private String statusText;
  /**
   * A single Toast reused by showToast, so a new message replaces the text of the one already
   * shown.
   */
  private Toast toast = null;
  private int toolbarTextColor = -536870913;
  /**
   * Starts equal to the text color and is recomputed from the toolbar theme in applyToolbarColors.
   */
  private int accentColor = toolbarTextColor;
  /**
   * Background color from the toolbar swatch, set by onToolbarSwatchReady.
   */
  private int toolbarColor;

  /**
   * serviceBound turns true in onServiceConnected; serviceBindRequested keeps onStart and
   * playTrack from binding again while a bind is pending; onStop clears both only after an actual
   * unbind.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private boolean cacheServiceBound;
  /**
   * True while the track info dialog is up; its OK and cancel handlers clear it, and on recreation
   * a true value makes onCreate load the playlist with a max age of 0.
   */
  boolean showingTrackInfo;
  /**
   * Whether the resource arrays must be expanded by the playlist manager; decides loading in
   * onCreate, reloading or re-expanding in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Cleared in onCreate; while set, refreshTrackList or onServiceConnected starts track 0 and then
   * clears it, whichever runs first with both playlist and service available.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
   * saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Remembers a refresh animation requested before the menu item existed, so onCreateOptionsMenu
   * can start it; also saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * The sound type (1 ringtone, 2 notification, 3 alarm) and track index carried across confirm
   * dialogs, the settings screen and permission callbacks; -1 in either means nothing is pending,
   * and every outcome path sets both back to -1.
   */
  private int pendingTrackIndex = -1;
  private int pendingRingtoneType = -1;
  /**
   * Display rotation recorded at creation.
   */
  private int lastRotation = -1;

  /**
   * Registered in onStart only when null and unregistered and nulled in onStop, so each start
   * registers each receiver exactly once.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Taken from the service binders; null until the connection arrives, which is why most callers
   * test them first.
   */
  private AudioCacheService cacheService;
  private AudioService audioService;
  /**
   * The playlist shown by the adapter; replaced by the locally built one, by the manager's current
   * playlist after a load or expand, or by the service's own instance when it matches.
   */
  private Playlist playlist;

  /* widgets */

  private ImageButton playButton;
  /**
   * Looked up lazily and cached; onStop nulls seekBar and trackTitleView so they are found again
   * after the next start.
   */
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private MenuItem refreshItem;
  private TextView currentTimeView;
  private TextView trackTitleView;

  /** used to blink the time for paused state */
  private boolean blinkVisible = false;

  /**
   * Created during construction on the main thread, so posted runnables run there; the info query
   * callbacks use it for all dialog and toast work.
   */
  private final Handler handler = new Handler();

  /**
   * Gate both which context menu entries onCreateTrackContextMenu adds and whether
   * onContextItemSelected acts on them; as set here only sharing is on.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  /**
   * Chooses between pinning the share action to the toolbar and removing it from the options menu.
   */
  private boolean showShareAction = true;
  /**
   * Starts at -1 and is replaced once in onCreate from StationInfo.getIndex; it is passed to
   * StationInfo.getName for the fallback share text.
   */
  int defaultColor = -1;

  /**
   * A swatch color of -1 means take the text color from the toolbar theme attribute, keeping the
   * previous value if that attribute resolves to 0; any other value is used as is. The accent
   * color is then derived from the themed context with the text color as fallback, and the play,
   * pause and stop images are tinted and the title and time texts recolored.
   */
  private void applyToolbarColors(int swatchTextColor) {
    if (swatchTextColor == -1) {
      // use the theme default
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      toolbarTextColor = swatchTextColor;
    }
    accentColor = toolbarTextColor;
    // The theme is resolved again because the first lookup only exists inside the default-color
    // branch.
    int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (theme != 0) {
      accentColor =
          ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
    }
    // Each control may be absent when the controls stub was not inflated, so every lookup is
    // null-checked before tinting.
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(toolbarTextColor);
    }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(toolbarTextColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Builds the share text for an item. With title "Song", artist "A", no album and year "1999" the
   * label is "Song (A, 1999)", plus " " and the uri when showsUri is true; with no title the label
   * is just the uri, or empty; a null item also gives an empty label. The label is always wrapped
   * with the listening_to format string.
   */
  private String buildListeningText(AudioItem item) {
    String title = "";
    String artist = null;
    String album = null;
    String year = null;
    if (item != null) {
      title = item.title;
      if (title != null && title.length() > 0) {
        artist = item.artist;
        album = item.album;
        year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parentheses are added only when at least one of artist, album or year is non-empty,
        // so a bare title is never followed by "()".
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            // "{Title} ({Artist}, {Album}, {Year})"
            // or "{Title} ({Artist}, {Album})"
            // or "{Title} ({Artist}, {Year})"
            // or "{Title} ({Artist})"
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            // "{Title} ({Album}, {Year})"
            // or "{Title} ({Album})"
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            // "{Title} ({Year})"
            title += year;
          }
          title += ")";
        }

        // The uri is appended only in the titled branch; an untitled item already shows its uri as
        // the label.
        if (item.showsUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          title = item.uri;
        } else {
          title = "";
        }
      }
    }

    return getString(R.string.listening_to, title);
  }

  /**
   * Records the type and index first because every later step (confirm dialog, permission
   * callback) reads them from the fields, not from parameters. Without permission it either
   * explains and asks through a confirm dialog, or asks directly; with permission it applies the
   * sound at once and clears the pending pair.
   */
  private void checkStoragePermissionThenSet(final int type, int trackIndex) {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;

    // make sure WRITE_EXTERNAL_STORAGE permission is granted
    int permissionCheck =
        ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is the pending sound type, so onRequestPermissionsResult
                    // can map codes 1, 2 and 3 back to ringtone, notification and alarm.
                    ActivityCompat.requestPermissions(
                        Radio192050.this,
                        new String[] {
                          Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        pendingRingtoneType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining in the rationale dialog abandons the request so a later settings
                    // result cannot replay it.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // No rationale needed: request straight away, again using the sound type as the request
        // code.
        ActivityCompat.requestPermissions(
            this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // request codes 1, 2 and 3 stand for ringtone, notification and alarm
      switch (type) {
        case 1:
          // pendingTrackIndex equals trackIndex here, since both were stored on entry.
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared after applying so a later onActivityResult finds nothing pending.
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * On return from the write-settings screen, a granted permission resumes the ringtone chain with
   * the storage check, provided both pending values are still set; otherwise the pending request
   * is dropped. Other request codes only reach the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // If the user allowed Write Settings, then proceed by checking
        // for WRITE_EXTERNAL_STORAGE permission
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          checkStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        // Reset permission indicators
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the player bar buttons. Play hands the current playlist to the service and starts its
   * play action; pause and stop send their actions; previous and next go through the service when
   * it plays this playlist and otherwise only move the list's current index; shuffle toggles;
   * repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // update the service playlist and restart the service to play
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // pass track position and player type so that the service
          // can know if it needs to start or restart playing
          int trackPosition = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackPosition);
          intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE);
          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // A true result also guarantees audioService is non-null, which the branch below relies
        // on.
        boolean isPlaybackService = isPlayingThisPlaylist();
        if (isPlaybackService) {
          startService(
              new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          // playback service isn't active; just set track on list
          if (playlist != null) {
            // Only the list's own cursor moves here, and notifyDataSetChanged redraws the
            // highlight.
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
        boolean isPlaybackService = isPlayingThisPlaylist();
        if (isPlaybackService) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          // playback service isn't active; just set track on list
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
        // toggle shuffle mode
        Playlist.ShuffleMode mode = getPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(
              Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(
              Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // A missing playlist or repeat mode counts as OFF, so the first tap turns on single-track
        // repeat.
        Playlist.RepeatMode mode =
            playlist != null && playlist.repeatMode != null
                ? playlist.repeatMode
                : Playlist.RepeatMode.OFF;
        switch (mode) {
          case ONE_TRACK:
            setRepeatMode(
                Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case OFF:
            // set mode and ensure the service, activity, and
            // preferences all have the current details
            setRepeatMode(
                Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Lowercases "Radio" and appends "_event", giving "radio_event".
   */
  private static String getEventKey() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager service to expand the track resource arrays. A descriptor playlist
   * with path, shuffle mode, repeat OFF and this class name is set as the manager's current
   * playlist before the EXPAND intent is started; the intent carries the four resource array ids
   * and asks for a save to PLAYLIST_FILENAME afterwards. The refresh animation runs until a
   * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
   */
  private void expandPlaylist() {
    // expand the playlist by finding new audio items for each link and title in the arrays
    Intent intent =
        new Intent(
            "com.ralronex.narodnamuzika.Radio192050.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio192050_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio192050/radio_playlist_687175_236164_192050";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = getClass().getName();
    // The shuffle mode is read before the activity playlist is replaced, so the current setting
    // carries over to the expanded list.
    Playlist playlist = expander.build();
    Radio192050_PlaylistManager.setCurrentPlaylist(playlist);

    intent.putExtra(
        "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio192050_track_files);
    intent.putExtra(
        "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio192050_track_titles);
    intent.putExtra(
        "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio192050_track_descriptions);
    intent.putExtra(
        "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio192050_track_types);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Asks the playlist manager to read PLAYLIST_FILENAME, passing the allowed age; the outcome
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver start an
   * expansion instead.
   */
  private void loadPlaylist(long maxAgeMillis) {
    // load the playlist from disk and get a notification if there is any
    Intent intent =
        new Intent(
            "com.ralronex.narodnamuzika.Radio192050.PlaylistManager.action.LOAD",
            null,
            this,
            Radio192050_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra(
        "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Installs the playlist in the list: the first call creates a PlaylistAdapter with this activity
   * as context and both listeners, later calls swap the playlist into the existing adapter. It
   * then scrolls to the saved LIST_INDEX (0 when none was saved) and serves a pending auto-play
   * request.
   */
  private void refreshTrackList() {
    if (recyclerView != null) {
      // set adapter after updating the playlist
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
            new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio192050));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt(LIST_INDEX, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      // check for pending play request
      if (autoPlayPending && playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean same = playlist.matches(servicePlaylist);
        // Playback starts from track 0 when the service is stopped, or paused on a different
        // playlist; a pause on this same playlist is left for the user to resume.
        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
          // start playing the beginning of this list
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Order of preference: this playlist's mode, then the service's, then SEQUENTIAL when neither
   * exists.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      // get mode from playlist or service in that order
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Stores the first fully visible row, the playback state name and the current track index;
   * findFirstCompletelyVisibleItemPosition gives -1 for an empty or unlaid list, which is stored
   * as 0. commit writes synchronously, so the values are on disk before onPause returns.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1) {
        pos = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX, pos);
          if (playlist != null) {
            editor.putString(PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Publishes this playlist as the manager's current one before starting SAVE, so the service side
   * has the latest list to write.
   */
  private void savePlaylist() {
    // save the playlist to a file
    Intent intent =
        new Intent(
            "com.ralronex.narodnamuzika.Radio192050.PlaylistManager.action.SAVE",
            null,
            this,
            Radio192050_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio192050_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * The gate used for every UI update: true only with a bound service, a playlist, and a service
   * playlist that matches it.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null
        && playlist != null
        && playlist.matches(audioService.getPlaylist()));
  }

  /**
   * Before Android M there is no write-settings permission, so this returns true and the ringtone
   * path goes straight to the storage check.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager is
   * treated as a phone.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      hasTelephony = false;
    }
    return hasTelephony;
  }

  /**
   * Forces the time visible after stopping, because the timer may have stopped on a hidden phase.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * False when the cache service is unbound or the uri is null or empty; otherwise checks that the
   * file at the cache path for that uri exists.
   */
  private boolean isCachedFileOnDisk(String uri) {
    return cacheService != null
        && uri != null
        && uri.length() > 0
        && new File(cacheService.getPath(uri)).exists();
  }

  // hands the given playlist to the audio service, keeping the current track where possible
  private void syncPlaylist(Playlist newPlaylist) {
    // With no service playlist the new one is handed over unchanged. When the service holds a
    // different object that does not match, the method returns without any hand-off. Otherwise the
    // service's index is kept unless it is -1 or no longer points at the playing item, in which
    // case the playing item is looked up in the new list by item and then by uri; for example, if
    // the service plays item X at index 3 and X sits at 5 in the new list, index 5 becomes
    // current.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // The receivers assign the field before calling here, so this compares the service's
        // playlist with the new one itself; a shared object needs no index repair.
        if (!servicePlaylist.isSameObject(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1
              || !AudioItem.sameTrack(
                  servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state so the list draws the right indicator for the
        // current row.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = PLAYER_TYPE;
    }
  }

  @Override
  public void onTrackSelected(int pos) {
    if (pos >= 0) {
      playTrack(pos);
      getEventKey();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int folderIndex) {
    if (playlist != null && playlist.isValidIndex(folderIndex)) {
      AudioItem audioItem = playlist.getItem(folderIndex);
      if (audioItem != null) {
        // Use the track title as the menu title
        menu.setHeaderTitle(audioItem.title);

        menu.add(6, folderIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        // Use generic menu title
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, folderIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, folderIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, folderIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, folderIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      switch (item.getGroupId()) {
        case 1: // ringtone
          if (ringtoneEnabled) {
            // Write-settings comes before storage because onActivityResult resumes the chain by
            // calling checkStoragePermissionThenSet.
            if (canWriteSettings()) {
              checkStoragePermissionThenSet(1, trackIndex);
            } else {
              requestWriteSettingsPermission(1, trackIndex);
            }
          }
          handled = true;
          break;
        case 2: // notification sound
          if (notificationEnabled) {
            if (canWriteSettings()) {
              checkStoragePermissionThenSet(2, trackIndex);
            } else {
              requestWriteSettingsPermission(2, trackIndex);
            }
          }
          handled = true;
          break;
        case 3: // alarm sound
          if (alarmEnabled) {
            if (canWriteSettings()) {
              checkStoragePermissionThenSet(3, trackIndex);
            } else {
              requestWriteSettingsPermission(3, trackIndex);
            }
          }
          handled = true;
          break;
        case 4: // share
          if (shareEnabled) {
            Intent shareTrackIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                String text = buildListeningText(audioItem);

                // Falls back to the station name when the label came out empty.
                if (text.length() == 0) {
                  text =
                      getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
                }

                shareTrackIntent = new Intent(Intent.ACTION_SEND);
                shareTrackIntent.setType("text/plain");
                shareTrackIntent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(
                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareTrackIntent != null) {
              startActivity(shareTrackIntent);
            }
          }
          handled = true;
          break;

        case 6: // track info
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
              // the track info is fetched when the progress dialog is prepared
              trackItem.kind.isStream();
              // Only the item is stored here; onPrepareDialog for DIALOG_PROGRESS starts the
              // query.
              pendingTrackItem = trackItem;
              showDialog(DIALOG_PROGRESS);
            }
          }
          handled = true;
          break;

        case 11: // download and play
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Only downloadable, non-stream items are fetched. A bound cache service is called
            // directly; otherwise a DOWNLOAD intent is started. The third requestDownload argument
            // matches the AUTOPLAY extra: true here, false for plain download.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
              if (cacheService != null) {
                cacheService.requestDownload(audioItem.uri, false, true);
              } else {
                // cache service isn't bound; use a one-shot intent
                Intent intent =
                    new Intent(
                        "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventKey();
              getActivityTitleForAnalytics();
            }
          }
          handled = true;
          break;
        case 12: // download
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
              if (cacheService != null) {
                cacheService.requestDownload(audioItem.uri, false, false);
              } else {
                // cache service isn't bound; use a one-shot intent
                Intent intent =
                    new Intent(
                        "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          handled = true;
          break;

        case 13: // cancel download
          // Cancelling needs the bound service; there is no intent fallback for this action.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          handled = true;
          break;

        case 19: // delete cached file
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                // cache service isn't bound; use a one-shot intent
                Intent intent =
                    new Intent(
                        "com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          handled = true;
          break;

        case 14: // play
          playTrack(trackIndex);
          getEventKey();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        case 15: // play
          playTrack(trackIndex);
          getEventKey();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        case 16: // pause
          // Acts only when the service plays this playlist and the row is its current track;
          // otherwise the selection is consumed with no effect.
          if (audioService != null
              && playlist != null
              && playlist.matches(audioService.getPlaylist())
              && playlist.isCurrent(trackIndex)) {
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            startService(
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          handled = true;
          break;
        case 17: // stop
          if (audioService != null
              && playlist != null
              && playlist.matches(audioService.getPlaylist())
              && playlist.isCurrent(trackIndex)) {
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            startService(
                new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          handled = true;
          break;
        case 18: // restart
          // For the current track of a matching playlist the service resets playback and the saved
          // cache progress goes to 0; for any other track only the cache progress is reset, which
          // needs a bound cache service. The list redraws only when something changed.
          if (audioService != null && playlist != null) {
            boolean changed;
            boolean same = playlist.matches(audioService.getPlaylist());
            if (same && playlist.isCurrent(trackIndex)) {
              audioService.playerType = PLAYER_TYPE;
              audioService.setAutoPlay(false);
              audioService.resetPlayback();
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(trackIndex), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(trackIndex), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;
        default:
          handled = super.onContextItemSelected(item);
      }
    } else {
      // pass along to the super class handler
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  // handles an action to set the current track as a system sound
  private void setTrackAsSound(int index, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null) {
          if (item.kind.isStream()) {
            // cannot set a live stream as a ringtone
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                .show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            // can't set ringtone on Wi-Fi-only device
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
          } else {
            // set the item as the specified sound type
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra(
                "com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          // can't get audio item; show error
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // external storage is not writable
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
              Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names for toasts; any other value throws
   * IllegalArgumentException, and callers here pass only those three.
   */
  private String getSoundTypeName(int type) {
    String item;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        item = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        item = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        item = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return item;
  }

  /**
   * Finds the time view on first use, so the label can be set even before onStart has run.
   */
  private void setCurrentTimeText(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  /**
   * The playlist index moves first so the service receives the new current track with the
   * playlist. Without a bound service only the list cursor changes. Nulling trackTitleView makes
   * updatePlaybackUi reload the title from the service; when unbound, the play intent is also used
   * to bind, and onServiceConnected refreshes the UI.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      // start the playback service to prepare this audio item
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio192050_activity_title);

    // The controls layout is inflated into the stub; NO_ID leaves the inflated root with the id
    // from its layout, and a null result hides the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View playerView = stub.inflate();
      if (playerView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Buttons are looked up only if not already cached and each one present is wired to onClick.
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
    // Find the RecyclerView and set its layout manager
    //
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Set only while still at its initial -1, so a value obtained earlier is kept.
    if (defaultColor == -1) {
      defaultColor = StationInfo.getIndex(this);
    }

    boolean gettingTrackInfo = false;
    // Restores the track info dialog, its query item, the status title and the refresh menu flags
    // saved by onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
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
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean expandPlaylistHere;

    autoPlayPending = false;

    //
    // Determine if the playlist needs to be loaded or built here
    //
    if (!Radio192050_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(
              this,
              R.array.Radio192050_track_types,
              R.array.Radio192050_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        expandPlaylistHere = false;
        // 0 when the info dialog is open or its query was pending, otherwise
        // DateUtils.DAY_IN_MILLIS.
        long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAgeMillis); // maximum of 24 hours (86400000 msec)
      } else {
        expandPlaylistHere = true;
      }
    } else {
      if (savedInstanceState == null) {
        // first run of this activity while the playlist manager is busy
        boolean expandable =
            Playlist.isExpandable(
                this,
                R.array.Radio192050_track_types, R.array.Radio192050_track_files);
        needRefreshAction = expandable;
        playlistExpandable = expandable;
      }
      if (Radio192050_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
      expandPlaylistHere = false;
    }

    if (expandPlaylistHere) {
      // immediately build the playlist here to ensure it's usable
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio192050/radio_playlist_687175_236164_192050";
      expander =
          expander.withResources(
              this,
              R.array.Radio192050_track_files,
              R.array.Radio192050_track_titles,
              R.array.Radio192050_track_descriptions,
              R.array.Radio192050_track_types);
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.className = getClass().getName();
      playlist = expander.build();
      // refresh the UI
      refreshTrackList();
    }

    // Makes the hardware volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // set the control colors from the theme
    applyToolbarColors(-1);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrackItem = null;
    if (audioService != null) {
      audioService = null;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // set colored icon
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      // remove the menu item
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(
                          DialogInterface dialogInterface, int button) {
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface d) {
                        showingTrackInfo = false;
                      }
                    })
                .create();
        break;
      case DIALOG_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingTrackItem = null;
                  removeDialog(DIALOG_PROGRESS);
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
  protected void onPause() {
    super.onPause();

    // Saves the scroll position and playback details whenever the screen leaves the foreground.
    savePlaylistState();

    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
          // An empty or missing title shows the track_has_no_title string instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            text.setText(trackInfoTitle);
          } else {
            text.setText(getString(R.string.track_has_no_title));
          }
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting defers the scroll until the new text has been laid out, so the saved
              // offset can be reached.
              scrollView.post(
                  new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_PROGRESS) {
      // Streams whose uri differs from lastBadHtml are queried with StreamInfoTask; other streams
      // show an empty result at once. Local assets use AssetInfoTask and everything else
      // RemoteInfoTask. With no pending item the progress dialog is simply removed.
      AudioItem queryItem = pendingTrackItem;
      if (queryItem != null) {
        final boolean isRemoteStream = queryItem.kind.isStream();
        if (isRemoteStream) {
          //
          // Get the track info from a streaming server using
          // AsyncTask
          //
          final AudioItem item = queryItem;
          if (isNewHtml(item.uri)) {
            // Kept set while the task runs so onSaveInstanceState can save it as
            // "GettingTrackInfo".
            pendingTrackItem = item;
            StreamInfoTask.ResultListener listener =
                new StreamInfoTask.ResultListener() {
                  @Override
                  public void onResult(TrackResult info) {
                    showTrackInfo(item, info);
                  }

                  // Only codes -3 and -1 keep the response text (as Radio192050$15 does); every
                  // failure closes the progress dialog with a toast (as Radio192050$18 does). The
                  // empty result follows in onResult.
                  @Override
                  public void onError(String html, int errcode) {
                    switch (errcode) {
                      case StreamInfoTask.ERROR_HTTP:
                      case StreamInfoTask.ERROR_NO_STATUS:
                        lastBadHtml = html;
                        break;
                    }
                    // Posting keeps removeDialog and the toast on the handler's thread, the main
                    // thread.
                    if (handler != null) {
                      handler.post(
                          new Runnable() {
                            @Override
                            public void run() {
                              removeDialog(DIALOG_PROGRESS);
                              Toast.makeText(
                                      Radio192050.this,
                                      R.string.unable_to_get_track_info,
                                      Toast.LENGTH_LONG)
                                  .show();
                            }
                          });
                    }
                  }
                };
            StreamInfoTask task = new StreamInfoTask(listener);
            // Stored so cancelling the progress dialog or onDestroy can cancel it.
            infoTask = task;
            task.execute(new String[] {item.uri});
          } else {
            showTrackInfo(item, TrackResult.empty());
          }
        } else {
          //
          // Get the track info either from an asset file or a remote file using
          // AsyncTask.
          //
          final AudioItem item = queryItem;
          pendingTrackItem = item;
          TrackInfoListener listener =
              new TrackInfoListener() {
                // The tags fill artist, album and year (as Radio192050$16 does); with none (null)
                // they are cleared so values from an earlier track are not shown.
                @Override
                public void onTrackInfo(TrackInfo info) {
                  // The dialog swap happens inside this callback; setTrackInfoText fills title and
                  // description and blanks the tag fields before the tag values are applied.
                  infoTask = null;
                  pendingTrackItem = null;
                  removeDialog(DIALOG_PROGRESS);
                  setTrackInfoText(item, TrackResult.empty());
                  if (info != null) {
                    trackInfoArtist = info.artist;
                    trackInfoAlbum = info.album;
                    trackInfoYear = info.year;
                  }
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              };
          if (item.isLocalAsset()) {
            //
            // Get the track info from an asset file using
            // AsyncTask
            //
            AssetInfoTask task = new AssetInfoTask(listener);
            infoTask = task;
            AssetFileDescriptor afd = null;
            try {
              String path = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // A playlist folder prefixes the asset path: folder "music" and uri "a.mp3" open
              // "music/a.mp3"; a null or empty folder uses the uri alone.
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }
              afd = getAssets().openFd(path);
              task.execute(new AssetFileDescriptor[] {afd});
            } catch (IOException e) {
              // If the asset cannot be opened the task never runs, so the info dialog is shown
              // from the item's own title and description.
              e.printStackTrace();
              infoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(DIALOG_PROGRESS);
                        setTrackInfoText(item, TrackResult.empty());
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                      }
                    });
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(listener);
            infoTask = task;
            task.execute(new String[] {item.uri});
          }
        }
      } else {
        if (handler != null) {
          handler.post(
              new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_PROGRESS);
                }
              });
        }
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    String message;
    switch (item.getItemId()) {
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.share:
        message = "";
        if (audioService != null && (audioService.hasTrack())) {
          String title = audioService.getNowPlayingText();
          if (title != null
              && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          // The uri follows the now-playing text after a space, or stands alone when there is no
          // text.
          if (audioItem != null && audioItem.showsUri()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          message = buildListeningText(audioItem);
        }

        // if the message is still empty, fall back to the app's share text
        if (message.length() == 0) {
          message = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
        }

        Intent shareTrackIntent = new Intent(Intent.ACTION_SEND);
        shareTrackIntent.setType("text/plain");
        shareTrackIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(shareTrackIntent);
        break;

      default:
        // If we got here, the user's action was not recognized.
        // Invoke the superclass to handle it.
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refreshAds();
      PlaylistStatus status = Radio192050_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // load the playlist if it's not older than 24 hours
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept across a configuration change; onPause clears the
    // mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    // save track info if showing a dialog
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getDefaultPlayMode(this);
    // start the audio service if it isn't started already
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent =
          new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      // listen for updates from the audio service
      final IntentFilter mIntentFilter =
          new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
      mIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      mIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
      mIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
      mIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
      mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, mIntentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      // listen for updates from the ringtone setter service
      final IntentFilter mIntentFilter =
          new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      mIntentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, mIntentFilter);
      }
    }

    if (playlistReceiver == null) {
      // listen for updates from the playlist manager
      final IntentFilter mIntentFilter;
      mIntentFilter =
          new IntentFilter(
              "com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.PLAYLIST_LOADED");
      mIntentFilter.addAction(
          "com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      mIntentFilter.addAction(
          "com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.PLAYLIST_SAVED");
      mIntentFilter.addAction(
          "com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      mIntentFilter.addAction(
          "com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.ERROR");
      mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, mIntentFilter);
      }
    }
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio192050_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      // Detach our existing service connection.
      unbindService(audioConnection);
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
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    if (seekBar != null) {
      // The updater may be queued on either view, so it is removed from both.
      seekBar.removeCallbacks(progressUpdater);
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    // Nulled so the next start looks both views up again and updatePlaybackUi reloads the title.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  private void startRefreshAnimation() {
    // With no menu item yet the request is recorded in progressWhenReady for onCreateOptionsMenu
    // to act on.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    // Cleared even without a menu item so a stopped animation does not restart when the menu is
    // built.
    progressWhenReady = false;
  }

  private void resetSeekBar() {
    // Zeroes the seek bar and shows "0:00", finding the seek bar on first use.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void updatePlaybackUi() {
    // Does nothing unless the service plays this playlist. The title is reloaded only when
    // trackTitleView is null, a position of -1 shows "0:00", and while playing the progress
    // updater is rescheduled for one second later; removing it first keeps a single update chain.
    if (audioService != null) {
      if (isPlayingThisPlaylist()) {
        if (audioService.hasTrack()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int time = audioService.getPosition();
          if (time != -1) {
            setCurrentTimeText(TimeFormatter.format(time));
          } else {
            setCurrentTimeText("0:00");
          }
          boolean playing = audioService.isPlaying();
          if (playing) {
            // start updating the progress
            if (currentTimeView != null) {
              currentTimeView.removeCallbacks(progressUpdater);
              currentTimeView.postDelayed(progressUpdater, 1000);
            }
          }
        } else {
          setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  private boolean isNewHtml(String uri) {
    // False for a null uri or one equal to lastBadHtml, which makes the caller show an empty
    // result instead of querying.
    return (uri != null && !uri.equals(lastBadHtml));
  }

  private void showTrackInfo(final AudioItem info, final TrackResult trackResult) {
    // Clears the query state at once, then posts the swap from progress dialog to info dialog onto
    // the handler.
    infoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      final AudioItem item = info;
      final TrackResult result = trackResult;
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_PROGRESS);

              setTrackInfoText(item, result);
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);

              isNewHtml(item.uri);
            }
          });
    }
  }

  private void setTrackInfoText(AudioItem item, TrackResult result) {
    // TrackResult.empty() marks a failed or skipped query, so only the item's own title and
    // description are shown.
    if (result != null && result != TrackResult.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast =
          new StringBuilder()
              .append(
                  result.status != 0
                      ? getString(R.string.metadata_status_online)
                      : getString(R.string.metadata_status_offline))
              .append(lineSeparator)
              .append(
                  getString(
                      R.string.metadata_current_listeners,
                      Integer.valueOf(result.currentListeners),
                      Integer.valueOf(result.uniqueListeners)))
              .append(lineSeparator)
              .append(
                  getString(
                      R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
              .append(lineSeparator)
              .append(
                  getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
              .append(lineSeparator)
              .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
              .toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Applies the shuffle mode to this playlist and the service's, and stores its name as
   * PLAYLIST_MODE in the shared "AudioActivity" preferences. A toast appears only for a non-empty
   * message, so the menu paths, which pass null, are silent.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    // update the preferences with the new shuffle mode
    SharedPreferences audioPrefs =
        getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = audioPrefs != null ? audioPrefs.edit() : null;
    if (editor != null) {
      editor.putString("PLAYLIST_MODE", mode.name());
      editor.commit();
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      // display a toast message
      showToast(toastMessage);
    }
  }

  /**
   * Same pattern as setPlaylistMode, but the service is updated through its setRepeatMode method
   * and the name is stored as REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    // update the audio service with the new repeat mode
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    // update the preferences with the new repeat mode
    SharedPreferences mainPrefs =
        getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = mainPrefs != null ? mainPrefs.edit() : null;
    if (editor != null) {
      editor.putString("REPEAT_MODE", mode.name());
      editor.commit();
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      // display a toast message
      showToast(toastMessage);
    }
  }

  private ServiceConnection audioConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
          audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

          serviceBound = true;

          // update the player UI
          updatePlaybackUi();
          boolean playingThePlaylist = isPlayingThisPlaylist();
          if (audioService != null
              && playingThePlaylist
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }

          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
              audioService.setPlaylist(playlist);
              audioService.playerType = PLAYER_TYPE;
              audioService.setAutoPlay(false);
            } else if (playlist.matches(servicePlaylist)) {
              // update our playlist with the service playlist and refresh the ui
              playlist = servicePlaylist;
              audioService.playerType = PLAYER_TYPE;
              audioService.setAutoPlay(false);
              PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(servicePlaylist);
              }
            }
            // A pending auto-play request is served here when the binding arrives after the
            // playlist.
            if (autoPlayPending) {
              playTrack(0);
              autoPlayPending = false;
            }
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
          serviceBound = false;
        }
      };

  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
          cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

          cacheServiceBound = true;
          cacheService.openFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
          cacheServiceBound = false;
          cacheListener = null;
        }
      };

  private BlinkTimer blinkTimer =
      new BlinkTimer(
          new Runnable() {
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

  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public void run() {
          if (audioService != null) {
            if (seekBar != null) {
              int position = audioService.getPosition();
              if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
              } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
              }
              if (audioService.isPlaying()) {
                // update progress within 1 second
                seekBar.postDelayed(progressUpdater, 1000);
              }
            } else {
              int time = audioService.getPosition();
              if (time != -1) {
                setCurrentTimeText(TimeFormatter.format(time));
              } else {
                setCurrentTimeText("0:00");
              }
              if (audioService.isPlaying()) {
                // update progress within 1 second
                currentTimeView.postDelayed(progressUpdater, 1000);
              }
            }
          }
        }
      };

  private void updatePlayPauseButtons(boolean playing) {
    // Playing is reported only for this playlist, so another playlist playing in the service
    // leaves the play button shown; exactly one of play and pause is visible.
    playing = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTrackTitle(String message) {
    // The text is stored even when the view is missing, so it can be saved and restored.
    statusText = message;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(message);
    }
  }

  private void showToast(String message) {
    // Empty or null messages are ignored.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        // display a toast message
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void requestWriteSettingsPermission(final int type, int trackIndex) {
    // Stores the pending sound type and track, then asks the user; agreeing opens the system
    // write-settings screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult
    // continues from there. Declining or cancelling drops the request.
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
    Dialog dialog = builder.create();
    dialog.show();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio192050_activity_title);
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
    // Delegates to the shared checker with the key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(textColor);
  }

  /**
   * Reconciles cache records with the playlist off the main thread and reports whether any record
   * changed, so onPostExecute can redraw the list. It reads the playlist and both services from
   * its activity field and checks isCancelled before every item, since onStop cancels it.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio192050 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      Playlist playlist = activity.playlist;
      AudioCacheService cacheService = activity.cacheService;
      if (playlist != null && cacheService != null) {
        // A downloaded record is marked not downloaded unless caching is enabled and its file
        // still exists; with caching disabled every downloaded record is marked not downloaded.
        boolean deleteUnused = CacheSettings.isCacheEnabled();
        boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean samePlaylist = playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another playlist a placeholder item is compared instead, so no
          // row counts as current.
          AudioItem sampleItem =
              samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              boolean currentItem = item.isSameAs(sampleItem);
              if (cacheService.hasItem(path)) {
                CacheItem cacheItem = cacheService.getItem(path);
                if (cacheItem.downloaded
                    && !(deleteUnused && activity.isCachedFileOnDisk(path))) {
                  cacheService.setDownloaded(path, false);
                  changed = true;
                }

                // If somehow a track got stuck in an active state, reset it
                CacheItem.CacheState state = cacheItem.state;
                // Queued records are requested again when auto-download is on; playing or
                // streaming records that are not the current item of this same playlist go back to
                // STOPPED.
                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.kind.isStream()) {
                    cacheService.requestDownload(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING
                        || state == CacheItem.CacheState.STREAMING)
                    && (!samePlaylist || !currentItem)) {
                  cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's record follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; any other state leaves it unchanged.
              if (samePlaylist && currentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // only check the downloaded files
          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              if (cacheService.hasItem(path)
                  && cacheService.getItem(path).downloaded
                  && !(deleteUnused && activity.isCachedFileOnDisk(path))) {
                cacheService.setDownloaded(path, false);
                changed = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean status = (Boolean) result;
      if (!isCancelled()) {
        if (status.booleanValue()) {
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

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Ringtone was set successfully

      } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
        // Ringtone service reported an error

      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      boolean playingThePlaylist = isPlayingThisPlaylist();
      if (playingThePlaylist) {
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
          // Audio service state changed
          String value = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          int mediaPlayerType =
              intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
          switch (state) {
            // A new track is starting: title from the service, pause shown, blinking stopped and
            // progress reset to "0:00".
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

            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            // A stopped player clears the title, but keeps the no_track placeholder if that is
            // what is shown.
            case Stopped:
              // playback has stopped
              //
              // reset the seek bar and do not schedule the time update task
              //
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopBlinking();
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              // updatePlaybackUi restarts the one-second progress updates.
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            default:
              break;
          }
          // Every state change redraws the list so the current row's indicator matches.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
          // The service's seek position goes to the seek bar when cached and always to the time
          // label.
          if (seekBar != null) {
            int seekPosition =
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            int seekPosition =
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String value = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          String title = null;
          // Empty text shows no_track. While stopped, a real title is blanked unless the shown
          // text is already no_track; for example, "Song" arriving with statusText "Song" while
          // stopped gives "".
          if (value == null || value.length() == 0) {
            title = getString(R.string.no_track);
          } else {
            title = value;
            if (audioService != null) {
              AudioService.PlaybackState state = audioService.getState();
              if (state == AudioService.PlaybackState.Stopped) {
                if (statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
                  title = "";
                }
              }
            }
          }
          setTrackTitle(title);
        } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
          // nothing to do
        } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
          // Audio service reported an error
          String errorMessage =
              intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
          // A null error message leaves the title unchanged.
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Playlist was loaded from its file
        boolean playlistUnchanged = audioService != null;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null) {
            playlistUnchanged = servicePlaylist.matches(playlist);
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read while the old playlist is still in place, so its shuffle mode carries over.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist playlistClone = Radio192050_PlaylistManager.getCurrentPlaylist();
        if (playlistClone != null) {
          // update the playlist reference
          playlist = playlistClone;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist); // this might change the playlist
          refreshTrackList();
          savePlaylist();
          if (playlistUnchanged) {
            // update the service's playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
          }
          updatePlaybackUi();
          boolean playingThePlaylist = isPlayingThisPlaylist();
          if (audioService != null
              && playingThePlaylist
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
      } else if ("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Playlist file can not be loaded - start the expander
        expandPlaylist();
      } else if ("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Playlist file was saved
      } else if ("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Playlist was expanded
        boolean playlistUnchanged = audioService != null;
        // Same pre-swap check as for a load.
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null) {
            playlistUnchanged = servicePlaylist.matches(playlist);
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist playlistClone = Radio192050_PlaylistManager.getCurrentPlaylist();
        if (playlistClone != null) {
          // update the playlist reference
          playlist = playlistClone;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist); // this might change the playlist
          refreshTrackList();
          if (playlistUnchanged) {
            // update the service's playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
          }
        }
        // Stops the spinner even when the manager had no playlist to hand over.
        stopRefreshAnimation();
      } else if ("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // Playlist Manager reported an error
        String stringValue =
            intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
        if (stringValue != null) {
          // The STATUS extra must name a PlaylistStatus constant, as valueOf rejects other text.
          PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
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
}
