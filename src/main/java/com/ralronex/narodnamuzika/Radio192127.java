/*
 * Runs a screen that lists a radio playlist and drives playback through a bound AudioService. It
 * sends start intents for play, pause, stop, previous and next, and it reflects the service's
 * broadcasts in the controls, the time text and the list rows. The playlist comes either straight
 * from resource arrays or from Radio192127_PlaylistManager. That manager is asked to load, expand
 * or save a playlist file and answers with broadcasts handled by PlaylistManagerReceiver. The
 * shared field playlist is the list the rows show. onServiceConnected and the playlist broadcasts
 * reconcile it with the service's own list, which is why most actions first check that
 * audioService is set and that the two lists match. onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds, unregisters and stops the time updates.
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

public class Radio192127 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
  /**
   * File name the playlist manager loads from and saves to, sent as the FILENAME extra in load,
   * expand and save requests.
   */
  private static final String PLAYLIST_FILE = "Radio192127_playlist.json";
  /**
   * Opened in the cache service as soon as cacheServiceConnection reports a connection.
   */
  private static final String CACHE_FILE = "Radio192127_cache.dat";
  /**
   * Id of the managed progress dialog shown while a track-info lookup runs; preparing this dialog
   * is what starts the lookup.
   */
  private static final int DIALOG_GETTING_INFO = 3;
  /**
   * Id of the managed dialog that shows the gathered track details, filled from the trackInfo
   * fields in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Key for the first fully visible list row; savePlaybackState writes it and refreshPlaylistView
   * scrolls back to it.
   */
  private static final String PREFERENCES_LIST_INDEX = "listIndex";
  /**
   * Request codes for the permission flow; onContextItemSelected maps menu groups 1, 2 and 3 onto
   * them, and onRequestPermissionsResult maps them to RingtoneManager types.
   */
  private static final int PERMISSION_SET_RINGTONE = 1;
  private static final int PERMISSION_SET_NOTIFICATION = 2;
  private static final int PERMISSION_SET_ALARM = 3;
  /**
   * Activity-result code for the system write-settings screen; onActivityResult uses it to resume
   * a set-as request that was waiting.
   */
  private static final int PERMISSION_WRITE_SETTINGS = 50;
  /**
   * Written by savePlaybackState together with the playlist's playback state name.
   */
  private static final String PREFERENCES_CURRENT_TRACK = "currentTrack";
  private static final String PREFERENCES_PLAYER_STATE = "playerState";

  /**
   * Path given to every PlaylistExpander built here, in onCreate and in expandPlaylist.
   */
  private static final String CACHE_NAME = "Radio192127/radio_playlist_687175_236164_192127";

  /**
   * A value of -1 means not looked up yet; onCreate fills it from StationInfo, and it names the
   * station in share text when no track text is available.
   */
  int regionCode = -1;

  /**
   * The set-as request and playlist index waiting for a permission; -1 means none, and each path
   * that finishes, is denied or is cancelled resets both to -1.
   */
  private int pendingPermissionCode = -1;
  private int pendingIndex = -1;

  /**
   * Keys in the "com.ralronex.narodnamuzika.AudioActivity" preferences file; the enum constant
   * name is stored as a string.
   */
  private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

  /**
   * Overwritten on each onStart from PodcastPreferences.
   */
  private PlayerMode sourceType = PlayerMode.STREAM;

  private Toast toast = null;

  private static boolean firstRun = true;

  /**
   * Static, so one checker serves all instances; isParentReachable asks it with "material".
   */
  private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

  /**
   * Starting colours until applyColors runs at the end of onCreate and again when the toolbar
   * swatch arrives.
   */
  private int defaultTextColor = -536870913;
  private int themeTextColor = -536870913;

  /**
   * Set when bindService is issued so onStart does not bind twice while a connection is pending;
   * onStop clears it together with serviceBound.
   */
  private boolean serviceBindRequested = false;
  private boolean cacheBound = false;

  /**
   * These flags gate both the entries onCreateTrackContextMenu adds and the handling of those
   * entries in onContextItemSelected.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;

  /**
   * Decides in onCreateOptionsMenu whether the share item stays in the toolbar or is removed.
   */
  private boolean shareMenuVisible = true;

  private AudioService audioService;
  private boolean serviceBound = false;
  private AudioCacheService audioCacheService;

  /**
   * Flipped after every blink tick, so visibility alternates; starting from false, the first tick
   * hides the time text.
   */
  private boolean blinkOn = false;
  private final Handler handler = new Handler();
  /**
   * Blinks the elapsed-time text while playback is paused; it is started on the Paused state and
   * stopped on Playing, Preparing, Stopped and in onStop.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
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

  /**
   * Once-a-second loop that copies the service position into the seek bar and time text; it
   * reposts itself only while the service reports playing, so pausing or stopping ends the loop.
   */
  private Runnable timeUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPostion = audioService.getPosition();
          // A position of -1 means the service has none; the text then shows "0:00" and the bar
          // receives -1.
          if (currentPostion != -1) {
            seekBar.setProgress(currentPostion);
            setTimeText(TimeFormatter.format(currentPostion));
          } else {
            seekBar.setProgress(currentPostion);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // The loop is posted on the seek bar when one is cached and on the time view
            // otherwise, matching which removeCallbacks calls in onStop can cancel it.
            seekBar.postDelayed(this, 1000);
          }
        } else {
          int currentPostion = audioService.getPosition();
          if (currentPostion != -1) {
            setTimeText(TimeFormatter.format(currentPostion));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Reconciles this screen with the service once binding completes: it refreshes the controls,
   * resumes blinking when paused, then decides whose playlist instance both sides keep.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
      // The binder is cast to ServiceBinder, and the service instance is taken from its
      // serviceReference.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;

      // Runs before the playlist hand-off, so it reflects whatever list the service held when the
      // connection came up.
      updatePlaybackUi();

      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      // A matching non-empty list in the service replaces this screen's list, so both share one
      // instance with the service's current index and state. An empty or missing service list
      // receives ours. A non-matching list is left untouched.
      if (playlist != null && audioService != null) {
        Playlist audioList = audioService.getPlaylist();
        if (audioList != null && audioList.size() != 0) {
          if (playlist.matches(audioList)) {
            playlist = audioList;
            // Every hand-off in this file sets playerType to 3 and turns auto-play off.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // Plays the first row once if an auto-play was waiting for the service.
        if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService; on connect it stores the service and opens CACHE_FILE in it.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;

      audioCacheService.openFile(CACHE_FILE);
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
      cacheBound = false;
      // Also drops nowPlayingLoader when the cache service goes away.
      nowPlayingLoader = null;
    }
  };

  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * The list the rows show; replaced on load or expand broadcasts and possibly by the service's
   * own instance on connect.
   */
  private Playlist playlist;

  /**
   * Root of the inflated track-info layout, kept so onPrepareDialog and onSaveInstanceState can
   * reach its child views.
   */
  private View trackInfoView;

  /**
   * Text shown in the track-info dialog; saved in onSaveInstanceState and restored in onCreate so
   * an open dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Vertical scroll of the dialog's scroll view; read from the live view when saving and applied
   * after layout when preparing the dialog.
   */
  int trackInfoScrollY;

  /**
   * Item whose info lookup is waiting; saved as a parcelable so a lookup in progress can be
   * noticed after recreation.
   */
  AudioItem pendingTrackItem;

  /**
   * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask pendingTask;

  /**
   * Holds the value StreamInfoTask reported for an HTTP or no-status error; isNewHtml compares
   * stream uris against it to skip a repeated network lookup.
   */
  volatile String lastBadHtml;

  private boolean autoPlayPending;

  private boolean retainingInstance;

  /**
   * True while the track-info dialog should be visible; cleared by its OK button or cancel.
   */
  boolean showingTrackInfo;

  private AudioServiceReceiver audioReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * True when the playlist can be expanded; decides whether the refresh menu item is kept.
   */
  private boolean refreshNeeded;

  /**
   * Records that the refresh spinner was requested before the menu item existed, so
   * onCreateOptionsMenu can start it later.
   */
  private boolean refreshProgressPending;

  /**
   * Whether the playlist comes through the playlist manager rather than straight from resources;
   * it controls loading, saving and refresh on restart.
   */
  private boolean playlistExpandable;

  private int toolbarColor;

  private CacheSyncTask cacheSyncTask;

  private CacheListener nowPlayingLoader;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private SeekBar seekBar;

  private TextView currentTimeView;

  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private MenuItem refreshMenuItem;

  /**
   * Last text given to setTrackTitle, kept even when the title view is missing and saved across
   * recreation.
   */
  private String statusText;

  /**
   * Rotation of the default display, recorded in onCreate.
   */
  private int displayRotation = -1;

  // Builds "title (artist, album, year)" followed by the URL when the item shows it.
  private String buildTrackLabel(AudioItem track) {
    // label starts as the title when there is one; otherwise it falls through to the uri or an
    // empty string.
    String label;

    if (track != null) {
      label = track.title;
      if (label != null && label.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // For example, title "Song", no artist, album "A" and year "1999" give "Song (A, 1999)";
        // with only a year the result is "Song (1999)".
        if (hasArtist || hasAlbum || hasYear) {
          String text = label + " (";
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
          label = text + ")";
        }
        // The uri follows the bracketed part after a single space when the item asks for it to be
        // shown.
        if (track.showsUri()) {
          if (label.length() > 0) {
            label = label + " ";
          }
          label = label + track.uri;
        }
      } else {
        String url = track.uri;
        if (url != null && url.length() > 0) {
          label = track.uri;
        } else {
          label = "";
        }
      }
    } else {
      label = "";
    }
    // The label is returned wrapped in the listening_to string resource.
    return getString(R.string.listening_to, label);
  }

  /**
   * First step of set-as once settings can be written: it records the request, then asks for
   * storage permission or, when that is already granted, sets the sound at once.
   */
  private void requestStorageAndSetAs(int permissionRequestType, int index) {
    pendingPermissionCode = permissionRequestType;
    pendingIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system wants a rationale, the explanation dialog comes first, and only its OK
      // button issues the actual request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // The request code is the pending set-as type, so onRequestPermissionsResult knows
              // which sound type to set.
              ActivityCompat.requestPermissions(Radio192127.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
              break;

            default:
              pendingPermissionCode = -1;
              pendingIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionCode = -1;
            pendingIndex = -1;
          }
        });
      } else {
        // The answer arrives in onRequestPermissionsResult, which uses pendingIndex because this
        // method returns before it.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
      }
    } else {
      // Permission is already held, so the sound is set right away and the pending pair is cleared
      // here instead of in the result callback.
      switch(permissionRequestType) {
      case PERMISSION_SET_RINGTONE:
        setAsType(index, RingtoneManager.TYPE_RINGTONE);
        break;

      case PERMISSION_SET_NOTIFICATION:
        setAsType(index, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case PERMISSION_SET_ALARM:
        setAsType(index, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingPermissionCode = -1;
      pendingIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist file if it is no older than maxAgeMillis.
   * The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers
   * expandPlaylist.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.action.LOAD", null, this, Radio192127_PlaylistManager.class);
    loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Fills the dialog fields from a stream lookup and shows the details dialog. The work is posted
   * to handler, which was created with the activity on its main thread, so the dialog calls run
   * there.
   */
  private void showTrackInfo(final AudioItem track, final TrackResult result) {
    pendingTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_INFO);
          // A null result or the empty TrackResult instance, compared by reference, leaves only
          // the item title and no status block.
          if (result == null || result == TrackResult.empty()) {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
          } else {
            String newLine = System.getProperty("line.separator");
            // For example, station title "Radio" with a song title "Tune" produces "Radio", a
            // blank line and then "Tune".
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = track.title + newLine + newLine + result.getSongTitle();
            } else {
              trackInfoTitle = track.title;
            }
            // A non-zero status reads as online; then come listener counts, peak, maximum and
            // bitrate, one per line.
            trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, result.bitrate);
          }
          // Stream lookups give no tags, so the tag sections are cleared and hidden by
          // onPrepareDialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;

          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(track.uri);
        }
      });
    }
  }

  /**
   * Writes the mode to this screen's list and to the service's list (these may be the same
   * object), then stores the enum name so the choice persists across launches.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    Playlist list = null;

    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    if (audioService != null) {
      list = audioService.getPlaylist();
    }
    if (list != null) {
      list.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
        // commit writes synchronously, so the mode is on disk before the toast.
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Repeat mode goes to the service through setRepeatMode instead of being set on the service's
   * list directly, and it is stored like the shuffle mode.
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
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(REPEAT_MODE_KEY, repeatMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; leaving the
   * dialog with back goes to cancelListener, and each of these paths except OK resets the pending
   * request.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Shows pause only when the caller says playing and the service's list matches this one; in
   * every other case play is shown and pause is hidden.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playing = false;

    if (isPlaying) {
      playing = isPlayingThisPlaylist();
    }
    if (playButton == null) {
      // Buttons are looked up lazily and cached, since this can run before or after onCreate wired
      // them.
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for a non-null value that differs from the last failed one; for example, after a stream
   * uri failed with an HTTP error, asking again for that uri returns false and shows title-only
   * info.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Records the request and offers to open the system screen where this package can be allowed to
   * change settings; onActivityResult continues the flow with code 50.
   */
  private void requestSettingsWritePermission(int permissionRequestType, int index) {
    pendingPermissionCode = permissionRequestType;
    pendingIndex = index;

    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package uri makes the settings screen open on this app's own entry.
          intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
          startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
          break;

        default:
          pendingPermissionCode = -1;
          pendingIndex = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionCode = -1;
        pendingIndex = -1;
      }
    });
  }

  // Hands the newly loaded playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist audioList = audioService.getPlaylist();
      if (audioList != null) {
        // Called before the lists are compared.
        Playlist.prepare();
        // When the service already holds this very object, no index work is needed; a different
        // object must match the new list, otherwise the method returns without handing anything
        // over.
        if (!audioList.isSameObject(playlist)) {
          if (!audioList.matches(newList)) {
            return;
          }
          int index = audioList.getCurrentIndex();
          // The service list's index may be -1 or may point at an item other than the one the
          // service plays; in that case the playing item is looked up in the new list, first as an
          // item and then by uri.
          if (index == -1 || !AudioItem.sameTrack(audioList.getItem(index), audioService.getCurrentItem())) {
            AudioItem audioServiceItem = audioService.getCurrentItem();
            if (audioServiceItem != null) {
              index = newList.indexOf(audioServiceItem);
              if (index == -1) {
                index = newList.indexOfUri(audioServiceItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index the new list cannot hold, including -1, leaves the new list's own current
          // index unchanged.
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state, so row rendering sees the same
        // state.
        newList.playbackState = audioService.getState();
      }
      // Reached both after index matching and when the service had no list at all.
      audioService.setPlaylist(newList);
      audioService.playerType = 3;
    }
  }

  /**
   * One Toast is reused and its text replaced, so quick repeated toggles update the message
   * instead of queueing several.
   */
  private void showToast(String text) {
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
    // Delegates to the shared static checker with the "material" argument.
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Only the write-settings result is handled here; super still receives every result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case PERMISSION_WRITE_SETTINGS:
      // With settings now writable, the flow moves on to the storage permission step using the
      // saved request and index.
      if (canWriteSettings()) {
        if (pendingPermissionCode != -1 && pendingIndex != -1) {
          requestStorageAndSetAs(pendingPermissionCode, pendingIndex);
          // Breaking here skips the reset below, since requestStorageAndSetAs now owns the pending
          // pair.
          break;
        }
      } else {
        // Settings are still not writable, so the waiting request is dropped.
        pendingPermissionCode = -1;
        pendingIndex = -1;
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
   * Handles the transport buttons and the shuffle and repeat indicators; transport actions are
   * sent as start intents to the bound service's class, so they need audioService set.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play first makes this screen's list the service's list, then starts from its current
          // index, or 0 when there is no list.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // When the service is on another list, previous and next only move this screen's selection
        // and redraw the rows; nothing starts playing.
        if (isPlayingThisPlaylist()) {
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
        if (isPlayingThisPlaylist()) {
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
        // Shuffle toggles between two states, and the toast text states the new one.
        Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode counts
        // as OFF.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
  }

  /**
   * The item id carries the playlist index and the group id selects the action. This file's menu
   * builder adds groups 6 (info), 1 to 3 (set as sound) and 4 (share). The other groups cover
   * play, pause, stop, reset progress, download, cancel and delete.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;

    int index = item.getItemId();
    if (index != -1) {
      AudioItem track;
      switch (item.getGroupId()) {
      case 6:
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(index);

          if (currentItem != null) {
            currentItem.kind.isStream();
            pendingTrackItem = currentItem;
            // Showing the progress dialog leads to onPrepareDialog, which starts the lookup for
            // pendingTrackItem.
            showDialog(DIALOG_GETTING_INFO);
          }
        }
        handled = true;
        break;

      case 1:
        if (ringtoneMenuEnabled) {
          // Write-settings access is checked before storage, so each set-as passes both gates in
          // that order.
          if (canWriteSettings()) {
            requestStorageAndSetAs(PERMISSION_SET_RINGTONE, index);
          } else {
            requestSettingsWritePermission(PERMISSION_SET_RINGTONE, index);
          }
        }
        handled = true;
        break;

      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestStorageAndSetAs(PERMISSION_SET_NOTIFICATION, index);
          } else {
            requestSettingsWritePermission(PERMISSION_SET_NOTIFICATION, index);
          }
        }
        handled = true;
        break;

      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestStorageAndSetAs(PERMISSION_SET_ALARM, index);
          } else {
            requestSettingsWritePermission(PERMISSION_SET_ALARM, index);
          }
        }
        handled = true;
        break;

      case 14:
      case 15:
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case 16:
        // Pause and stop act only when the row is the current item of the list the service is
        // playing.
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        handled = true;
        break;

      case 17:
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      case 18:
        // Resetting progress zeroes the cached position for the row; if the row is also the
        // service's current track, playback is reset too. Rows are redrawn only when something
        // changed.
        if (audioService != null && playlist != null) {
          boolean needUpdate = false;

          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPlayback();

            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(index), 0);
            }
            needUpdate = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(index), 0);
            needUpdate = true;
          }
          if (needUpdate) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        handled = true;
        break;

      case 11:
        if (playlist != null) {
          track = playlist.getItem(index);
          // Only downloadable items that are not live streams qualify. Without a bound cache
          // service the request goes as a DOWNLOAD intent, and group 11 asks for auto-play after
          // download where group 12 does not.
          if (track != null && track.isDownloadable() && !track.kind.isStream()) {
            if (audioCacheService != null) {
              audioCacheService.requestDownload(track.uri, false, true);
            } else {
              Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        handled = true;
        break;

      case 12:
        if (playlist != null) {
          track = playlist.getItem(index);
          if (track != null && track.isDownloadable() && !track.kind.isStream()) {
            if (audioCacheService != null) {
              audioCacheService.requestDownload(track.uri, false, false);
            } else {
              Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        handled = true;
        break;

      case 13:
        if (playlist != null && audioCacheService != null) {
          track = playlist.getItem(index);
          if (track != null) {
            // Cancelling needs the bound cache service; there is no intent fallback here.
            audioCacheService.cancelDownload(track.uri);
          }
        }
        handled = true;
        break;

      case 19:
        if (playlist != null) {
          track = playlist.getItem(index);
          if (track != null) {
            if (audioCacheService != null) {
              // Deletion falls back to a DELETE intent when the cache service is not bound.
              audioCacheService.deleteCachedFile(track.uri);
            } else {
              Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", track.uri);
              startService(downloadIntent);
            }
          }
        }
        handled = true;
        break;

      case 4:
        // Shares the row's label as plain text; an empty label is replaced by the station name for
        // regionCode.
        if (shareMenuEnabled) {
          Intent shareIntent = null;

          if (playlist != null) {
            track = playlist.getItem(index);
            if (track != null) {
              String text = buildTrackLabel(track);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, StationInfo.getName(this, regionCode));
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
        handled = true;
        break;
      }
    }

    // Unknown groups and an id of -1 fall through to the superclass.
    return handled || super.onContextItemSelected(item);
  }

  /**
   * Sets up the controls and list, restores dialog and status state, then either builds the
   * playlist from resources or asks the playlist manager for it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio192127_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated controls keep the id they have in their own layout.
      stub.setInflatedId(ViewStub.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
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

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // regionCode is looked up only when still unset.
    if (regionCode == -1) {
      regionCode = StationInfo.getIndex(this);
    }
    boolean getTrackInfo = false;
    // Restores the track-info dialog fields, the failed stream value and the refresh flags; a
    // saved pending item means a lookup was in progress.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingTrackItem != null) {
        getTrackInfo = true;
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
        // Puts the saved status text back into the title view straight away.
        setTrackTitle(statusText);
      }
      refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    autoPlayPending = false;

    // When the manager is idle, the playlist source is decided again. An expandable list is loaded
    // from file with a maximum age of 24 * 60 * 60 * 1000 = 86,400,000 ms, and with 0 when a
    // track-info dialog is showing or being fetched.
    if (!Radio192127_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio192127_track_types, R.array.Radio192127_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;

        long maxAge = 24 * 60 * 60 * 1000;
        if (showingTrackInfo || getTrackInfo) {
          maxAge = 0;
        }
        loadPlaylistWithMaxAge(maxAge);
      } else {
        // A list that is not expandable is built at once from the resource arrays, with the
        // current shuffle mode and repeat off, and is shown immediately.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = CACHE_NAME;
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192127_track_files, R.array.Radio192127_track_titles, R.array.Radio192127_track_descriptions, R.array.Radio192127_track_types);

        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getCurrentShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.className = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    } else {
      // When the manager is busy, its result will arrive as a broadcast; the expandable flag is
      // computed only on a fresh start, since a recreated activity already restored it.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio192127_track_types, R.array.Radio192127_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Radio192127_PlaylistManager.isExpanding(this)) {
        // Starts the spinner now or marks it pending until the menu exists.
        startRefreshSpinner();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Passing -1 makes applyColors take the text colour from the toolbar theme.
    applyColors(-1);
  }

  /**
   * Managed dialogs: the track-info view is inflated when the dialog is created and refilled in
   * onPrepareDialog on each show. removeDialog discards an instance, so the next showDialog builds
   * it again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
    case DIALOG_TRACK_INFO:
      LayoutInflater inflater = LayoutInflater.from(this);

      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      dialog = builder
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              // Clearing the flag keeps a recreated activity from treating the dialog as open.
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

    case DIALOG_GETTING_INFO:
      ProgressDialog progressDlg = new ProgressDialog(this);
      dialog = progressDlg;

      progressDlg.setMessage(getString(R.string.getting_track_info));
      progressDlg.setIndeterminate(true);
      // Cancelling the progress dialog aborts the running lookup so its listener cannot open the
      // details dialog later.
      progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingTrackItem = null;
            removeDialog(DIALOG_GETTING_INFO);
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
   * Trims the options menu: share is either forced into the toolbar with its icon or removed, and
   * refresh stays only when refreshNeeded is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is started now that refreshMenuItem is known.
      if (refreshProgressPending) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels any running lookup and drops the service reference once the activity is gone.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;

    audioService = null;
  }

  /**
   * Share text prefers the service's now-playing text, skipping the no_track placeholder, plus the
   * item uri when shown. Without a service track it uses the current row's label, and as a last
   * resort the station name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = true;
    int itemId = menuItem.getItemId();

    if (itemId == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (itemId == R.id.share) {
      String text = "";
      if (audioService != null && audioService.hasTrack()) {
        String trackTitle = audioService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.showsUri()) {
         if (text.length() > 0) {
           text += " ";
         }
         text += currentItem.uri;
        }
      } else {
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          text = buildTrackLabel(currentItem);
        }
      }
      if (text.length() == 0) {
        text = getString(R.string.listening_to, StationInfo.getName(this, regionCode));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(shareIntent);
    } else if (itemId == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      // Shuffle items leave handled false, so the superclass also gets these selections.
      handled = false;
    } else if (itemId == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
    } else if (itemId == R.id.repeat_mode_off) {
      // Repeat items count as handled only when a playlist exists.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = false;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
    } else if (itemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
    } else if (itemId == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    } else if (itemId == R.id.refresh) {
      // Refresh saves the scroll position and playback state, then re-expands the playlist through
      // the manager.
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
    } else {
      handled = false;
    }
    return handled || super.onOptionsItemSelected(menuItem);
  }
  @Override
  protected void onPause() {
    super.onPause();
    // Stores the scroll position, playback state and current index on every pause.
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * For the details dialog, each section (artist, album, year, stream status, description) is
   * shown only when its text is non-empty. For the progress dialog, this is where the lookup for
   * pendingTrackItem starts.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView body = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (body != null) {
            body.setText(trackInfoArtist);
            body.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (body != null) {
            body.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        body = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (body != null) {
            body.setText(trackInfoAlbum);
            body.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (body != null) {
            body.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        body = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (body != null) {
            body.setText(trackInfoYear);
            body.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (body != null) {
            body.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        body = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (body != null) {
            body.setText(trackInfoShoutcast);
            body.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (body != null) {
            body.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        body = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (body != null) {
            body.setText(trackInfoDescription);
            body.setVisibility(View.VISIBLE);
            // The scroll restore is posted so it runs after the text has been laid out, when the
            // target offset exists.
            final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
              scroller.post(new Runnable() {
                @Override
                public void run() {
                  scroller.scrollTo(0, trackInfoScrollY);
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
          if (body != null) {
            body.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_INFO) {
      // Chooses a lookup by item kind: StreamInfoTask for streams that have not failed before,
      // title-only info for those that have, AssetInfoTask for bundled assets, and RemoteInfoTask
      // for other uris.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.kind.isStream()) {
          if (isNewHtml(item.uri)) {
            pendingTrackItem = item;
            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
              @Override
              public void onResult(TrackResult result) {
                showTrackInfo(item, result);
              }

              @Override
              public void onError(String html, int errorCode) {
                // Codes -3 and -1 keep the page in lastBadHtml; the lookup failed, so the waiting
                // dialog closes with a toast.
                switch (errorCode) {
                case StreamInfoTask.ERROR_HTTP:
                case StreamInfoTask.ERROR_NO_STATUS:
                  lastBadHtml = html;
                  break;
                }
                removeDialog(DIALOG_GETTING_INFO);
                Toast.makeText(Radio192127.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            };
            // The task is kept in pendingTask before it starts so a cancel of the dialog can stop
            // it.
            StreamInfoTask task = new StreamInfoTask(listener);
            pendingTask = task;
            task.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackResult.empty());
          }
        } else {
          pendingTrackItem = item;
          // Shared by the asset and remote tasks: it closes the progress dialog and shows the
          // details dialog with whatever tags came back.
          TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              pendingTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_INFO);
              trackInfoTitle = item.title;
              // Without tags only the title and description show.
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
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }
          };

          // Asset paths are relative to the playlist's folder; for example folder "audio" and uri
          // "a.mp3" open "audio/a.mp3", and an empty or missing folder leaves the uri unchanged.
          if (item.isLocalAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            pendingTask = task;
            try {
              String uri = item.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }
              AssetFileDescriptor afd = getAssets().openFd(uri);
              task.execute(new AssetFileDescriptor[]{afd});
            } catch(IOException ex) {
              ex.printStackTrace();
              pendingTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String format = getString(R.string.audio_item_not_found);
                    String message = String.format(format, item.title);
                    Toast.makeText(Radio192127.this, message, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(listener);
            pendingTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      } else {
        // With no waiting item there is nothing to look up, so the progress dialog is removed on
        // the next pass of the main loop.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_INFO);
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

  /**
   * Finishes a storage permission request by setting the sound at pendingIndex when the first
   * result is granted; the pending pair is cleared afterwards whatever the outcome, including for
   * codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
    case PERMISSION_SET_RINGTONE:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsType(pendingIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case PERMISSION_SET_NOTIFICATION:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsType(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case PERMISSION_SET_ALARM:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsType(pendingIndex, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermissionCode = -1;
    pendingIndex = -1;
  }

  /**
   * For expandable playlists, coming back from the stopped state refreshes ads and reacts to the
   * manager's last status: EXPANDED expands again, SAVED reloads with a one-day maximum age, and
   * any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio192127_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 24 * 60 * 60 * 1000;
        loadPlaylistWithMaxAge(maxAge);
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
    // Marks that the instance is being retained across a configuration change; onPause clears the
    // mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

      // A lookup still running is saved so onCreate can see that info was being fetched.
      if (pendingTrackItem != null) {
        outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise no
    // offset is written and onCreate restores 0.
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
    outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service and registers the three receivers; each is registered only when its
   * field is null, and onStop unregisters and clears them.
   */
  @Override
  protected void onStart() {
    super.onStart();

    sourceType = PodcastPreferences.getDefaultPlayMode(this);

    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent startIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
      // type 3 ride on the bind intent.
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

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
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // Refreshes controls from whatever audioService reference remains; before the first connection
    // it is null and nothing changes.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves an expandable playlist unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio192127_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds only after a completed connection, and clears both flags so the next onStart binds
    // again.
    if (serviceBound) {
      unbindService(audioServiceConnection);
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
      currentTimeView.removeCallbacks(timeUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(timeUpdater);
    }
    if (blinkTimer != null) {
      blinkTimer.stop();
    }

    // Dropping the cached title view lets updatePlaybackUi set the title from the service again
    // after the next start, since it sets the title only when that view is not cached.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  /**
   * A swatch colour of -1 means none was found, so only the text colour step runs.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;

      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(swatchTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Follows service broadcasts only while the service plays this screen's list; all other
   * broadcasts are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
        intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

        // The state extra must name a PlaybackState constant, since valueOf throws for null or an
        // unknown name.
        switch (AudioService.PlaybackState.valueOf(state)) {
        case Playing:
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          break;

        case Stopped:
          if (seekBar == null) {
            seekBar = (SeekBar)Radio192127.this.findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          updatePlayPauseButtons(false);
          if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          // On stop, a title other than the no_track placeholder is cleared to an empty string.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;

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
          setTimeText("0:00");
          break;

        case Paused:
          updatePlayPauseButtons(false);
          if (blinkTimer != null) {
            blinkTimer.start();
          }
          break;

        default:
          break;
        }
        // Every state change redraws all rows so per-row play markers follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder; non-empty text is blanked when the service
        // is stopped and the title already shows something other than that placeholder.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        setTrackTitle(text);
      } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
        // A playback error message replaces the title text.
        String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies playlist manager results: a loaded or expanded list replaces this screen's list and is
   * passed to the service, a missing file starts an expansion, and an expansion error stops the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String broadcastAction = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
        boolean sameList = false;

        // Computed before the list is replaced: true when the service has no list or one matching
        // the old list, so the service keeps following this screen.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
          sameList = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read while the old list is still in place, so the new list keeps the shuffle mode
        // already in use; repeat is reset to OFF.
        Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

        Playlist newList = Radio192127_PlaylistManager.getCurrentPlaylist();

        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // A freshly loaded list is saved back at once through the manager.
          savePlaylist();
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();

          // Resumes blinking when the service is paused on this list.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
        expandPlaylist();
      } else if ("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
        boolean sameList = false;

        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
          sameList = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

        Playlist newList = Radio192127_PlaylistManager.getCurrentPlaylist();

        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Unlike the loaded case there is no save here, since the expand request itself asks the
          // manager to save afterwards.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshSpinner();
      } else if ("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
      } else if ("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
        // This local statusText shadows the field; it holds a PlaylistStatus name, and only
        // ERROR_EXPANDING is acted on.
        String statusText = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch(status) {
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

  @Override
  public final void onTrackSelected(int index) {
    // Negative indexes from the adapter are ignored.
    if (index >= 0) {
      playTrackAt(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each added entry uses the row index as its item id, which onContextItemSelected reads back
   * with getItemId.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem currentItem = playlist.getItem(index);

      if (currentItem != null) {
        menu.setHeaderTitle(currentItem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // hasTelephony is true when there is a phone radio or no TelephonyManager.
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

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio192127_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Priority order: this screen's list, then the service, then SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getCurrentShuffleMode() {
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
   * Saves the first fully visible row, using 0 when no row is fully visible (-1), plus the
   * playback state name and current index when a list exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt(PREFERENCES_LIST_INDEX, index);
          if (playlist != null) {
            edit.putString(PREFERENCES_PLAYER_STATE, playlist.playbackState.name());
            edit.putInt(PREFERENCES_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * True whenever the service's list matches this one, whatever the playback state.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null  && playlist.matches(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Below API 23 no runtime grant exists for this, so it counts as allowed.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Needs mounted external storage, a valid index and a non-live item; ringtones also need
   * hasTelephony to be true. The work itself is done by SetRingtoneService.
   */
  private void setAsType(final int index, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem = null;

        if (playlist.isValidIndex(index)) {
          audioItem = playlist.getItem(index);
        }
        if (audioItem != null) {
          if (audioItem.kind.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
            // The playlist folder is sent along so the service can find a bundled asset.
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException.
   */
  private String getSetAsTypeName(int type) {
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
   * Selects the row, then hands the whole list to the service with a play intent for that index. A
   * service that is not bound yet is bound with the same intent, and otherwise the controls
   * refresh at once.
   */
  private void playTrackAt(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // The item comes from the adapter, so recyclerView must already exist; without an adapter or
    // service nothing plays, although the selection has already moved.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Clearing the cached title view makes the next updatePlaybackUi write the now-playing text
      // again.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  private static String getEventName() {
    // Evaluates to "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * A text colour of -1 means the toolbar theme's text colour is used; the result tints the play,
   * pause and stop icons with SRC_IN and colours the title and time text.
   */
  private void applyColors(int textColor) {
    if (textColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      defaultTextColor = textColor;
    }
    themeTextColor = defaultTextColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      // The accent colour comes from the themed toolbar context and falls back to the default text
      // colour.
      themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTextColor);
    }
    ImageView view = (ImageView)findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(defaultTextColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(defaultTextColor);
    }
    view = (ImageView)findViewById(R.id.stop);
    if (view != null) {
      view.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The time view is looked up lazily and cached; without it the text is dropped.
   */
  private void setTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * statusText is updated even when the title view is missing, so onSaveInstanceState still has
   * the latest text.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
   * freshly built list is set as the manager's current playlist first. The spinner runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192127_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.path = CACHE_NAME;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getCurrentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = getClass().getName();
    // The current playlist is a static on the manager, so it must be set before the service is
    // started.
    Radio192127_PlaylistManager.setCurrentPlaylist(expander.build());
    loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192127_track_files);
    loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192127_track_titles);
    loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192127_track_descriptions);
    loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192127_track_types);
    loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(loadIntent);

    startRefreshSpinner();
  }

  /**
   * Creates the adapter the first time and swaps the list afterwards, then scrolls to the saved
   * row.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192127);
        recyclerView.setAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt(PREFERENCES_LIST_INDEX, 0);


        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      if (autoPlayPending) {
        if (playlist != null && audioService != null) {
          boolean isSameList = playlist.matches(audioService.getPlaylist());
          // A waiting auto-play starts the first row only when the service is stopped, or paused
          // on a different list; the flag is cleared once both list and service exist, whether or
          // not it played.
          if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }

  /**
   * The manager saves whatever is its current playlist, so this screen's list is placed there
   * before the SAVE intent goes out.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.action.SAVE", null, this, Radio192127_PlaylistManager.class);

    saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    Radio192127_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Updates title, time and buttons only while the service plays this list. It removes any pending
   * tick before posting a new one so two update loops never run at once.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          // The title is written only when no title view is cached yet, which is the case right
          // after onStop or playTrackAt cleared it.
          setTrackTitle(audioService.getNowPlayingText());
        }
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(timeUpdater);
          currentTimeView.postDelayed(timeUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise it records the request
   * for onCreateOptionsMenu.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshProgressPending = false;
    } else {
      refreshProgressPending = true;
    }
  }

  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    refreshProgressPending = false;
  }
  /**
   * Background pass that brings cache entries in line with the files on disk and with the
   * service's playback; a true result makes onPostExecute redraw the rows.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio192127 owner;
    @Override
    protected final Object doInBackground(Object[] p) {
      boolean changed = false;

      if (owner.playlist != null && owner.audioCacheService != null) {
        // The file check below runs only when CacheSettings.isCacheEnabled is true; an entry
        // marked downloaded whose check finds no file is marked not downloaded.
        boolean autoDelete = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (owner.audioService != null) {
          boolean sameList = owner.playlist.matches(owner.audioService.getPlaylist());
          // When the lists differ, an empty item stands in as the current item; sameTrack is then
          // used only together with sameList, which is false.
          AudioItem currentItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();

          for (int i = 0, n = owner.playlist.size(); i < n; i++) {
           // Cancellation is checked once per row, so onStop's cancel ends the loop at the next
           // item.
           if (isCancelled()) {
              break;
            }
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean sameTrack = item.isSameAs(currentItem);

            if (owner.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = owner.audioCacheService.getItem(uri);
              if (cacheItem.downloaded) {
                boolean fileExists = false;

                if (autoDelete) {
                  if (owner.audioCacheService != null) {
                    if (uri != null && uri.length() > 0) {
                      File file = new File(owner.audioCacheService.getPath(uri));
                      if (file.exists()) {
                        fileExists = true;
                      }
                    }
                  }
                }
                if (!fileExists) {
                  owner.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
              }
              CacheItem.CacheState status = cacheItem.state;
              // Queued entries start downloading when auto-download is on, but only for
              // downloadable items that are not streams.
              if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.kind.isStream()) {
                  owner.audioCacheService.requestDownload(item.uri, false, false);
                }
              } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                // A PLAYING or STREAMING mark on any row other than the service's current track of
                // this list is reset to STOPPED.
                if (!sameList || !sameTrack) {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }
            // The current track's cache status follows the service: STREAMING or PLAYING while
            // playing, PAUSED while paused; a stopped service leaves it as it is.
            if (sameList && sameTrack) {
              if (owner.audioService.isPlaying()) {
                if (owner.audioService.isStreaming()) {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  changed = true;
                } else {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  changed = true;
                }
              } else if (owner.audioService.isPaused()) {
                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without a service only the downloaded-file check runs.
          for (int i = 0, n = owner.playlist.size(); i < n; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;

            if (owner.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = owner.audioCacheService.getItem(uri);
              if (cacheItem.downloaded) {
                boolean fileExists = false;

                if (autoDelete) {
                  if (owner.audioCacheService != null) {
                    if (uri != null && uri.length() > 0) {
                      File file = new File(owner.audioCacheService.getPath(uri));
                      if (file.exists()) {
                        fileExists = true;
                      }
                    }
                  }
                }
                if (!fileExists) {
                  owner.audioCacheService.setDownloaded(uri, false);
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
      Boolean changed = (Boolean)result;
      // A cancelled task leaves the rows alone; otherwise they are redrawn only when some entry
      // changed and the list view exists.
      if (isCancelled()) {
      } else {
        if (changed.booleanValue() && owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
