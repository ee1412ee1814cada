/*
 * Runs the radio player screen. It builds or loads a playlist of tracks and shows it in a
 * RecyclerView. It sends play, pause, stop, previous and next requests as intents to a bound
 * AudioService. Loading and expanding the playlist happens in Radio192054_PlaylistManager, which
 * hands its result back through a static loaded-playlist slot plus a broadcast caught by
 * PlaylistManagerReceiver. Playback changes return as broadcasts to AudioServiceReceiver, which
 * redraws the title, time, seek bar and play/pause buttons, but only while isPlayingPlaylist says
 * the service holds this screen's playlist. onStart binds the service and registers the receivers,
 * and onStop saves, cancels, unbinds and unregisters them, so all of that is live only between
 * those two calls.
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
 * The activity passes itself three times to the PlaylistAdapter it builds in updateList. It
 * implements the adapter's TrackClickListener and TrackContextMenuListener, whose methods here are
 * onTrackSelected and onCreateTrackContextMenu, and also handles the control buttons through
 * onClick.
 */
public class Radio192054 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
  /**
   * These three codes do two jobs. They are the request codes for the storage permission request,
   * and they pick the sound type when the request finishes: requestStorageAccess and
   * onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager's ringtone, notification and
   * alarm types.
   */
  private static final int    REQUEST_RINGTONE_SOURCE_PERMISSION      = 1;
  private static final int    REQUEST_NOTIFICATION_SOURCE_PERMISSION  = 2;
  private static final int    REQUEST_ALARM_SOURCE_PERMISSION         = 3;

  /**
   * Request code for the system write-settings screen. onActivityResult checks canWriteSettings
   * when this code returns and, if allowed, continues with the pending storage step.
   */
  private static final int    REQUEST_WRITE_SETTINGS            = 50;

  /**
   * Ids for showDialog and onCreateDialog. Showing the progress id is what starts a lookup,
   * because onPrepareDialog launches the task. The info id only displays fields that were filled
   * beforehand.
   */
  private static final int    DIALOG_TRACK_INFO                 = 2;
  private static final int    PROGRESS_GETTING_TRACK_INFO       = 3;

  /**
   * The one file name passed to the playlist manager by loadPlaylist, savePlaylist and
   * expandPlaylist, so every load, save and expansion works on the same stored list.
   */
  private static final String PLAYLIST_FILENAME     = "Radio192054_playlist.json";
  /**
   * Keys in this activity's private preferences, written by savePrefs. updateList reads
   * PLAYLIST_INDEX_PREF back to restore the list's scroll position.
   */
  private static final String PLAYER_STATE_PREF     = "playerState";
  private static final String CURRENT_TRACK_PREF    = "currentTrack";
  private static final String PLAYLIST_INDEX_PREF   = "listIndex";

  /**
   * -1 means no station index has been chosen yet. onCreate then takes StationInfo.getIndex, and
   * both share paths pass the value to StationInfo.getName for their fallback text.
   */
  int themeColor = -1;
  private int toolbarColor;

  private ImageButton         playButton;
  private ImageButton         pauseButton;
  private ImageButton         stopButton;
  private SeekBar             seekBar;
  private TextView            timeCurrentView;
  private TextView            trackTitleView;
  /**
   * Set in onServiceConnected and cleared only in onDestroy. Until binding completes it is null,
   * which is why nearly every method null-checks it before sending intents.
   */
  private AudioService        audioService;
  /**
   * bindRequested is set just before bindService and serviceBound when the connection arrives.
   * Together they stop onStart and playTrack from binding twice while a bind is still in flight.
   * onStop resets both after unbinding.
   */
  private boolean             serviceBound = false;
  private boolean             bindRequested = false;
  /**
   * These flags start false, true, true. onCreateTrackContextMenu adds each item only when its
   * flag is set, and onContextItemSelected checks the same flag again before acting.
   */
  private boolean             allowRingtone = false;
  private boolean             allowNotification = false;
  private boolean             allowAlarm = false;
  private boolean             allowShare = true;
  /**
   * Read in onCreateOptionsMenu: when true the share item is pinned to the toolbar with an icon,
   * when false it is removed from the menu.
   */
  private boolean             showShareAction = true;
  /**
   * Each receiver field is non-null exactly while that receiver is registered: onStart creates and
   * registers it when the field is null, and onStop unregisters it and sets the field back to
   * null.
   */
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver    audioReceiver;
  /**
   * Cancelled with interruption and dropped in onStop, so a sync never outlives the visible
   * screen.
   */
  private CacheSyncTask           cacheSyncTask;

  /**
   * The list on screen. It is replaced by manager results, built directly from resource arrays in
   * onCreate, or swapped for the service's own instance when onServiceConnected finds a matching
   * playlist there.
   */
  private Playlist            playlist;
  private PlayerMode          playerMode = PlayerMode.STREAM;
  /**
   * One reused Toast, so repeated shuffle and repeat toggles replace the shown text instead of
   * queueing more toasts.
   */
  private Toast               toast = null;
  /**
   * applyTheme overwrites both colors. The initial value stands only until the first theme pass in
   * onCreate.
   */
  private int                 textColor = -536870913;
  private int                 resolvedTextColor = -536870913;

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Filled by cacheConnection. isCachedFile, CacheSyncTask and the download and progress menu
   * actions need it non-null, and several fall back to intents to AudioCacheService when it is
   * null.
   */
  private AudioCacheService   cacheService;
  private boolean             cacheBound;
  private CacheListener       cacheListener;
  /**
   * The last text given to setTrackTitle, stored even when the view is missing. It is saved in the
   * instance state so a recreated screen can show the title before the service binds. Comparing it
   * with the no_track string decides whether a stop clears the title.
   */
  private String              statusText;
  private SetRingtoneReceiver     ringtoneReceiver;
  private static boolean initialized = true;

  // Blinking elements
  private boolean             blinkOn = false;
  /**
   * True only between onRetainCustomNonConfigurationInstance and the next onPause, which resets
   * it.
   */
  private boolean             retainingInstance;

  /**
   * The track whose info is being looked up. It is set before
   * showDialog(PROGRESS_GETTING_TRACK_INFO), read in onPrepareDialog, and cleared on result,
   * failure or cancel. It is saved as a parcelable, so a recreated activity knows a lookup was
   * running.
   */
  AudioItem                   pendingTrackItem;
  /**
   * Contents of the track info dialog. showTrackInfo or the metadata listener fills them,
   * onPrepareDialog reads them, and they travel through the instance state so a restored dialog
   * shows the same text.
   */
  String                      trackInfoTitle;
  String                      trackInfoArtist;
  String                      trackInfoAlbum;
  String                      trackInfoYear;
  String                      trackInfoShoutcast;
  String                      trackInfoDescription;
  /**
   * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it through
   * this reference.
   */
  TrackInfoTask               trackInfoTask;
  /**
   * True while the info dialog is meant to be up. onPrepareDialog fills the view only when it is
   * set, and the OK button or a cancel clears it.
   */
  boolean                     showingTrackInfo;
  /**
   * Inflated by onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its scroll
   * view's offset.
   */
  private View                trackInfoView;
  /**
   * Vertical scroll of the info dialog. A fresh result sets it to 0, a restore reads it from the
   * bundle, and onPrepareDialog applies it by posting a scrollTo.
   */
  int trackInfoScrollY;

  /**
   * When set, the next onServiceConnected or updateList starts track 0 and clears the flag, so the
   * request fires once. onCreate resets it.
   */
  private boolean             pendingPlaylistRefresh;
  /**
   * These two remember which sound type and which track a ringtone request is for while the
   * write-settings screen or permission dialog is up. -1 means nothing is pending, and each
   * outcome resets both.
   */
  private int                 pendingRequestCode = -1;
  private int                 pendingPosition = -1;
  /**
   * True when the resource track arrays need expanding by the playlist manager. It decides between
   * loading through the manager and building the list directly, and whether onStop saves and
   * onRestart reloads.
   */
  private boolean             playlistExpandable;

  // Media detail stuff
  protected RecyclerView      recyclerView;
  /**
   * updateList uses it to scroll to the saved index, and savePrefs uses it to find the first fully
   * visible row.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * Created along with the activity, so it posts to the main thread's looper. Track info callbacks
   * go through it to touch dialogs and toasts.
   */
  private final Handler       handler = new Handler();

  private int lastRotation = -1;

  /**
   * Written by StreamInfoTask's error callback and read by isChangedHtml. Declared volatile so a
   * write made on another thread is seen here. It is also kept in the instance state bundle.
   */
  volatile String lastBadHtml;

  /**
   * Builds the share text for one track. A non-empty title gets a parenthesised list of whichever
   * of album, artist and year are non-empty, always in that order and separated by ", ". For
   * example "Song", empty album, artist "Band", year "1999" gives "Song (Band, 1999)". When
   * showsUri is true, a space and the uri follow. With no title the uri is used alone.
   */
  private String buildTitle(AudioItem item)
  {
    String title = "";

    // A null item leaves the title empty, but the result still passes through
    // R.string.listening_to.
    if(item != null)
    {
      // Check for title

      title = item.title;
      if((title != null) && (title.length() > 0))
      {
        // Check for and append album, artist, or year

        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        // Parentheses appear only when at least one of the three parts is present. "Song" with
        // nothing else stays "Song".
        if(hasAlbum || hasArtist || hasYear)
        {
          title = title + " (";

          if(hasAlbum)
          {
            title = title + album;
            if(hasArtist)
              title = title + ", " + artist;
            if(hasYear)
              title = title + ", " + year;
          }
          else if(hasArtist)
          {
            title = title + artist;
            if(hasYear)
              title = title + ", " + year;
          }
          else if(hasYear)
          {
            title = title + year;
          }

          title = title + ")";
        }

        // Append URI for streaming

        if(item.showsUri())
        {
          if(title.length() > 0)
            title = title + " ";

          title = title + item.uri;
        }
      }
      else
      {
        // No title, so use the URI instead

        String uri = item.uri;
        // Fallback when there is no title: a non-empty uri becomes the text, otherwise the text
        // stays empty.
        if((uri != null) && (uri.length() > 0))
          title = item.uri;
        else
          title = "";
      }
    }

    // The listening_to resource format receives the built text as its argument.
    return getString(R.string.listening_to, title);
  }

  /**
   * Handles the binding to AudioService. On connect it stores the service, redraws the controls,
   * restarts blinking if paused, and reconciles this screen's playlist with the one the service
   * holds.
   */
  private final ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder is expected to be a ServiceBinder whose serviceReference holds the AudioService
      // instance.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();

      // Restart blinking elements if necessary

      if((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
      {
        // onStop stops the blink timer, so a return to a paused track of this playlist starts
        // blinking again here.
        if(blinkTimer != null)
          blinkTimer.start();
      }

      // Sync up with a saved playlist

      if((playlist != null) && (audioService != null))
      {
        // If the service holds no playlist or an empty one, this screen's playlist is handed over.
        // If the service holds a matching playlist, this screen adopts the service's instance
        // instead, so both share one current index and state and the adapter shows the service's
        // current track.
        Playlist loadedPlaylist = audioService.getPlaylist();
        if((loadedPlaylist == null) || (loadedPlaylist.size() == 0))
        {
          // Service has no playlist, so set ours

          audioService.setPlaylist(playlist);

          // Make sure saved playlist uses the right MediaPlayer

          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if(playlist.matches(loadedPlaylist))
        {
          // Same playlist, so switch

          playlist = loadedPlaylist;

          // Make sure saved playlist uses the right MediaPlayer

          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          // The adapter is pointed at the adopted instance so its rows read the service's copy.
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if(adapter != null)
            adapter.setPlaylist(loadedPlaylist);
        }

        // Play the first track if a refresh is pending

        if(pendingPlaylistRefresh)
        {
          // Starts the first track once the service is available, then clears the flag so it fires
          // only once.
          playTrack(0);
          pendingPlaylistRefresh = false;
        }
      }
    }

    // Only the bound flag drops here. audioService keeps its reference until onDestroy.
    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
      serviceBound = false;
    }
  };

  /**
   * Receives the audio service's broadcasts and turns them into title, time, seek bar, button and
   * list updates. Every action is ignored unless this screen's playlist is the one in the service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Only handle events if this is the active playlist

      String action = intent.getAction();
      // This check covers all actions, errors included, so events from another playlist never
      // change this screen.
      if(isPlayingPlaylist())
      {
        // Handle actions

        if("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
        {
          // The state extra must be a PlaybackState constant name. Enum.valueOf throws on an
          // unknown name and throws NullPointerException on null.
          String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

          switch(AudioService.PlaybackState.valueOf(stateName))
          {
            // Preparing shows the service's now-playing text and the pause button, stops blinking
            // with the time visible, and resets the seek bar and time to 0:00.
            case Preparing:
              if(audioService != null)
                setTrackTitle(audioService.getNowPlayingText());
              // updateControls applies isPlayingPlaylist again, so this asks for the pause button
              // only for the active playlist.
              updateControls(true);
              if((blinkTimer != null) && (timeCurrentView != null))
              {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }

              // Reset seek bar and time display

              if(seekBar != null)
                seekBar.setProgress(0);
              setTimeText("0:00");
              break;

            case Playing:
              updatePlaybackUi();
              updateControls(true);

              // Indicate play mode

              if((blinkTimer != null) && (timeCurrentView != null))
              {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;

            // Paused shows the play button and starts the time blinking. Playing, Preparing and
            // Stopped stop the blink and set the time back to visible.
            case Paused:
              updateControls(false);

              // Indicate pause mode

              if(blinkTimer != null)
                blinkTimer.start();
              break;

            // onStop sets seekBar to null, so Stopped looks it up again before resetting it.
            case Stopped:
              // Reset seek bar

              if(seekBar == null)
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              if(seekBar != null)
                seekBar.setProgress(0);

              // Reset time display

              setTimeText("0:00");

              // Enable play and disable pause

              updateControls(false);

              // Indicate stop mode

              if((blinkTimer != null) && (timeCurrentView != null))
              {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }

              // Clear title label unless it shows the no track message

              if((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                setTrackTitle("");

              break;

            default:
              break;
          }

          // Update current track in recycler view via adapter

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          // Every state change redraws the whole list so rows reflect the new state.
          if(adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
        {
          // The same position extra drives both the seek bar and the time text. Without a seek bar
          // only the text changes.
          if(seekBar != null)
          {
            int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.format(seekPosition));
          }
          else
          {
            int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(seekPosition));
          }
        }
        else if("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          // An empty or missing text becomes the no_track message. A non-empty text while the
          // service is stopped is replaced by "", unless the current status already shows
          // no_track, which is the same rule the Stopped case uses.
          String newTitle = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          if((newTitle == null) || (newTitle.length() == 0))
            newTitle = getString(R.string.no_track);
          else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
          {
            // If playback has stopped, clear the text unless it shows the no track message

            if((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
              newTitle = "";
          }

          setTrackTitle(newTitle);
        }
        else if("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
        {
          // Nothing to do on track changes
        }
        else if("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
        {
          // Handle error

          String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
          // A null message leaves the current title as it is.
          if(message != null)
            setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        // Nothing to do here
      }
      else if("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
      {
        // Nothing to do here
      }
    }
  }

  /**
   * Receives the playlist manager's results. Loaded and expanded lists replace this screen's
   * playlist, and the refresh indicator is hidden when expansion ends or fails. A missing saved
   * list triggers an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // // Process intent // //

      String action = intent.getAction();
      if("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // // Use playlist only if the service has none or the same one // //

        boolean newPlaylist = true;
        // newPlaylist stays true only when a service exists and either holds no playlist or holds
        // one matching this screen's current playlist. The test runs before the playlist is
        // replaced. With no service it is false, which also keeps the later audioService call from
        // running on null.
        if((audioService == null) ||
          ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
          newPlaylist = false;

        // Shuffle mode comes from getShuffleMode before the replacement, so the previous list's
        // mode carries over. Repeat is forced to OFF.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager leaves its result in this static slot. If the slot is empty, the screen
        // keeps its current playlist and controls.
        Playlist loadedPlaylist = Radio192054_PlaylistManager.getLoadedPlaylist();
        if(loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          // Display list

          updateList();

          // Save merged playlist

          savePlaylist();

          // Set the audio service playlist if necessary

          if(newPlaylist)
          {
            // audioService is non-null here because newPlaylist can only be true when it exists.
            audioService.setPlaylist(playlist);

            // Make sure playlist uses the right MediaPlayer

            audioService.playerType = 3;
          }

          // Update playback controls and restart blinking elements

          updatePlaybackUi();
          if((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if(blinkTimer != null)
              blinkTimer.start();
          }
        }
      }
      else if("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist, so generate one

        expandPlaylist();
      }
      else if("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // // Use playlist only if the service has none or the same one // //

        boolean newPlaylist = true;
        // Same rule as the loaded case. The expanded list is not saved here because expandPlaylist
        // asked the manager to save after expanding.
        if((audioService == null) ||
          ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
          newPlaylist = false;

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Radio192054_PlaylistManager.getLoadedPlaylist();
        if(loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          // Display list

          updateList();

          // Set the audio service playlist if necessary

          if(newPlaylist)
          {
            audioService.setPlaylist(playlist);

            // Make sure playlist uses the right MediaPlayer

            audioService.playerType = 3;
          }
        }

        // Remove expanding indicator

        hideRefresh();
      }
      else if("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // No handling of this action necessary
      }
      else if("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING acts, collapsing
        // the refresh indicator that expandPlaylist started; other errors leave it running.
        String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
        if(statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch(status)
          {
            // Unable to expand the playlist

            case ERROR_EXPANDING:
              hideRefresh();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Connection to the cache service. On connect it stores the service, marks it bound and opens
   * the cache file. On disconnect it drops cacheBound and cacheListener but keeps the cacheService
   * reference.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;

      // Open cache file

      cacheService.openFile("Radio192054_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
      cacheBound = false;
      cacheListener = null;
    }
  };

  // Toggles the time display while paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick flips the time view. With blinkOn false the first tick hides it and the next
      // shows it, and so on. Stopping the timer leaves whatever visibility was last set, which is
      // why the non-paused states set VISIBLE right after stopping it.
      if(timeCurrentView != null)
      {
        if(blinkOn)
          timeCurrentView.setVisibility(View.VISIBLE);
        else
          timeCurrentView.setVisibility(View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service for its position and reposts itself every 1000 ms only while the service
   * reports playing, so the chain ends on its own after a pause or stop. updatePlaybackUi removes
   * any pending copy before posting, keeping at most one chain.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Get the current progress from the service and update the UI

      if(audioService != null)
      {
        if(seekBar != null)
        {
          int currentOffset = audioService.getPosition();
          // -1 means the service has no position. The time then shows 0:00, and the seek bar still
          // receives -1.
          if(currentOffset != -1)
          {
            seekBar.setProgress(currentOffset);
            setTimeText(TimeFormatter.format(currentOffset));
          }
          else
          {
            seekBar.setProgress(currentOffset);
            setTimeText("0:00");
          }

          // Update the UI every second if playing.

          if(audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
        {
          // With no seek bar the repost goes through timeCurrentView instead, so that view must
          // exist while playing.
          int currentOffset = audioService.getPosition();
          if(currentOffset != -1)
            setTimeText(TimeFormatter.format(currentOffset));
          else
            setTimeText("0:00");

          // Update the UI every second if playing.

          if(audioService.isPlaying())
            timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * OK and Cancel share one click listener, which tells them apart by the button id. Back or an
   * outside tap goes to the separate cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Stores the pending type and track, then offers the system write-settings screen for this
   * package. onActivityResult continues the chain when that screen returns. Declining or
   * cancelling clears the pending pair so a later result does nothing.
   */
  private void requestWriteSettings(int requestCode, int position)
  {
    // // Ask to change settings if necessary // //

    // Remember pending code and position

    pendingRequestCode = requestCode;
    pendingPosition = position;

    // Show dialog asking for permission

    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new android.content.DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch(which)
          {
            case DialogInterface.BUTTON_POSITIVE:
              Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI makes the settings screen open on this app's own entry.
              manageIntent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
              startActivityForResult(manageIntent, REQUEST_WRITE_SETTINGS);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              // Reset pending request code.

              pendingRequestCode = -1;
              pendingPosition = -1;
              break;
          }
        }
      },
      new android.content.DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface arg0)
        {
          // Reset pending request code.

          pendingRequestCode = -1;
          pendingPosition = -1;
        }
      });
  }

  /**
   * Second step of setting a sound. If storage permission is already granted, setRingtone runs at
   * once and the pending pair is cleared. Otherwise a rationale dialog or a direct request
   * follows, and onRequestPermissionsResult finishes using pendingPosition.
   */
  private void requestStorageAccess(int requestCode, int position)
  {
    // // Check for storage permission // //

    // Remember pending code and position

    pendingRequestCode = requestCode;
    pendingPosition = position;

    // Check for permission first

    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
      PackageManager.PERMISSION_GRANTED)
    {
      // Check to see if we need to explain the request

      if(ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show explanation.

        showPermissionDialog(getString(R.string.file_save_permission_request),
          new android.content.DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch(which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code passed here is pendingRequestCode, which equals the
                  // requestCode stored above unless the dialog was dismissed in between.
                  ActivityCompat.requestPermissions(Radio192054.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Reset pending request code.

                  pendingRequestCode = -1;
                  pendingPosition = -1;
                  break;
              }
            }
          },
          new android.content.DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface arg0)
            {
              // Reset pending request code.

              pendingRequestCode = -1;
              pendingPosition = -1;
            }
          });
      }
      else
      {
        // First request, so ask for permission directly

        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
    }
    else
    {
      // We have permission, so set ringtone

      switch(requestCode)
      {
        // Each permission code maps to one RingtoneManager type. Any other code sets nothing but
        // still clears the pending pair.
        case REQUEST_RINGTONE_SOURCE_PERMISSION:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_NOTIFICATION_SOURCE_PERMISSION:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_ALARM_SOURCE_PERMISSION:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      // The request finished synchronously, so nothing stays pending.
      pendingRequestCode = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Asks the manager to read the saved playlist file. maxAgeMillis is the age limit the manager
   * applies: onCreate and onRestart pass a day, and onCreate passes 0 when a track info dialog or
   * lookup is being restored. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    // Get the playlist from the manager service

    Intent loadIntent = new Intent(
      "com.ralronex.narodnamuzika.Radio192054.PlaylistManager.action.LOAD",
      null,
      this,
      Radio192054_PlaylistManager.class);
    loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * The playlist travels through the manager's static slot rather than the intent, and is placed
   * there before the service starts.
   */
  private void savePlaylist()
  {
    // Save the playlist through the manager service

    Intent saveIntent = new Intent(
      "com.ralronex.narodnamuzika.Radio192054.PlaylistManager.action.SAVE",
      null,
      this,
      Radio192054_PlaylistManager.class);
    saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio192054_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Builds a playlist template with the path, source, shuffle and repeat modes and this class
   * name, and puts it in the manager's static slot. It then passes the four resource array ids for
   * files, titles, descriptions and types, and asks for a save after expansion. The answer is a
   * PLAYLIST_EXPANDED or ERROR broadcast, and showRefresh starts the indicator that those handlers
   * hide.
   */
  private void expandPlaylist()
  {
    // Expand the playlist through the manager service

    Intent saveIntent = new Intent(
      "com.ralronex.narodnamuzika.Radio192054.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Radio192054_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

    // The same path onCreate gives the resource-built list, so both ways produce comparable
    // playlists.
    playlistExpander.path = "Radio192054/radio_playlist_687175_236164_192054";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    // Repeat OFF matches what PlaylistManagerReceiver forces on loaded and expanded lists.
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.className = getClass().getName();

    Radio192054_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
    saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192054_track_files);
    saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192054_track_titles);
    saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192054_track_descriptions);
    saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192054_track_types);
    saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(saveIntent);

    showRefresh();
  }

  /**
   * Carries the service's current track and state onto a freshly loaded list, then gives the list
   * to the service. A service playlist that does not match the new list ends the method early, so
   * the service keeps its own playlist. With no service playlist, the new list is handed over
   * without any index work.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Carry the service's current track and state over to the new playlist

    if((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if(servicePlaylist != null)
      {
        Playlist.prepare();
        // Callers assign playlist before calling, so this test asks whether the service already
        // holds this very object. In that case only the playback state is copied.
        if(!servicePlaylist.isSameObject(playlist))
        {
          if(!servicePlaylist.matches(newPlaylist))
            return;

          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it still points at the service's current item.
          // For example, if index 3 now holds a different track, the current item is searched in
          // the new list by item and then by uri. A track not found anywhere gives -1, which
          // isValidIndex then skips.
          if((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if(currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if(index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
              index = -1;
          }

          if(newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The state is copied whenever the service has a playlist, including the same-object case.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Creates the adapter on first use and afterwards just swaps its playlist. It scrolls to the
   * saved index, defaulting to 0, and then settles a pending refresh.
   */
  private void updateList()
  {
    if(recyclerView != null)
    {
      // Build adapter for tracks on first use

      if(recyclerView.getAdapter() == null)
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192054));
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
          adapter.setPlaylist(playlist);
      }

      // Scroll to saved position or top of list

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if(prefs != null)
      {
        int listIndex = prefs.getInt(PLAYLIST_INDEX_PREF, 0);
        if(layoutManager != null)
          layoutManager.scrollToPosition(listIndex);
      }

      // Check for pending refresh

      if(pendingPlaylistRefresh && (playlist != null) && (audioService != null))
      {
        // Play the first track if the service has an active track, or is paused on another playlist

        boolean updatePlaylist = false;
        // A pending refresh plays track 0 when the service has a track, or when the service is
        // paused on a different playlist. The flag is cleared either way, so it fires once.
        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
        if(audioService.hasTrack())
          updatePlaylist = true;
        else if(audioService.isPaused() && !isCurrentPlaylist)
          updatePlaylist = true;

        if(updatePlaylist)
          playTrack(0);

        pendingPlaylistRefresh = false;
      }
    }
  }

  /**
   * Sets the playlist's current index first, then takes the item from the adapter. If the item or
   * the service is missing, nothing is sent, but the index has already moved. Nulling
   * trackTitleView makes updatePlaybackUi rewrite the title, because it sets the title only when
   * that view is null.
   */
  private void playTrack(int position)
  {
    // // Request track // //

    // Set current position in playback list

    if(playlist != null)
      playlist.setCurrentIndex(position);

    // Get playable item at position

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
    if((item != null) && (audioService != null))
    {
      // Set the playlist in the service

      audioService.setPlaylist(playlist);

      // Make sure playlist uses the right MediaPlayer

      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      // Send play action

      Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio192054.this,
        audioService.getClass());
      playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
      startService(playIntent);

      // Force update of track title

      trackTitleView = null;

      // Bind to the service if necessary

      if(!serviceBound)
      {
        // Binds with the same play intent when not yet bound. onServiceConnected then redraws the
        // controls.
        bindRequested = true;
        bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
      }
      else
        updatePlaybackUi();
    }
  }

  private boolean isPlayingPlaylist()
  {
    // True only when the service and this screen's playlist both exist and Playlist.matches
    // accepts the service's playlist. This guard decides whether receivers and controls may touch
    // the UI.
    return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;

    if(shuffleMode == null)
    {
      if(playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if(audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  private boolean canWriteSettings()
  {
    // Settings.System.canWrite exists from API 23 (M). Earlier versions are treated as allowed, so
    // the write-settings step is skipped there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    else
      return true;
  }

  private boolean isTelephonyAvailable()
  {
    // Determine if telephony services are available
    TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE reports no telephony,
    // which blocks the ringtone item and the ringtone type.
    return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private boolean isCachedFile(String uri)
  {
    // Needs a bound cache service and a non-empty uri, then checks whether a file exists at the
    // path the cache service gives for that uri.
    return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getPath(uri)).exists();
  }

  /**
   * Returns the user-facing name used in the failure toasts. Any type other than the three
   * RingtoneManager constants throws IllegalArgumentException, so callers pass only those.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String typeName;
    switch(ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the position
   * is valid, that the item is not a stream, and that a ringtone target has telephony. Each
   * failure shows a long toast. Success starts SetRingtoneService with the item, the playlist
   * folder and the type.
   */
  private void setRingtone(int position, int ringtoneType)
  {
    // // Start service to set ringtone // //

    // Make sure external storage is available

    if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      Toast.makeText(Radio192054.this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
      return;
    }

    // Set the ringtone

    if(playlist != null)
    {
      // A position that isValidIndex rejects yields null and the could-not-get-item toast.
      AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
      if(item != null)
      {
        // Show toast if we are trying to set stream as a ringtone

        if(item.kind.isStream())
        {
          Toast.makeText(
            Radio192054.this,
            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
        }
        else
        {
          // Show toast if we're trying to set a ringtone and telephony is not available

          if(!isTelephonyAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(
              Radio192054.this,
              getString(R.string.unable_to_set_ringtone_on_wifi),
              Toast.LENGTH_LONG).show();
          }
          else
          {
            // Start service

            Intent setRingtoneIntent = new Intent(Radio192054.this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneIntent);
          }
        }
      }
      else
      {
        Toast.makeText(
          Radio192054.this,
          R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(
        Radio192054.this,
        R.string.error_no_playlist,
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Hands the playlist to the service and asks it to play the playlist's current index, or 0
   * without a playlist. Player type 3 goes into both the service field and the intent extra.
   * Nothing happens while unbound.
   */
  private void play()
  {
    if(audioService != null)
    {
      // Set the playlist in the service

      audioService.setPlaylist(playlist);

      // Make sure playlist uses the right MediaPlayer

      audioService.playerType = 3;

      // Send play action

      Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio192054.this,
        audioService.getClass());
      playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
        playlist != null ? playlist.getCurrentIndex() : 0);
      playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      startService(playIntent);

      String eventName = getEventName();
      String title = getActivityTitleForAnalytics();
    }
  }

  private static String getEventName()
  {
    // Lower-cases "Radio" and appends "_event", giving "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private void pause()
  {
    // // Pause playback // //

    if(audioService != null)
    {
      // The action string comes from the service itself. Nothing is sent while unbound, and stop
      // below works the same way.
      Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio192054.this,
        audioService.getClass());
      startService(pauseIntent);
    }
  }

  private void stop()
  {
    // // Stop playback // //

    if(audioService != null)
    {
      Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio192054.this,
        audioService.getClass());
      startService(stopIntent);
    }
  }

  private void previous()
  {
    // // Advance to previous track // //

    if(isPlayingPlaylist())
    {
      Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio192054.this,
        audioService.getClass());
      startService(prevIntent);
    }
    else if(playlist != null)
    {
      // Not the active playlist, so just move the selection

      playlist.previous();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if(adapter != null)
        adapter.notifyDataSetChanged();
    }
    else
    {
      Toast.makeText(Radio192054.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private void next()
  {
    // // Advance to next track // //

    if(isPlayingPlaylist())
    {
      Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio192054.this,
        audioService.getClass());
      startService(nextIntent);
    }
    else if(playlist != null)
    {
      // Not the active playlist, so just move the selection

      playlist.advance(Playlist.AdvanceReason.MANUAL);
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if(adapter != null)
        adapter.notifyDataSetChanged();
    }
    else
    {
      Toast.makeText(Radio192054.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private boolean isChangedHtml(final String uri)
  {
    // False for a null uri or when the uri equals lastBadHtml. onPrepareDialog uses it to decide
    // whether a stream lookup runs at all.
    return (uri != null) && !uri.equals(lastBadHtml);
  }

  /**
   * Clears the task fields at once, then posts the dialog work to the handler. For a non-empty
   * result, the title gains the song title after two line separators, so "Radio X" with song "A -
   * B" reads "Radio X", a blank line, then "A - B". A non-zero status shows as online.
   */
  private void showTrackInfo(final AudioItem item, final TrackResult trackResult)
  {
    // Close progress dialog and post result

    trackInfoTask = null;
    pendingTrackItem = null;

    if(handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Dismiss the progress dialog

          removeDialog(PROGRESS_GETTING_TRACK_INFO);

          // Build track info text

          if((trackResult != null) && (trackResult != TrackResult.empty()))
          {
            String newline = System.getProperty("line.separator");

            // An empty song title leaves just the item title.
            if(trackResult.getSongTitle().length() > 0)
              trackInfoTitle = item.title + newline + newline + trackResult.getSongTitle();
            else
              trackInfoTitle = item.title;

            // Build Shoutcast info

            trackInfoShoutcast =
              (trackResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, trackResult.maxListeners) + newline +
                getString(R.string.metadata_bitrate, trackResult.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Stream results carry no artist, album or year, so those dialog sections are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // Reset view to default scroll position

          trackInfoScrollY = 0;

          // Display the dialog

          showingTrackInfo = true;
          // showDialog calls onPrepareDialog, which reads these fields, so they are all set before
          // this call.
          showDialog(DIALOG_TRACK_INFO);

          isChangedHtml(item.uri);
        }
      });
    }
  }

  /**
   * Reconciles cache entries with the playlist on a background thread and reports whether anything
   * changed. It reads the activity through its activity field, which must be set before execute.
   * Cancellation is checked before each track.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Radio192054 activity;

    @Override
    protected final Boolean doInBackground(Void...params)
    {
      // // Sync cache with playlist if necessary // //

      boolean changed = false;
      if((activity.playlist != null) && (activity.cacheService != null))
      {
        // Get preferences

        boolean initFromAsset = CacheSettings.isCacheEnabled();
        boolean initFromErrors = CacheSettings.isAutoDownloadEnabled();

        if(activity.audioService != null)
        {
          // Get current audio item if necessary

          boolean usePlaylistState = activity.playlist.matches(activity.audioService.getPlaylist());
          // AudioItem.empty() stands in when this playlist is not the one playing, so no item
          // matches as the current one.
          AudioItem currentItem = usePlaylistState ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          for(int position = 0; position < count; position++)
          {
            // Cancel task on request

            if(isCancelled())
              break;

            // Get playlist uri and set status based on playback state

            AudioItem item = activity.playlist.getItem(position);
            if(item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);

              if(activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);

                // A downloaded entry stays downloaded only if caching is on and its file exists.
                // Otherwise it is flipped and counted as a change.
                if(cacheItem.downloaded)
                {
                  // Exists as downloaded item, so ensure that file exists

                  boolean downloadConfirmed = initFromAsset && activity.isCachedFile(uri);
                  if(!downloadConfirmed)
                  {
                    activity.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }

                // Resume queued downloads if necessary

                CacheItem.CacheState status = cacheItem.state;
                // Queued entries resume only for downloadable, non-stream items, using the same
                // arguments as the download-only menu action.
                if(initFromErrors && (status == CacheItem.CacheState.QUEUED))
                {
                  if(item.isDownloadable() && !item.kind.isStream())
                    activity.cacheService.requestDownload(item.uri, false, false);
                }
                else if((status == CacheItem.CacheState.PLAYING) ||
                  (status == CacheItem.CacheState.STREAMING))
                {
                  // A PLAYING or STREAMING entry that is not the service's current item of this
                  // playlist is reset to STOPPED.
                  if(!usePlaylistState || !isCurrentItem)
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // If audioService is working with this playlist, then set current item
              // to playing or paused state.

              if(usePlaylistState && isCurrentItem)
              {
                // The service's current item gets STREAMING, PLAYING or PAUSED from the live
                // service state. Any other state leaves the entry unchanged. Each write counts as
                // a change even if the value was already set.
                if(activity.audioService.isPlaying())
                {
                  if(activity.audioService.isStreaming())
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if(activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }

        else
        {
          // No audio service, so just check for downloads

          int count = activity.playlist.size();
          // With no service bound, only the downloaded-file check runs.
          for(int position = 0; position < count; position++)
          {
            // Cancel task on request

            if(isCancelled())
              break;

            AudioItem item = activity.playlist.getItem(position);
            if(item != null)
            {
              String uri = item.uri;

              if(activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if(cacheItem.downloaded)
                {
                  // Exists as downloaded item, so ensure that file exists

                  boolean downloadConfirmed = initFromAsset && activity.isCachedFile(uri);
                  if(!downloadConfirmed)
                  {
                    activity.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }

      // Tells onPostExecute whether the list needs a redraw.
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean changed)
    {
      // // Update the UI if necessary // //

      if(!isCancelled() && changed)
      {
        // Redraws only when the task was not cancelled and at least one entry changed.
        if(activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if(adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
     Creates the main player activity.

     @param savedInstanceState The state of the activity.
  */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Set up the window layout

    super.onCreate(savedInstanceState);

    // Set title if in toolbar

    setToolbarTitle(R.string.Radio192054_activity_title);

    // Initialize player UI and setup handlers

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // The control area is inflated into the stub once. With NO_ID the inflated root keeps whatever
    // id its own layout gives it. If nothing inflates, the stub is hidden.
    if(stub != null)
    {
      // Set widget layout and create inflated view, or hide
      // the widget if unable to inflate.

      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if(inflatedView == null)
        stub.setVisibility(View.GONE);
    }
    // The buttons are looked up only when not already held, and each is null-guarded, so a layout
    // without one of them still works.
    if(playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if(playButton != null)
      playButton.setOnClickListener(this);
    if(pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if(pauseButton != null)
      pauseButton.setOnClickListener(this);
    if(stopButton == null)
      stopButton = (ImageButton)findViewById(R.id.stop);
    if(stopButton != null)
      stopButton.setOnClickListener(this);

    // Set up recycler view

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Tells the RecyclerView that its own size does not depend on the adapter's contents.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Get the default theme color

    if(themeColor == -1)
      themeColor = StationInfo.getIndex(this);

    // Becomes true when a track lookup was in flight at save time. It makes the playlist load
    // below use a 0 age limit.
    boolean restoreRefresh = false;
    if(savedInstanceState != null)
    {
      // Restore media details

      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Each key here must match the one written in onSaveInstanceState, including the spelling of
      // "LastBad7Html".
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if(pendingTrackItem != null)
        restoreRefresh = true;

      // Restore details so the dialog contents are available

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restore title in case we're not bound...

      statusText = savedInstanceState.getString("StatusText");
      if(statusText != null)
        setTrackTitle(statusText);

      // These refresh flags let onCreateOptionsMenu restore the refresh action and its running
      // indicator after recreation.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingPlaylistRefresh = false;
    // If the manager is idle, an expandable list is loaded from the saved file, falling back to
    // expansion through PLAYLIST_NOT_LOADED, while a fixed list is built here from the resource
    // arrays. If the manager is busy, its pending broadcast delivers the list, and only the
    // refresh state is set up.
    if(!Radio192054_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio192054_track_types, R.array.Radio192054_track_files);
      if(playlistExpandable)
      {
        needRefreshAction = true;

        // Load the saved playlist if it is not too old

        loadPlaylist(showingTrackInfo || restoreRefresh ? 0L : DateUtils.DAY_IN_MILLIS); // 24 hours
      }
      else
      {
        // A fixed list needs no manager, so it is built synchronously from the four resource
        // arrays and shown at once.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio192054/radio_playlist_687175_236164_192054";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Radio192054_track_files,
          R.array.Radio192054_track_titles,
          R.array.Radio192054_track_descriptions,
          R.array.Radio192054_track_types);

        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.className = getClass().getName();
        playlist = resourceExpander.build();

        // List is valid already, so populate it
        updateList();
      }
    }
    else
    {
      // Set playlist expandable state if necessary

      if(savedInstanceState == null)
      {
        // On a fresh start there is no bundle to supply the expandable flag, so it is computed
        // from the resource arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio192054_track_types, R.array.Radio192054_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Show that the list is expanding if necessary

      if(Radio192054_PlaylistManager.isExpanding(this))
        showRefresh();
    }

    // Route volume keys to media volume

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up ad manager

    AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Get rotation for recognition of configuration changes

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // The rotation is stored in lastRotation so later configuration changes can be recognised.
    if(display != null)
      lastRotation = display.getRotation();

    // Apply theme settings

    applyTheme(-1);
  }

  /**
   * Performs any necessary actions at the start of the lifecycle.
   */
  @Override
  protected void onStart()
  {
    // Pairs with onStop: the service binding and all three receivers are set up here and torn down
    // there. The default play mode is re-read on each start.
    super.onStart();

    // Get the default play mode

    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to the audio service if necessary

    if(!serviceBound && !bindRequested)
    {
      // bindRequested is set before binding, so a second onStart or a playTrack before the
      // connection arrives does not bind again.
      bindRequested = true;
      Intent startIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Register audio service receiver if necessary

    if(audioReceiver == null)
    {
      // These actions are exactly those AudioServiceReceiver tests for.
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if(audioReceiver != null)
        registerReceiver(audioReceiver, filter);
    }

    // Register ringtone receiver if necessary

    if(ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if(ringtoneReceiver != null)
        registerReceiver(ringtoneReceiver, filter);
    }

    // Register playlist manager receiver if necessary

    if(playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if(playlistReceiver != null)
        registerReceiver(playlistReceiver, filter);
    }

    // Get current seek position and set the time and indicators

    updatePlaybackUi();
  }

  /*
     Updates the player UI to the current playback settings.
  */
  private void updatePlaybackUi()
  {
    // Works only for the active playlist. With a track, it sets the title when trackTitleView is
    // null, shows the current position, and starts one progress chain while playing. Without a
    // track it shows 0:00. The buttons always follow isPlaying.
    if(audioService != null)
    {
      // Update indicators if this is the active playlist

      if(isPlayingPlaylist())
      {
        if(audioService.hasTrack())
        {
          if(trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());

          // Set current position

          int currentOffset = audioService.getPosition();
          if(currentOffset != -1)
            setTimeText(TimeFormatter.format(currentOffset));
          else
            setTimeText("0:00");

          // If playing, then start the progress updater

          if(audioService.isPlaying() && (timeCurrentView != null))
          {
            // Removing first keeps repeated calls from stacking several one-second update chains.
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
        else
          setTimeText("0:00");

        updateControls(audioService.isPlaying());
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The scroll offset is saved only while the info dialog is showing, and onCreate otherwise
    // defaults it to 0. A missing pending item is simply not written, so it restores as null.
    super.onSaveInstanceState(outState);

    // Save pending items

    if(pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);

    outState.putString("LastBad7Html", lastBadHtml);

    // Save state of track info dialog and fields

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if(showingTrackInfo && (trackInfoView != null))
    {
      View container = trackInfoView.findViewById(R.id.scrollview);
      if(container != null)
      {
        trackInfoScrollY = container.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle outState)
  {
    super.onRestoreInstanceState(outState);
  }

  /**
   * Performs any necessary actions when the activity is hidden.
   */
  @Override
  protected void onStop()
  {
    // Saves an expandable list unless the manager is already saving or expanding. Then it cancels
    // the cache sync, unbinds, unregisters the receivers and stops the timers. The flags are reset
    // by hand because unbindService does not trigger onServiceDisconnected.
    super.onStop();

    // Save the playlist if it is expandable

    if(playlistExpandable && !Radio192054_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    // Cancel the cache sync task if still running

    if(cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind from the player if we are bound

    if(serviceBound)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    // Unregister audio, ringtone, and playlist receivers if necessary

    if(audioReceiver != null)
    {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if(ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if(playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.

    if(blinkTimer != null)
      blinkTimer.stop();
    // Both views may carry a pending progress runnable, so both are cleared.
    if(seekBar != null)
      seekBar.removeCallbacks(progressUpdater);
    if(timeCurrentView != null)
      timeCurrentView.removeCallbacks(progressUpdater);

    // Clear UI elements

    trackTitleView = null;
    // Nulling these makes the next updatePlaybackUi rewrite the title and the Stopped handler find
    // the seek bar again.
    seekBar = null;

    // Hide refresh if necessary

    hideRefresh();
  }

  /**
   * Performs any necessary actions when the activity is finished.
   */
  @Override
  protected void onDestroy()
  {
    // Cancels any lookup still running. Nulling audioService makes later callbacks skip their
    // service work.
    super.onDestroy();

    // Stop any running tasks

    if(trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    // Clear references

    pendingTrackItem = null;
    audioService = null;
  }

  /**
     Performs any necessary actions when the activity is restarted.
  */
  @Override
  protected void onRestart()
  {
    // Only an expandable list is refreshed. A manager status of EXPANDED triggers a fresh
    // expansion, SAVED reloads the file with a one-day limit, and any other status does nothing.
    super.onRestart();

    // Only worry about restoring playlist if it is expandable

    if(playlistExpandable)
    {
      AdManager.resume();

      PlaylistStatus status = Radio192054_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if(status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS); // Load saved playlist if it's < 24 hours old
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being retained for a configuration change. onPause clears the
    // mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Performs any necessary actions when the activity is interrupted.
   */
  @Override
  protected void onPause()
  {
    // Saves the list position, player state and current index each time the screen is interrupted.
    super.onPause();

    // Save list position and player state

    savePrefs();

    // Reset the non-configuration instance flag

    retainingInstance = false;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio192054_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Sets up the options menu.
   *
   * @param menu The options menu.
   *
   * @return True if the menu was created.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The share item is either pinned with an icon or removed. The refresh item is kept in
    // refreshItem only when needed, so showRefresh and hideRefresh can expand and collapse it. A
    // refresh requested before the menu existed starts here.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Initialize share action if enabled

    if(showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    // Initialize refresh if enabled

    if(needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if(startProgressWhenReady)
        showRefresh();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // // Give menu items a chance to process the request // //

    boolean handled = false;
    // Share text priority: the service's now-playing text, unless empty or the no_track message,
    // wrapped in listening_to plus the uri when showsUri is true. Next comes buildTitle of the
    // playlist's current item. Last comes the station name.
    switch(item.getItemId())
    {
      case R.id.share:
      {
        // Build message for current track

        String msg = "";

        // Use now playing title if we have it

        if(audioService != null && audioService.hasTrack())
        {
          String nowPlayingTitle = audioService.getNowPlayingText();
          if((nowPlayingTitle != null) && (nowPlayingTitle.length() > 0) && !nowPlayingTitle.equals(getString(R.string.no_track)))
            msg = getString(R.string.listening_to, nowPlayingTitle);

          // Append URI for streaming

          AudioItem currentItem = audioService.getCurrentItem();
          if(currentItem != null && currentItem.showsUri())
          {
            if(msg.length() > 0)
              msg = msg + " ";

            msg = msg + currentItem.uri;
          }
        }

        // Otherwise use track at current position

        else if((playlist != null) && (playlist.getCurrentIndex() != -1))
          msg = buildTitle(playlist.getCurrentItem());

        // Check for default message

        if(msg.length() == 0)
          msg = getString(R.string.listening_to, StationInfo.getName(this, themeColor));

        // Build send message intent

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(sendIntent);

        handled = true;
        break;
      }

      case R.id.stop:
        stop();
        handled = true;
        break;

      // The shuffle items leave handled false, so super.onOptionsItemSelected also sees them.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      // The repeat items count as handled only when a playlist exists.
      case R.id.repeat_mode_off:
        // Turn repeat off

        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        // Set repeat for a single track

        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        // Set repeat for all tracks

        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      // Saves the list position before starting a fresh expansion, so the list can scroll back
      // after the new list arrives.
      case R.id.refresh:
      {
        // Restart refresh process

        savePrefs();
        expandPlaylist();

        String eventName = getEventName();
        String title = getActivityTitleForAnalytics();

        handled = true;
        break;
      }

      // Always answers with the no-current-track toast.
      case R.id.goto_current_track:
        // Notify user that we have no current track

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      default:
        break;
    }

    // Return handled flag if event was consumed otherwise continue with super call

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // The info dialog's inflated view is kept in trackInfoView for onPrepareDialog and scroll
    // saving. OK and cancel both clear showingTrackInfo.
    Dialog dlg = null;
    switch(id)
    {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        dlg = new AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;

      case PROGRESS_GETTING_TRACK_INFO:
        // Cancelling the progress dialog cancels the task, clears the pending item and removes the
        // dialog, so the next showDialog builds and prepares a fresh one.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            if(trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;

              removeDialog(PROGRESS_GETTING_TRACK_INFO);
            }
          }
        });

        dlg = progressDialog;
        break;

      default:
        dlg = super.onCreateDialog(id);
        break;
    }

    return dlg;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // For the info dialog, each section's heading, line and text show only when the matching field
    // is non-empty, and an empty title falls back to track_has_no_title. For the progress dialog,
    // it starts the lookup for pendingTrackItem.
    super.onPrepareDialog(id, dialog);

    if(id == DIALOG_TRACK_INFO)
    {
      // Set info text if shown

      if(showingTrackInfo && (trackInfoView != null))
      {
        // Set title

        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if(titleView != null)
        {
          if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
            titleView.setText(trackInfoTitle);
          else
            titleView.setText(getString(R.string.track_has_no_title));
        }

        // Set artist

        View header = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if(header != null)
            header.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE);
          if(textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(header != null)
            header.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(textView != null)
            textView.setVisibility(View.GONE);
        }

        // Set album

        header = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if(header != null)
            header.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE);
          if(textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(header != null)
            header.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(textView != null)
            textView.setVisibility(View.GONE);
        }

        // Set year

        header = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if(header != null)
            header.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE);
          if(textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(header != null)
            header.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(textView != null)
            textView.setVisibility(View.GONE);
        }

        // Set Shoutcast info

        header = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if(header != null)
            header.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE);
          if(textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(header != null)
            header.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(textView != null)
            textView.setVisibility(View.GONE);
        }

        // Set description

        header = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if(header != null)
            header.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE);
          if(textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // Scroll after text is set

            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
              // Posting lets the scroll run after the new text is laid out. The offset is restored
              // only when a description exists.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if(header != null)
            header.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(textView != null)
            textView.setVisibility(View.GONE);
        }
      }
    }
    else if(id == PROGRESS_GETTING_TRACK_INFO)
    {
      // Launch task if request is pending

      final AudioItem item = pendingTrackItem;
      // With no pending item, a toast is shown and the progress dialog removed.
      if(item != null)
      {
        if(item.kind.isStream())
        {
          // Get stream info only if the uri has changed

          if(isChangedHtml(item.uri))
          {
            pendingTrackItem = item;
            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener()
            {
              @Override
              public void onResult(TrackResult trackResult)
              {
                // showTrackInfo clears the task fields and posts its UI work to the handler.
                showTrackInfo(item, trackResult);
              }

              // Only codes -3 and -1 keep the failing HTML, in lastBadHtml; every failure closes
              // the progress dialog with a toast before the (empty) result comes.
              @Override
              public void onError(String html, int errorCode)
              {
                // The switch has no break, which is harmless because nothing follows the last
                // case.
                switch(errorCode)
                {
                  case StreamInfoTask.ERROR_HTTP:
                  case StreamInfoTask.ERROR_NO_STATUS:
                    lastBadHtml = html;
                }
                if(handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public final void run()
                    {
                      removeDialog(PROGRESS_GETTING_TRACK_INFO);
                      Toast.makeText(Radio192054.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            });
            // Kept so the progress dialog's cancel and onDestroy can cancel it.
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
          }
          else
            showTrackInfo(item, TrackResult.empty());
        }
        else
        {
          pendingTrackItem = item;
          // Unlike the stream path, this listener sets the fields and shows the dialogs directly,
          // without posting to the handler.
          TrackInfoListener metadataListener = new TrackInfoListener()
          {
            @Override
            public void onTrackInfo(TrackInfo trackInfo)
            {
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(PROGRESS_GETTING_TRACK_INFO);
              trackInfoTitle = item.title;
              // With no tags the fields are cleared, so values of an earlier track never show.
              if(trackInfo != null)
              {
                trackInfoArtist = trackInfo.artist;
                trackInfoAlbum = trackInfo.album;
                trackInfoYear = trackInfo.year;
              }
              else
              {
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

          // Local assets are read through an AssetFileDescriptor, and anything else is fetched by
          // uri.
          if(item.isLocalAsset())
          {
            AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
            trackInfoTask = assetInfoTask;
            try
            {
              // Prefix the asset path with the playlist folder if there is one

              String path = item.uri;
              // A non-empty folder prefixes the path: folder "music" and uri "a.mp3" give
              // "music/a.mp3". A null or empty folder uses the uri alone.
              String folder = playlist != null ? playlist.folder : null;
              if((folder != null) && !"".equals(folder))
                path = folder + "/" + path;
              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            }
            catch(IOException ex)
            {
              // On a failed open the lookup is dropped and the progress dialog removed, with no
              // toast.
              ex.printStackTrace();

              // Unable to fetch due to error

              trackInfoTask = null;
              pendingTrackItem = null;

              if(handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    // Cancel the progress dialog

                    removeDialog(PROGRESS_GETTING_TRACK_INFO);
                  }
                });
              }
            }
          }
          else
          {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataListener);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{item.uri});
          }
        }
      }
      else
      {
        if(handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public final void run()
            {
              Toast.makeText(Radio192054.this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();

              // Cancel the progress dialog

              removeDialog(PROGRESS_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  /**
   * Updates icons to show the current play state
   *
   * @param playing True if playing, otherwise false.
   */
  private void updateControls(boolean playing)
  {
    // Toggle play and pause controls

    playing = playing && isPlayingPlaylist();

    // Swap pause and play buttons

    if(playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    // After the isPlayingPlaylist gate, at most one button shows: pause while this playlist plays,
    // play otherwise. A service busy with another playlist therefore shows play here.
    if(playButton != null)
    {
      if(playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if(pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if(pauseButton != null)
    {
      if(playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Sets the current time text.
   */
  private void setTimeText(String time)
  {
    // The view is looked up lazily and kept, and a missing view is skipped.
    if(timeCurrentView == null)
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    if(timeCurrentView != null)
      timeCurrentView.setText(time);
  }

  /**
   * Sets the current track title.
   *
   * @param trackTitle The active track title.
   */
  private void setTrackTitle(String trackTitle)
  {
    // // Set the track title // //

    statusText = trackTitle;
    // statusText is recorded before the view check, so saving and the stop rule see the text even
    // when no view exists.
    if(trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if(trackTitleView != null)
      trackTitleView.setText(trackTitle);
  }

  /**
   * Applies the mode to the service and this screen's playlist, then stores the enum name under
   * REPEAT_MODE in the shared preferences file named after the audio activity. commit writes
   * synchronously. The menu passes a null message, so only the button toggles show a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // Set the repeat mode

    if(audioService != null)
      audioService.setRepeatMode(repeatMode);
    if(playlist != null)
      playlist.repeatMode = repeatMode;

    // Save the mode

    SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // Show a message if necessary

    if((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Sets the mode on this screen's playlist and on the service's playlist, which may be the same
   * object. The name is stored under PLAYLIST_MODE in the same preferences file as the repeat
   * mode.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // Set the shuffle mode

    if(playlist != null)
      playlist.shuffleMode = shuffleMode;

    Playlist servicePlaylist;
    if(audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if(servicePlaylist != null)
      servicePlaylist.shuffleMode = shuffleMode;

    // Save the mode

    SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    // Show a message if necessary

    if((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Saves the first fully visible row, with -1 for none stored as 0. With a playlist it also saves
   * the playback state name and current index. Without a layoutManager nothing is saved.
   */
  private void savePrefs()
  {
    if(layoutManager != null)
    {
      // // Save preferences // //

      // Save the list index of the first fully visible item, which will
      // be used to restore the list later.

      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(listIndex == -1)
        listIndex = 0;

      SharedPreferences prefs;
      if((prefs = getPreferences(MODE_PRIVATE)) != null)
      {
        SharedPreferences.Editor editor;
        if((editor = prefs.edit()) != null)
        {
          // Save the list index so we can restore later

          editor.putInt(PLAYLIST_INDEX_PREF, listIndex);

          // Save the player state and current track

          if(playlist != null)
          {
            editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // View callbacks

  /**
   * Handles clicks on the player controls.
   *
   * @param view The view that was clicked.
   */
  @Override
  public void onClick(View view)
  {
    // Buttons dispatch by view id. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles
    // OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
    if(view != null)
    {
      int viewId = view.getId();
      if(viewId == R.id.play)
        play();
      else if(viewId == R.id.pause)
        pause();
      else if(viewId == R.id.stop)
        stop();

      // Prev/next options

      else if(viewId == R.id.prev)
        previous();
      else if(viewId == R.id.next)
        next();

      // Shuffle/repeat options

      else if(viewId == R.id.indicator_shuffle)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if(viewId == R.id.indicator_repeat)
      {
        // A missing playlist or mode counts as OFF, so the first press sets ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch(repeatMode)
        {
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
   * Creates the context menu for the selected item.
   *
   * @param menu The context menu.
   * @param viewPosition The media item position.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int viewPosition)
  {
    // The group id picks the action and the item id carries the track position, which
    // onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info.
    // Invalid positions get no menu items.
    if((playlist != null) && playlist.isValidIndex(viewPosition))
    {
      // Get selected item along with title if present, otherwise use default

      AudioItem item = playlist.getItem(viewPosition);
      if(item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, viewPosition, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      // The ringtone item also needs telephony, matching the check setRingtone makes.
      if(allowRingtone && isTelephonyAvailable())
        menu.add(1, viewPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
      if(allowNotification)
        menu.add(2, viewPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
      if(allowAlarm)
        menu.add(3, viewPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      if(allowShare)
        menu.add(4, viewPosition, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  /**
   * Reads the track position from the item id, and -1 goes straight to super. Groups 1 to 3 need
   * write-settings permission first and storage permission second. Groups 11 to 19 use the same
   * position convention. Unknown groups return super's result directly.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // // Handle item selection // //

    boolean handled = false;
    int position = item.getItemId();
    if(position != -1)
    {
      switch(item.getGroupId())
      {
        // Set ringtone

        case 1:
          if(allowRingtone)
          {
            // Request permission first, otherwise scan file and set ringtone

            if(canWriteSettings())
              requestStorageAccess(REQUEST_RINGTONE_SOURCE_PERMISSION, position);
            else
              requestWriteSettings(REQUEST_RINGTONE_SOURCE_PERMISSION, position);
          }
          break;

        // Set notification

        case 2:
          if(allowNotification)
          {
            if(canWriteSettings())
              requestStorageAccess(REQUEST_NOTIFICATION_SOURCE_PERMISSION, position);
            else
              requestWriteSettings(REQUEST_NOTIFICATION_SOURCE_PERMISSION, position);
          }
          break;

        // Set alarm

        case 3:
          if(allowAlarm)
          {
            if(canWriteSettings())
              requestStorageAccess(REQUEST_ALARM_SOURCE_PERMISSION, position);
            else
              requestWriteSettings(REQUEST_ALARM_SOURCE_PERMISSION, position);
          }
          break;

        // Share track

        case 4:
          if(allowShare)
          {
            Intent sendIntent = null;
            if(playlist != null)
            {
              AudioItem messageItem = playlist.getItem(position);
              if(messageItem != null)
              {
                String title = buildTitle(messageItem);
                // An empty built title falls back to listening to the station name.
                if(title.length() == 0)
                    title = getString(R.string.listening_to, StationInfo.getName(this, themeColor));
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
              }
              else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            if(sendIntent != null)
              startActivity(sendIntent);
          }
          break;

        // Get track info

        case 6:
          if(playlist != null)
          {
            AudioItem infoItem = playlist.getItem(position);
            if(infoItem != null)
            {
              infoItem.kind.isStream();

              // Stashing the item before showDialog is what lets onPrepareDialog start the lookup.
              pendingTrackItem = infoItem;
              showDialog(PROGRESS_GETTING_TRACK_INFO);
            }
          }
          break;

        // Start playback
        case 14:
        {
          // Groups 14 and 15 both start playback at the position, the same as a row tap.
          playTrack(position);

          String eventName = getEventName();
          String title = getActivityTitleForAnalytics();
          break;
        }

        case 15:
        {
          playTrack(position);

          String eventName = getEventName();
          String title = getActivityTitleForAnalytics();
          break;
        }

        // Pause
        case 16:
          // Pause and stop are sent only when the service holds this playlist and the position is
          // playable.
          if((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) &&
            playlist.isPlayable(position))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;

        // Stop
        case 17:
          if((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) &&
            playlist.isPlayable(position))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;

        // Release and clear progress
        case 18:
          // If this playlist is active and the position playable, playback is reset and the cached
          // progress zeroed. Otherwise only the progress is zeroed, and only with a bound cache
          // service. The list redraws after either.
          if((audioService != null) && (playlist != null))
          {
            boolean changed = false;

            // Release the audio player if it is playing this item

            if(playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPlayback();

              if(cacheService != null)
                cacheService.setProgress(playlist.getUri(position), 0);
              changed = true;
            }

            // Clear progress for track

            else if(cacheService != null)
            {
              cacheService.setProgress(playlist.getUri(position), 0);
              changed = true;
            }

            if(changed)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if(adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;

        // Remove download
        case 19:
          if(playlist != null)
          {
            AudioItem removeItem = playlist.getItem(position);
            if(removeItem != null)
            {
              // The bound cache service deletes directly. Otherwise a DELETE intent starts
              // AudioCacheService with the uri.
              if(cacheService != null)
                cacheService.deleteCachedFile(removeItem.uri);
              else
              {
                Intent deleteCacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                deleteCacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", removeItem.uri);
                startService(deleteCacheIntent);
              }
            }
          }
          break;

        // Download only
        case 12:
          if(playlist != null)
          {
            AudioItem queueItem = playlist.getItem(position);
            // Only downloadable, non-stream items are queued. The last requestDownload argument
            // and the AUTOPLAY extra are false here and true in the download-and-play case.
            if((queueItem != null) && queueItem.isDownloadable() && !queueItem.kind.isStream())
            {
              if(cacheService != null)
                cacheService.requestDownload(queueItem.uri, false, false);
              else
              {
                Intent queueIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                queueIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", queueItem.uri);
                queueIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);

                startService(queueIntent);
              }
            }
          }
          break;

        // Download and play
        case 11:
          if(playlist != null)
          {
            AudioItem downloadItem = playlist.getItem(position);
            if((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.kind.isStream())
            {
              if(cacheService != null)
                cacheService.requestDownload(downloadItem.uri, false, true);
              else
              {
                Intent queueIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                queueIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", downloadItem.uri);
                queueIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);

                startService(queueIntent);
              }

              String eventName = getEventName();
              String title = getActivityTitleForAnalytics();
            }
          }
          break;

        // Cancel download
        case 13:
          // Cancelling needs a bound cache service. Without one this does nothing.
          if((playlist != null) && (cacheService != null))
          {
            AudioItem cancelItem = playlist.getItem(position);
            if(cancelItem != null)
              cacheService.cancelDownload(cancelItem.uri);
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    }
    else
      handled = super.onContextItemSelected(item);

    return handled;
  }

  /**
   * A color of -1 means derive the text color from the toolbar theme. A theme attribute that
   * resolves to 0 keeps the previous textColor. The icons are tinted with SRC_IN and the title and
   * time take the same color.
   */
  private void applyTheme(int color)
  {
    // Get title foreground color

    if(color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0)
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    }
    else
      textColor = color;

    // Resolve light/dark theme

    resolvedTextColor = textColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if(toolbarTheme != 0)
      resolvedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);

    // Set icon and text colors

    ImageView playImage = (ImageView)findViewById(R.id.play);
    if(playImage != null)
      playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if(pauseImage != null)
      pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if(trackTitle != null)
      trackTitle.setTextColor(textColor);
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if(timeCurrent != null)
      timeCurrent.setTextColor(textColor);
    ImageView stopImage = (ImageView)findViewById(R.id.stop);
    if(stopImage != null)
      stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
  }

  @Override
  protected void onToolbarSwatchReady(int statusbarColor, int titleTextColor)
  {
    // -1 means no toolbar color came through, so the control background stays as it is. The theme
    // pass runs either way, and a title color of -1 triggers the theme-derived color.
    if(statusbarColor != -1)
    {
      toolbarColor = statusbarColor;

      // Set control area background

      LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
      if(controlLayout != null)
        controlLayout.setBackgroundColor(toolbarColor);
    }

    // Process colors

    applyTheme(titleTextColor);
  }

  /**
   * Shows a toast with the specified message.
   *
   * @param toastMessage The toast message.
   */
  private void showToast(String toastMessage)
  {
    // // Show a toast // //

    if((toastMessage != null) && (toastMessage.length() > 0))
    {
      // Empty messages are skipped. The single Toast is made once and its text replaced on later
      // calls.
      if(toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if(toast != null)
      {
        toast.setText(toastMessage);
        toast.show();
      }
    }
  }

  /**
   * Performs any necessary actions when the activity receives the result of another activity.
   *
   * @param requestCode The request code that originated the request.
   * @param resultCode The result code returned from the subsequent activity.
   * @param intent The data from the subsequent activity.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // When the write-settings screen returns with permission and a request is pending, the storage
    // step runs next. Otherwise the pending pair is cleared. super runs for every request code.
    switch(requestCode)
    {
      case REQUEST_WRITE_SETTINGS:
        if(canWriteSettings())
        {
          // Retry the storage permission request

          if((pendingRequestCode != -1) && (pendingPosition != -1))
            requestStorageAccess(pendingRequestCode, pendingPosition);
        }
        else
        {
          // Reset pending request code.

          pendingRequestCode = -1;
          pendingPosition = -1;
        }
        break;

      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Performs any necessary actions when the permissions request is resolved.
   *
   * @param requestCode The request code.
   * @param permissions The requested permission.
   * @param grantResults The permission status.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults)
  {
    // // Handle the permission request code // //

    // If request is cancelled, the result arrays are empty.

    switch (requestCode)
    {
      // Empty grant results, as after a cancelled request, set nothing. setRingtone reads
      // pendingPosition before the pending pair is reset below, so that order must stay.
      case REQUEST_RINGTONE_SOURCE_PERMISSION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          // Permission was granted, set the ringtone
          setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_NOTIFICATION_SOURCE_PERMISSION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          // Permission was granted, set the notification sound
          setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_ALARM_SOURCE_PERMISSION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          // Permission was granted, set the alarm sound
          setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Reset pending request code.

    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  @Override
  public void onTrackSelected(int position)
  {
    // // Start playback for item // //

    if(position >= 0)
    {
      playTrack(position);

      String eventName = getEventName();
      String title = getActivityTitleForAnalytics();
    }
  }

  /**
     Handles back button presses.
  */
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * refreshItem holds the menu's refresh item while the menu keeps it. startProgressWhenReady
   * records a refresh started before that item existed. needRefreshAction decides whether the menu
   * keeps refresh at all.
   */
  private MenuItem refreshItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  // Refresh helper methods

  private void showRefresh()
  {
    // Expanding the action view shows progress. Without the menu item yet, the request is deferred
    // until onCreateOptionsMenu.
    if(refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else
      startProgressWhenReady = true;
  }

  /**
   * The flag is cleared even without a menu item, so a deferred indicator never appears after the
   * work has finished.
   */
  private void hideRefresh()
  {
    if(refreshItem != null)
      MenuItemCompat.collapseActionView(refreshItem);
    startProgressWhenReady = false;
  }
}
