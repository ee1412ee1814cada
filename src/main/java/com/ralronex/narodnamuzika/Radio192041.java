/*
 * Shows a radio playlist in a list, drives playback through a bound AudioService and keeps the
 * controls, title and elapsed time in step with that service. The playlist is either built from
 * resource arrays or loaded, expanded and saved by the Radio192041_PlaylistManager service. That
 * service's results come back as broadcasts to PlaylistManagerReceiver, and playback changes
 * arrive at AudioServiceReceiver. When the activity's list matches the service's list in content,
 * both share one instance, so track index and state agree. Binding and the three receivers live
 * from onStart to onStop, and track info lookups resume from saved state after recreation.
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

/**
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's
 * callback for row clicks and context menus. Row taps therefore arrive at onTrackSelected and menu
 * building at onCreateTrackContextMenu.
 */
public class Radio192041 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackContextMenuListener {

  // Rotation and Config
  private int lastRotation = -1;

  // Receivers
  private AudioServiceReceiver audioReceiver;
  /**
   * Each receiver field is non-null only between its registration in onStart and its
   * unregistration in onStop. The null checks in onStart keep a receiver from being registered
   * twice.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  // Cache sync task
  private CacheSyncTask cacheTask;

  // Track info dialog and task
  private static final int TRACK_INFO_DIALOG = 2;
  /**
   * Ids for the managed dialogs opened with showDialog. onCreateDialog builds each dialog, and
   * onPrepareDialog refills it every time it is shown.
   */
  private static final int GETTING_TRACK_INFO_DIALOG = 3;
  /**
   * Inflated in onCreateDialog. onPrepareDialog fills its sections, and onSaveInstanceState reads
   * the scroll position from it.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info text. It is saved in the bundle and reapplied by a posted scrollTo,
   * so the scroll runs after the dialog is laid out.
   */
  int trackInfoScrollY;
  /**
   * True from showTrackInfo until the info dialog is confirmed or cancelled. It is restored on
   * recreation; when set, it makes onCreate load an expandable playlist with a max age of 0
   * instead of one day.
   */
  boolean showingTrackInfo;
  /**
   * Texts shown in the info dialog. showTrackInfo sets the artist, album and year texts to empty
   * strings, so onPrepareDialog hides those sections.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being looked up. It is saved as a parcelable, and when one is restored
   * in onCreate, fixState is set.
   */
  AudioItem pendingInfoItem;
  /**
   * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared by showTrackInfo when a result arrives.
   */
  TrackInfoTask trackInfoTask;

  // Playlist
  private Playlist playlist;
  /**
   * Whether the track list needs expanding by the playlist manager. When true, onCreate loads the
   * saved JSON file, onStop saves the list, and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track is played once both the playlist and the service exist, in
   * refreshPlaylistView or in the connection callback. It is reset after that one use.
   */
  private boolean pendingAutoPlay;
  private CacheListener cacheLoader;
  /**
   * Connection to the cache service. The connected callback keeps the service reference and opens
   * its data file; the disconnected callback clears the bound flag and the loader.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      cacheService.openFile("Radio192041_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      cacheLoader = null;
    }
  };

  // Controls and display
  private boolean blinkOn = false;
  /**
   * Created while the activity is being constructed on the UI thread, so runnables posted to it
   * run on that thread. showTrackInfo and the lookup error paths use it to touch dialogs.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Each tick flips the elapsed time between visible and invisible, so the time blinks. The timer
   * starts when this playlist's playback is paused and stops on Playing, Preparing, Stopped and in
   * onStop. In the receiver, each stop also makes the time visible again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // blinkOn holds the state to apply next. Starting from false, the first tick hides the
        // view and sets blinkOn to true; the second tick shows the view again.
        if (blinkOn) {
          currentTimeView.setVisibility(TextView.VISIBLE);
        } else {
          currentTimeView.setVisibility(TextView.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * seekBar is only looked up in the Stopped branch of AudioServiceReceiver and is nulled in
   * onStop. currentTimeView and trackTitleView are looked up on first use by their setters.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  /**
   * The last text passed to setTrackTitleText. It is saved in the bundle and compared with the
   * no_track string to decide whether a stop should blank the title.
   */
  private String statusText;

  // Service binding
  private boolean serviceStartRequested = false;
  /**
   * cacheBound follows the cache connection. serviceBound follows the audio connection and is
   * cleared in onStop after unbinding, so the next onStart binds again.
   */
  private boolean cacheBound;
  private boolean serviceBound = false;
  private AudioCacheService cacheService;
  private AudioService audioService;
  /**
   * Connection to AudioService. On connect it refreshes the controls, resumes the blink if our
   * playlist is paused, and then reconciles the two playlists.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlayingPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      // Reconciling the playlists works in three ways. An empty service list receives ours. A
      // service list equal in content replaces ours, so both sides share one instance and the
      // adapter is pointed at it. A different list is left playing untouched.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          // Player type 3 is the value this screen sends in its play and start intents. Autoplay
          // is switched off so that handing over the playlist does not start playback by itself.
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          // Give the adapter the new list
          PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A pending auto play is served here, once both our playlist and the service exist, and is
        // then cleared so it runs only once.
        if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared here; audioService keeps its reference until a new connection or
      // onDestroy replaces it.
      serviceBound = false;
    }
  };

  /**
   * Reads the service position every second while playing. A position of -1 shows "0:00"; any
   * other value shows the formatted position. The runnable reposts itself only while isPlaying is
   * true, so a pause or stop ends the loop until updatePlaybackUi starts it again.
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
            // The callback is posted on whichever view exists, which ties it to that view. onStop
            // removes it from both views.
            seekBar.postDelayed(this, 1000);
          }
        } else {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  // Styling and UI
  protected RecyclerView playlistView;
  /**
   * Set by onToolbarSwatchReady and used as the background of the controls.
   */
  private int toolbarColor;
  protected LinearLayoutManager layoutManager;

  // Permissions
  private static final int REQUEST_RINGTONES = 1;
  /**
   * Request codes. The values 1 to 3 are also the sound type kept in pendingRequestCode and passed
   * to requestPermissions, so onRequestPermissionsResult can tell which sound to set. The value 50
   * marks the return from the write-settings screen.
   */
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * The sound type and track index waiting for a permission; -1 means none. Each path that
   * finishes or abandons a request sets both back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;

  // App logic
  private int textColor = -536870913;
  /**
   * textColorAlt is recomputed in applyThemeColors from the toolbar theme's accent when that theme
   * resolves; otherwise it copies textColor.
   */
  private int textColorAlt = -536870913;
  /**
   * Feature switches for the menus. With these values the ringtone, notification and alarm entries
   * are not added, while both the context share entry and the share action are.
   */
  private boolean allowRingtone = false;
  private boolean allowNotification = false;
  private boolean allowAlarm = false;
  private boolean allowShareContext = true;
  private boolean allowShareAction = true;

  // Toast
  private Toast toast = null;

  // Parent activity check
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean firstRun = true;

  // Cache debugging helper
  volatile String lastBadHtml;

  // Overflow menu
  private MenuItem refreshMenuItem;
  /**
   * startProgressWhenReady records a refresh-progress request made before the options menu exists,
   * and onCreateOptionsMenu applies it. needRefreshAction decides whether the refresh item is kept
   * at all. Both flags are saved in the bundle.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  /**
   * -1 until onCreate fills it from StationInfo.getIndex. It is passed to StationInfo.getName to
   * build the fallback share text.
   */
  int accentColor = -1;
  private boolean retainingInstance;
  /**
   * Replaced in onStart by the default play mode read from PodcastPreferences.
   */
  private PlayerMode playbackMode = PlayerMode.STREAM;

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio192041_activity_title);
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
   * Returns "radio_event", which is "Radio" lowercased followed by "_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds the share text for an item. It starts with the title, adds the present fields among
   * album, artist and year in parentheses, and adds the uri when showsUri allows. Without a title
   * only the uri is used. The result always passes through the listening_to format, even when the
   * text is empty. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
   * 1999)".
   */
  private String describeTrack(AudioItem item) {
    String trackInfoText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        trackInfoText += title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum =
            (album != null && album.length() > 0);
        boolean haveArtist =
            (artist != null && artist.length() > 0);
        boolean haveYear =
            (year != null && year.length() > 0);
        // Parentheses appear only when at least one of the three fields is present. Album comes
        // first, then artist, then year, joined by ", ".
        if (haveAlbum || haveArtist || haveYear) {
          trackInfoText += " (";
          if (haveAlbum) {
            trackInfoText += album;
            if (haveArtist) {
              trackInfoText += ", " + artist;
            }
            if (haveYear) {
              trackInfoText += ", " + year;
            }
          } else if (haveArtist) {
            trackInfoText += artist;
            if (haveYear) {
              trackInfoText += ", " + year;
            }
          } else if (haveYear) {
            trackInfoText += year;
          }
          trackInfoText += ")";
        }
        if (item.showsUri()) {
          if (trackInfoText.length() > 0) {
            trackInfoText += " ";
          }
          trackInfoText += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          trackInfoText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackInfoText);
  }

  /**
   * Determines if there's a telephone radio service
   * @return Returns true if a phone type is present or no telephony manager is available, otherwise false.
   */
  private boolean hasTelephony() {
    // Defaults to true, so a device without a TelephonyManager is treated as a phone. Only
    // PHONE_TYPE_NONE gives false.
    boolean hasTelephony = true;
    TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        hasTelephony = false;
      }
    }
    return hasTelephony;
  }

  /**
   * Second step of setting a sound, after write-settings access. It records the request; without
   * storage permission it either asks for it directly or first shows a rationale dialog whose OK
   * button sends the request, and onRequestPermissionsResult finishes the job. If permission is
   * already granted, the sound is set at once and the pending pair is cleared.
   */
  private void requestStorageThenSet(int sound_type, int trackIndex) {
    pendingRequestCode = sound_type;
    pendingRequestArg = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener storagePermissionClickListener =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is pendingRequestCode, which holds the sound type that
                    // onRequestPermissionsResult switches on.
                    ActivityCompat.requestPermissions(Radio192041.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                }
              }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
              }
            };
        showChoiceDialog(getString(R.string.file_save_permission_request),
            storagePermissionClickListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            sound_type);
      }
    } else {
      // Maps the request code to a RingtoneManager type: 1 is ringtone, 2 is notification and 3 is
      // alarm. Any other code sets nothing.
      switch (sound_type) {
        case REQUEST_RINGTONES:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the maximum file
   * age. The outcome is awaited as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
   * PlaylistManagerReceiver, where "not loaded" leads to expandPlaylist.
   */
  private void loadPlaylist(final long serverFileMaxAge) {
    Intent listIntent = new Intent("com.ralronex.narodnamuzika.Radio192041.PlaylistManager.action.LOAD", null,
        Radio192041.this, Radio192041_PlaylistManager.class);
    listIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
        "Radio192041_playlist.json");
    listIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
        serverFileMaxAge);
    startService(listIntent);
  }

  /**
   * Receives a lookup result and clears the task and pending item at once. Then, on the UI thread,
   * it replaces the progress dialog with the info dialog, whose fields are built from the item and
   * the result.
   */
  private void showTrackInfo(AudioItem item, TrackResult result) {
    trackInfoTask = null;
    pendingInfoItem = null;
    final AudioItem pendingItem = item;
    final TrackResult trackResult = result;
    //noinspection deprecation,RedundantCast
    if (uiHandler != null) {
      uiHandler.post((Runnable) new Runnable() {
        @Override
        public void run() {
          removeDialog(GETTING_TRACK_INFO_DIALOG);
          // TrackResult.empty() marks a failed or skipped lookup; then only the playlist title is
          // shown and the stream statistics section stays hidden.
          if (trackResult != null &&
              trackResult != TrackResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (trackResult.getSongTitle().length() > 0) {
              // With a song title, the dialog title becomes the playlist title, a blank line, then
              // the song: "Station" + sep + sep + "Live set".
              trackInfoTitle = pendingItem.title + lineSep + lineSep + trackResult.getSongTitle();
            } else {
              trackInfoTitle = pendingItem.title;
            }
            // A status of 0 shows the offline text and any other value the online text. One line
            // each follows for current and unique listeners, peak listeners, max listeners and
            // bitrate.
            trackInfoShoutcast =
                (trackResult.status == 0 ?
                    getString(R.string.metadata_status_offline) :
                    getString(R.string.metadata_status_online)) + lineSep +
                    getString(R.string.metadata_current_listeners,
                        trackResult.currentListeners, trackResult.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, trackResult.bitrate);
          } else {
            trackInfoTitle = pendingItem.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = pendingItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewBadHtml(pendingItem.uri);
        }
      });
    }
  }

  /**
   * Sets the shuffle mode on our playlist and on the service's playlist, which may be the same
   * object. It writes the mode's name under PLAYLIST_MODE in the AudioActivity preferences with a
   * synchronous commit, and shows the toast if one is given.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist =
        (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences pref =
        getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        String playlistMode = mode.name();
        edit.putString("PLAYLIST_MODE", playlistMode);
        edit.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * Works like setPlaylistMode, but for the repeat mode: the service is told through setRepeatMode
   * and the preference key is REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences pref =
        getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        String repeatMode = mode.name();
        edit.putString("REPEAT_MODE", repeatMode);
        edit.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * One listener serves both OK and Cancel, which are told apart by the which argument. Dismissing
   * the dialog by back or an outside touch goes to the cancel listener.
   */
  private void showChoiceDialog(String message,
                                DialogInterface.OnClickListener clickListener,
                                DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when playback is on and the service is playing this playlist;
   * otherwise the play button shows. Both buttons are looked up lazily.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playingPlaylist = (isPlaying ? isPlayingPlaylist() : false);
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(playingPlaylist ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playingPlaylist ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * True only with a connected cache service, a non-empty uri, and an existing file at the path
   * the cache service maps that uri to.
   */
  private boolean isCachedFilePresent(String uri) {
    return cacheService != null && uri != null && uri.length() > 0
        && new File(cacheService.getPath(uri)).exists();
  }

  /**
   * Compares a uri with lastBadHtml, the value stored by the last stream lookup error. A null uri
   * or an equal value gives false, and onPrepareDialog then shows the info without a stream
   * lookup.
   */
  private boolean isNewBadHtml(String html) {
    return (html != null) && (!html.equals(lastBadHtml));
  }

  /**
   * First step of setting a sound on systems that need write-settings access. It records the
   * request and asks in a dialog; OK opens the system screen for this package, and
   * onActivityResult then continues with requestStorageThenSet.
   */
  private void requestWriteSettingsThenSet(int sound_type, int trackIndex) {
    pendingRequestCode = sound_type;
    pendingRequestArg = trackIndex;
    DialogInterface.OnClickListener writeSettingsPermissionClickListener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                break;
            }
          }
        };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    };
    showChoiceDialog(getString(R.string.write_settings_permission_request),
                     writeSettingsPermissionClickListener, cancelListener);
  }

  /**
   * Hands the new playlist to the service, keeping the service's current track selected in it.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Returns without changes when the service holds a different object whose content differs from
    // the new list, so other playback is not disturbed.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isSameObject(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service list's index is kept while it still points at the track the service
          // reports. Otherwise the current item is looked up in the new list, first by item and
          // then by uri, and only a valid result is applied.
          int trackIdx = servicePlaylist.getCurrentIndex();
          if (trackIdx == -1
              || !AudioItem.sameTrack(servicePlaylist.getItem(trackIdx), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIdx = newPlaylist.indexOf(currentItem);
              if (trackIdx == -1) {
                trackIdx = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              trackIdx = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIdx)) {
            newPlaylist.setCurrentIndex(trackIdx);
          }
        }
        // The new list takes over the service's current playback state.
        newPlaylist.playbackState = audioService.getState();
      }
      // This call is also reached when the service had no playlist; the service then simply
      // receives the new one.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      // A single Toast is kept and its text replaced, so a quick series of messages updates one
      // toast instead of queuing several.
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
   * A textColor of -1 means no explicit color. The text color is then taken from the toolbar theme
   * if it resolves; otherwise the previous value stays. The chosen color tints the play, pause and
   * stop icons and colors the title and time texts.
   */
  private void applyThemeColors(int textColor) {
    if (textColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      this.textColor = textColor;
    }
    textColorAlt = this.textColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      textColorAlt =
          ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
    }

    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.textColor);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.textColor);
    }
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks, in order: mounted external storage, a playlist, a valid track index, a non-stream
   * item, and, for ringtones only, telephony. Each failure shows a long toast. On success,
   * SetRingtoneService receives the item, the playlist folder and the sound type.
   */
  private void setTrackAsSound(int trackIdx, int soundType) {
    String storageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(trackIdx) ? playlist.getItem(trackIdx) : null);
        if (item != null) {
          if (item.kind.isStream()) {
            Toast.makeText(Radio192041.this,
                getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
          } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
            Intent serviceIntent =
                new Intent(Radio192041.this, SetRingtoneService.class);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                soundType);
            startService(serviceIntent);
          } else {
            Toast.makeText(Radio192041.this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(Radio192041.this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Radio192041.this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Radio192041.this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType)),
          Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText(String timeStr) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeStr);
    }
  }

  /**
   * Selects the track locally, then acts only if the adapter has an item at that index and the
   * service is connected. It hands our playlist to the service and sends a play intent with the
   * index. Clearing trackTitleView makes updatePlaybackUi set the title again; if the service is
   * not bound, binding starts and the connection callback does the refresh instead.
   */
  private void playTrackAt(final int trackIdx) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIdx);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    AudioItem item = (adapter != null ? adapter.getItem(trackIdx) : null);
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent playIntent =
            new Intent(audioService.getPlayAction(), null, Radio192041.this,
                audioService.getClass());
        playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIdx);
        startService(playIntent);
        trackTitleView = null;
        if (!serviceBound) {
          serviceStartRequested = true;
          bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * statusText is set even when no title view exists yet, so the text still reaches the saved
   * state.
   */
  private void setTrackTitleText(String titleText) {
    statusText = titleText;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    String soundTypeName;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        soundTypeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        soundTypeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        soundTypeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return soundTypeName;
  }

  /**
   * Starts a full rebuild of the playlist. It builds a template with the fixed asset path,
   * automatic source, current shuffle mode, repeat off and this class name, and gives the service
   * the resource arrays to expand with SAVE_AFTER_EXPANDING. The refresh progress then runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist() {
    Intent listIntent = new Intent("com.ralronex.narodnamuzika.Radio192041.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio192041_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio192041/radio_playlist_687175_236164_192041";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = this.getClass().getName();
    // The template goes through the manager's static setter, not through the intent. The intent
    // carries only resource ids, the file name and the save flag.
    Radio192041_PlaylistManager.setCurrentPlaylist(expander.build());
    listIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio192041_track_files);
    listIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio192041_track_titles);
    listIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio192041_track_descriptions);
    listIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio192041_track_types);
    listIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
        "Radio192041_playlist.json");
    listIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(listIntent);
    showRefreshAction();
  }

  /**
   * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls to
   * the listIndex saved by saveListState.
   */
  private void refreshPlaylistView() {
    if (playlistView != null) {
      if (playlistView.getAdapter() == null) {
        playlistView.setAdapter(playlist != null ?
            new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_radio192041) :
            new PlaylistAdapter(this, this,
                this, null, R.layout.audio_list_row_radio192041));
      } else {
        PlaylistAdapter adapter =
            (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      // Auto play starts the first track only when the service is stopped, or paused on another
      // playlist. The flag is cleared only once both a playlist and a service exist, so an earlier
      // call leaves it for a later one.
      if (pendingAutoPlay) {
        if ((playlist != null) && (audioService != null)) {
          boolean isPlaylistPlaying =
              playlist.matches(audioService.getPlaylist());
          if (audioService.getState() == AudioService.PlaybackState.Stopped ||
              (audioService.isPaused() && !isPlaylistPlaying)) {
            playTrackAt(0);
          }
          pendingAutoPlay = false;
        }
      }
    }
  }

  /**
   * Precedence is our playlist's mode, then the service's mode, then SEQUENTIAL when neither
   * exists.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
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
   * Saves, in the activity's private preferences, the first fully visible row. That is 0 when no
   * row is fully visible and the layout manager returns -1. With a playlist, it also saves the
   * playback state name and the current index.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int visiblePosition =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      if (visiblePosition == -1) {
        visiblePosition = 0;
      }
      SharedPreferences windowPref = getPreferences(MODE_PRIVATE);
      if (windowPref != null) {
        SharedPreferences.Editor windowEdit = windowPref.edit();
        if (windowEdit != null) {
          // Save position of first visible item
          windowEdit.putInt("listIndex", visiblePosition);
          if (playlist != null) {
            windowEdit.putString("playerState",
                playlist.playbackState.name());
            windowEdit.putInt("currentTrack",
                playlist.getCurrentIndex());
          }
          windowEdit.commit();
        }
      }
    }
  }

  /**
   * Matching is by content through matches, so a rebuilt list equal to the service's list still
   * counts.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null) && (playlist != null)
        && playlist.matches(audioService.getPlaylist());
  }

  /**
   * From API 23, writing system settings needs the user's grant, read with
   * Settings.System.canWrite. Older versions allow it without a grant.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Expands the refresh action view when the menu item exists. Before the menu is built it only
   * sets startProgressWhenReady, which onCreateOptionsMenu turns into the same call.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the refresh action view if present and drops any deferred request.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Does nothing unless the service is playing this playlist. With a track loaded, the title is
   * set only when trackTitleView is null and the time comes from the position, with -1 showing
   * "0:00". During playback progressUpdater is removed and reposted, so only one copy ticks. The
   * buttons follow isPlaying in either case.
   */
  private void updatePlaybackUi() {
    if (audioService != null) {
      if (isPlayingPlaylist()) {
        boolean isAnythingPlaying = audioService.hasTrack();
        if (isAnythingPlaying) {
          if (trackTitleView == null) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            setCurrentTimeText("0:00");
          }
          if ((audioService.isPlaying()) && (currentTimeView != null)) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        } else {
          setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Publishes our playlist through the manager's static holder and asks the service to save it to
   * the JSON file.
   */
  private void savePlaylist() {
    Intent listIntent =
        new Intent("com.ralronex.narodnamuzika.Radio192041.PlaylistManager.action.SAVE", null, Radio192041.this,
            Radio192041_PlaylistManager.class);
    listIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
        "Radio192041_playlist.json");
    Radio192041_PlaylistManager.setCurrentPlaylist(playlist);
    startService(listIntent);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Whether the parent screen can be reached is decided by ParentChecker with the value
    // "material".
    boolean isParentReachable = parentChecker.isReachable(this, "material");
    return isParentReachable;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Called from PlaylistAdapter when a track item is clicked
   */
  @Override
  public final void onTrackSelected(int trackIdx) {
    // Negative indices are ignored.
    if (trackIdx >= 0) {
      playTrackAt(trackIdx);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Called from PlaylistAdapter to create the context menu for a track item.
   */
  @Override public final void onCreateTrackContextMenu(ContextMenu menu, int trackIdx) {
    // Each entry's group id names the action and its item id carries the track index;
    // onContextItemSelected decodes both. The track info entry (group 6) needs an item at that
    // index. Entries 1 to 4 depend on their allow flags, and the ringtone entry also needs
    // telephony.
    if (playlist != null && playlist.isValidIndex(trackIdx)) {
      AudioItem item = playlist.getItem(trackIdx);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIdx, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (allowRingtone) {
        if (hasTelephony()) {
          menu.add(1, trackIdx, 0,
              R.string.audio_context_menu_ringtone);
        }
      }
      if (allowNotification) {
        menu.add(2, trackIdx, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (allowAlarm) {
        menu.add(3, trackIdx, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (allowShareContext) {
        menu.add(4, trackIdx, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Back from the write-settings screen, the result code is ignored and access is checked again.
   * If access is granted and a request is pending, the storage step continues; otherwise the
   * request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent resultData) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
            requestStorageThenSet(pendingRequestCode, pendingRequestArg);
          }
        } else {
          pendingRequestCode = -1;
          pendingRequestArg = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, resultData);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the control buttons. Play hands our playlist to the service and starts at our
   * current index, or 0 without a playlist. Previous and next go to the service when it is playing
   * this list; otherwise they only move our selection and redraw the rows. Shuffle toggles between
   * SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
   * missing mode counting as OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          // Make sure to set the service playlist to ours
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null,
              Radio192041.this, audioService.getClass());
          int currentTrack = 0;
          if (playlist != null) {
            currentTrack = playlist.getCurrentIndex();
          }
          playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", currentTrack);
          playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent =
              new Intent(audioService.getPauseAction(), null, Radio192041.this,
                  audioService.getClass());
          startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent =
            new Intent(audioService.getStopAction(), null, Radio192041.this,
                       audioService.getClass());
          startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        if (isPlayingPlaylist()) {
          Intent prevIntent =
            new Intent(audioService.getPreviousAction(), null, Radio192041.this,
                       audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Radio192041.this,
                         R.string.error_no_playlist,
                         Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent nextIntent =
            new Intent(audioService.getNextAction(), null, Radio192041.this,
                       audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Radio192041.this,
                         R.string.error_no_playlist,
                         Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getPlaylistMode();
        String toastMessage = null;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          mode = Playlist.ShuffleMode.SHUFFLE;
          toastMessage = getString(R.string.audio_shuffle_is_on);
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
          toastMessage = getString(R.string.audio_shuffle_is_off);
        }
        setPlaylistMode(mode, toastMessage);
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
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
   * The item id is the track index given in onCreateTrackContextMenu, and the group is the action;
   * an id of -1 goes to the superclass. Each handled group returns true even when its allow flag
   * blocks the action, so the superclass does not see it. Setting a sound runs write-settings
   * access first, then storage permission, then setTrackAsSound.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean finished = false;
    int trackIdx = item.getItemId();
    if (trackIdx != -1) { // Playlist track options
      int group = item.getGroupId();
      switch (group) {
        case 1: // Set as ringtone
          if (allowRingtone) {
            if (canWriteSettings()) {
              requestStorageThenSet(REQUEST_RINGTONES, trackIdx);
            } else {
              requestWriteSettingsThenSet(REQUEST_RINGTONES, trackIdx);
            }
          }
          finished = true;
          break;
        case 2: // Set as notification sound
          if (allowNotification) {
            if (canWriteSettings()) {
              requestStorageThenSet(REQUEST_NOTIFICATION, trackIdx);
            } else {
              requestWriteSettingsThenSet(REQUEST_NOTIFICATION, trackIdx);
            }
          }
          finished = true;
          break;
        case 3: // Set as alarm sound
          if (allowAlarm) {
            if (canWriteSettings()) {
              requestStorageThenSet(REQUEST_ALARM, trackIdx);
            } else {
              requestWriteSettingsThenSet(REQUEST_ALARM, trackIdx);
            }
          }
          finished = true;
          break;
        case 4: // Share
          if (allowShareContext) {
            String shareText;
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIdx);
              if (audioItem != null) {
                // An empty description falls back to "listening to" plus the station name from
                // StationInfo.
                String startWith = describeTrack(audioItem);
                if (startWith.length() == 0) {
                  startWith = getString(R.string.listening_to,
                      StationInfo.getName(Radio192041.this, accentColor));
                }
                shareText = startWith;
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          finished = true;
          break;
        case 6: // Track info
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIdx);
            if (trackItem != null) {
              trackItem.kind.isStream();
              // Only the item is recorded here. Showing the progress dialog triggers
              // onPrepareDialog, which starts the actual lookup.
              pendingInfoItem = trackItem;
              showDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
          finished = true;
          break;
        // Downloads only downloadable, non-stream items. It uses the bound cache service if
        // connected; otherwise it starts AudioCacheService with a DOWNLOAD intent whose AUTOPLAY
        // extra is true. Group 12 does the same with AUTOPLAY set to false.
        case 11: // Download and play
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIdx);
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.kind.isStream()) {
              if (cacheService != null) {
                cacheService.requestDownload(trackItem.uri,
                                             false, true);
              } else {
                // Start service to kick off download
                Intent downloadIntent =
                    new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          finished = true;
          break;
        case 12: // Download
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIdx);
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.kind.isStream()) {
              if (cacheService != null) {
                cacheService.requestDownload(trackItem.uri,
                                             false, false);
              } else {
                // Start service to kick off download
                Intent downloadIntent =
                    new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          finished = true;
          break;
        case 13: // Stop download
          if (playlist != null) {
            if (cacheService != null) {
              AudioItem trackItem = playlist.getItem(trackIdx);
              if (trackItem != null) {
                cacheService.cancelDownload(trackItem.uri);
              }
            }
          }
          finished = true;
          break;
        case 14:
        case 15: // Play this track
          playTrackAt(trackIdx);
          getEventName();
          getActivityTitleForAnalytics();
          finished = true;
          break;
        // Pause, and stop in group 17, act only when the service is playing this playlist and the
        // chosen track is its current one. Other tracks are left alone.
        case 16: // Pause this track
          if (audioService != null) {
            boolean isThisPlaying = false;
            if (playlist != null) {
              isThisPlaying =
                  (playlist.matches(audioService.getPlaylist()) ?
                      playlist.isCurrent(trackIdx) : false);
            }
            if (isThisPlaying) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent pauseIntent =
                  new Intent(audioService.getPauseAction(), null,
                      Radio192041.this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          finished = true;
          break;
        case 17: // Stop this track
          if (audioService != null) {
            boolean isThisPlaying = false;
            if (playlist != null) {
              isThisPlaying =
                  (playlist.matches(audioService.getPlaylist()) ?
                      playlist.isCurrent(trackIdx) : false);
            }
            if (isThisPlaying) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent stopIntent =
                  new Intent(audioService.getStopAction(), null,
                      Radio192041.this, audioService.getClass());
              startService(stopIntent);
            }
          }
          finished = true;
          break;
        // For the current track, playback is reset and the cached progress set to 0. For any other
        // track, only the cached progress is reset, which needs the cache service. The rows are
        // redrawn only if something changed.
        case 18: // Reset this track
          if (audioService != null) {
            boolean trackChanged = false;
            if (playlist != null) {
              boolean isThisPlaying =
                  (playlist.matches(audioService.getPlaylist()) ?
                      playlist.isCurrent(trackIdx) : false);
              if (isThisPlaying) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.resetPlayback();
                trackChanged = true;
                if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(trackIdx), 0);
                }
              } else {
                // If there's a service, tell it to track the change
                if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(trackIdx), 0);
                  trackChanged = true;
                }
              }
            }
            if (trackChanged) {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          finished = true;
          break;
        // Deletes the cached file directly when the cache service is connected, and otherwise
        // through a DELETE intent to AudioCacheService.
        case 19: // Delete from cache
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIdx);
            if (trackItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(trackItem.uri);
              } else {
                // Start service to delete file
                Intent deleteIntent =
                    new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                startService(deleteIntent);
              }
            }
          }
          finished = true;
          break;
      }
    }
    if (!finished) {
      finished = super.onContextItemSelected(item);
    }
    return finished;
  }

  /**
   * Inflates the radio controls into the stub, wires up the buttons and the list, and restores the
   * fields saved by onSaveInstanceState. It then obtains a playlist: the list is loaded or built
   * when the manager is idle, and otherwise awaited through the receivers registered in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio192041_activity_title);
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controlsView = controlsStub.inflate();
      // If inflation yields no view, the stub is hidden so it takes no space.
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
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
    playlistView = (RecyclerView)findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    // accentColor is not saved in the bundle, so each new instance reads it again from
    // StationInfo.
    if (accentColor == -1) {
      accentColor = StationInfo.getIndex(this);
    }
    boolean fixState = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingInfoItem != null) {
        fixState = true;
      }
      trackInfoTitle =
          savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum =
          savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist =
          savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear =
          savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
          savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText =
          savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitleText(statusText);
      }
      startProgressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
          savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    pendingAutoPlay = false;
    // With the manager idle, an expandable list is loaded from its saved file. The file may be up
    // to one day old (86,400,000 ms), or the max age is 0 when an info dialog was showing or a
    // lookup was pending. A list that is not expandable is built from the resource arrays and
    // shown at once.
    if (!Radio192041_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this,
                                 R.array.Radio192041_track_types,
                                 R.array.Radio192041_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        boolean allowOldFile = true;
        if ((showingTrackInfo) || (fixState)) {
          allowOldFile = false;
        }
        long expireAfterMs = (allowOldFile ? DateUtils.DAY_IN_MILLIS : 0L);
        loadPlaylist(expireAfterMs);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192041/radio_playlist_687175_236164_192041";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
          R.array.Radio192041_track_files,
          R.array.Radio192041_track_titles,
          R.array.Radio192041_track_descriptions,
          R.array.Radio192041_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.className = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, only a fresh start recomputes the expandable flag, since a
      // restored start already has it from the bundle. An expansion in progress shows the refresh
      // progress.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this,
                                   R.array.Radio192041_track_types,
                                   R.array.Radio192041_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio192041_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // The hardware volume keys then adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.setupBanner(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)
        getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // The value -1 asks for theme colors; onToolbarSwatchReady calls again with the real title
    // text color.
    applyThemeColors(-1);
  }

  /**
   * The info dialog's OK and cancel both clear showingTrackInfo. Cancelling the progress dialog
   * cancels a running lookup and removes the dialog, so the next show builds a fresh one. Without
   * a task, cancelling does nothing more.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case TRACK_INFO_DIALOG: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder =
          new AlertDialog.Builder(Radio192041.this);
          builder.setTitle(R.string.audio_context_menu_track_info);
          builder.setView(trackInfoView);
          builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            });
          builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
          dialog = builder.create();
          break;
        }
      case GETTING_TRACK_INFO_DIALOG: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingInfoItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Keeps the share item as an always-shown action when sharing is allowed, and removes it
   * otherwise. The refresh item is kept only when needRefreshAction holds, and a deferred progress
   * request is applied now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (allowShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels any running lookup so its result no longer reaches this instance, and drops the
   * service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
  }

  /**
   * The share text comes from the service's now-playing text, unless it is the no_track text, plus
   * the uri when shown. Without a service track it comes from the description of our current item,
   * and failing both from the station name. The shuffle items leave handled false, so the
   * superclass also receives them; the repeat items count as handled only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share:
        handled = true;
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if ((title != null) &&
              (title.length() > 0) &&
              (!title.equals(getString(R.string.no_track)))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.showsUri()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += item2.uri;
          }
        } else if (playlist != null) {
          int currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            AudioItem item2 = playlist.getCurrentItem();
            shareText = describeTrack(item2);
          }
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
              StationInfo.getName(Radio192041.this, accentColor));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent =
              new Intent(audioService.getStopAction(), null,
                  Radio192041.this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
          Toast.makeText(this, R.string.no_current_track,
              Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }
    return (handled || super.onOptionsItemSelected(item));
  }

  /**
   * The list position is saved each time the screen pauses, so refreshPlaylistView can scroll back
   * to it.
   */
  @Override
  protected void onPause() {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  /**
   * Runs on every showDialog and when managed dialogs are restored after recreation. The info
   * dialog is therefore refilled from the fields, and a pending lookup starts again. Each info
   * section is hidden when its text is null or empty.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG:
        if ((showingTrackInfo) && (trackInfoView != null)) {
          TextView titleText =
              (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if ((trackInfoTitle != null) &&
                (trackInfoTitle.length() > 0)) {
              titleText.setText(trackInfoTitle);
            } else {
              titleText.setText(
                  getString(R.string.track_has_no_title));
            }
          }
          View artistHeadingView =
            trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView =
            trackInfoView.findViewById(R.id.artist_line);
          TextView artistText =
            (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist == null) ||
              (trackInfoArtist.length() == 0)) {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          } else {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          View albumHeadingView =
            trackInfoView.findViewById(R.id.album_heading);
          View albumLineView =
            trackInfoView.findViewById(R.id.album_line);
          TextView albumText =
            (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum == null) ||
              (trackInfoAlbum.length() == 0)) {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.GONE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          } else {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          View yearHeadingView =
            trackInfoView.findViewById(R.id.year_heading);
          View yearLineView =
            trackInfoView.findViewById(R.id.year_line);
          TextView yearText =
            (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear == null) ||
              (trackInfoYear.length() == 0)) {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.GONE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          } else {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          View shoutcastHeadingView =
              trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView =
              trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText =
              (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast == null) ||
              (trackInfoShoutcast.length() == 0)) {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          } else {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          View descriptionHeadingView =
            trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView =
            trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText =
            (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription == null) ||
              (trackInfoDescription.length() == 0)) {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          } else {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the new text has been laid out, when the
                // full height is known.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
        break;
      case GETTING_TRACK_INFO_DIALOG:
        // For a stream whose uri differs from lastBadHtml, a StreamInfoTask fetches the stream
        // statistics; otherwise the info is shown without them. Local assets are read through an
        // asset file descriptor, and other items through RemoteInfoTask. Each task is kept in
        // trackInfoTask so it can be cancelled.
        if (pendingInfoItem != null) {
          final AudioItem trackItem = pendingInfoItem;
          if (trackItem.kind.isStream()) { // Live stream
            if (isNewBadHtml(trackItem.uri)) {
              pendingInfoItem = trackItem;
              final StreamInfoTask.ResultListener streamCallback =
                new StreamInfoTask.ResultListener() {
                  @Override
                  public void onResult(TrackResult result) {
                    showTrackInfo(trackItem, result);
                  }
                  @Override
                  public void onError(String badHtml, int errorCode) {
                    // Storing the bad HTML lets isNewBadHtml skip this uri on the next request.
                    // The empty result follows through onResult.
                    lastBadHtml = badHtml;
                    // After storing the reported body, the error path posts a TrackInfoErrorTask
                    // for this activity on the UI handler.
                    uiHandler.post(new TrackInfoErrorTask(Radio192041.this));
                  }
                };
              final StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
              trackInfoTask = streamInfoTask;
              String[] trackInfoArgs = {trackItem.uri};
              streamInfoTask.execute(trackInfoArgs);
            } else {
              showTrackInfo(trackItem, TrackResult.empty());
            }
          } else {
            pendingInfoItem = trackItem;
            TrackInfoListener remoteCallback =
              new TrackInfoLoadListener(Radio192041.this, trackItem);
            if (trackItem.isLocalAsset()) {
              final AssetInfoTask assetInfoTask =
                new AssetInfoTask(remoteCallback);
              trackInfoTask = assetInfoTask;
              try {
                String uri = trackItem.uri;
                String audioFolder = playlist != null ? playlist.folder : null;
                // A non-empty playlist folder is put in front of the uri. For example, folder
                // "tracks" and uri "a.mp3" open "tracks/a.mp3" from the assets.
                if (audioFolder != null && !"".equals(audioFolder)) {
                  uri = audioFolder + "/" + uri;
                }
                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
              } catch (IOException ioe) {
                ioe.printStackTrace();
                trackInfoTask = null;
                pendingInfoItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                  });
                }
              }
            } else {
              final RemoteInfoTask remoteInfoTask =
                new RemoteInfoTask(remoteCallback);
              trackInfoTask = remoteInfoTask;
              String[] trackInfoArgs = {trackItem.uri};
              remoteInfoTask.execute(trackInfoArgs);
            }
          }
        } else {
          // With no item to look up, the progress dialog is removed on a later turn of the UI
          // loop.
          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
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
   * The request codes are the sound types 1 to 3. An empty grant array, as on a cancelled request,
   * sets nothing. The pending pair is cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONES:
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(pendingRequestArg,
              RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_NOTIFICATION:
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(pendingRequestArg,
              RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM:
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(pendingRequestArg,
              RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        break;
    }
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists need work here. An EXPANDED status expands again, SAVED reloads
    // the file with a one-day max age, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Radio192041_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long serverOldMs = DateUtils.DAY_IN_MILLIS; // one day in milliseconds
        loadPlaylist(serverOldMs);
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

  /**
   * Marks that the instance is kept across a configuration change; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads back. While the info dialog shows, its scroll offset is
   * read live from the view; otherwise no offset is written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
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
    savedInstanceState.putString("TrackInfoShoutcast",
        trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription",
        trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady",
        startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction",
        needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable",
        playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The default play mode is read again on each start, so a changed preference takes effect.
    playbackMode = PodcastPreferences.getDefaultPlayMode(this);
    // serviceStartRequested keeps repeated starts from binding again before the connection
    // arrives; onStop resets it together with serviceBound. BIND_AUTO_CREATE creates the service
    // if needed, and the intent carries player type 3.
    if (!serviceBound) {
      if (!serviceStartRequested) {
        serviceStartRequested = true;
        Intent playIntent =
          new Intent("com.ralronex.narodnamuzika.audio.action.START", null, Radio192041.this,
              AudioService.class);
        playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
        bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
      }
    }
    // The receivers cover playback state, now-playing text, position, track changes and errors
    // from the audio service, the results of setting a sound, and the playlist manager's outcomes.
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
      IntentFilter filter = new IntentFilter(
          "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // Uses whatever service reference is still held from an earlier connection; once bound, the
    // connection callback refreshes again.
    updatePlaybackUi();
  }

  /**
   * Mirrors onStart. It saves an expandable playlist unless the manager is busy, cancels the cache
   * task, unbinds and resets the bind flags, and unregisters the receivers. It also stops the
   * blink and progress callbacks and drops cached views so they are looked up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      boolean isSaving =
          Radio192041_PlaylistManager.isSavingOrExpanding(this);
      if (isSaving == false) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStartRequested = false;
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
      seekBar.removeCallbacks(progressUpdater);
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    // With trackTitleView null, the next updatePlaybackUi sets the title from the service again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * A swatch of -1 means none, so the controls keep their background. The title text color is
   * applied either way.
   */
  @Override
  protected void onToolbarSwatchReady(
      int toolbarSwatchRgb, int titleTextRgb) {
    if (toolbarSwatchRgb != -1) {
      toolbarColor = toolbarSwatchRgb;
      LinearLayout controlsLayout =
          (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(titleTextRgb);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Both outcomes of SetRingtoneService are received but need no action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do
      } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do
      }
    }
  }

  /**
   * Reacts to the playlist manager's outcomes. LOADED and EXPANDED take the manager's current
   * playlist with repeat OFF and the current shuffle mode, hand it to the service and refresh the
   * rows. LOADED also saves the list and refreshes the controls, while EXPANDED ends the refresh
   * progress. NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING ends the
   * progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before our playlist is replaced. The service should follow the new list when it
        // has no list or its list matches the old one.
        boolean isPlaylistPlaying = ((audioService != null) &&
            ((audioService.getPlaylist() == null) ?
                true :
                audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        Playlist currentPlaylist =
            Radio192041_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();
          // This second setPlaylist makes the service take the new list even where
          // syncServicePlaylist returned without handing it over.
          if (isPlaylistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if ((audioService != null) && isPlayingPlaylist() &&
              (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean isPlaylistPlaying =
            ((audioService != null) &&
            ((audioService.getPlaylist() == null) ?
                true :
                audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        Playlist currentPlaylist =
            Radio192041_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (isPlaylistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
      } else if ("com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Nothing to do
      } else if ("com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra(
          "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status =
              PlaylistStatus.valueOf(statusString);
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores each broadcast unless the service is playing this playlist. State changes update the
   * buttons, time and blink, then redraw the rows. Position changes set the seek bar and time,
   * now-playing text sets the title, and errors show their message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingPlaylist()) {
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
          String stateString =
              intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
          // valueOf throws for a null or unknown state name.
          AudioService.PlaybackState playbackState =
              AudioService.PlaybackState.valueOf(stateString);
          switch (playbackState) {
            case Playing:
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              break;
            case Preparing: {
              if (audioService != null) {
                setTrackTitleText(audioService.getNowPlayingText());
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
            // On stop, the seek bar and time reset, and the title is blanked unless it already
            // shows the no_track text.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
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
              if ((statusText != null) &&
                 (!statusText.equals(getString(R.string.no_track)))) {
                setTrackTitleText("");
              }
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
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition =
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            // A missing position extra reads as 0 and is shown as the formatted 0.
            int seekPosition =
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText =
              intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track text. After a stop, a real title is replaced with an
          // empty one, so the stopped screen shows no old track.
          if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
            nowPlayingText = getString(R.string.no_track);
          } else if ((audioService != null) &&
                     (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                     (statusText != null) &&
                     (!statusText.equals(getString(R.string.no_track)))) {
            nowPlayingText = "";
          }
          setTrackTitleText(nowPlayingText);
        } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
          // Track changes need no handling here
        } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
          String errorMessage =
              intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitleText(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Reconciles, off the UI thread, the cache service's record for each playlist item with what is
   * on disk and what is playing. The Boolean result says whether any record changed; onPostExecute
   * then redraws the rows unless the task was cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Read in doInBackground and onPostExecute without null checks, so it must be set before
     * execute.
     */
    Radio192041 activity;

    @Override
    protected final Object doInBackground(Object[] parm) {
      boolean statusChanged;
      if (activity.playlist != null && activity.cacheService != null) {
        // These flags hold whether caching and auto download are enabled, as reported by
        // CacheSettings.
        boolean cacheDownloaded = CacheSettings.isCacheEnabled();
        boolean logDecisions = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isPlayingThisList =
              activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem pendingItem = isPlayingThisList
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = activity.playlist.size();
          statusChanged = false;
          // The loop checks isCancelled before each item, so a cancel from onStop ends the scan
          // early.
          for (int itemIdx = 0; itemIdx < itemCount && !isCancelled(); itemIdx++) {
            AudioItem item = activity.playlist.getItem(itemIdx);
            if (item != null) {
              String uri = item.uri;
              // isPlaying marks the item the service reports as current. When this list is not
              // playing, the comparison is against AudioItem.empty(), and the later
              // isPlayingThisList checks keep it from changing any status.
              boolean isPlaying = item.isSameAs(pendingItem);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // An item marked downloaded is unmarked when caching is disabled or its file is
                // missing.
                if (cacheItem.downloaded && !(cacheDownloaded && activity.isCachedFilePresent(uri))) {
                  activity.cacheService.setDownloaded(uri, false);
                  statusChanged = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto download on, a queued item is requested again. Otherwise, a PLAYING or
                // STREAMING record for an item that is not current here is set to STOPPED.
                if (logDecisions && cacheState == CacheItem.CacheState.QUEUED) {
                  // Requeue download
                  if (item.isDownloadable() && !item.kind.isStream()) {
                    activity.cacheService.requestDownload(item.uri, false, false);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING) &&
                    (!isPlayingThisList || !isPlaying)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  statusChanged = true;
                }
              }
              // The current item then gets STREAMING or PLAYING while playing, or PAUSED while
              // paused, so its record holds the live state.
              if (isPlayingThisList && isPlaying) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    statusChanged = true;
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    statusChanged = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  statusChanged = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the downloaded flags can be checked
          int itemCount = activity.playlist.size();
          statusChanged = false;
          for (int itemIdx = 0; itemIdx < itemCount && !isCancelled(); itemIdx++) {
            AudioItem item = activity.playlist.getItem(itemIdx);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.hasItem(uri)
                  && activity.cacheService.getItem(uri).downloaded
                  && !(cacheDownloaded && activity.isCachedFilePresent(uri))) {
                activity.cacheService.setDownloaded(uri, false);
                statusChanged = true;
              }
            }
          }
        }
      } else {
        statusChanged = false;
      }
      return new Boolean(statusChanged);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean statusChanged = (Boolean)result;
      // A cancelled task, an unchanged status or a missing list view skips the redraw.
      if (!isCancelled() &&
          (statusChanged) && activity.playlistView != null)
      {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
