/*
 * Shows one radio station's playlist in a list with play, pause and stop controls. Playback runs
 * in a bound AudioService, while a Radio192034_PlaylistManager service loads, expands and saves
 * the playlist and reports back through broadcasts. onStart binds the audio service and registers
 * three receivers, and onStop undoes all of it and saves an expandable playlist. The UI follows
 * playback through AudioServiceReceiver broadcasts and a one-second progressUpdater loop. Track
 * context menu actions set ringtones behind a write-settings then storage permission chain, share
 * text, manage cached downloads, or open a track info dialog that background tasks fill.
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
 * Acts as its own click, track-selection and track-context-menu listener; refreshList passes this
 * instance to PlaylistAdapter in all three roles.
 */
public class Radio192034
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
  private static boolean firstLaunch = true;
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable queries it
   * with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Filled in by audioConnection once binding completes and cleared in onDestroy, so nearly every
   * method checks it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Assigned only by cacheConnection; when it is null, the download and delete context actions
   * fall back to sending intents to AudioCacheService.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The trackInfo* fields hold what the track info dialog (id 2) shows; onSaveInstanceState writes
   * them and onCreate reads them back, so the dialog survives recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog (id 3) is up; it is saved as
   * "GettingTrackInfo", so after recreation onPrepareDialog(3) can start the fetch again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running fetch; it is cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared when a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last stream whose info fetch reported an error; isNewHtml compares against it so a
   * repeat request for that stream shows empty info instead of fetching again.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources allow the manager service to expand the playlist; it picks
   * loading over building in onCreate and drives reloads in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Reset to false in onCreate; when true, onServiceConnected and refreshList each start track 0
   * once and then clear it.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * refreshPending remembers a refresh animation asked for before the options menu existed, and
   * onCreateOptionsMenu replays it; needRefresh decides whether the refresh item stays in the menu
   * at all.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshPending;
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects so nothing keeps a listener tied to the lost
   * service.
   */
  private CacheListener pendingFetcher;
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not looked up yet; onCreate fills it from StationInfo.getIndex, and the share
   * fallback passes it to StationInfo.getName.
   */
  int defaultThemeId = -1;
  /**
   * pendingRequestCode and pendingTrackIndex record which sound action (1 ringtone, 2
   * notification, 3 alarm) and which track wait behind a permission prompt; -1 means nothing
   * pending, and every exit path of the prompts resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Overwritten from PodcastPreferences each time onStart runs.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;
  private Toast toast = null;
  /**
   * Starting colors only; applyToolbarColors in onCreate and onToolbarSwatchReady replaces them
   * when a theme or swatch color is available.
   */
  private int textColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceBinding blocks a second bindService while one is in flight; onStop clears both flags
   * after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * The ringtone, notification and alarm menu entries and their context actions are offered only
   * while the matching flag is true.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean canShare = true;
  private boolean showShareAction = true;
  /**
   * Which visibility the next blink tick applies; the tick then flips it, so the label alternates
   * between shown and hidden.
   */
  private boolean blinkVisible = false;
  /**
   * A no-argument Handler is tied to the looper of the thread that builds the activity; task
   * callbacks post dialog changes through it.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service; get() can yield null, which is why the code
      // below checks audioService again.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      // onStop stopped the blink, so reconnecting to a session paused on this playlist starts it
      // again.
      if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlinking();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service already holding a non-empty playlist is adopted only if it matches ours, so
        // the list shows the service's index and state; a service on another station keeps its own
        // playlist untouched.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.matches(servicePlaylist))
          {
            playlist = servicePlaylist;
            // Every place in this activity that hands the service a playlist also sets playerType
            // to 3 and, in most cases, turns off the service's auto play.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it takes this activity's playlist
          // without starting playback.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // Auto play can only happen once both the playlist and the service exist; whichever of
        // refreshList and this callback comes last does it.
        if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared here; audioService keeps its old reference until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      // Opens this station's cache file right after binding, before any cache lookups run through
      // the service.
      cacheService.openFile("Radio192034_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // The fetcher belonged to the lost connection, so it is dropped with it.
      pendingFetcher = null;
    }
  };
  // Toggles the elapsed time label on and off while playback is paused.
  private BlinkTimer blinkController = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeView != null)
      {
        // The flag shows the state to apply now; for example, with blinkVisible true the label
        // becomes visible and the flag turns false, so the next tick hides it.
        if (blinkVisible) {
          timeView.setVisibility(View.VISIBLE);
        } else {
          timeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends by
   * itself on pause or stop; updatePlaybackUi restarts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // A position of -1 means the service has none, so the label shows 0:00 instead of a
          // formatted time.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Posts on the seek bar's view when there is one, otherwise on the time label; onStop
            // removes the callback from both.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the share line for an item: the title with whichever of artist, album and year are
   * non-empty in parentheses, then the uri if the item shows it, all wrapped in
   * R.string.listening_to.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String text;
    if (item != null)
    {
      text = item.title;
      if ((text != null) && (text.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // For example, a title "Song" with no artist, album "A" and year "1999" gives "Song (A,
        // 1999)"; with none of the three the title stays bare.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = text + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          text = details + ")";
        }
        if (item.showsUri())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.uri;
        }
      }
      else
      {
        // Without a title the uri alone is used, and with no uri either the wrapped text is empty.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    }
    else
    {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Stores the pending request, then either sets the sound at once when storage access is granted
   * or asks for it; the request code is reused as the permission request code, so
   * onRequestPermissionsResult can map 1, 2 and 3 back to a sound type.
   */
  private void applyWithStoragePermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says an explanation is due, the request is only made after the user
      // accepts the dialog; otherwise it is made at once.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // OK repeats the request with the stored code; Cancel and any other button drop the
            // pending action, as does cancelling the dialog below.
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Radio192034.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
            default: 
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does nothing, but
      // the pending state is cleared either way.
      switch (requestCode)
      {
      case 1: 
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default: 
        break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  
  /**
   * Asks the manager service to load the saved JSON playlist, passing the age limit through
   * unchanged; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
   * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
   */
  private void loadPlaylistIfStale(long maxAgeMillis)
  {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.action.LOAD", null, this, Radio192034_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192034_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Can be called from task callbacks, so it clears the fetch state at once and leaves the dialog
   * swap to the handler's thread.
   */
  private void showTrackInfo(final AudioItem item, final TrackResult result)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Removing dialog 3 instead of dismissing it means the next showDialog(3) builds it
          // again and onPrepareDialog starts a new fetch.
          removeDialog(3);
          setTrackInfo(item, result);
          // A new result always opens at the top of the dialog's scroll view.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Writes the mode to both this activity's playlist and the service's, which may be different
   * objects, then stores its name under PLAYLIST_MODE; the toolbar button passes a toast message
   * and the options menu passes null to stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the stored mode is on disk before a toast appears.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Unlike shuffle, repeat goes to the service through setRepeatMode, and the service's playlist
   * field is not written directly.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Fills the dialog fields for a stream item; the result is compared by reference with
   * TrackResult.empty(), so only a real result adds the song title and listener statistics.
   */
  private void setTrackInfo(AudioItem item, TrackResult result)
  {
    if ((result != null) && (result != TrackResult.empty()))
    {
      String separator = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        // For example, item title "Station" and song "Hit" give "Station", two line separators,
        // then "Hit".
        trackInfoTitle = item.title + separator + separator + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // Status line, then current and unique listeners, peak, maximum and bitrate, one per line; a
      // status of 0 reads as offline.
      trackInfoShoutcast = new StringBuilder()
        .append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
        .toString();
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Stream results carry no artist, album or year, so those sections stay hidden in the dialog.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // One listener serves both buttons and tells them apart by the which argument; cancelling
    // without a button goes to cancelListener.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * The pause button shows only when the service is playing and holds a playlist matching ours; in
   * every other case the play button shows. Both buttons are looked up lazily and cached.
   */
  private void updateControls(boolean playing)
  {
    boolean showPause = (playing) && (isPlaylistPlaying());
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null)
    {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private boolean isCachedFileAvailable(String uri)
  {
    // Needs a bound cache service and a non-empty uri, then checks for a file at the path the
    // service maps that uri to.
    return (cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(cacheService.getPath(uri)).exists());
  }
  
  private boolean isNewHtml(String uri)
  {
    // True for any non-null uri other than the last failed stream; a null uri gives false.
    return (uri != null) && (!uri.equals(lastBadHtml));
  }
  
  /**
   * Opens the system write-settings screen for this package with request code 50; onActivityResult
   * checks the result and moves on to the storage permission step.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
          Radio192034.this.startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
        default: 
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  // Hands the loaded playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a bound service or a new playlist; a service with no playlist just
    // receives the new one.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null)
      {
        Playlist.prepare();
        // When the service already holds this very object, only the playback state is copied; a
        // different object is handed over only if it matches the new playlist.
        if (!currentPlaylist.isSameObject(playlist))
        {
          if (!currentPlaylist.matches(newPlaylist)) {
            return;
          }
          int index = currentPlaylist.getCurrentIndex();
          // The service playlist's index is trusted only if it still points at the service's
          // current item; otherwise the current item is searched in the new playlist, first by
          // equality and then by uri.
          if ((index == -1) || (!AudioItem.sameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that was not found leaves the new playlist's own current index as it was.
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
   * Reuses one Toast, so quick repeated toggles replace its text instead of queueing several
   * toasts.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * A color of -1 means take the text color from the toolbar theme; the accent color is then
   * derived from that theme and the chosen text color, and the play, pause, stop, title and time
   * views are tinted.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    }
    else
    {
      textColor = color;
    }
    accentColor = textColor;
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(textColor);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(textColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Needs mounted external storage, a playlist and a valid track; live streams are refused, and so
   * are ringtones on devices without telephony. Otherwise SetRingtoneService receives the item,
   * folder and sound type and answers with RINGTONE_SET or ERROR broadcasts.
   */
  private void setAsSound(int trackIndex, int soundType)
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.kind.isStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }
  
  private void setTimeText(String text)
  {
    if (timeView == null) {
      timeView = ((TextView) findViewById(R.id.time_current));
    }
    if (timeView != null) {
      timeView.setText(text);
    }
  }
  
  /**
   * Moves the playlist's cursor first, then starts playback only when the adapter has a row at
   * that index and the service is bound, sending the play action with TRACK_INDEX.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (((adapter != null ? adapter.getItem(index) : null) != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
      startService(intent);
      // updatePlaybackUi sets the title only while titleView is null, so clearing it makes the new
      // track's now-playing text appear.
      titleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        // Without a connection, binding with the same play intent lets onServiceConnected refresh
        // the controls once the service is up.
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }
  
  private void setTrackTitle(String text)
  {
    // Kept in statusText as well, so onSaveInstanceState can restore the title after recreation.
    statusText = text;
    if (titleView == null) {
      titleView = ((TextView) findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }
  
  /**
   * Turns a RingtoneManager type into its label for messages; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    String name;
    switch (soundType)
    {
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
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }
  
  private static String getEventKey()
  {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Builds a playlist from the station's asset path with the current shuffle mode and repeat OFF
   * and stores it with the manager before sending EXPAND with the four track resource arrays. The
   * manager answers with PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and either one stops
   * the refresh animation started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192034_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio192034/radio_playlist_687175_236164_192034";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.className = getClass().getName();
    Radio192034_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192034_track_files);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192034_track_titles);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192034_track_descriptions);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192034_track_types);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192034_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * row stored under "listIndex" by savePlaybackState.
   */
  private void refreshList()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192034));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if ((autoPlayPending) && (playlist != null) && (audioService != null))
      {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        // Auto play starts only when the service is stopped, or paused on another playlist, so it
        // never interrupts playback or a paused session of this station.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }
  
  /**
   * Returns the playlist's mode, else the service's, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    if (mode == null)
    {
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
   * Always OFF, so every playlist that PlaylistManagerReceiver adopts gets repeat OFF, whatever
   * setRepeatMode stored before.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }
  
  /**
   * Saves the first fully visible row, or 0 when no row is fully visible, plus the playback state
   * and current track when a playlist exists; getPreferences uses this activity's own preferences
   * file.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True whenever the bound service holds a playlist matching ours, in any playback state,
   * including paused and stopped.
   */
  private boolean isPlaylistPlaying()
  {
    return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23 no runtime write-settings grant exists, so it counts as granted.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  private void stopBlinking()
  {
    // Stops the blink and leaves the label visible, so it cannot stay hidden after a tick.
    if ((blinkController != null) && (timeView != null))
    {
      blinkController.stop();
      timeView.setVisibility(View.VISIBLE);
    }
  }
  
  private boolean hasTelephony()
  {
    // A missing telephony manager counts as having telephony; only a reported phone type of NONE
    // means no telephony.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Expanding the refresh item's action view shows its progress; before the menu exists the
   * request is stored and onCreateOptionsMenu replays it.
   */
  private void startRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshPending = false;
    }
    else
    {
      refreshPending = true;
    }
  }
  
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }
  
  /**
   * The seek bar is looked up lazily; the label is reset even when no seek bar exists.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar) findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }
  
  /**
   * Does nothing unless the service holds a matching playlist; the title is filled only when
   * titleView is null, and the time shows the service position or 0:00.
   */
  private void updatePlaybackUi()
  {
    if ((audioService != null) && (isPlaylistPlaying()))
    {
      if (audioService.hasTrack())
      {
        if (titleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if ((audioService.isPlaying()) && (timeView != null)) {
          // Removing the callback first keeps a single updater loop running when this method runs
          // repeatedly.
          timeView.removeCallbacks(progressUpdater);
          timeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updateControls(audioService.isPlaying());
    }
  }
  
  /**
   * Hands the current playlist to the manager before sending SAVE; the PLAYLIST_SAVED answer needs
   * no handling in PlaylistManagerReceiver.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.action.SAVE", null, this, Radio192034_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192034_playlist.json");
    Radio192034_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }
  
  private void startBlinking()
  {
    if (blinkController != null) {
      blinkController.start();
    }
  }
  
  @Override
  public final void onTrackSelected(int position)
  {
    // Negative positions, such as a row with no adapter position, are ignored.
    if (position >= 0)
    {
      playTrack(position);
      getEventKey();
      getActivityTitleForAnalytics();
    }
  }
  
  /**
   * The group id carries the action and the item id carries the track position;
   * onContextItemSelected reads both back.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // Track info is offered only for a real item; without one the menu gets the generic title.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((canSetRingtone) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (canSetNotificationSound) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (canSetAlarmSound) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (canShare) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio192034_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // Passes this activity and the "material" key to the shared checker.
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the code requestWriteSettingsPermission uses; when the grant arrived and an action is
    // pending, it continues into the storage permission step, otherwise the pending action is
    // dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    // The base class still sees every result, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // While the service holds another playlist, previous and next only move this playlist's
        // cursor and redraw the list, without starting playback.
        if (isPlaylistPlaying())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlaylistPlaying())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Any mode other than SEQUENTIAL counts as shuffled, so the next tap switches back to
        // SEQUENTIAL.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Each tap moves on from the playlist's current mode.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, each with a
        // toast.
        switch (repeatMode)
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
  
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    boolean handled;
    // An item id of -1 carries no track position, so the base class handles it.
    if (itemId != -1)
    {
      switch (menuItem.getGroupId())
      {
      // Groups 1 to 3 need write-settings access first; with it the storage step runs, otherwise
      // the settings prompt opens and onActivityResult resumes the chain.
      case 1: 
        if (canSetRingtone)
        {
          if (canWriteSettings())
          {
            applyWithStoragePermission(1, itemId);
            break;
          }
          requestWriteSettingsPermission(1, itemId);
        }
        break;
      case 2: 
        if (canSetNotificationSound)
        {
          if (canWriteSettings())
          {
            applyWithStoragePermission(2, itemId);
            break;
          }
          requestWriteSettingsPermission(2, itemId);
        }
        break;
      case 3: 
        if (canSetAlarmSound)
        {
          if (canWriteSettings())
          {
            applyWithStoragePermission(3, itemId);
            break;
          }
          requestWriteSettingsPermission(3, itemId);
        }
        break;
      case 4: 
        if (canShare)
        {
          Intent intent;
          if (playlist != null)
          {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null)
            {
              String text = getNowPlayingText(selected);
              // When the built text is empty, the station name from StationInfo is shared instead.
              String shareText = text.length() == 0 ? getString(R.string.listening_to, StationInfo.getName(this, defaultThemeId)) : text;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              intent = null;
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            intent = null;
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6: 
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null)
          {
            // The track info flow only stores the item and shows the progress dialog;
            // onPrepareDialog(3) picks the fetch task for it.
            selected.kind.isStream();
            pendingTrackItem = selected;
            showDialog(3);
          }
        }
        break;
      // Groups 11 and 12 download a non-stream downloadable item, through the bound cache service
      // or else an intent to AudioCacheService; 11 asks for auto play afterwards and 12 does not.
      case 11: 
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(itemId);
          if ((selected != null) && (selected.isDownloadable()) && (!selected.kind.isStream()))
          {
            if (cacheService != null)
            {
              cacheService.requestDownload(selected.uri, false, true);
            }
            else
            {
              Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selected.uri);
              intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventKey();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12: 
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(itemId);
          if ((selected != null) && (selected.isDownloadable()) && (!selected.kind.isStream()))
          {
            if (cacheService != null)
            {
              cacheService.requestDownload(selected.uri, false, false);
              break;
            }
            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selected.uri);
            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        break;
      case 13: 
        // Cancelling a download needs the bound cache service; without it the item is left alone.
        if ((playlist != null) && (cacheService != null))
        {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            cacheService.cancelDownload(selected.uri);
          }
        }
        break;
      case 14: 
        playTrack(itemId);
        getEventKey();
        getActivityTitleForAnalytics();
        break;
      case 15: 
        playTrack(itemId);
        getEventKey();
        getActivityTitleForAnalytics();
        break;
      case 16: 
        // Pause and stop act only on the row that is current in the service's matching playlist;
        // other rows are ignored.
        if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(itemId)))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17: 
        if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(itemId)))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18: 
        if ((audioService != null) && (playlist != null))
        {
          boolean changed;
          // For the current row, playback is rewound as well; any other row only has its saved
          // cache progress zeroed, and without a cache service nothing changes.
          if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(itemId)))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Playback is rewound before the saved position is reset to 0, so the player cannot
            // write a later position back over it.
            audioService.resetPlayback();
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(itemId), 0);
            }
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setProgress(playlist.getUri(itemId), 0);
            changed = true;
          }
          else
          {
            changed = false;
          }
          // The list is redrawn only when a position was actually reset.
          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: 
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null)
          {
            // With a bound cache service the file is deleted directly; otherwise a DELETE intent
            // goes to AudioCacheService.
            if (cacheService != null)
            {
              cacheService.deleteCachedFile(selected.uri);
              break;
            }
            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selected.uri);
            startService(intent);
          }
        }
        break;
      default: 
        // Unknown groups go to the base class, and its return value is passed through.
        return super.onContextItemSelected(menuItem);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }
  
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setToolbarTitle(R.string.Radio192034_activity_title);
    // Inflates the radio controls layout into the music_controls stub and hides the stub if
    // nothing was inflated.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // Wires play, pause and stop to onClick; the views are cached for updateControls.
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = ((ImageButton) findViewById(R.id.stop));
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultThemeId == -1) {
      defaultThemeId = StationInfo.getIndex(this);
    }
    boolean restoringTrackInfo;
    if (bundle != null)
    {
      // Reads the flag into the field and a local in one step; the local feeds restoringTrackInfo
      // below.
      boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingTrackItem = ((AudioItem) bundle.getParcelable("GettingTrackInfo"));
      // Track info counts as being restored when a fetch was interrupted or the dialog was open.
      restoringTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
      needRefresh = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    autoPlayPending = false;
    // While the manager is already loading or expanding, this instance waits for its broadcast
    // instead of starting new work.
    if (!Radio192034_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio192034_track_types, R.array.Radio192034_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        // Accepts a saved playlist up to DateUtils.DAY_IN_MILLIS (86,400,000 ms) old on a normal
        // start; while track info is being restored the age limit passed is 0.
        loadPlaylistIfStale((!showingTrackInfo) && (!restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // A playlist that cannot be expanded is built at once from the resource arrays and shown
        // without a round trip through the manager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192034/radio_playlist_687175_236164_192034";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio192034_track_files, R.array.Radio192034_track_titles, R.array.Radio192034_track_descriptions, R.array.Radio192034_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.className = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    }
    else
    {
      if (bundle == null) {
        // On a fresh start the flags are worked out again, because no saved bundle holds them.
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192034_track_types, R.array.Radio192034_track_files);
      }
      if (Radio192034_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Makes the volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
    applyToolbarColors(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
    // onSaveInstanceState can read its scroll position.
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          // Closing the dialog by OK or by cancel clears the flag, so it is not reopened after
          // recreation.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling only acts while a fetch is running; it stops the task and removes the
          // dialog so the next request builds it fresh.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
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
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is always shown as a toolbar action with its icon; with showShareAction off
    // it is removed.
    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only when needRefresh is set, and a stored refresh request is
    // replayed now that the item exists.
    if (needRefresh)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // A running fetch is cancelled so its callbacks do not arrive after the activity is gone.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.share: 
      // Shares the service's now-playing text unless it is empty or the "no track" text, plus the
      // uri when the item shows it; without a service track it uses this playlist's current item,
      // and failing both the station name.
      String text = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.showsUri()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = getNowPlayingText(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, StationInfo.getName(this, defaultThemeId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    case R.id.refresh: 
      // The list position is saved before expanding, so the refreshed list scrolls back to it.
      savePlaybackState();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      // The shuffle options return false, so the base class also receives them.
      handled = false;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      // Repeat options count as handled only when a playlist exists; otherwise they fall through
      // to the base class.
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(menuItem));
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    // onPause clears the flag and onRetainCustomNonConfigurationInstance sets it, so it is true
    // only between a retain call and the next pause.
    retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Runs on every showDialog; each section's heading, line and text are hidden when its value is
    // empty.
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll position is applied in a post so it runs after the dialog has laid
            // out the text.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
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
    }
    else if (id == 3)
    {
      // Picks the fetch by item kind: stream info for streams, asset metadata for bundled files
      // and remote metadata for anything else.
      final AudioItem item = pendingTrackItem;
      if (item != null)
      {
        if (item.kind.isStream())
        {
          // A stream that failed last time is not fetched again; the dialog opens with its title
          // and description only.
          if (isNewHtml(item.uri))
          {
            pendingTrackItem = item;
            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener()
            {
              @Override
              public final void onResult(TrackResult result)
              {
                // A successful fetch clears the failure mark, so later requests fetch again.
                lastBadHtml = null;
                showTrackInfo(item, result);
              }
              
              @Override
              public final void onError(String html, int errorCode)
              {
                pendingTrackItem = null;
                // Marks this stream as failed and, through the handler, closes the progress dialog
                // and shows an error toast.
                lastBadHtml = item.uri;
                handler.post(new TrackInfoErrorRunnable(Radio192034.this));
              }
            });
            trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
          }
          else
          {
            showTrackInfo(item, TrackResult.empty());
          }
        }
        else
        {
          pendingTrackItem = item;
          TrackInfoListener listener = new TrackInfoListener()
          {
            @Override
            public final void onTrackInfo(TrackInfo info)
            {
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
              // Only artist, album and year come from the fetched info; a null info leaves them
              // empty, and title and description come from the item.
              trackInfoTitle = item.title;
              trackInfoArtist = info != null ? info.artist : "";
              trackInfoAlbum = info != null ? info.album : "";
              trackInfoYear = info != null ? info.year : "";
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
            }
          };
          if (item.isLocalAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try
            {
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or
              // missing folder leaves "a.mp3".
              String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the dialog still opens, with title and description
              // only, since showTrackInfo treats a null result like no result.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    showTrackInfo(item, null);
                  }
                });
              }
            }
          }
          else
          {
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[] { item.uri });
          }
        }
      }
      else if (handler != null)
      {
        // With no item to fetch, the progress dialog is removed instead of being left open.
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // An empty grant array means the request was interrupted, so nothing is set; the pending
    // action is cleared in every case.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      // Request codes other than 1 to 3 go to the base class.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Coming back from the stopped state, an expanded playlist is expanded again and a saved one
    // is reloaded if it is older than a day.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio192034_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is retaining this instance; onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // An item is written only while a fetch is pending; onCreate treats a present item as track
    // info to restore.
    if (pendingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    // The key must match the one onCreate reads back.
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read only while the dialog is showing; otherwise the last stored
    // value is saved.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
    bundle.putBoolean("NeedRefreshAction", needRefresh);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // The preferred play mode is read again on each start, so changes made elsewhere apply.
    playerMode = PodcastPreferences.getDefaultPlayMode(this);
    // Binding runs only when neither bound nor already binding; the START intent carries player
    // type 3.
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only while its field is null; onStop unregisters it and clears
    // the field, so the pairs stay balanced.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // Before the connection completes this does nothing; onServiceConnected refreshes the controls
    // again.
    updatePlaybackUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // Saved here unless the manager is already saving or expanding.
    if ((playlistExpandable) && (!Radio192034_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding clears both flags, so the next onStart binds afresh.
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null)
    {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
    if (blinkController != null)
    {
      blinkController.stop();
    }
    if (seekBar != null)
    {
      seekBar.removeCallbacks(progressUpdater);
    }
    if (timeView != null)
    {
      timeView.removeCallbacks(progressUpdater);
    }
    // The cached views are dropped so the next lookups fetch them again.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
  {
    // A swatch of -1 keeps the controls' background, and the text colors are still applied.
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(swatchTextColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Handles the manager's answers; loaded and expanded playlists replace this activity's playlist
   * and go to the service.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist is replaced: the service is updated only when bound and it
        // holds no playlist or one matching our old playlist.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
          updateService = false;
        }
        // Read before the swap, so the shuffle mode comes from the old playlist and the repeat
        // mode is always OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio192034_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          // A loaded playlist is saved again right away; the expanded branch below skips this
          // because the expand request asked for SAVE_AFTER_EXPANDING.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // A reload while paused on this station restarts the blinking time label.
          if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
      }
      else if ("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved playlist, so it is built again from the track resources.
        expandPlaylist();
      }
      else if ("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio192034_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      }
      else if ((!"com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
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
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Broadcasts are ignored while the service holds another playlist, so another station's playback
   * never changes these controls.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isPlaylistPlaying())
      {
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(state))
          {
          // Preparing shows the new title and the pause button and zeroes the time; Stopped also
          // clears the title unless it already shows the "no track" text.
          case Preparing: 
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControls(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped: 
            resetProgress();
            updateControls(false);
            stopBlinking();
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Playing: 
            // Playing restarts the one-second updater through updatePlaybackUi; Paused shows the
            // play button and blinks the time.
            updatePlaybackUi();
            updateControls(true);
            stopBlinking();
            break;
          case Paused: 
            updateControls(false);
            startBlinking();
            break;
          default: 
            break;
          }
          // Rows show playback state, so the whole list is redrawn after any state change.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlaying = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the "no track" text; while stopped, other text is blanked unless
          // the title already shows "no track".
          if ((nowPlaying != null) && (nowPlaying.length() != 0))
          {
            if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              nowPlaying = "";
            }
          }
          else
          {
            nowPlaying = getString(R.string.no_track);
          }
          setTrackTitle(nowPlaying);
        }
        else if ((!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) && ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)))
        {
          // TRACK_CHANGED needs no handling here; an ERROR message replaces the title.
          String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }
  
  /**
   * Matches cache records to the playlist and player state off the main thread; the activity field
   * must be set before execute, because doInBackground reads through it.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio192034 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed;
      if ((activity.playlist != null) && (activity.cacheService != null))
      {
        // Both settings are read once per pass, so a change during the pass takes effect on the
        // next one.
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean downloadQueueEnabled = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service holds another playlist, currentItem is AudioItem.empty(); isCurrent
          // only counts together with playlistActive below.
          AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A downloaded flag is cleared when caching is off or the file is gone; for
                // example, caching on with a missing file clears it.
                if ((cacheItem.downloaded) && (!((cachingEnabled) && (activity.isCachedFileAvailable(uri)))))
                {
                  activity.cacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto download on, queued items are requested again; otherwise a PLAYING or
                // STREAMING record for any track that is not current is reset to STOPPED.
                if ((downloadQueueEnabled) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.kind.isStream())) {
                    activity.cacheService.requestDownload(item.uri, false, false);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playlistActive) || (!isCurrent)))
                {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's record follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if ((playlistActive) && (isCurrent))
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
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
                else if (activity.audioService.isPaused())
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
          // Without a service only the downloaded flags are checked.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if ((activity.cacheService.hasItem(uri)) && (activity.cacheService.getItem(uri).downloaded) && (!((cachingEnabled) && (activity.isCachedFileAvailable(uri)))))
              {
                activity.cacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        changed = false;
      }
      // The result says whether anything changed, and onPostExecute redraws the list only then.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // A cancelled task, or one that changed nothing, leaves the list alone.
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Posted through the handler when a stream info fetch fails; it closes the progress dialog and
   * reports the failure with a long toast.
   */
  static final class TrackInfoErrorRunnable
    implements Runnable
  {
    final Radio192034 radio;
    
    TrackInfoErrorRunnable(Radio192034 radio)
    {
      this.radio = radio;
    }
    
    @Override
    public final void run()
    {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
