/*
 * An Android screen that shows one radio station's playlist in a RecyclerView and drives playback
 * through a bound AudioService. The playlist is loaded from a JSON file, or rebuilt from resource
 * arrays, by the Radio192042_PlaylistManager service. Its results come back as broadcasts that
 * replace `playlist` and hand it to the player through syncPlaylist. Player broadcasts update the
 * title, time, seek bar and play/pause buttons, and a one-second progress runnable keeps the time
 * display in step while a track plays. A per-track context menu opens a two-stage track-info
 * dialog, shares the track, or sets it as a system sound after a chain of settings and storage
 * permission checks. onStart binds the service and registers the receivers, and onStop undoes
 * both, so all service-dependent code must tolerate a null or stale `audioService`.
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
 * Acts as the click listener for the control buttons and as both listener interfaces of
 * PlaylistAdapter; refreshList passes `this` for the context and for both listeners when it
 * creates the adapter.
 */
public class Radio192042 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

  /**
   * Request codes 1 to 3 travel as the storage-permission request code and as pendingRequestCode,
   * and they choose ringtone, notification or alarm in requestStorageAndSetSound and
   * onRequestPermissionsResult.
   */
  private static final int REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_RINGTONE = 1;
  private static final int REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_ALARM = 3;
  /**
   * A separate code for the system write-settings screen; onActivityResult recognises it and then
   * resumes the stored sound request.
   */
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
  /**
   * -1 means the station index has not been looked up yet; onCreate fills it from
   * StationInfo.getIndex, and the share fallbacks use it to name the station.
   */
  int defaultGenreIndex = -1;
  /**
   * Together with pendingTrackIndex, this carries a sound request across the permission dialog,
   * the system permission prompt and the settings screen; -1 means no request is pending, and
   * every outcome path resets both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  // The current playlist.
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  // Controls and display
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private MenuItem refreshMenuItem;
  /**
   * Decides whether the refresh menu item is kept; onCreate sets it when the playlist can be
   * expanded from resources, and it survives rotation through the saved bundle.
   */
  private boolean needsRefresh;
  // popup menu dynamics
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  private AudioService audioService;
  /**
   * serviceStarting is set before bindService so that onStart and playTrack do not bind a second
   * time while a connection is pending; onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  private AudioCacheService audioCacheService;
  private boolean cacheServiceConnected;
  /**
   * The running cache-state task, if any; onStop cancels it so it does not touch the activity
   * after the activity has stopped.
   */
  private Radio192042.CacheSyncTask cacheTask;
  private CacheListener infoDialogHolder;

  private PlaylistManagerReceiver playlistReceiver;
  /**
   * One Toast reused by showToast, so a rapid series of shuffle or repeat messages replaces the
   * previous text instead of queueing new toasts.
   */
  private Toast statusToast = null;
  // Playback
  private PlayerMode streamType = PlayerMode.STREAM;
  /**
   * When true, refreshList or onServiceConnected starts track 0 and then clears the flag; onCreate
   * resets it to false.
   */
  private boolean pendingAutoPlay;
  /**
   * ARGB colour with alpha byte 0xDF (223 of 255); applyThemeColors replaces it with the toolbar
   * theme's text colour when one resolves.
   */
  private int textColor = 0xDFFFFFFF; // the default is semi-transparent white
  private int toolbarColor;
  private int toolbarTint = 0xDFFFFFFF;
  // status text and info dialog
  private String statusText;
  /**
   * Created on the thread that constructs the activity, the main thread, so runnables posted here
   * may add and remove dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll position from it.
   */
  private View trackInfoView;
  /**
   * These fields hold the contents of the track-info dialog; they are saved to and restored from
   * the instance bundle so the dialog can be rebuilt after rotation without fetching again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * A non-null value means a track-info lookup is pending; onCreate treats it as a showing
   * progress dialog and picks a shorter playlist age because of it.
   */
  AudioItem pendingTrackInfoItem; // used also to check if the task is running
  TrackInfoTask trackInfoTask; // keep this in case we need to cancel it
  /**
   * Declared volatile so a value written from a task callback thread is seen by the main thread;
   * dialog 3 fetches station info only when the item's URI differs from this value.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;
  private boolean playlistExpandable;
  // retained configuration
  private boolean retainedForConfigChange;
  // Whether the blinking time display is currently shown
  private boolean timeVisible = false;
  private int displayRotation = -1;

  /**
   * Static, so one checker is shared by every instance of this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean firstRun = true;

  /**
   * Background task that compares the playlist items with the cache and
   * updates their cache states.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Must be assigned before execute; doInBackground dereferences it without a null check.
     */
    Radio192042 activity;

    @Override
    protected final void onCancelled() {}

    /**
     * With a bound player, it clears downloaded flags whose files are gone, requests queued
     * downloads, resets PLAYING or STREAMING rows that are no longer current, and writes the
     * player's real state into the current track's row. Without a player it only checks downloaded
     * flags. The result tells onPostExecute whether any row changed. The loops stop early when the
     * task is cancelled.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean updateUi = false;
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean checkFile = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the player holds another list, isSame is false, so the current-track update
          // further down does not run, whatever isSameAs returns for the empty item.
          AudioItem track = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int nItems = activity.playlist.size();
          for (int i = 0; (i < nItems) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              boolean isSameTrack = item.isSameAs(track);
              // Update status between stopped and downloaded.
              if (activity.audioCacheService.hasItem(path)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                if (cacheItem.downloaded) {
                  // When caching is disabled, checkFile is false, so every item marked downloaded
                  // is flagged not downloaded and the UI refresh is requested.
                  boolean isValid = checkFile && Radio192042.isFileOnDisk(activity, path);
                  if (!isValid) {
                    activity.audioCacheService.setDownloaded(path, false);
                    updateUi = true;
                  }
                }
                // Check if we should download anything queued up.
                CacheItem.CacheState status = cacheItem.state;
                // Auto-download only covers downloadable, non-stream items; the two false flags
                // are the same arguments that context group 12 passes for a download without
                // autoplay.
                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.kind.isStream()) {
                    activity.audioCacheService.requestDownload(item.uri, false, false);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                  if (!isSame || !isSameTrack) {
                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                    updateUi = true;
                  }
                }
              }
              // If this is the current track, retrieve its real status from the
              // service.
              if (isSame && isSameTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                    updateUi = true;
                  } else {
                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                    updateUi = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                  updateUi = true;
                }
              }
            }
          }
        } else {
          int nItems = activity.playlist.size();
          for (int i = 0; (i < nItems) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              if (activity.audioCacheService.hasItem(path)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                if (cacheItem.downloaded) {
                  boolean isValid = checkFile && Radio192042.isFileOnDisk(activity, path);
                  if (!isValid) {
                    activity.audioCacheService.setDownloaded(path, false);
                    updateUi = true;
                  }
                }
              }
            }
          }
        }
      }
      // The task is a raw AsyncTask, so the flag is returned boxed as an Object and cast back in
      // onPostExecute.
      return new Boolean(updateUi);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean updated = (Boolean) result;
      // Runs on the main thread; the whole list is redrawn only when something changed and the
      // task was not cancelled in the meantime.
      if (!isCancelled() && updated && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Handles the media player's actions that may cause the UI to update.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Every broadcast is ignored unless the player is holding a list that matches this
      // activity's playlist, so playback of another screen's list never updates these controls.
      if (isPlayingCurrentPlaylist()) {
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
          final String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
          // Enum.valueOf throws when the extra is missing or names no state, so the sender must
          // put a valid state name.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            // While a track prepares, the pause button is shown at once, any pause blinking stops,
            // and the position resets to 0:00 until position broadcasts arrive.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if ((blinkTimer != null) && (currentTimeView != null)) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Playing:
              // isAutoResumeEnabled returns false and isPlaybackActive returns true, so this
              // condition holds and the full UI refresh always runs.
              if (isAutoResumeEnabled() || isPlaybackActive()) {
                updatePlaybackUi();
              }
              updatePlayPauseButtons(true);
              // reset the blinker
              if ((blinkTimer != null) && (currentTimeView != null)) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Pausing starts the blink timer, which makes the time text flash until the next
            // Preparing, Playing or Stopped broadcast stops it.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            case Stopped:
              // onStop sets seekBar to null, so it is looked up again here before it is reset.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              // reset the blinker
              if ((blinkTimer != null) && (currentTimeView != null)) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // On stop, a title other than the no-track text is blanked, and the no-track message
              // stays in place.
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
                }
              }
              break;
            default:
              break;
          }
          // The rows are redrawn after every state change so the adapter can show each track's
          // playing or paused state; recyclerView is set in onCreate.
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // The same integer drives the seek bar progress and, through TimeFormatter, the time
            // text.
            final int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            // There is no seek bar.
            if (isPlaybackActive()) {
              final int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
              setCurrentTimeText(TimeFormatter.format(position));
            }
          }
        } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // A missing or empty text becomes the no-track message; a real text is replaced by an
          // empty string when the player is stopped and a non-placeholder title is on screen.
          if (isStatusRefreshNeeded()) {
            String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
            if ((text == null) || (text.length() == 0)) {
              text = Radio192042.this.getString(R.string.no_track);
            } else {
              // If the audio service is stopped and a status text is shown,
              // clear it.
              if (audioService != null) {
                if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                      text = "";
                    }
                  }
                }
              }
            }
            setTrackTitle(text);
          }
        } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do when the track changes.
        } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
          final String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
          if (message != null) {
            // Errors are shown in the title line; an error broadcast without a message leaves the
            // title unchanged.
            setTrackTitle(message);
          }
        }
      }
    }
  }

  /**
   * Receives the results of setting a track as a sound.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Both results are accepted and ignored; the receiver is registered in onStart and removed
      // in onStop.
      if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do on success.
      } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do on error.
      }
    }
  }

  /**
   * Updates the UI when we have a new playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This is computed before `playlist` is replaced, so the player's list is compared with
        // the old activity list: the new list is handed over only when the player has no list or
        // was playing this screen's list.
        boolean doChangePlaylist =
          (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(
              playlist));
        // A loaded list always gets repeat OFF and the shuffle mode from getPlaylistMode, whatever
        // the file held.
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        Playlist list = Radio192042_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          // syncPlaylist runs before refreshList so the new list has already taken the player's
          // current index and playback state when the rows are drawn.
          Radio192042.syncPlaylist(
            Radio192042.this,
            playlist);
          refreshList();
          // The loaded list is written back through the manager, which later answers with
          // PLAYLIST_SAVED.
          savePlaylist();
          if (doChangePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          if (isAutoResumeEnabled() || isPlaybackActive()) {
            updatePlaybackUi();
          }
          // If the audio service is paused, restore the button states.
          if ((audioService != null) && isPlayingCurrentPlaylist()
            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
          isUiRefreshDeferred();
        }
      } else if ("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The playlist file could not be loaded, so expand it from the
        // resources.
        expandPlaylist();
      } else if ("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean doChangePlaylist =
          (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(
              playlist));
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        Playlist list = Radio192042_PlaylistManager.getCurrentPlaylist();
        // The same adoption steps as PLAYLIST_LOADED, without the save, because expandPlaylist
        // already asked the manager to save after expanding.
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          Radio192042.syncPlaylist(
            Radio192042.this,
            playlist);
          refreshList();
          if (doChangePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isUiRefreshDeferred();
        }
        // Runs even when no list came back, so the spinner never stays on after an expansion
        // reply.
        stopRefreshAnimation();
      } else if ("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved.
      } else if ("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Enum.valueOf throws on an unknown status name; of the statuses, only ERROR_EXPANDING
          // does anything here.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            // Report only errors.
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      isUiRefreshDeferred();
    }
  }

  /**
   * If the options menu is not built yet there is no item to animate, so refreshPending records
   * the request and onCreateOptionsMenu starts the animation later; the flag also survives
   * rotation in the bundle.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  /**
   * Returns false for null and for the same string as lastBadHtml, so dialog 3 does not fetch the
   * same failing URI again.
   */
  private boolean isLastHtmlChanged(String unknownHtml) {
    return (unknownHtml != null) && !unknownHtml.equals(lastBadHtml);
  }

  /**
   * Null or empty text shows nothing; otherwise the single reused toast shows the new text.
   */
  private void showToast(final String text) {
    if ((text != null) && (text.length() > 0)) {
      if (statusToast == null) {
        statusToast = Toast.makeText(Radio192042.this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(text);
        statusToast.show();
      }
    }
  }

  // Remembers whether the refresh animation must start once the menu is ready.
  private boolean refreshPending;

  /**
   * These four helpers return constants: isUiRefreshDeferred and isAutoResumeEnabled give false,
   * and isPlaybackActive and isStatusRefreshNeeded give true, so every guard that calls them
   * resolves the same way each time.
   */
  private static boolean isUiRefreshDeferred() {
    return false;
  }

  private static boolean isAutoResumeEnabled() {
    return false;
  }

  private static boolean isPlaybackActive() {
    return true;
  }

  private static boolean isStatusRefreshNeeded() {
    return true;
  }

  /**
   * The mode goes to the activity list and to the player's list (possibly the same object), and it
   * is committed synchronously under PLAYLIST_MODE, where getPlaylistMode reads it first. A null
   * or empty toast text shows nothing.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode newMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
    }
    Playlist audioServicePlaylist;
    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    } else {
      audioServicePlaylist = null;
    }
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = newMode;
    }
    // Now, save the mode in the preferences.
    SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * The player receives the mode through setRepeatMode and the activity list through its field;
   * the choice is committed under REPEAT_MODE in the same preferences file as the shuffle mode.
   */
  private void setRepeatMode(final Playlist.RepeatMode newMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * Updates the title, time and controls.
   */
  private void updatePlaybackUi() {
    // Only the player's state for this screen's list is shown. The title is set only when the
    // title view has not been looked up yet, which playTrack and onStop arrange by nulling it. A
    // position of -1 means unknown and shows 0:00.
    if ((audioService != null) && isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        final int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying() && (currentTimeView != null)) {
          // Removing any pending run before posting keeps a single one-second update chain instead
          // of stacking several.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Hands the given playlist to the audio service, keeping the current track
   * and playback state when the service already plays the same list.
   */
  static void syncPlaylist(Radio192042 activity, Playlist list) {
    // With no player or no list, nothing happens. If the player has no list, the new list is
    // handed over directly. If the player's list is another object that does not match the new
    // list, the method returns and the player keeps its list.
    if ((activity.audioService != null) && (list != null)) {
      Playlist serviceList = activity.audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        if (!serviceList.isSameObject(activity.playlist)) {
          if (!serviceList.matches(list)) {
            // This is the wrong playlist.
            return;
          }
          // The player's own index is trusted only if its item is the player's current item;
          // otherwise the current item is searched in the new list by identity, then by URI. E.g.
          // the player on index 3 of an old list whose item now sits at index 5 gives 5.
          int index = serviceList.getCurrentIndex();
          if ((index == -1) || !AudioItem.sameTrack(
              serviceList.getItem(index),
              activity.audioService.getCurrentItem())) {
            AudioItem current = activity.audioService.getCurrentItem();
            if (current != null) {
              index = list.indexOf(current);
              if (index == -1) {
                index = list.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one past the new list's end, leaves the list's own current index
          // untouched.
          if (list.isValidIndex(index)) {
            list.setCurrentIndex(index);
          }
        }
        // Get the playback state, too.
        list.playbackState = activity.audioService.getState();
      }
      // Finally switch to the new list and we must also set the player type.
      activity.audioService.setPlaylist(list);
      activity.audioService.playerType = 3;
    }
  }

  /**
   * Builds the share text from the item's fields, skipping the empty ones. E.g. title T, artist A
   * and year Y give "T (A, Y)"; album L alone gives "T (L)". If showsUri is true, a space and the
   * URI follow, and an item without a title uses its URI alone. The result is inserted into the
   * listening_to string.
   */
  private String formatNowPlaying(AudioItem item) {
    String track = "";
    // Try to fill out "listening to X (Y, Z)" but leave out any segments that
    // aren't there.
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        track = title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        final boolean hasArtist = (artist != null) && (artist.length() > 0);
        final boolean hasAlbum = (album != null) && (album.length() > 0);
        final boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          track += " (";
          if (hasArtist) {
            track += artist;
            if (hasAlbum) {
              track += ", " + album;
            }
            if (hasYear) {
              track += ", " + year;
            }
          } else if (hasAlbum) {
            track += album;
            if (hasYear) {
              track += ", " + year;
            }
          } else if (hasYear) {
            track += year;
          }
          track += ")";
        }
        if (item.showsUri()) {
          if (track.length() > 0) {
            track += " ";
          }
          track += item.uri;
        }
      } else {
        if ((item.uri != null) && (item.uri.length() > 0)) {
          track = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, track);
  }

  /**
   * Fills the track info fields from the item and the station information.
   */
  static void fillTrackInfo(Radio192042 activity,
      final AudioItem item, final TrackResult result) {
    // The empty result is matched by identity with TrackResult.empty(), so only that shared
    // instance or null means no station data.
    if ((result == null) || (result == TrackResult.empty())) {
      activity.trackInfoTitle = item.title;
      activity.trackInfoShoutcast = "";
    } else {
      String newLine = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        // The song title from the station follows the playlist title after a blank line.
        activity.trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
      } else {
        activity.trackInfoTitle = item.title;
      }
      // Builds a five-line block: online or offline status (any non-zero status counts as online),
      // current and unique listeners, peak, maximum and bitrate.
      String status =
        activity.getString(result.status != 0 ? R.string.metadata_status_online
          : R.string.metadata_status_offline)
          + newLine
          + activity.getString(
            R.string.metadata_current_listeners,
            Integer.valueOf(result.currentListeners),
            Integer.valueOf(result.uniqueListeners))
          + newLine
          + activity.getString(
            R.string.metadata_peak_listeners,
            Integer.valueOf(result.peakListeners))
          + newLine
          + activity.getString(
            R.string.metadata_max_listeners,
            Integer.valueOf(result.maxListeners))
          + newLine
          + activity.getString(
            R.string.metadata_bitrate,
            Integer.valueOf(result.bitrate));
      activity.trackInfoShoutcast = status;
    }
    // The station does not know these values.
    activity.trackInfoYear = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoArtist = "";
    activity.trackInfoDescription = item.description;
  }

  /**
   * Maps the track URI to its cache path and reports whether that file exists; it returns false
   * without a cache service or for a null or empty path.
   */
  private static boolean isFileOnDisk(Radio192042 activity, String path) {
    boolean isSame = false;
    if ((activity.audioCacheService != null) && (path != null) && (path.length() > 0)) {
      File file = new File(activity.audioCacheService.getPath(path));
      isSame = file.exists();
    }
    return isSame;
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, e.g. an empty list, so the saved position falls back to
      // the top.
      int posn = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (posn == -1) {
        posn = 0;
      }
      // getPreferences is private to this activity; refreshList reads listIndex back from it to
      // restore the scroll position.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", posn);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // Compares the lists with matches, not by identity, so a reloaded copy of the same playlist
    // still counts as the one playing.
    return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before Android 6.0 there is no runtime write-settings grant, so writing is treated as
    // allowed.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
  }

  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    // The request is stored first so it survives the trip to the system settings screen;
    // onActivityResult resumes it with request code 50, while cancel or the negative button clears
    // it.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(
      Radio192042.this.getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int id) {
          switch (id) {
            case DialogInterface.BUTTON_POSITIVE:
              startActivityForResult(
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                  .setData(Uri.parse("package:com.ralronex.narodnamuzika")),
              REQUEST_WRITE_SETTINGS_PERMISSION);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
          }
        }
      },
      new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    );
  }

  // True when the device has telephony (or the telephony manager is missing).
  private boolean isPhoneDevice() {
    // A missing telephony service counts as a phone, so only a device that reports PHONE_TYPE_NONE
    // is refused ringtones.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (telephonyManager == null)
      || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Asks the ringtone service to set the item's sound as the ringtone,
   * notification or alarm sound.
   */
  private void setAsSound(final int trackIndex, final int mode) {
    // Checks in this order: external storage mounted, playlist present, valid index, not a live
    // stream, and a ringtone needs a phone. Each failure shows its own toast. When all pass,
    // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.kind.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(mode)),
              Toast.LENGTH_LONG).show();
          } else {
            if (!isPhoneDevice() && (mode == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", mode);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mode)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException, and the callers here pass only those three.
   */
  private String getSoundTypeName(final int soundType) {
    String result;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return result;
  }

  private static String getEventName() {
    // Lower-cases the fixed word, so the result is "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
   * and the receiver handles both.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent =
      new Intent("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.action.LOAD", null, this,
        Radio192042_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
      "Radio192042_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent =
      new Intent("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.action.SAVE", null, this,
        Radio192042_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
      "Radio192042_playlist.json");
    // The list is handed over through the manager's static holder before the service starts,
    // because the intent carries only the file name.
    Radio192042_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void playTrack(int trackIndex) {
    // The index is set on the activity list before the list is handed to the player. The item
    // comes from the adapter, so an adapter must exist, and nothing plays if the index has no item
    // or the player is not bound.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent =
        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Nulling the cached view makes the next updatePlaybackUi fetch the title from the player
      // again.
      trackTitleView = null;
      // Before the first bind completes, the same play intent is used to bind, and
      // onServiceConnected then refreshes the UI.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  private void setTrackTitle(String text) {
    // Save the text across rotation so we can still show it.
    statusText = text;
    // The view is looked up once and cached until onStop or playTrack nulls it.
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void updatePlayPauseButtons(boolean showPause) {
    // update the button states
    showPause &= isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    // The saved mode comes first; the list, the service and SEQUENTIAL are the fallbacks.
    Playlist.ShuffleMode mode = null;
    // A stored name is parsed with Enum.valueOf, which throws if the stored text names no mode;
    // with no stored name, the activity list, then the player, then SEQUENTIAL decide.
    String savedMode = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
    if (savedMode != null) {
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }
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

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case (R.id.share): {
        String text = "";
        // Sharing prefers the player's now-playing text unless it is the no-track message, adds
        // the URI when the item asks for it, and falls back to the list's current item and then to
        // the station name.
        if ((audioService != null) && audioService.hasTrack()) {
          String isListeningTo = audioService.getNowPlayingText();
          // If there is a known, current track replace the generic text.
          if ((isListeningTo != null) && (isListeningTo.length() > 0)) {
            if (!isListeningTo.equals(getString(R.string.no_track))) {
              text = Radio192042.this.getString(R.string.listening_to, isListeningTo);
            }
          }
          AudioItem track = audioService.getCurrentItem();
          if ((track != null) && track.showsUri()) { // Streaming always shares
                                                      // the URL.
            if (text.length() > 0) {
              text += " ";
            }
            text += track.uri;
          }
        } else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
          text = formatNowPlaying(playlist.getCurrentItem());
        }
        // If we don't have the track information yet, just tell people what
        // we're listening to.
        if (text.length() == 0) {
          text = getString(R.string.listening_to, StationInfo.getName(this, defaultGenreIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Radio192042.this.startActivity(intent);
        handled = true;
      }
        break;
      case (R.id.stop): {
        if (audioService != null) {
          // Start the service in stop mode.
          Intent intent =
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
      }
        break;
      case (R.id.refresh): {
        // The scroll position is saved before expanding so refreshList can scroll back once the
        // expanded list arrives.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case (R.id.shuffle_mode_on):
        // Shuffle items leave handled false, so the superclass also receives them after the mode
        // has changed.
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case (R.id.shuffle_mode_off):
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case (R.id.repeat_mode_off):
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case (R.id.repeat_mode_single):
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case (R.id.repeat_mode_all):
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case (R.id.goto_current_track):
        Toast.makeText(Radio192042.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        // On first use the adapter is created with this activity as the context and as both
        // listeners; after that only its playlist is swapped, keeping the adapter instance.
        recyclerView.setAdapter(
          new PlaylistAdapter(Radio192042.this, Radio192042.this, Radio192042.this, playlist, R.layout.audio_list_row_radio192042));
      } else {
        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (plAdapter != null) {
          plAdapter.setPlaylist(playlist);
        }
      }
      // Restore the position using the saved preferences.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        int index = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      // A pending autoplay starts track 0 only when the player is stopped, or paused on another
      // list; it is cleared either way once a player is bound.
      if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
        final boolean isSame = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped()
          || (audioService.isPaused() && !isSame)) {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  }

  private void expandPlaylist() {
    // Start the playlist manager service to expand it.
    Intent intent =
      new Intent("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio192042_PlaylistManager.class);
    // The expander's build result is placed in the manager's static holder, and the intent carries
    // the resource array IDs for files, titles, descriptions and types. SAVE_AFTER_EXPANDING asks
    // the manager to write the JSON file, so the EXPANDED handler does not save again.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio192042/radio_playlist_687175_236164_192042";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = getClass().getName();
    Radio192042_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
      R.array.Radio192042_track_files);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Radio192042_track_titles);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio192042_track_descriptions);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio192042_track_types);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192042_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, final int trackIndex) {
    // The menu item ID is the track index and the group ID chooses the action: 6 track info, 1
    // ringtone, 2 notification, 3 alarm, 4 share. An invalid index adds nothing.
    if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed) {
        // Ringtones only make sense on devices with telephony.
        if (isPhoneDevice()) {
          menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationAllowed) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    final int trackIndex = item.getItemId();
    // An item ID of -1 cannot be a track, so the superclass handles it.
    if (trackIndex != -1) {
      switch (item.getGroupId()) {
        case 1:
          if (ringtoneAllowed) {
            // The write-settings permission is checked first, and the storage permission check
            // follows inside requestStorageAndSetSound.
            if (canWriteSettings()) {
              requestStorageAndSetSound(REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_RINGTONE, trackIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_RINGTONE, trackIndex);
            }
          }
          handled = true;
          break;
        case 2:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStorageAndSetSound(REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_NOTIFICATION, trackIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_NOTIFICATION, trackIndex);
            }
          }
          handled = true;
          break;
        case 3:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStorageAndSetSound(REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_ALARM, trackIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_ALARM, trackIndex);
            }
          }
          handled = true;
          break;
        case 4:
          if (shareAllowed) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem track = playlist.getItem(trackIndex);
              if (track != null) {
                String isListeningTo = formatNowPlaying(track);
                // If we don't have the track information yet, just tell people
                // what we're listening to.
                if (isListeningTo.length() == 0) {
                  isListeningTo = getString(R.string.listening_to, StationInfo.getName(this, defaultGenreIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, isListeningTo);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          handled = true;
          break;
        case 6:
          if (playlist != null) {
            AudioItem selectedTrack = playlist.getItem(trackIndex);
            if (selectedTrack != null) {
              selectedTrack.kind.isStream();
              // The metadata loads when the progress dialog is prepared.
              pendingTrackInfoItem = selectedTrack;
              showDialog(3);
            }
          }
          handled = true;
          break;
        case 11:
          if (playlist != null) {
            AudioItem selectedTrack = playlist.getItem(trackIndex);
            if (selectedTrack != null) {
              // Group 11 downloads with autoplay and group 12 without it. With a bound cache
              // service the request goes straight to it; otherwise an intent starts the service
              // with the same URI and autoplay flag. Streams and non-downloadable items are
              // skipped.
              if (selectedTrack.isDownloadable() && !selectedTrack.kind.isStream()) {
                if (audioCacheService != null) {
                  audioCacheService.requestDownload(selectedTrack.uri, false, true);
                } else {
                  Intent intent =
                    new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                      AudioCacheService.class);
                  intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedTrack.uri);
                  intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              }
            }
          }
          handled = true;
          break;
        case 12:
          if (playlist != null) {
            AudioItem selectedTrack = playlist.getItem(trackIndex);
            if (selectedTrack != null) {
              if (selectedTrack.isDownloadable() && !selectedTrack.kind.isStream()) {
                if (audioCacheService != null) {
                  audioCacheService.requestDownload(selectedTrack.uri, false, false);
                } else {
                  Intent intent =
                    new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                      AudioCacheService.class);
                  intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedTrack.uri);
                  intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          handled = true;
          break;
        case 13:
          if (playlist != null) {
            if (audioCacheService != null) {
              AudioItem selectedTrack = playlist.getItem(trackIndex);
              if (selectedTrack != null) {
                // Cancelling needs a bound cache service; without one, this group only reports the
                // item as handled.
                audioCacheService.cancelDownload(selectedTrack.uri);
              }
            }
          }
          handled = true;
          break;
        case 14:
          playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        case 15:
          playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        case 16:
          if ((audioService != null) && (playlist != null)) {
            boolean isSame = playlist.matches(audioService.getPlaylist());
            // Pause, stop and reset act only when the chosen row is the current track of the list
            // the player is holding.
            isSame = isSame && playlist.isCurrent(trackIndex);
            if (isSame) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent =
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          handled = true;
          break;
        case 17:
          if ((audioService != null) && (playlist != null)) {
            boolean isSame = playlist.matches(audioService.getPlaylist());
            isSame = isSame && playlist.isCurrent(trackIndex);
            if (isSame) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent =
                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          handled = true;
          break;
        case 18:
          if ((audioService != null) && (playlist != null)) {
            boolean doRefresh = false;
            boolean isSame = playlist.matches(audioService.getPlaylist());
            isSame = isSame && playlist.isCurrent(trackIndex);
            if (isSame) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              // Resetting the playing track restarts playback and zeroes the cached offset; for
              // any other track only the cached offset is zeroed.
              audioService.resetPlayback();
              if (audioCacheService != null) {
                String uri = playlist.getUri(trackIndex);
                audioCacheService.setProgress(uri, 0);
              }
              doRefresh = true;
            } else if (audioCacheService != null) {
              String uri = playlist.getUri(trackIndex);
              // If the track is not playing now, reset the offset anyway.
              audioCacheService.setProgress(uri, 0);
              doRefresh = true;
            }
            if (doRefresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;
        case 19:
          if (playlist != null) {
            AudioItem selectedTrack = playlist.getItem(trackIndex);
            if (selectedTrack != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(selectedTrack.uri);
              } else {
                Intent intent =
                  new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedTrack.uri);
                startService(intent);
              }
            }
          }
          handled = true;
          break;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // The pending item is saved so onCreate can tell that the progress dialog was showing.
    if (pendingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // Keep the scroll position of the track info view across rotation.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
    bundle.putBoolean("NeedRefreshAction", needsRefresh);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here, not in onStop, keeps the list position and playback state current even when the
    // activity is only partly hidden.
    savePlaybackState();
    this.retainedForConfigChange = false;
  }

  /**
   * Both buttons share one listener, which tells them apart by the button ID it receives; a
   * back-press or outside touch goes to the cancel listener.
   */
  private void showConfirmDialog(String message,
      android.content.DialogInterface.OnClickListener onYesListener,
      android.content.DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onYesListener)
      .setNegativeButton(android.R.string.cancel, onYesListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  /**
   * Fills the track info dialog, or starts the task that gets the track
   * information.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 shows the gathered info. For each of artist, album, year, station status and
    // description, the heading, divider and value are hidden when the value is null or empty and
    // shown otherwise.
    if (id == 2) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView valueText;
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        // Show the heading and the value view only when we actually have the
        // info.
        View heading = null;
        View line = null;
        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (valueText != null) {
            valueText.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (valueText != null) {
            valueText.setText(trackInfoArtist);
            valueText.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (valueText != null) {
            valueText.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (valueText != null) {
            valueText.setText(trackInfoAlbum);
            valueText.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (valueText != null) {
            valueText.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (valueText != null) {
            valueText.setText(trackInfoYear);
            valueText.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (valueText != null) {
            valueText.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (valueText != null) {
            valueText.setText(trackInfoShoutcast);
            valueText.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (valueText != null) {
            valueText.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (valueText != null) {
            valueText.setText(trackInfoDescription);
            valueText.setVisibility(View.VISIBLE);
            // Restore the saved scroll position.
            final ScrollView scrollView =
              (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting delays the scroll until the view has been laid out; the saved offset is
              // restored only when a description is shown.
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
    } else if (id == 3) {
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        // For streams, station info is fetched only when the URI differs from lastBadHtml;
        // otherwise the dialog opens at once with the empty result and no station section.
        if (item.kind.isStream()) {
          if (isLastHtmlChanged(item.uri)) {
            // Get the station's information.
            pendingTrackInfoItem = item;
            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {

              @Override
              public void onResult(TrackResult result) {
                showTrackInfo(item, result);
              }

              @Override
              public void onError(String html, int errorCode) {
                // Only codes -3 and -1 keep the failing page, in lastBadHtml.
                switch (errorCode) {
                  case StreamInfoTask.ERROR_HTTP:
                  case StreamInfoTask.ERROR_NO_STATUS:
                    lastBadHtml = html;
                    break;
                  default:
                    break;
                }
                // The lookup failed: the waiting dialog closes with a toast (the station's
                // error runnable, Radio192042$18).
                removeDialog(3);
                Toast.makeText(Radio192042.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            });
            trackInfoTask = task;
            // The task is kept in trackInfoTask so cancelling the progress dialog or onDestroy can
            // cancel it.
            task.execute(new String[] {item.uri});
          } else {
            showTrackInfo(item, TrackResult.empty());
          }
        } else {
          pendingTrackInfoItem = item;
          TrackInfoListener listener = new TrackInfoListener() {

            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
              // On success the progress dialog is removed and the fields are filled; a null result
              // blanks artist, album and year, and the station section is always cleared for
              // non-stream items.
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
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
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
            }
          };
          // Local files are read from the assets, others are fetched.
          if (item.isLocalAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try {
              String assetUri = item.uri;
              String assetFolder = (playlist != null) ? playlist.folder : null;
              // Asset paths join the playlist folder and the URI. E.g. folder "music" and URI
              // "a.mp3" give "music/a.mp3"; a null or empty folder uses the URI alone.
              String assetPath =
                ((assetFolder != null) && !"".equals(assetFolder)) ? assetFolder
                        + "/" + assetUri : assetUri;
              assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              // When the asset cannot be opened, the lookup state is cleared and the progress
              // dialog is removed through a post, so the removal runs after onPrepareDialog has
              // returned.
              if (handler != null) {
                handler.post(new Runnable() {

                  @Override
                  public void run() {
                    removeDialog(3);
                  }
                });
              }
            }
          } else {
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[] {item.uri});
          }
        }
      } else {
        // Dialog 3 with no pending item, e.g. one restored without a lookup, is closed again
        // through a posted runnable.
        if (handler != null) {
          handler.post(new Runnable() {

            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  private void showTrackInfo(final AudioItem item, final TrackResult result) {
    // Clearing these first marks the lookup finished, so a later cancel of dialog 3 finds no task
    // to cancel.
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    // Post a Runnable that first dismisses the current dialog.
    if (handler != null) {
      // Posting to the main-thread handler lets a result arrive from any thread; the progress
      // dialog is removed before the info dialog is filled and shown.
      handler.post(new Runnable() {

        @Override
        public void run() {
          removeDialog(3);
          Radio192042.fillTrackInfo(Radio192042.this, item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isLastHtmlChanged(item.uri);
        }
      });
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        // The view is inflated with no parent and kept in trackInfoView, so onPrepareDialog and
        // onSaveInstanceState reach it; OK and cancel both mark the dialog as no longer showing.
        trackInfoView =
          LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog =
          new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running lookup with interruption and clears
        // the pending item, so no info dialog follows.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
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
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share is pinned to the toolbar; without the share action the item is removed from the menu.
    if (showShareAction) {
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
    // The refresh item is kept only for expandable playlists; a refresh requested before the menu
    // existed starts animating now.
    if (needsRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the controls from a view stub, wires the buttons and the list, and restores dialog and
   * title state from the bundle. It then loads, builds or waits for the playlist, sets the volume
   * stream, shows ads and applies theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio192042_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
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
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultGenreIndex == -1) {
      defaultGenreIndex = StationInfo.getIndex(this);
    }
    boolean showingProgress;
    // Restore UI state from the savedInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending lookup counts as a showing progress dialog even when the info dialog was not
      // open.
      showingProgress = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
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
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      showingProgress = false;
    }
    pendingAutoPlay = false; // default
    // When the manager is idle, an expandable list is loaded from its file and a fixed list is
    // built from the resource arrays on the spot. When the manager is busy, its pending broadcast
    // will bring the list.
    if (!Radio192042_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
        Playlist.isExpandable(
          this,
          R.array.Radio192042_track_types,
          R.array.Radio192042_track_files);
      if (playlistExpandable) {
        needsRefresh = true;
        // Reload the saved playlist; if it cannot be loaded, it gets expanded
        // from the resources.
        long staleAge = (!showingTrackInfo && !showingProgress) ? DateUtils.DAY_IN_MILLIS : 0L;
        loadPlaylist(staleAge);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192042/radio_playlist_687175_236164_192042";
        Playlist.PlaylistExpander resourceExpander = expander
          .withResources(
          this, R.array.Radio192042_track_files, R.array.Radio192042_track_titles,
            R.array.Radio192042_track_descriptions, R.array.Radio192042_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.className = getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start while the manager is busy, the flags are recomputed from the resources,
        // because there is no bundle to restore them from.
        needsRefresh = playlistExpandable =
          Playlist.isExpandable(this, R.array.Radio192042_track_types, R.array.Radio192042_track_files);
      }
      if (Radio192042_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.showAds(
      this,
      (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    applyThemeColors(-1);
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
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onStart() {
    super.onStart();
    streamType = PodcastPreferences.getDefaultPlayMode(this);
    // Binds with the START action and player type 3; serviceStarting stops a second bind while
    // this one is pending.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent =
        new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when its field is null, and onStop unregisters it and nulls
    // the field, so register and unregister stay paired.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, intentFilter);
      }
    }
    // This uses whatever player reference is held; on the first start it is null and the call does
    // nothing until onServiceConnected runs.
    updatePlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // After a restart an expandable list is refreshed: a last status of EXPANDED expands again,
    // and SAVED reloads a file up to one day old.
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Radio192042_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Save the playlist unless the manager is already busy with it.
    final boolean isStartingSaver =
      playlistExpandable && !Radio192042_PlaylistManager.isSavingOrExpanding(this);
    if (isStartingSaver) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding before unregistering stops all updates from the player; audioService keeps its
    // reference until onDestroy.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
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
    // Nulling the cached views makes the next start look them up again, and the Stopped handler
    // re-finds the seek bar.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Connects us to the audio player so we can control playback, even as the
   * activity leaves the foreground.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service whose get() yields the AudioService
      // instance.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      if (isPlaybackActive()) {
        updatePlaybackUi();
      }
      // If the audio service is paused, restore the button states.
      if ((audioService != null) && isPlayingCurrentPlaylist()
        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      // If the player holds a matching, non-empty list, the activity adopts that very object so
      // both share one current index; if the player's list is null or empty, this screen's list is
      // handed to it.
      if ((playlist != null) && (audioService != null)) {
        Playlist list = audioService.getPlaylist();
        if ((list != null) && (list.size() != 0)) {
          if (playlist.matches(list)) {
            playlist = list;
            audioService.playerType = 3;
            audioService.setAutoPlay(isUiRefreshDeferred());
            isUiRefreshDeferred();
            // Update the UI to match the list.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(list);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isUiRefreshDeferred());
        }
        isUiRefreshDeferred();
        // An autoplay requested before the bind is carried out now that the player is available.
        if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps pointing at the service until
      // onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connects us to the cache service.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheServiceConnected = true;
      // The cache service keeps this screen's cache state in its own file.
      audioCacheService.openFile("Radio192042_cache.dat");
      isUiRefreshDeferred();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceConnected = false;
      infoDialogHolder = null;
      isUiRefreshDeferred();
    }
  };

  /**
   * A timer used to blink the time display when paused.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

    // Each tick flips timeVisible and shows or hides the time text accordingly; the tick timing is
    // BlinkTimer's, and Playing, Preparing, Stopped and onStop stop it.
    @Override
    public final void run() {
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

  private void setCurrentTimeText(String text) {
    // The time view is looked up lazily and cached.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * A Runnable that resyncs this activity's seek bar and time display with the
   * service's playback position every second while playing.
   */
  private Runnable progressUpdater = new Runnable() {

    // Each run reads the player's position and reschedules itself one second later only while the
    // player is playing, so the chain ends on pause or stop. A position of -1 goes to the seek bar
    // unchanged while the text shows 0:00.
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int posn = audioService.getPosition();
          boolean useSeek = posn != -1;
          if (useSeek) {
            seekBar.setProgress(posn);
            setCurrentTimeText(TimeFormatter.format(posn));
          } else {
            seekBar.setProgress(posn);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else if (isPlaybackActive()) {
          final int posn = audioService.getPosition();
          boolean useSeek = posn != -1;
          if (useSeek) {
            setCurrentTimeText(TimeFormatter.format(posn));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Without a seek bar the chain runs on the time view, which updatePlaybackUi found
            // through setCurrentTimeText before posting.
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void requestStorageAndSetSound(int requestCode, int soundItemIndex) {
    // The request is stored first so the permission result and the rationale dialog can resume it.
    pendingRequestCode = requestCode;
    pendingTrackIndex = soundItemIndex;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user; after the user sees it, request
        // the permission again.
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
              switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio192042.this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
              }
            }
          },
          new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        );
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[] {
              Manifest.permission.WRITE_EXTERNAL_STORAGE
          },
          requestCode);
      }
    } else {
      // We already own the permission.
      switch (pendingRequestCode) {
        case REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_RINGTONE:
          setAsSound(soundItemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_NOTIFICATION:
          setAsSound(soundItemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_ALARM:
          setAsSound(soundItemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_NOTIFICATION: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_WRITE_STORAGE_PERMISSION_AND_SET_ALARM: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the system settings screen, a granted permission resumes the stored request
    // at the storage check, and a refusal drops it.
    if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A lookup still running is cancelled so its callback cannot show dialogs on a destroyed
    // activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int mId = v.getId();
      // Play hands this screen's list to the player and asks for its current index, or 0 when
      // there is no list.
      if (mId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (mId == R.id.pause) {
        if (audioService != null) {
          // Start the service in pause mode.
          Intent intent =
            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (mId == R.id.stop) {
        if (audioService != null) {
          // Start the service in stop mode.
          Intent intent =
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (mId == R.id.prev) {
        // When the player is on this list, previous and next are sent to it; otherwise only the
        // list's own index moves and the rows are redrawn, without starting playback.
        if (isPlayingCurrentPlaylist()) {
          Intent intent =
            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
        }
      } else if (mId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent =
            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
        }
      } else if (mId == R.id.indicator_shuffle) {
        // The toggle reads the effective mode from getPlaylistMode, so a saved preference wins
        // over the list's field.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (mId == R.id.indicator_repeat) {
        // Steps from the list's current mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
        Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Plays the clicked playlist item.
   */
  @Override
  public void onTrackSelected(int id) {
    // Negative IDs are ignored; any other ID is passed to playTrack as a row index.
    if (id >= 0) {
      playTrack(id);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio192042_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int primaryDarkColor, int textColor) {
    // A primary colour of -1 means no swatch colour, so only the text colour is applied; otherwise
    // the controls bar takes the toolbar colour.
    if (primaryDarkColor != -1) {
      toolbarColor = primaryDarkColor;
      LinearLayout mediaControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (mediaControlsLayout != null) {
        mediaControlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  // A text color of -1 means the color is taken from the toolbar theme.
  private void applyThemeColors(int textColor) {
    if (textColor == -1) {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      this.textColor = textColor;
    }
    // toolbarTint starts as the text colour and becomes the theme's accent colour when the toolbar
    // theme resolves.
    toolbarTint =
      this.textColor;
    final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      toolbarTint =
        ThemeUtils.getAccentColor(
          ThemeUtils.getThemedContext(this, themeResId),
          this.textColor);
    }
    // The play, pause and stop icons and the title and time texts take the text colour;
    // toolbarTint is not applied to them here.
    ImageView img_cs_indicator = (ImageView) findViewById(R.id.play);
    if (img_cs_indicator != null) {
      img_cs_indicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    img_cs_indicator = (ImageView) findViewById(R.id.pause);
    if (img_cs_indicator != null) {
      img_cs_indicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView viewText = (TextView) findViewById(R.id.track_title);
    if (viewText != null) {
      viewText.setTextColor(this.textColor);
    }
    viewText = (TextView) findViewById(R.id.time_current);
    if (viewText != null) {
      viewText.setTextColor(this.textColor);
    }
    img_cs_indicator = (ImageView) findViewById(R.id.stop);
    if (img_cs_indicator != null) {
      img_cs_indicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
  }
}
