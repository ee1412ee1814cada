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
 * Serves as the click listener for its own control buttons, and as the track click and context
 * menu listener passed to the PlaylistAdapter built in setupAdapter.
 */
public class Radio192088 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

  /**
   * Ids for the old showDialog API: onCreateDialog builds each dialog once, and onPrepareDialog
   * fills the info dialog or, for the progress dialog, starts the lookup.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids select the action, while the menu item id carries the playlist row,
   * which onContextItemSelected reads back through getItemId.
   */
  private static final int MENU_GROUP_SET_RINGTONE = 1;
  private static final int MENU_GROUP_SET_NOTIFICATION = 2;
  private static final int MENU_GROUP_SET_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD = 11;
  private static final int MENU_GROUP_QUEUE = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_RESUME = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESET_CANCELING = 18;
  private static final int MENU_GROUP_DELETE_FILE = 19;

  /**
   * Codes 1 to 3 act both as runtime permission request codes and as the sound choice that
   * checkPermissionAndSetSound maps to a RingtoneManager type; 50 is the startActivityForResult
   * code for the write-settings screen, checked in onActivityResult.
   */
  private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
  private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
  private static final int MY_PERMISSIONS_REQUEST_SET_ALARM = 3;
  private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

  /**
   * Bundle keys that onSaveInstanceState writes and onCreate reads back, so that the track info
   * dialog, the status line and the refresh-menu flags survive recreation.
   */
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String LAST_BAD_7_HTML = "LastBad7Html";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATUS_TEXT = "StatusText";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * PLAYLIST_MODE and REPEAT_MODE go into the shared preferences file named for the audio
   * activity, while the other three go into this activity's own getPreferences store in
   * savePosition.
   */
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
  private static final String LIST_POSITION = "listIndex";
  private static final String PLAYER_STATE = "playerState";
  private static final String CURRENT_TRACK = "currentTrack";

  /**
   * Set as the path of every PlaylistExpander built here, in both onCreate and refreshPlaylist, so
   * the playlists built by both routes carry the same path.
   */
  private static final String PLAYLIST_KEY = "Radio192088/radio_playlist_687175_236164_192088";
  /**
   * File name passed to the playlist manager for both SAVE and LOAD, so a load reads what the last
   * save wrote.
   */
  private static final String PLAYLIST_SAVE_FILENAME = "Radio192088_playlist.json";
  /**
   * Opened by the audio cache service as soon as cacheConnection reports it connected.
   */
  private static final String CACHE_FILENAME = "Radio192088_cache.dat";

  private static boolean sFirstLaunch = true;

  /**
   * One static checker shared by all instances, used in isParentReachable with the "material"
   * argument.
   */
  private static AndromoActivity.ParentChecker sAndromoHelper = new AndromoActivity.ParentChecker();

  /**
   * Rotation of the default display, captured in onCreate; it stays -1 when no display is
   * returned.
   */
  private int displayRotation = -1;

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.ralronex.narodnamuzika.R.string.Radio192088_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Class names read from a string-array resource, handed to the base activity for its parent
   * lookup.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.ralronex.narodnamuzika.R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return sAndromoHelper.isReachable(this, "material");
  }

  /**
   * Builds the lower-cased event name: "Radio" becomes "radio", giving "radio_event".
   */
  private static String buildEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Sends each control button's click to the matching service action or to a local playlist
   * change; a null view or an unknown id does nothing.
   */
  @Override
  public void onClick(View view) {
    if (view == null) return;
    int id = view.getId();
    // Hands this activity's playlist to the service before the play intent, so the service plays
    // this list starting at its current index, or at 0 when there is no playlist.
    if (id == R.id.play) {
      // Until onServiceConnected has set audioService, play, pause and stop taps do nothing.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
        startService(intent);

        buildEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }

    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }

    } else if (id == R.id.prev) {
      // When the service plays this list, the service moves the track; otherwise only the local
      // cursor moves and rows are redrawn, so nothing starts playing. With no playlist at all, an
      // error toast is shown.
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);

      } else if (playlist != null) {
        // update UI without service
        playlist.previous();
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) a.notifyDataSetChanged();

      } else {
        Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);

      } else if (playlist != null) {
        // update UI without service
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) a.notifyDataSetChanged();

      } else {
        Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else if (id == R.id.indicator_shuffle) {
      // Toggles between the two shuffle modes; getPlaylistMode reads the playlist's mode first,
      // then the service's, so the first tap with neither present switches SEQUENTIAL to SHUFFLE.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.ralronex.narodnamuzika.R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.ralronex.narodnamuzika.R.string.audio_shuffle_is_off));
      }

    } else if (id == R.id.indicator_repeat) {
      // A missing playlist or repeat mode counts as OFF, so taps cycle OFF to ONE_TRACK to
      // ALL_TRACKS and back to OFF, with a toast for each step.
      Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.ralronex.narodnamuzika.R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.ralronex.narodnamuzika.R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(com.ralronex.narodnamuzika.R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1990"
   * gives "Song (A, 1990)"; with only an album it gives "Song (Album)".
   */
  private String formatNowPlaying(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum  = album != null && album.length() > 0;
        boolean hasYear   = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String trackInfo = title + " (";
          if (hasArtist) {
            trackInfo += artist;
            if (hasAlbum) {
              trackInfo += ", " + album;
            }
            if (hasYear) {
              trackInfo += ", " + year;
            }
          } else if (hasAlbum) {
            trackInfo += album;
            if (hasYear) {
              trackInfo += ", " + year;
            }
          } else if (hasYear) {
            trackInfo += year;
          }
          trackInfo += ")";
          title = trackInfo;
        }
        // Items that show their uri get it appended after a space, so a title "Song" with uri "u"
        // becomes "Song u".
        if (item.showsUri()) {
          if (title.length() > 0) title += " ";
          title += item.uri;
        }
        nowPlaying = title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          title = item.uri;
          nowPlaying = title;
        }
      }
    }
    return getString(com.ralronex.narodnamuzika.R.string.listening_to, nowPlaying);
  }

  /**
   * Parks the sound choice and row in pendingPermissionRequest and pendingPosition before asking,
   * because onRequestPermissionsResult receives only the request code and must read the row from
   * those fields.
   */
  private void checkPermissionAndSetSound(int which, int position) {
    pendingPermissionRequest = which;
    pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the platform wants a rationale, the explanation dialog comes first; its OK button
      // repeats the request with the parked code, while Cancel or dismissing it clears both parked
      // values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(com.ralronex.narodnamuzika.R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // This which is the dialog button pressed, not the sound request code of the outer
                // method.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio192088.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                    break;
                  default:
                    pendingPermissionRequest = -1;
                    pendingPosition = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
      }
    } else {
      // With storage permission already granted, the sound is set at once and the parked values
      // are cleared, since no callback will follow.
      switch (which) {
        case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case MY_PERMISSIONS_REQUEST_SET_ALARM:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Negative positions are ignored; any other row starts playing through playTrack.
   */
  @Override
  public void onTrackSelected(int position) {
    if (position >= 0) {
      playTrack(position);
      buildEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the row's context menu, using the row index as each item id; for an invalid index, or
   * with no playlist, no items are added.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // show an option list
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem d = playlist.getItem(position);
      if (d != null) {
        menu.setHeaderTitle(d.title);
        menu.add(MENU_GROUP_TRACK_INFO, position, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(com.ralronex.narodnamuzika.R.string.audio_context_menu_title);
      }
      // The ringtone entry needs both the ringtoneAllowed flag and a device with phone service,
      // which matches the check setAsSound repeats before sending.
      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(MENU_GROUP_SET_RINGTONE, position, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(MENU_GROUP_SET_ALARM, position, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(MENU_GROUP_SHARE, position, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Reads the row back from the item id; -1 goes straight to the base class, and every group
   * handled here returns true even when its guard blocks the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case MENU_GROUP_SET_RINGTONE:
          if (ringtoneAllowed) {
            // On Android M and later, writing system settings must be allowed before the storage
            // permission step, so requestWriteSettingsPermission opens the settings screen and
            // onActivityResult resumes the flow with the parked row.
            if (canWriteSettings()) {
              checkPermissionAndSetSound(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
            } else {
              requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
            }
          }
          return true;
        case MENU_GROUP_SET_NOTIFICATION:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              checkPermissionAndSetSound(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
            } else {
              requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
            }
          }
          return true;
        case MENU_GROUP_SET_ALARM:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              checkPermissionAndSetSound(MY_PERMISSIONS_REQUEST_SET_ALARM, position);
            } else {
              requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM, position);
            }
          }
          return true;
        // Shares the chosen row's formatted text as plain text; if that text is empty, the station
        // name from StationInfo fills the listening_to format instead.
        case MENU_GROUP_SHARE:
          if (shareAllowed) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem item2 = playlist.getItem(position);
              if (item2 != null) {  // title, artist, album, year, uri
                String nowPlaying = formatNowPlaying(item2);
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(com.ralronex.narodnamuzika.R.string.listening_to, StationInfo.getName(this, appTheme));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              } else {
                Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          return true;
        // Deletes through the bound cache service when it is present, otherwise sends a DELETE
        // intent with the row's uri to AudioCacheService.
        case MENU_GROUP_DELETE_FILE:
          if (playlist != null) {
            AudioItem d = playlist.getItem(position);
            if (d != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(d.uri);
              } else {
                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", d.uri);
                startService(intent);
              }
            }
          }
          return true;
        // When the row is the service's current track of this same list, playback is reset with
        // auto-play off and the cached progress set to 0; for any other row only the cached
        // progress is reset. Rows are redrawn only when something changed.
        case MENU_GROUP_RESET_CANCELING:
          if (audioService != null && playlist != null) {
            boolean updated;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPlayback();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(position), 0);
              }
              updated = true;

            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
              updated = true;
            } else {
              updated = false;
            }
            if (updated) {
              RecyclerView.Adapter a = recyclerView.getAdapter();
              if (a != null) a.notifyDataSetChanged();
            }
          }
          return true;
        // Only downloadable, non-stream items are fetched; this group asks for auto-play (third
        // argument true, AUTOPLAY extra true), while MENU_GROUP_QUEUE below passes false.
        case MENU_GROUP_DOWNLOAD:
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
              if (audioCacheService != null) {
                audioCacheService.requestDownload(item2.uri, false, true);
              } else {
                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                startService(intent);
              }
              buildEventName();
              getActivityTitleForAnalytics();
            }
          }
          return true;
        case MENU_GROUP_QUEUE:
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
              if (audioCacheService != null) {
                audioCacheService.requestDownload(item2.uri, false, false);
              } else {
                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          return true;
        // Cancelling needs the bound cache service; unlike delete and download, no intent is sent
        // when it is not bound.
        case MENU_GROUP_CANCEL_DOWNLOAD:
          if (playlist != null && audioCacheService != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null) {
              audioCacheService.cancelDownload(item2.uri);
            }
          }
          return true;
        // Play and resume both call playTrack, which sets the current index and starts the play
        // action for that row.
        case MENU_GROUP_PLAY:
          playTrack(position);
          buildEventName();
          getActivityTitleForAnalytics();
          return true;
        case MENU_GROUP_RESUME:
          playTrack(position);
          buildEventName();
          getActivityTitleForAnalytics();
          return true;
        // Pause and stop act only on the row that is the service's current track of this same
        // list; for other rows the item is consumed with no effect.
        case MENU_GROUP_PAUSE:
          if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          return true;
        case MENU_GROUP_STOP:
          if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          return true;
        // Stores the item and shows the progress dialog; the lookup itself starts in
        // onPrepareDialog, which reads itemForTrackInfo.
        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null) {
              item2.kind.isStream();
              itemForTrackInfo = item2;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          return true;
        default:
          return super.onContextItemSelected(item);
      }
    }
    return super.onContextItemSelected(item);
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  /**
   * -1 means no swatch color, so toolbarColor and the control bar keep their color; the dark color
   * still goes to applyToolbarColors, where -1 selects the theme's text color.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout musicControls = findViewById(com.ralronex.narodnamuzika.R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(primaryColorDark);
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  /**
   * Picks colorTheme, from the toolbar theme's text color when themeColor is -1, and tints the
   * play, pause and stop icons and the title and time text with it. If the theme attribute
   * resolves to 0, colorTheme keeps its previous value.
   */
  private void applyToolbarColors(int themeColor) {
    if (themeColor == -1) {
      // get default theme color
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
        colorTheme = ThemeUtils.getTextColor(themedContext);
      }
    } else {
      colorTheme = themeColor;
    }
    derivedColor = colorTheme;  // derivedColor is currently unused
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
      derivedColor = ThemeUtils.getAccentColor(themedContext, colorTheme);
    }

    ImageView play = findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(colorTheme, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(colorTheme, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(colorTheme);
    }
    TextView currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(colorTheme);
    }
    ImageView stop = findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(colorTheme, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Returning from the write-settings screen: if writing is now allowed and a request is still
   * parked, the flow continues with the storage permission step; otherwise the parked values are
   * cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPosition != -1) {
          checkPermissionAndSetSound(pendingPermissionRequest, pendingPosition);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters here: the controls stub is inflated before the buttons are looked up, and the
    // RecyclerView and layout manager exist before any playlist or adapter is set.
    super.onCreate(savedInstanceState);
    setToolbarTitle(com.ralronex.narodnamuzika.R.string.Radio192088_activity_title);

    // inflate the playback controls into their stub
    ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated root with the id from its own layout instead of giving it the
      // stub's inflated id.
      controls.setInflatedId(View.NO_ID);
      View view = controls.inflate();
      if (view == null) {
        controls.setVisibility(View.GONE);
      }

    }
    // Buttons are found only after the stub is inflated, and each one that exists routes its
    // clicks to onClick.
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    // Define RecyclerView
    recyclerView = findViewById(R.id.recycler);
    // Set fixed size
    recyclerView.setHasFixedSize(true);
    // Set layout manager for top level scrolling
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the station index as unset; it is read from StationInfo and later used for the
    // share fallback text.
    if (appTheme == -1) appTheme = StationInfo.getIndex(this);
    boolean restartingTrackInfo = false;
    // Restores the track info dialog state; restartingTrackInfo becomes true when a lookup was
    // pending or the dialog was open, which changes the load age below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      lastHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
      itemForTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      // task needs to be restarted
      restartingTrackInfo = itemForTrackInfo != null || showingTrackInfo;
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
      progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION, needRefreshAction);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    }
    // Reset on every creation; setupAdapter and onServiceConnected read it before starting track
    // 0.
    pendingPlaylistRefresh = false;

    // When the playlist manager is idle, an expandable playlist is loaded from the saved file, and
    // the adapter is attached later when PLAYLIST_LOADED arrives.
    if (!Radio192088_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, com.ralronex.narodnamuzika.R.array.Radio192088_track_types, com.ralronex.narodnamuzika.R.array.Radio192088_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        boolean startFresh = true;
        if (showingTrackInfo || restartingTrackInfo) {  // restarting...
          startFresh = false;
        }
        // A fresh start accepts a saved playlist up to one day old (DateUtils.DAY_IN_MILLIS);
        // restoring track info passes 0 instead.
        long maxAgeMillis = startFresh ? DateUtils.DAY_IN_MILLIS : 0;
        loadPlaylist(maxAgeMillis);

      } else {
        // build the playlist from the bundled resources
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander = expander.withResources(this, com.ralronex.narodnamuzika.R.array.Radio192088_track_files, com.ralronex.narodnamuzika.R.array.Radio192088_track_titles, com.ralronex.narodnamuzika.R.array.Radio192088_track_descriptions, com.ralronex.narodnamuzika.R.array.Radio192088_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        playlist = expander.build();

        // set up adapter
        setupAdapter();
      }
    } else {
      // While the manager is busy, playlist stays null until its broadcast arrives; only a
      // brand-new instance recomputes the expandable flag, since a recreated one restored it from
      // the bundle.
      if (savedInstanceState == null) {  // new activity instance
        playlistExpandable = Playlist.isExpandable(this, com.ralronex.narodnamuzika.R.array.Radio192088_track_types, com.ralronex.narodnamuzika.R.array.Radio192088_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio192088_PlaylistManager.isExpanding(this)) {
        // expanding...
        showRefreshSpinner();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = findViewById(com.ralronex.narodnamuzika.R.id.contentAdLayout);
    AdManager.attach(this, contentAdLayout);

    WindowManager mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display mDisplay = mWindowManager.getDefaultDisplay();
    if (mDisplay != null) {
      displayRotation = mDisplay.getRotation();
    }


    // -1 applies the theme's default text color until a toolbar swatch arrives through
    // onToolbarSwatchReady.
    applyToolbarColors(-1);
  }

  /**
   * Hook method called by Android to create the options menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(com.ralronex.narodnamuzika.R.menu.radio_list_options_menu, menu);

    // optionally show share icon on the action bar
    if (shareVisible) {
      MenuItem menuItem = menu.findItem(com.ralronex.narodnamuzika.R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(com.ralronex.narodnamuzika.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // remove it
      menu.removeItem(com.ralronex.narodnamuzika.R.id.share);
    }

    // add refresh option only if the playlist can be expanded
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(com.ralronex.narodnamuzika.R.id.refresh);
      if (progressWhenReady) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(com.ralronex.narodnamuzika.R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    itemForTrackInfo = null;

    audioService = null;
  }

  /**
   * Hook method called when a user clicks on an option menu item.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    int id = item.getItemId();
    switch (id) {
      case com.ralronex.narodnamuzika.R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      case com.ralronex.narodnamuzika.R.id.refresh:
        // The scroll position is saved before the refresh so setupAdapter can scroll back to it
        // once the expanded list arrives.
        savePosition();
        refreshPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();

        return true;
      case com.ralronex.narodnamuzika.R.id.share:
        // Prefers the service's now-playing text, skipping it when it equals the no_track string,
        // and appends the current item's uri when that item shows it; without a track in the
        // service, the local current item is formatted instead, and the station name is the last
        // fallback.
        String nowPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(com.ralronex.narodnamuzika.R.string.no_track))) {
            nowPlaying = getString(com.ralronex.narodnamuzika.R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.showsUri()) {
            if (nowPlaying.length() > 0) nowPlaying += " ";
            nowPlaying += item2.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem item2 = playlist.getCurrentItem();
          nowPlaying = formatNowPlaying(item2);
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(com.ralronex.narodnamuzika.R.string.listening_to, StationInfo.getName(this, appTheme));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
        result = true;
        break;
      case com.ralronex.narodnamuzika.R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case com.ralronex.narodnamuzika.R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case com.ralronex.narodnamuzika.R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case com.ralronex.narodnamuzika.R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case com.ralronex.narodnamuzika.R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case com.ralronex.narodnamuzika.R.id.goto_current_track:
        Toast.makeText(this, com.ralronex.narodnamuzika.R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;
      default: break;
    }
    return result || super.onOptionsItemSelected(item);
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
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(com.ralronex.narodnamuzika.R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.album_heading);
        View albumLine = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.year_heading);
        View yearLine = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }
        View streamHeading = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.shoutcast_heading);
        View streamLine = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.shoutcast_line);
        TextView streamText = (TextView)trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (streamHeading != null) streamHeading.setVisibility(View.VISIBLE);
          if (streamLine != null) streamLine.setVisibility(View.VISIBLE);
          if (streamText != null) {
            streamText.setText(trackInfoShoutcast);
            streamText.setVisibility(View.VISIBLE);
          }
        } else {
          if (streamHeading != null) streamHeading.setVisibility(View.GONE);
          if (streamLine != null) streamLine.setVisibility(View.GONE);
          if (streamText != null) streamText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(com.ralronex.narodnamuzika.R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the description text has been laid out;
              // scrolling before layout would have no content height to move into.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Prepares the progress dialog by starting the lookup that fits the item: stream status for
      // streams, asset metadata for local assets, remote metadata for anything else.
      if (itemForTrackInfo != null) {
        final AudioItem item = itemForTrackInfo;
        if (item.kind.isStream()) {
          // hasNewHtml compares the stream uri with lastHtml; when they are equal no task runs and
          // the info dialog opens with an empty result, so only title and description show.
          if (hasNewHtml(item.uri)) {
            itemForTrackInfo = item;
            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
              @Override
              public void onResult(TrackResult result) {
                showTrackInfo(item, result);
              }

              // Codes -3 and -1 keep the returned html (as Radio192088$15 does); every failure
              // closes the waiting dialog with a toast (as Radio192088$18 does). The empty result
              // follows.
              @Override
              public void onError(String html, int code) {
                switch (code) {
                  case StreamInfoTask.ERROR_HTTP:
                  case StreamInfoTask.ERROR_NO_STATUS:
                    lastHtml = html;
                    break;
                  default:
                    break;
                }
                // Removal and toast are posted to the main-thread handler, so they run on the main
                // thread after the current call has returned.
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      Toast.makeText(Radio192088.this, com.ralronex.narodnamuzika.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            };
            StreamInfoTask task = new StreamInfoTask(listener);
            trackInfoTask = task;

            task.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackResult.empty());
          }
        } else {
          itemForTrackInfo = item;
          TrackInfoListener listener = new TrackInfoListener() {
            // As Radio192088$16 does: dialog 3 is removed, then the fields are filled; a null
            // trackInfo still shows the dialog, with artist, album and year left empty.
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
              trackInfoTask = null;
              itemForTrackInfo = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              trackInfoTitle = item.title;
              if (trackInfo != null) {
                trackInfoArtist = trackInfo.artist;
                trackInfoAlbum = trackInfo.album;
                trackInfoYear = trackInfo.year;
              } else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
              }
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }
          };
          // Local assets are opened from the app's assets, with the playlist folder prefixed when
          // it is non-empty; for example folder "music" and uri "a.mp3" open "music/a.mp3".
          if (item.isLocalAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try {
              String uri = item.uri;
              String path = uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null  && !"".equals(folder)) {
                path = folder + "/" + path;
              }
              AssetFileDescriptor afd = getAssets().openFd(path);
              task.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              e.printStackTrace();

              trackInfoTask = null;
              itemForTrackInfo = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    showToast(getString(com.ralronex.narodnamuzika.R.string.error_could_not_retrieve_track_info, item.title));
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
        // With no pending item, for example after the lookup already finished, the progress dialog
        // is removed and an error toast shown.
        if (handler != null) handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);

            showToast(getString(com.ralronex.narodnamuzika.R.string.error_no_selected_item));
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(com.ralronex.narodnamuzika.R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(com.ralronex.narodnamuzika.R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Closing the info dialog by OK or by cancelling clears showingTrackInfo, so a
                // later recreation does not open it again.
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
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(com.ralronex.narodnamuzika.R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running lookup and forgets the item; when no
        // task is set, cancelling does nothing here.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;

              itemForTrackInfo = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case MY_PERMISSIONS_REQUEST_SET_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPosition = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus status = Radio192088_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAgeMillis);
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
    if (itemForTrackInfo != null)
      outState.putParcelable(GETTING_TRACK_INFO, itemForTrackInfo);
    outState.putString(LAST_BAD_7_HTML, lastHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // in case it changed
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    if (!serviceBound && !serviceStarting) {  // start but not bind yet
      serviceStarting = true;
      Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, intentFilter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, intentFilter);
    }

    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Radio192088_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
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
    if (blinkTimer != null) blinkTimer.stop();
    if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);
    if (seekBar != null) seekBar.removeCallbacks(progressRunnable);
    // Clearing these views makes them be looked up again later; a null trackTitleView also makes
    // updatePlaybackUi re-read the title from the service.
    trackTitleView = null;
    seekBar = null;

    hideRefreshSpinner();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Sets the current index on the playlist, then starts the service on that row only when the
   * adapter has an item there and the service is bound; otherwise only the index changes.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // start the service
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Clearing the title view makes the next updatePlaybackUi re-read the now-playing text
        // from the service.
        trackTitleView = null;
        // The service is known here but not bound, so it is bound with the same play intent; once
        // bound, the UI is refreshed at once.
        if (!serviceBound) {  // start but not bind yet
          serviceStarting = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * The playlist travels through the manager's static current-playlist slot, set before the
   * service starts, while the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192088.PlaylistManager.action.SAVE", null, this, Radio192088_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
    Radio192088_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // keeps the current track and playback state when the service already plays this list
  private void updateServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (servicePlaylist != newPlaylist) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // Keeps the service's index only when it still points at the service's current item;
          // otherwise the current item is looked up in the new list, first as an item and then by
          // uri, and an index of -1 leaves the new list's cursor as it was.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * If the menu is not built yet, the request is remembered in progressWhenReady and
   * onCreateOptionsMenu shows the spinner once refreshMenuItem exists.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;  // no longer needed
    } else {
      progressWhenReady = true;
    }
  }

  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Clears the pending lookup at once, then fills the info fields and swaps dialogs on the
   * main-thread handler, whatever thread delivers the result.
   */
  private void showTrackInfo(final AudioItem item, final TrackResult result) {
    trackInfoTask = null;
    itemForTrackInfo = null;
    // show new Metadata result
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          String newline = System.getProperty("line.separator");
          // TrackResult.empty() is compared by reference. With a song title "X" on station
          // "Radio", the dialog title becomes "Radio", two line breaks, then "X"; a status of 0
          // reads offline and any other value online.
          if (result != null && result != TrackResult.empty()) {
            TrackResult res = result;
            if (res.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newline + newline + res.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                (res.status != 0 ? getString(com.ralronex.narodnamuzika.R.string.metadata_status_online) : getString(com.ralronex.narodnamuzika.R.string.metadata_status_offline)) + newline
                    + getString(com.ralronex.narodnamuzika.R.string.metadata_current_listeners, res.currentListeners, res.uniqueListeners) + newline
                    + getString(com.ralronex.narodnamuzika.R.string.metadata_peak_listeners, res.peakListeners) + newline
                    + getString(com.ralronex.narodnamuzika.R.string.metadata_max_listeners, res.maxListeners) + newline
                    + getString(com.ralronex.narodnamuzika.R.string.metadata_bitrate, res.bitrate);
          } else {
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

  // starts the first track once the playlist and the service are ready
  private boolean pendingPlaylistRefresh;

  /**
   * Set while the activity is retained across a configuration change and cleared in onPause.
   */
  private boolean retainingInstance;

  private Toast toast = null;

  /**
   * Reuses one Toast so a new message replaces the text of the one already showing instead of
   * queuing behind it; null or empty messages are ignored.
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
   * Checks in order: external storage is mounted, the row is valid, the item is not a live stream,
   * and ringtones need phone service; only then are the item, folder and type sent to
   * SetRingtoneService. Each failed check shows its own toast.
   */
  private void setAsSound(int position, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.kind.isStream()) {
            Toast.makeText(this, getString(com.ralronex.narodnamuzika.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, com.ralronex.narodnamuzika.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);

          startService(intent);
        } else {
          // item not found
          Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        // no playlist
        Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(com.ralronex.narodnamuzika.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Before Android M there is no separate write-settings grant, so writing always counts as
   * allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * A missing TelephonyManager gives -1, which differs from PHONE_TYPE_NONE (0), so such a device
   * counts as having phone service.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    int phoneType = tm != null ? tm.getPhoneType() : -1;
    return phoneType != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Parks the request like checkPermissionAndSetSound; OK opens the system write-settings screen
   * for this package, and the answer arrives in onActivityResult under code 50.
   */
  private void requestWriteSettingsPermission(int which, int position) {
    pendingPermissionRequest = which;
    pendingPosition = position;
    showPermissionDialog(getString(com.ralronex.narodnamuzika.R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                break;
              default:
                pendingPermissionRequest = -1;
                pendingPosition = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPosition = -1;
          }
        });
  }

  /**
   * The same click listener serves both buttons, so callers tell OK from Cancel by the which
   * argument, while back or an outside touch reaches onCancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create().show();
  }

  /**
   * Only the three RingtoneManager types the menu offers are accepted; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    String name;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(com.ralronex.narodnamuzika.R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(com.ralronex.narodnamuzika.R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(com.ralronex.narodnamuzika.R.string.alarm_sound);
        break;
      default: throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * Looks first at the activity's playlist, then at the service, and defaults to SEQUENTIAL when
   * neither exists.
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
   * Sets the mode on both the activity's list and the service's list, which may be the same
   * object, and stores the mode name with a synchronous commit.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) playlist.shuffleMode = mode;
    Playlist svcList;
    if (audioService != null) {
      svcList = audioService.getPlaylist();
    } else {
      svcList = null;
    }
    if (svcList != null) {
      svcList.shuffleMode = mode;
    }
    // write preference
    SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
      if (preferencesEditor != null) {
        preferencesEditor.putString(PLAYLIST_MODE, mode.name());
        preferencesEditor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Sends the mode to the service and the local list, stores its name, and shows the toast only
   * when a message is given; menu items pass null to stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    // write preference
    SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
      if (preferencesEditor != null) {
        preferencesEditor.putString(PLAYLIST_REPEAT_MODE, mode.name());
        preferencesEditor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * True for any non-null value that differs from the last stored html; null is never new.
   */
  private boolean hasNewHtml(String html) {
    return html != null && !html.equals(lastHtml);
  }

  /**
   * Hands the manager an empty template playlist carrying this screen's path and shuffle mode,
   * plus the resource array ids to expand from; the spinner stays until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status hides it.
   */
  private void refreshPlaylist() {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192088.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192088_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = PLAYLIST_KEY;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = getClass().getName();
    Radio192088_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", com.ralronex.narodnamuzika.R.array.Radio192088_track_files);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", com.ralronex.narodnamuzika.R.array.Radio192088_track_titles);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.ralronex.narodnamuzika.R.array.Radio192088_track_descriptions);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.ralronex.narodnamuzika.R.array.Radio192088_track_types);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshSpinner();
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which
   * PlaylistManagerReceiver falls back to refreshPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192088.PlaylistManager.action.LOAD", null, this, Radio192088_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, so the RecyclerView keeps its
   * adapter across reloads; then it scrolls back to the stored row, 0 by default.
   */
  private void setupAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192088);
        recyclerView.setAdapter(adapter);
      } else {

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // restore the saved list position
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        int listIndex = preferences.getInt(LIST_POSITION, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (pendingPlaylistRefresh && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
        pendingPlaylistRefresh = false;
      }
    }
  }

  /**
   * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
   * playlist's playback state and current index.
   */
  private void savePosition() {
    if (layoutManager != null) {
      // save position
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor prefEditor = preferences.edit();
        if (prefEditor != null) {
          prefEditor.putInt(LIST_POSITION, index);
          if (playlist != null) {
            prefEditor.putString(PLAYER_STATE, playlist.playbackState.name());
            prefEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
          }
          prefEditor.commit();
        }
      }
    }
  }

  /**
   * The gate for every service-driven UI change: the service is bound and plays a list that
   * matches this one.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private ImageButton playButton, pauseButton, stopButton;
  private TextView trackTitleView, currentTimeView;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The list the adapter shows; onServiceConnected may replace it with the service's own matching
   * instance, so both then share one object.
   */
  private Playlist playlist;
  private CacheListener cacheLoader;
  private PlayerMode playMode = PlayerMode.STREAM;

  /**
   * -1 means no sound request is waiting for a permission answer.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPosition = -1;

  /**
   * Set at declaration and read by the context menu, the menu handlers and onCreateOptionsMenu.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  private boolean blinkOn = false;

  /**
   * Created with the activity on the main thread; lookup results and dialog removals are posted
   * through it.
   */
  private final Handler handler = new Handler();

  /**
   * On connect, the service object is taken from the binder's reference; a matching, non-empty
   * service list replaces the local one, so index and state are shared, and otherwise the local
   * list is pushed to the service.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist()) {
        AudioService.PlaybackState state = audioService.getState();
        // A paused track of this list resumes the time blink that onStop stopped.
        if (state == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.matches(serviceList)) {
            playlist = serviceList;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(serviceList);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        if (pendingPlaylistRefresh) {
          playTrack(0);
          pendingPlaylistRefresh = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag changes; audioService still points at the old service object.
      serviceBound = false;
    }

  };
  /**
   * Stores the cache service from the binder and opens the cache file as soon as it connects.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheServiceBound = true;

      audioCacheService.openFile(CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheLoader = null;
    }

  };

  private int toolbarColor;
  private int appTheme = -1;
  private int colorTheme = -536870913;
  private int derivedColor = -536870913;

  private SeekBar seekBar;

  /**
   * Each tick flips the time view's visibility, making the time blink while paused; callers that
   * stop the timer force the view visible again because the last tick may have hidden it.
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

  private View trackInfoView;

  /**
   * Fields shown by the info dialog, kept outside it so onSaveInstanceState can store them and
   * onCreate restore them.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Non-null while a lookup is pending; it is saved as a parcelable so a recreated activity can
   * restart the lookup.
   */
  AudioItem itemForTrackInfo;

  /**
   * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;

  /**
   * Volatile, so a write from whichever thread runs the stream listener's onError is visible to
   * hasNewHtml on the main thread.
   */
  volatile String lastHtml;

  private boolean playlistExpandable;
  private boolean needRefreshAction;
  private boolean progressWhenReady;
  private MenuItem refreshMenuItem;

  /**
   * Refreshes only while the service plays this list: with no track the time reads "0:00",
   * otherwise the position is formatted and, while playing, the progress tick is rescheduled one
   * second out.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (!audioService.hasTrack()) {
        setCurrentTimeText("0:00");

      } else {
        if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          // Removing before posting keeps a single pending progressRunnable, so repeated refreshes
          // do not stack up several one-second updates.
          if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);
          if (currentTimeView != null) currentTimeView.postDelayed(progressRunnable, 1000);
        }
      }
      boolean isPlaying = audioService.isPlaying();
      updatePlayPauseButtons(isPlaying);
    }
  }

  /**
   * Shows exactly one of play or pause; playing counts only when the service plays this list, so
   * another list's playback shows the play button.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Stores the text in statusText as well, so onSaveInstanceState can keep it and onCreate can
   * show it again.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  private String statusText;

  /**
   * Updates the time each second and posts itself again while playing, on the seek bar when
   * present and otherwise on the time view; a position of -1 shows "0:00".
   */
  private Runnable progressRunnable = new Runnable() {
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
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Looks the time view up only once, then reuses it until onStop has cleared the other views.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  private AudioService audioService;
  private boolean serviceBound = false;
  private boolean serviceStarting = false;

  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Every broadcast is ignored unless the service plays this list; the STATE extra must be the
   * name of a PlaybackState constant, as valueOf requires.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist()) {
        int position;
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(state)) {
            // Paused shows play and starts the blink; Playing refreshes the time and stops the
            // blink; each branch leaves the time visible when playback moves on.
            case Paused: {
              updatePlayPauseButtons(false);
              if (blinkTimer != null) blinkTimer.start();
              break;
            }
            case Playing: {
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);  // keep the time visible once blinking stops
              }
              break;
            }
            // Stopped resets the seek bar and time and clears the status text, unless it already
            // reads no_track.
            case Stopped: {
              if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
              if (seekBar != null) seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);  // keep the time visible once blinking stops
              }

              // clear the status unless it already says there is no track
              if (statusText != null && !statusText.equals(getString(com.ralronex.narodnamuzika.R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            }
            case Preparing: {
              if (audioService != null) {
                String titleText = audioService.getNowPlayingText();
                setTrackTitle(titleText);
              }

              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);  // keep the time visible once blinking stops
              }
              if (seekBar != null) seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              break;
            }
            default:
              break;
          }
          // Rows are redrawn after every state change so each row's play state matches the
          // service.
          RecyclerView.Adapter a = recyclerView.getAdapter();
          if (a != null) a.notifyDataSetChanged();

        } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
          // The position defaults to 0 when the extra is missing and is shown formatted whether or
          // not a seek bar exists.
          if (seekBar != null) {
            position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track; while the service is stopped, new text is blanked unless
          // the status already reads no_track, so a stopped screen does not show a title again.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(com.ralronex.narodnamuzika.R.string.no_track);
          } else {
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
              // keep the status text cleared while stopped
              if (statusText != null && !statusText.equals(getString(com.ralronex.narodnamuzika.R.string.no_track))) {
                nowPlayingText = "";
              }
            }
          }
          setTrackTitle(nowPlayingText);

        } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

        } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
          // An error message replaces the status line; a broadcast without a message leaves the
          // status as it was.
          String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Loaded and expanded lists take the same path: replace the local list, reset repeat to OFF,
      // keep the shuffle mode, hand the list to the service and rebuild the adapter.
      String action = intent.getAction();
      boolean updatePlayer;
      if ("com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it checks the service against the old list; a
        // service with no list also counts.
        updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the swap, so the new list inherits the old list's shuffle mode, or the
        // service's or SEQUENTIAL when there was none.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist pWrapper = Radio192088_PlaylistManager.getCurrentPlaylist();
        if (pWrapper != null) {
          playlist = pWrapper;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // hand the playlist to the service
          updateServicePlaylist(playlist);
          setupAdapter();

          // save the playlist to disk for next time
          savePlaylist();

          if (updatePlayer) {
            // set it in service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist()) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) blinkTimer.start();
            }
          }
        }

      } else if ("com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // expand the playlist instead
        refreshPlaylist();

      } else if ("com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist pWrapper = Radio192088_PlaylistManager.getCurrentPlaylist();
        if (pWrapper != null) {
          playlist = pWrapper;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // hand the playlist to the service
          updateServicePlaylist(playlist);

          setupAdapter();

          // set it in service
          if (updatePlayer) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshSpinner();

      } else if ("com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING hides the
        // refresh spinner.
        String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus s = PlaylistStatus.valueOf(status);
          switch (s) {
            // we couldn't expand the playlist
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }

  }

  /**
   * Reconciles the cache entries of each playlist row with the files on disk and the service's
   * playback state in the background, returning whether anything changed so that onPostExecute can
   * redraw the rows.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio192088 owner;

    @Override
    protected final Object doInBackground(Object[] objects) {
      boolean changed;
      if (owner.playlist != null && owner.audioCacheService != null) {
        boolean removeStale = CacheSettings.isCacheEnabled();
        boolean fixQueued = CacheSettings.isAutoDownloadEnabled();
        if (owner.audioService != null) {
          boolean playingCurrentList = owner.playlist.matches(owner.audioService.getPlaylist());
          AudioItem currentItem = playingCurrentList ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int n = owner.playlist.size();
          changed = false;
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem d = owner.playlist.getItem(i);
            if (d == null) continue;
            String uri = d.uri;
            // With no current list in the service, currentItem is AudioItem.empty(), so no row
            // counts as current.
            boolean isCurrent = d.isSameAs(currentItem);
            // A downloaded flag is cleared unless caching is enabled and the file exists; for
            // example, with caching disabled every downloaded entry is marked not downloaded.
            if (owner.audioCacheService.hasItem(uri)) {
              CacheItem item = owner.audioCacheService.getItem(uri);
              boolean exists = owner.audioCacheService != null && uri != null && uri.length() > 0 && new File(owner.audioCacheService.getPath(uri)).exists();
              if (item.downloaded && !(removeStale && exists)) {
                owner.audioCacheService.setDownloaded(uri, false);
                changed = true;
              }
              CacheItem.CacheState state = item.state;
              // With auto-download on, queued downloadable non-stream entries are requested again
              // without auto-play.
              if (fixQueued && state == CacheItem.CacheState.QUEUED) {
                if (d.isDownloadable() && !d.kind.isStream()) {
                  owner.audioCacheService.requestDownload(d.uri, false, false);
                }
              } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                if (!playingCurrentList || !isCurrent) {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }
            // The current item of this list gets STREAMING or PLAYING while playing and PAUSED
            // while paused; when stopped, its state is left as it was.
            if (playingCurrentList && isCurrent) {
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
          // Without a bound audio service, only the downloaded flags are checked, since no row can
          // be current.
          int n = owner.playlist.size();
          changed = false;
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem d = owner.playlist.getItem(i);
            if (d == null) continue;
            String uri = d.uri;
            if (owner.audioCacheService.hasItem(uri)) {
              CacheItem item = owner.audioCacheService.getItem(uri);
              boolean exists = owner.audioCacheService != null && uri != null && uri.length() > 0 && new File(owner.audioCacheService.getPath(uri)).exists();
              if (item.downloaded && !(removeStale && exists)) {
                owner.audioCacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (owner.playlist != null) {
          AudioCacheService service = owner.audioCacheService;
        }
        changed = false;
      }
      // The flag is boxed because the untyped AsyncTask passes results as Object.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
      Boolean changed = (Boolean)obj;
      // Rows are redrawn only for a task that finished uncancelled and reported a change.
      if (!isCancelled() && changed && owner.recyclerView != null) {
        RecyclerView.Adapter a = owner.recyclerView.getAdapter();
        if (a != null) a.notifyDataSetChanged();
      }
    }
  }

  /**
   * Cancelled and cleared in onStop, so no sync keeps running for a stopped screen.
   */
  private CacheSyncTask cacheSyncTask;

}
