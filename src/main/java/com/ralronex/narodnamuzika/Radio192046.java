/*
 * Runs a radio station screen: it lists a playlist in a RecyclerView, drives the bound
 * AudioService with play, pause, stop, next and previous intents, and mirrors the service's
 * broadcasts in the title text, time text, seek bar and play/pause buttons. The playlist comes
 * from Radio192046_PlaylistManager through LOAD, EXPAND and SAVE intents whose results arrive as
 * broadcasts in PlaylistManagerReceiver, or straight from resource arrays when it cannot be
 * expanded. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so UI updates only flow while the screen is visible. Long-pressing a row
 * offers track info, fetched by background tasks behind managed dialogs, plus sharing and a
 * permission chain for setting a track as a ringtone, notification or alarm sound.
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

public class Radio192046 extends AndromoActivity
    implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener, View
    .OnClickListener {

  /**
   * Keys under which onSaveInstanceState writes the status text, refresh-indicator flags, pending
   * track-info item and dialog contents, and under which onCreate reads them back into a recreated
   * activity.
   */
  private static final String STATUS_TEXT_KEY = "StatusText";

  private static final String STARTPROGRESS_KEY = "StartProgressWhenActionReady";

  private static final String NEED_REFRESH_KEY = "NeedRefreshAction";

  private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

  private static final String GETTING_TRACKINFO_KEY = "GettingTrackInfo";

  private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

  private static final String SHOWING_TRACKINFO_KEY = "ShowingTrackInfo";

  private static final String TRACKINFO_TITLE_KEY = "TrackInfoTitle";

  private static final String TRACKINFO_ALBUM_KEY = "TrackInfoAlbum";

  private static final String TRACKINFO_ARTIST_KEY = "TrackInfoArtist";

  private static final String TRACKINFO_YEAR_KEY = "TrackInfoYear";

  private static final String TRACKINFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

  private static final String TRACKINFO_DESCRIPTION_KEY = "TrackInfoDescription";

  private static final String TRACKINFO_SCROLLY_KEY = "TrackInfoScrollY";

  /**
   * Managed dialog ids: 2 is the finished track-info dialog and 3 is the indeterminate progress
   * dialog whose onPrepareDialog call starts the fetch task.
   */
  private static final int TRACKINFO_DIALOG_ID = 2;

  private static final int GET_TRACKINFO_DIALOG_ID = 3;

  /**
   * Keys in the activity's private preferences written by savePlaylistPosition; refreshTrackList
   * reads listIndex back to restore the list's scroll position.
   */
  private static final String PREF_LISTINDEX_KEY = "listIndex";

  private static final String PREF_PLAYERSTATE_KEY = "playerState";

  private static final String PREF_CURRENTTRACK_KEY = "currentTrack";

  /**
   * Sentinel passed to applyToolbarColors and onToolbarSwatchReady meaning no swatch colour is
   * known, so the colour is taken from the toolbar theme and the controls' background is left
   * alone.
   */
  private static final int NO_SWATCH_COLOR = -1;

  /**
   * Cache file name that cacheConnection opens in the AudioCacheService as soon as it connects.
   */
  private static final String CACHE_FILENAME = "Radio192046_cache.dat";

  private static boolean firstRunFlag = true;

  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Updates the playback controls from AudioService broadcasts registered in onStart; every
   * broadcast is dropped unless the service is playing this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Without this gate another screen's playlist playing in the same service would overwrite
      // this screen's title, time and buttons.
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
        intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
        // Enum valueOf throws IllegalArgumentException when the extra does not name a
        // PlaybackState constant and NullPointerException when the extra is missing, so the sender
        // must always supply a valid state name.
        final AudioService.PlaybackState stateAsEnum = AudioService.PlaybackState.valueOf(state);
        switch (stateAsEnum) {
          // A new track is being prepared: the title is taken from the service, the pause button
          // is shown and the seek bar and time text are reset to the start.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            // Stop blinking and show the time text
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // updatePlaybackUi also schedules progressUpdater, which keeps the time text advancing
          // once a second while the service reports playing.
          case Playing: {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            // Make sure the time text is visible
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
          }
          break;

          // While paused the time text blinks through progressBlinker until a Preparing, Playing
          // or Stopped broadcast stops it.
          case Paused: {
            updatePlayPauseButtons(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }
          }
          break;

          // onStop sets seekBar to null, so it is looked up again before being reset.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            // Make sure the time text is visible
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // Keep an error message that is already shown.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
          }
          break;

          default:
            break;
        }
        // Any state change repaints every row so each row's play or pause mark follows the
        // service; recyclerView is assumed non-null because onCreate always assigns it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra reads as 0; the same value drives the seek bar and, formatted
          // by TimeFormatter, the time text.
          final int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          final String text = TimeFormatter.format(position);
          setCurrentTimeText(text);
        } else {
          final int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
          final String text = TimeFormatter.format(position);
          setCurrentTimeText(text);
        }
      } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newStatusText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
        // A null or empty now-playing text is replaced by the no_track string so the title never
        // goes blank for that reason.
        if (newStatusText == null || newStatusText.length() == 0) {
          newStatusText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState
            .Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          // Keep an error message that is already shown.
          newStatusText = "";
        }
        setTrackTitleText(newStatusText);
      } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
        // An error message replaces the title and becomes the stored statusText; a broadcast
        // without a message leaves the title unchanged.
        final String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitleText(errorMessage);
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
   * Receives the result of setting an audio item as a ringtone,
   * notification or alarm.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives the results of the playlist manager's load, expand and save requests.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Handles the manager's results: LOADED and EXPANDED install the manager's playlist,
      // NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides the refresh
      // indicator.
      final String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so the comparison is made against the old
        // playlist; a service holding no playlist at all also counts as playing ours.
        boolean playerPlaysOurPlaylist =
            (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist()
                .matches(playlist));

        // Repeat is reset to OFF on every load, while getPlayOrder still reads the old playlist's
        // shuffle mode here, so the user's play order carries over to the newly loaded playlist.
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        final Playlist.ShuffleMode playOrder = getPlayOrder();

        // The manager hands over the playlist through a static accessor rather than the intent;
        // when it is null nothing on screen changes.
        Playlist loadedPlaylist = Radio192046_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;

          // Sync playlist with service so nothing gets lost.
          syncServicePlaylist(playlist);

          refreshTrackList();
          // The freshly loaded playlist is written straight back through the manager's SAVE
          // action.
          savePlaylist();

          // Update player if it's playing our playlist.
          if (playerPlaysOurPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // If the service is paused on this playlist the time text resumes blinking, as
          // onServiceConnected does.
          if ((audioService != null) && isPlaylistPlaying()
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (progressBlinker != null) {
              progressBlinker.start();
            }
          }
        }
      } else if ("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved version. Expand it and save it.
        expandPlaylist();
      } else if ("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same handling as LOADED except that no save is requested here, because expandPlaylist
        // already asks the manager to save after expanding, and the refresh indicator is hidden
        // even when no playlist arrived.
        boolean playerPlaysOurPlaylist =
            (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist()
                .matches(playlist));

        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        final Playlist.ShuffleMode playOrder = getPlayOrder();

        Playlist loadedPlaylist = Radio192046_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;

          // Sync playlist with service so nothing gets lost.
          syncServicePlaylist(playlist);

          refreshTrackList();

          // Update player if it's playing our playlist.
          if (playerPlaysOurPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshButton();
      } else if ("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.ERROR".equals(action)) {

        // The status extra is the name of a PlaylistStatus constant; only ERROR_EXPANDING needs
        // action, since expandPlaylist showed the refresh indicator that must now be removed.
        final String statusText =
            intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING:
              // Simply hide the refresh icon
              hideRefreshButton();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Updates the seek bar and the time text once a second while playing.
   */
  final class ProgressUpdater implements Runnable {

    @Override
    public void run() {
      // Reschedules itself every 1000 ms on the seek bar, or on the time view when the seek bar is
      // gone, only while the service reports playing; once playback stops the chain ends and
      // updatePlaybackUi restarts it.
      if (audioService != null && seekBar != null) {
        final int position = audioService.getPosition();
        // A position of -1 means the service has none, so the time text shows 0:00 instead of a
        // formatted value.
        if (position != -1) {
          seekBar.setProgress(position);
          final String currentTimeText = TimeFormatter.format(position);
          setCurrentTimeText(currentTimeText);
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000L);
        }
      } else if (audioService != null) {
        final int position = audioService.getPosition();
        if (position != -1) {
          final String currentTimeText = TimeFormatter.format(position);
          setCurrentTimeText(currentTimeText);
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(this, 1000L);
        }
      }
    }
  }

  /**
   * Receives metadata for non-stream items from AssetInfoTask or RemoteInfoTask and turns it into
   * the contents of the track-info dialog.
   */
  final class TrackInfoReadyListener implements TrackInfoListener {

    /**
     * The activity that will receive the track's metadata.
     */
    private Radio192046 activity;

    /**
     * The item that was tapped to create this task.
     */
    private AudioItem item;

    public TrackInfoReadyListener(final Radio192046 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo info) {
      // Clearing the task and the pending item first stops onSaveInstanceState from saving a
      // request that has already finished.
      activity.trackInfoTask = null;
      activity.gettingTrackInfoItem = null;
      // removeDialog dismisses and discards the progress dialog so the next track-info request
      // builds and prepares it afresh.
      activity.removeDialog(GET_TRACKINFO_DIALOG_ID);
      activity.trackInfoTitle = item.title;
      // With no metadata the artist, album and year fields become empty, and onPrepareDialog then
      // hides those rows.
      if (info != null) {
        activity.trackInfoArtist = info.artist;
        activity.trackInfoAlbum = info.album;
        activity.trackInfoYear = info.year;
      } else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
      // Non-stream items have no stream statistics, so the Shoutcast row is hidden.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(TRACKINFO_DIALOG_ID);
    }
  }

  /**
   * Receives StreamInfoTask results for live streams; a success goes to showTrackInfo, which posts
   * the dialog work to the activity's handler.
   */
  final class StreamInfoListener implements StreamInfoTask.ResultListener {

    private Radio192046 activity;

    private AudioItem item;

    public StreamInfoListener(final Radio192046 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void onResult(final TrackResult result) {
      activity.showTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 keep the returned HTML; every code closes dialog 3 with a toast.
     */
    @Override
    public void onError(final String html, final int code) {
      // Only these two error codes record the HTML; isNewHtml compares later item URIs with
      // lastBadHtml, and on a match onPrepareDialog shows the item without starting a new stream
      // request.
      switch (code) {
        case StreamInfoTask.ERROR_HTTP:
        case StreamInfoTask.ERROR_NO_STATUS:
          activity.lastBadHtml = html;
          break;
        default:
      }
      if (activity.handler != null) {
        // The dialog removal and toast are posted to handler, which the activity created on the
        // main thread, so they run there whatever thread reported the error.
        activity.handler.post(new Runnable() {
          @Override
          public void run() {
            activity.removeDialog(GET_TRACKINFO_DIALOG_ID);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  /**
   * Posted by onPrepareDialog when the progress dialog is prepared without a pending item; it
   * closes the dialog and reports that there is no track.
   */
  final class NoTrackRunnable implements Runnable {
    private Radio192046 activity;

    public NoTrackRunnable(Radio192046 activity) {
      super();
      this.activity = activity;
    }

    @Override
    public void run() {
      // Removing the dialog stops the progress spinner from staying on screen with nothing behind
      // it.
      activity.removeDialog(GET_TRACKINFO_DIALOG_ID);
      Toast.makeText(activity, R.string.no_track, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Posted when a local asset cannot be opened, so the user still gets a dialog with the item's
   * own title and description.
   */
  final class TrackInfoErrorRunnable implements Runnable {

    private Radio192046 activity;

    private AudioItem item;

    public TrackInfoErrorRunnable(Radio192046 activity, AudioItem item) {
      super();
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void run() {
      // Show what we know about the item without metadata.
      activity.showTrackInfo(item, TrackResult.empty());
    }
  }

  /**
   * Runs in a background thread to make sure the cache contents match what we
   * think we have.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Host activity
     */
    Radio192046 activity;

    /**
     * activity is read without a null check, so it must be assigned before execute; the loop
     * compares each playlist item's cache record with the player's state and the files on disk and
     * returns whether anything was changed.
     */
    @Override
    protected Boolean doInBackground(Void... args) {
      boolean changes = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // When caching is disabled verifyFiles is false, so the file test below always fails and
        // every item marked downloaded is reset, for example three downloaded items all become not
        // downloaded.
        boolean verifyFiles = CacheSettings.isCacheEnabled();
        boolean autodownload = CacheSettings.isAutoDownloadEnabled();

        // Is the player active and does it own the playlist we're managing?
        if (activity.audioService != null) {
          // ownsPlayer tells whether the service plays this playlist; when it does not,
          // playingItem is an empty placeholder and the later ownsPlayer test keeps every item out
          // of the playing branch.
          boolean ownsPlayer = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem playingItem = ownsPlayer
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = activity.playlist.size();
          // isCancelled is checked before each item, so cancel(true) from onStop ends the pass
          // between items.
          for (int itemNumber = 0; itemNumber < itemCount && !isCancelled(); ++itemNumber) {
            AudioItem item = activity.playlist.getItem(itemNumber);
            if (item != null) {
              String fromUri = item.uri;
              boolean isPlayingItem = item.isSameAs(playingItem);
              // Only items the cache service already knows are checked against their records; the
              // player-state mirroring below applies whether or not they are known.
              if (activity.audioCacheService.hasItem(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                // Files marked as downloaded must really exist.
                if (cacheItem.downloaded && !(verifyFiles && activity.hasCachedFile(fromUri))) {
                  // A downloaded flag survives only when caching is enabled and the file exists at
                  // the cache service's path.
                  activity.audioCacheService.setDownloaded(fromUri, false);
                  changes = true;
                }
                // Handle items in queued state
                CacheItem.CacheState status = cacheItem.state;
                // With auto-download on, queued items are requested again, but only when
                // downloadable and not a live stream.
                if (autodownload && status == CacheItem.CacheState.QUEUED) {
                  // Requeue only streaming items.
                  if (item.isDownloadable() && !item.kind.isStream()) {
                    activity.audioCacheService.requestDownload(item.uri, false, false);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status
                    == CacheItem.CacheState.STREAMING) && (!ownsPlayer || !isPlayingItem)) {
                  // Item is in playing state but shouldn't be, make it stopped.
                  activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                  changes = true;
                }
              }
              // The player's current item gets a state mirroring the service: playing and
              // streaming gives STREAMING, playing otherwise gives PLAYING, paused gives PAUSED,
              // and any other state leaves the record unchanged.
              if (ownsPlayer && isPlayingItem) {
                // Make sure the current item shows the player's state.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                    changes = true;
                  } else {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                    changes = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                  changes = true;
                }
              }
            }
          }
        } else {
          // No player. Verify that downloaded files really do exist.
          int itemCount = activity.playlist.size();
          // Without a bound player no playback state can be mirrored, so only the downloaded flags
          // are checked.
          for (int itemNumber = 0; itemNumber < itemCount && !isCancelled(); ++itemNumber) {
            AudioItem item = activity.playlist.getItem(itemNumber);
            if (item != null) {
              String fromUri = item.uri;
              if (activity.audioCacheService.hasItem(fromUri)
                  && activity.audioCacheService.getItem(fromUri).downloaded
                  && !(verifyFiles && activity.hasCachedFile(fromUri))) {
                activity.audioCacheService.setDownloaded(fromUri, false);
                changes = true;
              }
            }
          }
        }
      }
      return new Boolean(changes);
    }

    @Override
    protected void onPostExecute(Boolean boolResult) {
      // onPostExecute runs on the main thread; the list is repainted only when the pass changed
      // something and was not cancelled.
      if (!isCancelled() && boolResult && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * The player type (stream, download, gapless).
   */
  private PlayerMode playerType = PlayerMode.STREAM;

  /**
   * A Toast used to display messages.
   */
  private Toast toast = null;

  // Playlist manager
  private static final String PLAYLIST_FILENAME = "Radio192046_playlist.json";

  /**
   * Path given to every PlaylistExpander this screen builds, both in onCreate and in
   * expandPlaylist.
   */
  private static final String PLAYLIST_PATH = "Radio192046/radio_playlist_687175_236164_192046";

  /**
   * Returned as the analytics activity type and lowercased by getEventName, giving "radio_event".
   */
  private static final String ACTIVITY_NAME = "Radio";

  /**
   * Colour for the play, pause and stop icons and the title and time text; applyToolbarColors
   * replaces it.
   */
  private int themeColor = 0xdfffffff;

  /**
   * One Toast object is kept and reused, so each call changes the text of that toast instead of
   * creating another; null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * With NO_SWATCH_COLOR the colour comes from the text colour of the theme named by the
   * toolbar_theme attribute; if that attribute resolves to 0, themeColor keeps its previous value.
   */
  private void applyToolbarColors(int colorFromToolbar) {
    if (colorFromToolbar == NO_SWATCH_COLOR) {
      // Use toolbar theme instead, specified in xml
      int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
      }
    } else {
      themeColor = colorFromToolbar;
    }

    // Text color defaults to themeColor unless the toolbar theme supplies one.
    toolbarTextColor = themeColor;
    // toolbarTextColor takes the toolbar theme's accent colour, with themeColor passed as the
    // fallback, and stays themeColor when no toolbar theme is set.
    int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
          themeColor);
    }

    // SRC_IN keeps each icon's shape and replaces its pixels with themeColor; views missing from
    // the layout are skipped.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode
          .SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode
          .SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode
          .SRC_IN);
    }
  }

  /**
   * Dispatches the controls by view id; play, pause and stop do nothing until the service is
   * bound, while previous and next fall back to moving the playlist cursor.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    // Handle clicks on pause, next, previous etc
    int id = v.getId();
    // The service receives this playlist before the play intent so the track index in the intent
    // refers to the list shown here.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
            .getClass());
        // Make sure it knows which track to play.
        int trackIndex = 0;
        // Without a playlist the request falls back to index 0.
        if (playlist != null) {
          trackIndex = playlist.getCurrentIndex();
        }
        intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
            .getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
            .getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the service plays this playlist it moves to the previous track itself; otherwise only
      // the cursor moves and the list is repainted, without starting playback.
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null,
            this, audioService.getClass());
        startService(intent);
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
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getNextAction(), null,
            this, audioService.getClass());
        startService(intent);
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
      // Sequential order switches to SHUFFLE; shuffle switches back to SEQUENTIAL.
      Playlist.ShuffleMode order = getPlayOrder();

      // The 2nd param to applyPlayOrder is the string that displays in a toast.
      if (order == Playlist.ShuffleMode.SEQUENTIAL) {
        applyPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        applyPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // The 2nd param to applyRepeatMode is the string that displays in a toast.
      Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

      // Each tap steps the repeat cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
      // playlist or repeat mode is treated as OFF, so the first tap selects ONE_TRACK.
      switch (mode) {
        case OFF:
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          applyRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String radioTitle = getString(R.string.Radio192046_activity_title);
    return radioTitle;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ACTIVITY_NAME;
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

  /**
   * Reachability is decided by the shared static parentChecker with the "material" setting.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The request code value used when starting an activity to ask for
   * permission to modify the ringtone (WRITE_SETTINGS).
   */
  private static final int PERMISSION_SET_RINGTONE = 50;

  /**
   * Sound menu choice remembered while permissions are being requested.
   */
  private int pendingRingtoneType = -1;

  /**
   * Playlist position paired with pendingRingtoneType; -1 means nothing is pending, and every path
   * that ends the request resets both together.
   */
  private int pendingTrackIndex = -1;

  /**
   * Continues the ringtone chain after the system write-settings screen returns; it rechecks
   * canWriteSettings instead of reading resultCode.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == PERMISSION_SET_RINGTONE) {
      // With the setting granted and a choice still pending, the chain moves on to the storage
      // permission; otherwise the pending choice is dropped.
      if (canWriteSettings()) {
        // Continue on to write file check
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        // Permission not given, abort setting ringtone
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Last stage of the sound chain: with storage permission the sound is set at once, otherwise the
   * permission is requested with the menu id as request code so onRequestPermissionsResult can map
   * it back, for example notification (2) gives code 2 and TYPE_NOTIFICATION.
   */
  private void ensureStoragePermission(int ringtoneType, int trackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;

    // The pending choice is stored before any dialog, because the dialog and permission callbacks
    // arrive later and read only the fields.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted. Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  // The request code comes from the pendingRingtoneType field, which holds the
                  // same ringtoneType stored at the top of this method.
                  case DialogInterface.BUTTON_POSITIVE:
                    // The menu choice is used as the request code.
                    ActivityCompat.requestPermissions(Radio192046.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRingtoneType);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // Can go directly to asking for permission
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
      }
    } else {
      // Have permission
      switch (ringtoneType) {
        // Each menu id maps to its RingtoneManager type; an unknown id sets nothing but still
        // clears the pending choice below.
        case MENU_ID_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case MENU_ID_NOTIFICATION_SOUND:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case MENU_ID_ALARM_SOUND:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      // In all cases, clear pending info
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Context menu group IDs (these are displayed on a long-press)
   */
  private static final int MENU_ID_RINGTONE = 1;

  private static final int MENU_ID_NOTIFICATION_SOUND = 2;

  private static final int MENU_ID_ALARM_SOUND = 3;

  private static final int MENU_ID_SHARE = 4;

  /**
   * Menu groups identify the action chosen on a long-press, while each menu item id carries the
   * playlist position of the pressed row.
   */
  private static final int GROUP_ID_TRACK_INFO = 6;

  private static final int GROUP_ID_CAN_CACHE = 11;

  private static final int GROUP_ID_CACHE_INLINE = 12;

  private static final int GROUP_ID_CANNOT_CACHE = 13;

  private static final int GROUP_ID_CAN_TEMP_PLAY = 14;

  private static final int GROUP_ID_CAN_DEL_ITEM = 15;

  private static final int GROUP_ID_CAN_PAUSE_ITEM = 16;

  private static final int GROUP_ID_CAN_STOP_ITEM = 17;

  private static final int GROUP_ID_CAN_RESET_ITEM = 18;

  private static final int GROUP_ID_CAN_DELETE_CACHE = 19;

  /**
   * These flags gate both adding a sound or share entry to the context menu and acting on it in
   * onContextItemSelected.
   */
  private boolean ringtoneMenuEnabled = false;

  private boolean notificationMenuEnabled = false;

  private boolean alarmMenuEnabled = false;

  private boolean shareMenuEnabled = true;

  /**
   * Builds a managed dialog once per id until removeDialog discards it; onPrepareDialog fills or
   * starts it every time it is shown.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog;
    switch (dialogId) {
      case TRACKINFO_DIALOG_ID: {
        // trackInfoView is kept so onPrepareDialog can fill its fields and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                // Clearing the flag on OK or cancel makes onPrepareDialog stop filling the dialog
                // and saves false in the instance state.
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            }).create();
      }
      break;

      case GET_TRACKINFO_DIALOG_ID: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner cancels the running fetch and forgets the pending item; when the
        // task has already finished and cleared itself, cancelling does nothing more.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(GET_TRACKINFO_DIALOG_ID);
            }
          }
        });
        break;
      }

      default: // unexpected ID
      {
        dialog = super.onCreateDialog(dialogId);
      }
    }
    return dialog;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancel any pending track info task.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    // The pending item and service reference are dropped so nothing held by this instance is used
    // after destruction.
    gettingTrackInfoItem = null;
    audioService = null;
  }

  /**
   * Maps a RingtoneManager type to its display label; any other value throws
   * IllegalArgumentException, and every caller here passes only the ringtone, notification or
   * alarm type.
   */
  private String getSoundTypeName(final int soundType) {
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
   * Created with the activity on the main thread, so runnables posted from task callbacks touch
   * dialogs and views on that thread.
   */
  private final Handler handler = new Handler();

  /**
   * Runs BlinkRunnable to flash the time text; it is started on pause and stopped by the other
   * playback states and by onStop.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new BlinkRunnable());

  @Override
  public void onTrackSelected(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored so no track starts.
    if (position >= 0) {
      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Rows outside the playlist get no menu, so every item id added below is a valid position.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    // Track info is offered only when the row has an item; otherwise the menu shows a generic
    // header.
    AudioItem selectedItem = playlist.getItem(position);
    if (selectedItem != null) {
      menu.setHeaderTitle(selectedItem.title);
      menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also needs telephony, checked by hasPhoneService.
    if (ringtoneMenuEnabled && hasPhoneService()) {
      menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      menu.add(MENU_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(MENU_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareMenuEnabled) {
      menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean done;
    // The item id is the playlist position stored by onCreateTrackContextMenu; -1 marks an item
    // this screen did not add and goes to the base class.
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case MENU_ID_RINGTONE:
          if (ringtoneMenuEnabled) {
            // When settings can already be written the chain skips the system settings screen, and
            // this break leaves the switch before requestSettingsPermission is reached.
            if (canWriteSettings()) {
              ensureStoragePermission(MENU_ID_RINGTONE, position);
              break;
            }
            requestSettingsPermission(MENU_ID_RINGTONE, position);
          }
          break;

        case MENU_ID_NOTIFICATION_SOUND:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(MENU_ID_NOTIFICATION_SOUND, position);
              break;
            }
            requestSettingsPermission(MENU_ID_NOTIFICATION_SOUND, position);
          }
          break;

        case MENU_ID_ALARM_SOUND:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(MENU_ID_ALARM_SOUND, position);
              break;
            }
            requestSettingsPermission(MENU_ID_ALARM_SOUND, position);
          }
          break;

        case MENU_ID_SHARE:
          if (shareMenuEnabled) {
            // Shares the pressed row's description as plain text through ACTION_SEND, or shows a
            // toast when there is no playlist or item.
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(position);
              if (selectedItem != null) {
                String nowPlayingText = buildNowPlayingText(selectedItem);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to, StationInfo.getName(this,
                      styleIndex));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                    .LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        case GROUP_ID_TRACK_INFO:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              selectedItem.kind.isStream();
              // The item must be stored before showDialog, because onPrepareDialog reads
              // gettingTrackInfoItem to decide which fetch to start.
              gettingTrackInfoItem = selectedItem;
              showDialog(GET_TRACKINFO_DIALOG_ID);
            }
          }
          break;

        // Caching applies only to downloadable items that are not live streams; it goes through
        // the bound cache service when there is one, otherwise through a DOWNLOAD intent that
        // starts the service.
        case GROUP_ID_CAN_CACHE:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            // Only cache items that are not live streams.
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.kind
                .isStream()) {
              if (audioCacheService != null) {
                audioCacheService.requestDownload(selectedItem.uri, false, true);
              } else {
                // Start the cache service and go through the intent.
                Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                    null, this.getApplicationContext(), AudioCacheService.class);
                // The intent path names the item by URI with AUTOPLAY true; the inline variant
                // below sends AUTOPLAY false.
                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;

        // Like the case above, but the bound call passes false as its last argument and the intent
        // sets AUTOPLAY false.
        case GROUP_ID_CACHE_INLINE:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            // Only cache items that are not live streams.
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.kind
                .isStream()) {
              if (audioCacheService != null) {
                audioCacheService.requestDownload(selectedItem.uri, false, false);
                break;
              }
              // Start the cache service and go through the intent.
              Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                  null, this.getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
              cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
          break;

        // Cancelling needs the bound cache service; without it the choice does nothing.
        case GROUP_ID_CANNOT_CACHE:
          if (playlist != null && audioCacheService != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              audioCacheService.cancelDownload(selectedItem.uri);
            }
          }
          break;

        // Both these choices simply start the pressed row through playTrack.
        case GROUP_ID_CAN_TEMP_PLAY:
          playTrack(position);

          getEventName();
          getActivityTitleForAnalytics();
          break;

        case GROUP_ID_CAN_DEL_ITEM:
          playTrack(position);

          getEventName();
          getActivityTitleForAnalytics();
          break;

        case GROUP_ID_CAN_PAUSE_ITEM:
          if (audioService != null && playlist != null) {
            // Pausing applies only when the service plays this playlist and the row is playable;
            // the pause intent carries no index, so it pauses whatever the service is playing.
            boolean playing = playlist.matches(audioService.getPlaylist());
            if (playing && playlist.isPlayable(position)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;

        case GROUP_ID_CAN_STOP_ITEM:
          if (audioService != null && playlist != null) {
            boolean playing = playlist.matches(audioService.getPlaylist());
            if (playing && playlist.isPlayable(position)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent stopIntent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;

        case GROUP_ID_CAN_RESET_ITEM: {
          if (audioService != null && playlist != null) {
            boolean playing = playlist.matches(audioService.getPlaylist());
            boolean repaint;
            // When the service plays this playlist, playback is reset and the item's cached
            // progress set to 0; otherwise only the cached progress is reset, and the list is
            // repainted only when one of these happened.
            if (playing && playlist.isPlayable(position)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              // Stop player and reset track's progress to 0.
              audioService.resetPlayback();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(position), 0);
              }
              repaint = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
              repaint = true;
            } else {
              repaint = false;
            }
            if (repaint) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;

        // Deletes the cached file directly through the bound cache service, otherwise sends a
        // DELETE intent naming the item's URI.
        case GROUP_ID_CAN_DELETE_CACHE:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(selectedItem.uri);
                break;
              }
              Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
              startService(cacheIntent);
            }
          }
          break;

        // Unknown groups go to the base class and return its answer instead of true.
        default:
          return super.onContextItemSelected(item);
      }
      done = true;
    } else {
      done = super.onContextItemSelected(item);
    }
    return done;
  }

  /**
   * Builds the controls and list, restores saved dialog and indicator state, and then either asks
   * the manager for the playlist or builds it from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Radio192046_activity_title);

    // Replace the music controls with the radio controls
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    // The stub's music controls are replaced by the radio controls; if inflation yields nothing,
    // the stub is hidden.
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the id declared by the radio_controls layout on the inflated view.
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Enable play, pause and stop buttons
    if (playButton == null) {
      // Each button is looked up only when still null and gets this activity as its click
      // listener.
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

    // Later code uses recyclerView without null checks, so the audio_main layout must contain
    // R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means not yet resolved; the station index is looked up once per instance and used for the
    // station name in shared text.
    if (styleIndex == -1) {
      styleIndex = StationInfo.getIndex(this);
    }

    // Check for dialogs to restore
    boolean needGetTrackInfoTaskDialog;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACKINFO_KEY);

      this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACKINFO_KEY);
      // A pending fetch or an open info dialog makes the playlist load below use a maximum age of
      // 0 instead of a day.
      needGetTrackInfoTaskDialog = gettingTrackInfoItem != null || showingTrackInfo;

      // Restore track info dialog data
      trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY_KEY, 0);

      // The restored status text is shown again at once, before the service reconnects.
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null) {
        setTrackTitleText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(STARTPROGRESS_KEY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
    } else {
      needGetTrackInfoTaskDialog = false;
    }

    // Auto-play of the first track starts switched off for every new instance.
    this.playFirstTrackPending = false;

    // If the manager is already loading or expanding, no new request is sent, since its result
    // will still arrive through PlaylistManagerReceiver.
    if (!Radio192046_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Radio192046_track_types, R.array.Radio192046_track_files);
      // Expandable playlists come from the manager with a maximum age of 0 ms or 24 * 60 * 60 *
      // 1000 = 86,400,000 ms; results arrive as LOADED or NOT_LOADED broadcasts.
      if (playlistExpandable) {
        needRefreshAction = true;

        // Load the saved playlist, reloading it if it is older than a day.
        loadPlaylist(showingTrackInfo || needGetTrackInfoTaskDialog ? 0L : 24L * 60L * 60L * 1000L);
      } else {
        // Create the playlist from the resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Non-expandable playlists are built synchronously from the four resource arrays and shown
        // at once, without the manager.
        expander.path = PLAYLIST_PATH;
        Playlist.PlaylistExpander resourceExpander = expander
            .withResources(this, R.array.Radio192046_track_files, R.array.Radio192046_track_titles, R
                .array.Radio192046_track_descriptions, R.array.Radio192046_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlayOrder();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.className = this.getClass().getName();
        this.playlist = resourceExpander.build();
        refreshTrackList();
      }
    } else {
      // Only a fresh start recomputes these flags; a recreated activity keeps the values restored
      // above.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Radio192046_track_types, R.array.Radio192046_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Show the refresh indicator if an expansion operation is in progress.
      if (Radio192046_PlaylistManager.isExpanding(this)) {
        // An expansion already running shows the refresh indicator; its EXPANDED or ERROR
        // broadcast will hide it.
        showRefreshButton();
      }
    }

    // While this screen is in front, the hardware volume keys adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The banner ad is loaded into the content ad layout.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);

    // The display rotation at creation is kept in lastRotation.
    final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Colours come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
    applyToolbarColors
        (NO_SWATCH_COLOR);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    boolean handled = false;

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share action is pinned to the toolbar with its icon when enabled, otherwise removed from
    // the menu.
    if (shareActionEnabled) {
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

    // Remove refresh if the playlist can't be refreshed.
    if (needRefreshAction) {
      // refreshMenuItem is kept so showRefreshButton and hideRefreshButton can expand and collapse
      // its action view.
      refreshMenuItem = menu.findItem(R.id.refresh);

      // A show requested before the menu existed was remembered in startProgressWhenReady and is
      // carried out now.
      if (startProgressWhenReady) {
        showRefreshButton();
      }
    } else {
      // Without a refresh action the item is removed and refreshMenuItem cleared, so the refresh
      // indicator has nothing to show.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, handled);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items that leave done false are passed on to the base class as well.
    boolean done = true;

    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.share: {
        String nowPlayingText = "";
        // Share text priority: the service's now-playing title unless it is the no_track text,
        // plus the item URI where the item shows it; else the playlist's current item; else the
        // station name.
        if (audioService != null && audioService.hasTrack()) {
          String audioServiceTitle = audioService.getNowPlayingText();
          if (audioServiceTitle != null && audioServiceTitle.length() > 0
              && !audioServiceTitle.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, audioServiceTitle);
          }

          // Add the stream URL where it can be shared.
          AudioItem selectedItem = audioService.getCurrentItem();
          if (selectedItem != null && selectedItem.showsUri()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += selectedItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Reached when the service has no track but the playlist has a current index.
          AudioItem selectedItem = playlist.getCurrentItem();
          nowPlayingText = buildNowPlayingText(selectedItem);
        }
        // An empty result falls back to "listening to" the station name.
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, StationInfo.getName(this, styleIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
      }
      break;

      case R.id.refresh: {
        // Store current position before expanding
        savePlaylistPosition();

        // The scroll position is saved first so refreshTrackList can restore it when the expanded
        // playlist arrives.
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
      }
      break;

      // Shuffle items apply the order without a toast and still return false, so the base class
      // also sees them.
      case R.id.shuffle_mode_on:
        applyPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
        done = false;
        break;

      case R.id.shuffle_mode_off:
        applyPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        done = false;
        break;

      // Repeat items need a playlist; without one the item is left to the base class.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          done = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          done = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          done = false;
        }
        break;

      // This screen has no current track to jump to, so the user is told so.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      default:
        done = false;
        break;
    }

    // A handled item short-circuits the base class; otherwise its answer decides.
    return done || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Save the index of the first visible track.
    savePlaylistPosition();

    // Reset on every pause; onRetainCustomNonConfigurationInstance sets it back to true.
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    // The info dialog is filled from the trackInfo fields only while showingTrackInfo is set and
    // the view exists.
    if (dialogId == TRACKINFO_DIALOG_ID) {
      if (showingTrackInfo && trackInfoView != null) {
        // Title is mandatory
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        // A missing or empty title shows the track_has_no_title text instead.
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        // Artist is optional
        View headerView = trackInfoView.findViewById(R.id.artist_heading);
        // Each optional section's heading, divider line and text are shown or hidden together,
        // depending on whether its field is non-empty.
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Album is optional
        headerView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Year is optional
        headerView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Shoutcast data is optional
        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView
            .findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Provider's description is optional
        headerView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            ScrollView textScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (textScrollView != null) {
              final ScrollView scrollView = textScrollView;
              // Scroll to the saved position.
              scrollView.post(new Runnable() {

                // Posted so the saved offset is applied after the dialog's views have been laid
                // out; trackInfoScrollY is read when the runnable runs.
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (dialogId == GET_TRACKINFO_DIALOG_ID) {
      // Preparing the progress dialog starts the fetch matching the pending item; with no item,
      // NoTrackRunnable closes the dialog.
      final AudioItem item = gettingTrackInfoItem;
      if (item != null) {
        // Streams use StreamInfoTask with StreamInfoListener; every other item uses
        // TrackInfoReadyListener with an asset or remote task.
        if (item.kind.isStream()) {
          // When the URI equals lastBadHtml, the request is skipped and the item is shown without
          // stream metadata.
          if (isNewHtml(item.uri)) {
            gettingTrackInfoItem = item;
            StreamInfoTask.ResultListener trackResultListener = new StreamInfoListener(this, item);
            StreamInfoTask streamInfoTask = new StreamInfoTask(trackResultListener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackResult.empty());
          }
        } else {
          // Non-stream items pick a local-asset or remote task; both report to the same listener.
          gettingTrackInfoItem = item;
          TrackInfoListener trackResultListener = new TrackInfoReadyListener(this, item);
          if (item.isLocalAsset()) {
            AssetInfoTask localInfoTask = new AssetInfoTask(trackResultListener);
            this.trackInfoTask = localInfoTask;
            try {
              String fileName = item.uri;
              // Asset names are relative to the playlist folder when one is set, for example
              // folder "music" and uri "a.mp3" open "music/a.mp3".
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
              }
              AssetFileDescriptor afd = getAssets().openFd(fileName);
              localInfoTask.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this, item));
              }
            }
          } else {
            // Items that are not local assets are read by RemoteInfoTask using their URI.
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackResultListener);
            this.trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{item.uri});
          }
        }
      } else {
        if (handler != null) {
          handler.post(new NoTrackRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean handled = super.onPrepareOptionsMenu(menu);
    return handled;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the sound menu choice.
    switch (requestCode) {
      case MENU_ID_RINGTONE: {
        // The request code is the sound menu id; nothing is set when the result array is empty or
        // permission was denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case MENU_ID_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case MENU_ID_ALARM_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        // Invoke inherited implementation
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    // In all cases, clear pending info
    pendingRingtoneType = -1;
    // Clearing here ends the chain, whether the sound was set, refused, or the code belonged to
    // the base class.
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Returning to an expandable playlist re-reads the manager's status: EXPANDED triggers a new
    // expansion, SAVED reloads when older than a day, and other statuses change nothing.
    if (playlistExpandable) {
      AdManager.onActivityRestart();

      PlaylistStatus status = Radio192046_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Reload if the saved playlist is a day old.
        final long maxAgeMillis = 24L * 60L * 60L * 1000L;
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

  /**
   * Marks that the instance is being kept across a configuration change; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is saved only while a fetch is running, so onCreate restores null when none
    // was.
    if (gettingTrackInfoItem != null) {
      outState.putParcelable(GETTING_TRACKINFO_KEY, gettingTrackInfoItem);
    }
    // lastBadHtml survives recreation so the stream skip in onPrepareDialog keeps working.
    outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

    outState.putBoolean(SHOWING_TRACKINFO_KEY, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is saved and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACKINFO_SCROLLY_KEY, trackInfoScrollY);
      }
    }

    // The dialog's text fields are saved even when it is closed, so a restored dialog shows the
    // same contents.
    outState.putString(TRACKINFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACKINFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACKINFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACKINFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACKINFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACKINFO_DESCRIPTION_KEY, trackInfoDescription);

    outState.putBoolean(STARTPROGRESS_KEY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The default play mode preference is read again on every start.
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);

    // serviceBinding stops a second bindService while the first is still pending;
    // onServiceConnected then marks the service bound.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // A receiver is registered only when its field is null, and onStop clears the fields after
    // unregistering, so repeated starts never register twice.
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

    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver =
          new Radio192046.PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Until the service connects audioService is null and this does nothing; onServiceConnected
    // calls it again.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Save the playlist unless the playlist manager is busy with it.
    if (this.playlistExpandable && !Radio192046_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // A running cache sync is cancelled so it does not touch the list after the screen stops.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Unbinding clears both flags so the next onStart binds again.
    if (this.serviceBound) {
      unbindService(playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    // Each receiver is unregistered and nulled, mirroring the registration in onStart.
    if (this.audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
    if (this.progressBlinker != null) {
      progressBlinker.stop();
    }
    if (this.seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    if (this.currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }

    // These views are nulled so setTrackTitleText, the Stopped broadcast and updatePlaybackUi look
    // them up again after restart.
    trackTitleView = null;
    seekBar = null;

    // Always hide the refresh icon if it's showing.
    hideRefreshButton();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    // Style bottom bar with swatch color. Use toolbar color for text and
    // icons on buttons at the bottom.
    if (swatchColor != NO_SWATCH_COLOR) {
      // Only a real swatch colours the controls' background; the toolbar colour is applied to
      // icons and text in every case.
      this.toolbarSwatchColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarSwatchColor);
      }
    }

    applyToolbarColors(toolbarColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The activity's layout is audio_main, which holds the list, the control stub and the ad layout.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlayingTitle = "";
    // A null item gives the listening_to text around an empty string.
    if (audioItem != null) {
      // Glue everything together with spaces and parentheses.
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        nowPlayingTitle = title;

        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;

        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);

        // Details go in parentheses in album, artist, year order, joined by commas: title "Song",
        // album "A", no artist, year "1999" gives "Song (A, 1999)".
        if (haveAlbum || haveArtist || haveYear) {
          nowPlayingTitle += " (";
          if (haveAlbum) {
            nowPlayingTitle += album;
            if (haveArtist) {
              nowPlayingTitle += ", " + artist;
            }
            if (haveYear) {
              nowPlayingTitle += ", " + year;
            }
          } else if (haveArtist) {
            nowPlayingTitle += artist;
            if (haveYear) {
              nowPlayingTitle += ", " + year;
            }
          } else if (haveYear) {
            nowPlayingTitle += year;
          }
          nowPlayingTitle += ")";
        }
        // When the item shows its URI, it is appended after a space.
        if (audioItem.showsUri()) {
          if (nowPlayingTitle.length() > 0) {
            nowPlayingTitle += " ";
          }
          nowPlayingTitle += audioItem.uri;
        }
      } else {
        // Use the URI if there is no title, non-empty only.
        String filename = audioItem.uri;
        if (filename != null && filename.length() > 0) {
          nowPlayingTitle = audioItem.uri;
        }
      }
    }

    // Every result is wrapped in the listening_to string, so the returned text is never just the
    // raw title.
    return getString(R.string.listening_to, nowPlayingTitle);
  }

  /**
   * Set in onServiceConnected, null before that and after onDestroy; most callers check it before
   * use.
   */
  private AudioService audioService;

  /**
   * Set when cacheConnection connects; code paths that need it fall back to intents or skip when
   * it is null.
   */
  private AudioCacheService audioCacheService;

  /**
   * Each receiver field is non-null exactly while registered between onStart and onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;

  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * True from onServiceConnected until onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;

  /**
   * Set when a bind request is sent and cleared in onStop.
   */
  private boolean serviceBinding = false;

  private boolean cacheServiceBound;

  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The service object is taken from the binder's serviceReference.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      Radio192046.this.serviceBound = true;
      updatePlaybackUi();
      // A service already paused on this playlist restarts the time blinking on reconnect.
      if (audioService != null && isPlaylistPlaying()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (progressBlinker != null) {
          progressBlinker.start();
        }
      }

      // A service with no or an empty playlist is given ours; a service already playing a matching
      // playlist makes this activity adopt the service's object, so both share one current index
      // and state; any other playlist is left alone.
      if (playlist != null && audioService != null) {
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist == null || audioPlaylist.size() == 0) {
          // Give the service our playlist
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(audioPlaylist)) {
          // Sync activity with player's state.
          playlist = audioPlaylist;
          // The adapter is pointed at the service's playlist so rows show the state the player
          // keeps in it.
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(audioPlaylist);
          }
        }

        // A first-track start deferred until the service existed is carried out once and the flag
        // cleared.
        if (playFirstTrackPending) {
          playTrack(0);
          playFirstTrackPending = false;
        }
      }
    }

    // Only the flag is cleared; audioService keeps its last reference.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      Radio192046.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      Radio192046.this.cacheServiceBound = true;
      // The cache service opens this screen's cache file as soon as it connects.
      audioCacheService.openFile(CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The cache listener is dropped along with the connection.
      Radio192046.this.cacheServiceBound = false;
      cacheListener = null;
    }
  };

  /**
   * Holds the visibility the next blink applies, and flips after each blink.
   */
  private boolean blinkVisible = false;

  /**
   * Toggles the visibility of the time text.
   */
  private final class BlinkRunnable implements Runnable {

    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Each run flips the visibility of the time text; with no time view nothing changes.
        blinkVisible = !blinkVisible;
      }
    }
  }

  private void savePlaylistPosition() {
    if (layoutManager != null) {
      // NO_POSITION (-1) when no row is fully visible is stored as 0 so restoring scrolls to the
      // top.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt(PREF_LISTINDEX_KEY, listIndex);
          if (playlist != null) {
            // The playback state name and current index are stored alongside the list index.
            prefsEditor.putString(PREF_PLAYERSTATE_KEY, playlist.playbackState.name());
            prefsEditor.putInt(PREF_CURRENTTRACK_KEY, playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * Refreshes the controls only when the service plays this playlist; otherwise the screen keeps
   * its current text and buttons.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlaylistPlaying()) {
      if (audioService.hasTrack()) {
        // The title comes from the service only after the view was cleared by onStop or playTrack;
        // otherwise broadcasts keep it current.
        if (trackTitleView == null) {
          setTrackTitleText(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          String text = TimeFormatter.format(position);
          setCurrentTimeText(text);
        } else {
          setCurrentTimeText("0:00");
        }
        // Pending updates are removed before posting, so only one once-a-second chain of
        // progressUpdater runs at a time.
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      // The buttons follow the service's playing state.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The time view is found lazily because onStop clears it and the controls are inflated from a
   * stub.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * statusText is stored as well, so onSaveInstanceState keeps it and the receivers can compare it
   * with the no_track text.
   */
  private void setTrackTitleText(String text) {
    this.statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private CacheListener cacheListener;

  /**
   * One shared runnable, so removeCallbacks in onStop and updatePlaybackUi cancels every pending
   * update.
   */
  private ProgressUpdater progressUpdater = new ProgressUpdater();

  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * The refresh action item found in onCreateOptionsMenu, or null when there is none or the menu
   * is not yet built.
   */
  private MenuItem refreshMenuItem;

  /**
   * Set true if the activity should start the progress drawable when it is ready.
   */
  private boolean startProgressWhenReady;

  /**
   * Whether the options menu keeps its refresh action; it is saved in and restored from the
   * instance state.
   */
  private boolean needRefreshAction;

  /**
   * Required by many methods that use it without a null check; assigned in onCreate.
   */
  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  private ImageButton playButton;

  private ImageButton pauseButton;

  private ImageButton stopButton;

  private TextView trackTitleView;

  private TextView currentTimeView;

  /**
   * Nulled in onStop; the Stopped broadcast looks it up again when needed.
   */
  private SeekBar seekBar;

  /**
   * The playlist shown in the list; it may be replaced by the manager's result or by the service's
   * matching playlist object.
   */
  private Playlist playlist;

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button appears only when playing and the service plays this playlist; in every
    // other case the play button shows, and when both exist exactly one is visible.
    final boolean showPause = playing && isPlaylistPlaying();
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

  private void refreshTrackList() {
    if (recyclerView != null) {
      // The adapter is created once with this activity as click, context-menu and binding host;
      // later calls only swap in the new playlist.
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter =
            new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio192046);
        recyclerView.setAdapter(adapter);
      } else {
        // Update the list
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // The list scrolls back to the row saved by savePlaylistPosition, defaulting to the top.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt(PREF_LISTINDEX_KEY, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // A pending first-track start fires only when the service is stopped, or paused on another
      // playlist, and the flag is cleared either way.
      if (playFirstTrackPending && playlist != null && audioService != null) {
        boolean playing = playlist.matches(audioService.getPlaylist());
        // Auto-play first item in playlist
        if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playing)) {
          playTrack(0);
        }
        playFirstTrackPending = false;
      }
    }
  }

  private void playTrack(int index) {
    if (playlist != null) {
      // The cursor moves even when the service is unavailable, so the list can still show the
      // selection.
      playlist.setCurrentIndex(index);
    }

    // The item is looked up through the adapter; without an adapter or item no play intent is
    // sent.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selectedItem = null;
    if (adapter != null) {
      selectedItem = adapter.getItem(index);
    }
    // The service receives this playlist, with auto-play off, before the play intent so the index
    // refers to the right list.
    if (selectedItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent playIntent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
      startService(playIntent);

      // Clear old title view so the UI gets updated
      trackTitleView = null;
      // When the service is not yet bound, the same play intent binds it and onServiceConnected
      // refreshes the UI; otherwise the UI is refreshed now.
      if (!serviceBound) {
        serviceBinding = true;
        this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        // Refresh UI
        updatePlaybackUi();
      }
    }
  }

  private Playlist.ShuffleMode getPlayOrder() {
    // The playlist's order, else the service's, else SEQUENTIAL.
    Playlist.ShuffleMode playOrder = null;

    if (playOrder == null) {
      if (playlist != null) {
        playOrder = playlist.shuffleMode;
      } else if (audioService != null) {
        playOrder = audioService.getShuffleMode();
      } else {
        playOrder = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playOrder;
  }

  /**
   * The order is set on both the activity's and the service's playlist objects, which can differ,
   * and saved under PLAYLIST_MODE in the AudioActivity preferences.
   */
  private void applyPlayOrder(Playlist.ShuffleMode order, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = order;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    // With no service or no service playlist only the activity's copy changes.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = order;
    }

    // commit writes synchronously; the toast appears only for non-empty text, so menu paths that
    // pass null stay silent.
    SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }

    // Toast it, if desired.
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      // The service gets the mode through setRepeatMode rather than through its playlist object.
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    // The repeat mode is saved under REPEAT_MODE next to the play order.
    SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    // Toast it, if desired.
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void loadPlaylist(final long maxAgeMillis) {
    // Results arrive in PlaylistManagerReceiver.onReceive
    Intent intent =
        new Intent("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.action.LOAD", null, this,
            Radio192046_PlaylistManager.class);
    // The manager reads this file name and discards saved data older than maxAgeMillis; the answer
    // is LOADED or NOT_LOADED.
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void expandPlaylist() {
    Intent intent =
        new Intent("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio192046_PlaylistManager.class);

    // The expander's playlist is handed to the manager through the static setLoadedPlaylist before
    // the intent is sent.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = PLAYLIST_PATH;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlayOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = this.getClass().getName();
    Radio192046_PlaylistManager.setLoadedPlaylist(expander.build());

    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio192046_track_files);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio192046_track_titles);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio192046_track_descriptions);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio192046_track_types);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager saves after expanding, which is why the EXPANDED handler requests no save.
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    // The intent names the four resource arrays by id, not their contents.
    startService(intent);

    // Show the "refresh" indicator if not already visible.
    showRefreshButton();
  }

  private void savePlaylist() {
    Intent intent =
        new Intent("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.action.SAVE", null, this,
            Radio192046_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The playlist travels through the static accessor; the intent carries only the file name.
    Radio192046_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Hands a freshly loaded playlist to the player, keeping the player's current
   * track and state when it is playing the same playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      // A service without a playlist simply receives the new one below.
      if (servicePlaylist != null) {
        // What all playlists share must be set up before comparing.
        Playlist.prepare();
        // When the service holds the activity's current object, the new playlist replaces it
        // without any index recovery.
        if (!servicePlaylist.isSameObject(playlist)) {
          // A service playing an unrelated playlist keeps it, and the method returns without
          // handing over the new one.
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is kept only if it still points at the playing item; otherwise the
          // item is searched in the new playlist, for example an item at old index 4 now found at
          // 6 gives index 6.
          if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              // Lookup is first by item, then by URI; -1 leaves the new playlist's current index
              // unchanged.
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state so rows show the right state.
        newPlaylist.playbackState = audioService.getState();
      }
      // The service always receives the new playlist unless the early return above was taken.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private void showRefreshButton() {
    if (refreshMenuItem != null) {
      // Expanding the refresh item's action view shows the progress indicator; the pending flag is
      // cleared because the request is done.
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      // Show as soon as the menu item becomes available.
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshButton() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // The flag is cleared even without a menu item, so a later menu build does not show the
    // indicator.
    startProgressWhenReady = false;
  }

  /**
   * -1 until onCreate resolves the station index used for the station name.
   */
  int styleIndex = -1;

  /**
   * Set from a real swatch in onToolbarSwatchReady and used as the controls' background.
   */
  private int toolbarSwatchColor;

  /**
   * The text last shown in the title view; it is saved across recreation.
   */
  private String statusText;

  /**
   * Whether the playlist is built by the manager from the track arrays; onStop, onRestart and
   * onCreate check it.
   */
  private boolean playlistExpandable;

  /**
   * Requests a start of track 0 once both playlist and service exist.
   */
  private boolean playFirstTrackPending;

  /**
   * The running metadata fetch; null when none is running, and cleared by listeners, dialog cancel
   * and onDestroy.
   */
  TrackInfoTask trackInfoTask;

  /**
   * The item whose metadata is being fetched; saved as a parcelable so a recreated activity can
   * start the fetch again.
   */
  AudioItem gettingTrackInfoItem;

  /**
   * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;

  /**
   * The trackInfo fields are the info dialog's contents, saved across recreation; an empty field
   * hides its row.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Content scroll view offset, saved between activity instances.
   */
  int trackInfoScrollY;

  /**
   * volatile so a value written by a task callback is seen by the thread that later reads it in
   * isNewHtml and onSaveInstanceState.
   */
  volatile String lastBadHtml;

  /**
   * True if the track info dialog is showing.
   */
  boolean showingTrackInfo;

  /**
   * Decides whether onCreateOptionsMenu keeps the share action.
   */
  private boolean shareActionEnabled = true;

  /**
   * Toolbar text colour computed by applyToolbarColors.
   */
  private int toolbarTextColor = 0xdfffffff;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;

  /**
   * A null URL gives false, so such stream items are shown without a network request.
   */
  private boolean isNewHtml(final String htmlUrl) {
    return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
  }

  /**
   * False without the cache service or with an empty URI; otherwise it tests whether the file
   * exists at the service's path for the URI.
   */
  private boolean hasCachedFile(String fromUri) {
    return audioCacheService != null && fromUri != null && fromUri.length() > 0
        && new File(audioCacheService.getPath(fromUri)).exists();
  }

  private void showTrackInfo(final AudioItem item, final TrackResult result) {
    // Pending state is cleared at once on the caller's thread; the dialog work itself is posted to
    // handler.
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      // Runs on the main thread: closes the spinner, fills the fields, resets the scroll to the
      // top and opens the info dialog.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GET_TRACKINFO_DIALOG_ID);
          setTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACKINFO_DIALOG_ID);
          isNewHtml(item.uri);
        }
      });
    }
  }

  private void setTrackInfo(AudioItem item, TrackResult result) {
    // A null result or the TrackResult.empty() object leaves only the item's own title and
    // description.
    if (result != null && result != TrackResult.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      // A known song title goes below the item title after two line separators, for example
      // "Station", blank line, "Song".
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // A status of 0 reads offline, any other value online, followed by lines for current and
      // unique listeners, peak, maximum and bitrate.
      trackInfoShoutcast = new StringBuilder()
          .append(result.status != 0 ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(result.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(result.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
          .toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Streams have no artist, album or year, so those rows are always hidden.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private void setAsSound(final int trackIndex, final int soundType) {
    String externalStorageState = Environment.getExternalStorageState();
    // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        // An invalid index leaves selectedItem null and shows the could-not-get-item toast.
        if (playlist.isValidIndex(trackIndex)) {
          selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem != null) {
          // Live streams cannot be set as sounds.
          if (selectedItem.kind.isStream()) {
            String title = getSoundTypeName(soundType);
            Toast.makeText(Radio192046.this, getString(R.string.unable_to_set_live_stream, title),
                Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            // A ringtone needs telephony; notification and alarm sounds do not.
            Toast.makeText(Radio192046.this, R.string.unable_to_set_ringtone_on_wifi, Toast
                .LENGTH_LONG).show();
          } else {
            // Run set ringtone service
            Intent intent = new Intent(Radio192046.this, SetRingtoneService.class);
            // SetRingtoneService receives the item, its folder and the RingtoneManager type, and
            // reports back to SetRingtoneReceiver.
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
              .LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String title = getSoundTypeName(soundType);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, title), Toast
          .LENGTH_LONG).show();
    }
  }

  /**
   * True only when the service is bound and holds a playlist matching this activity's; it gates
   * the receivers and UI updates.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    boolean result = true;
    // Below Android 6.0 (M) this returns true without asking the system.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result =
          Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Builds the analytics event name from ACTIVITY_NAME, "radio" plus "_event".
   */
  private static String getEventName() {
    String event = "_event";

    return Radio192046.ACTIVITY_NAME.toLowerCase() + event;
  }

  /**
   * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no telephony.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager
        .PHONE_TYPE_NONE;
  }

  /**
   * Stores the pending choice, then asks the user to open the system write-settings screen for
   * this package; the answer comes back in onActivityResult with request code 50.
   */
  private void requestSettingsPermission(int ringtoneType, int trackIndex) {
    // Write Settings permission is granted by the user in the Settings app.
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The data URI names this app's package, so the settings screen opens for this
                // app.
                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                Uri uri = Uri.parse("package:com.ralronex.narodnamuzika");
                permIntent.setData(uri);
                startActivityForResult(permIntent, PERMISSION_SET_RINGTONE);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Both buttons share one listener that tells them apart by which; dismissing with back or
   * outside touch calls cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {

    AlertDialog.Builder alertBuilder =
        new AlertDialog.Builder(this);
    AlertDialog alertDialog = alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
    alertDialog.show();
  }

  /**
   * Display rotation recorded in onCreate; -1 until then.
   */
  private int lastRotation = -1;
}
