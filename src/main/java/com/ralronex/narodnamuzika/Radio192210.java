/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls,
 * backed by a bound AudioService for playback and an AudioCacheService for cached files. The
 * playlist is either built directly from resource arrays or, when expandable, loaded or expanded
 * by the Radio192210_PlaylistManager service, which answers through broadcasts that
 * PlaylistManagerReceiver turns into adapter and service updates. Playback changes reach the UI
 * through AudioServiceReceiver, while local state (playlist, audioService, track-info fields) is
 * shared by all callbacks on the main thread. onStart binds the service and registers the
 * receivers, and onStop unbinds and unregisters them, so the screen follows playback only while
 * visible. Track details are fetched in two steps: showDialog(3) starts a background task in
 * onPrepareDialog, and its result fills fields shown by showDialog(2).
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
 * Takes list taps and context-menu creation through PlaylistAdapter callbacks and control-button
 * taps through View.OnClickListener, so the adapter and buttons all report back to this one
 * activity.
 */
public class Radio192210
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
  private static boolean sFirstRun = true;
  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it with the
   * "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * -1 means the station index has not been resolved yet; onCreate fills it from
   * StationInfo.getIndex, and it picks the station name used as fallback share text.
   */
  int defaultLocale = -1;
  /**
   * Request code and track index of a set-as-sound action waiting on a permission or settings
   * screen; -1 in both means nothing is pending, and every outcome path resets them to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Reloaded from PodcastPreferences on each onStart.
   */
  private PlayerMode streamMode = PlayerMode.STREAM;
  private Toast toast = null;
  private String statusText;
  /**
   * Tint for the control buttons and their texts, replaced by applyThemeColors; accentColor starts
   * equal to it and is then derived from the toolbar theme.
   */
  private int themeColorOverride = -536870913;
  private int accentColor = -536870913;
  private int toolbarColor;
  /**
   * serviceBound is true from onServiceConnected until onStop unbinds; serviceStarting blocks a
   * second bindService while a bind is already pending, and onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private AudioService audioService;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
   * onContextItemSelected acts on them; as initialized, only sharing is enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  /**
   * True when the playlist goes through the playlist manager (load, expand, save) rather than
   * being built in place; it is kept in the saved instance state and also gates saving in onStop
   * and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next service connection or setupAdapter call starts track 0; onCreate resets it
   * to false.
   */
  private boolean needsPlaylistSync;
  private boolean retainingInstance;
  private PlaylistManagerReceiver playlistReceiver;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh-progress request made before the refresh menu item existed, so
   * onCreateOptionsMenu can replay it; it is also saved across recreation.
   */
  private boolean progressStarted;
  /**
   * Decides whether the options menu keeps the refresh item; it is set when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * Track-info dialog state; the strings are what onPrepareDialog shows for dialog 2, and all of
   * them are saved and restored so the dialog survives recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * Compared by isNewHtml before a stream query is started; volatile so a value written in one
   * thread is seen by reads in another.
   */
  volatile String lastBadHtml;
  /**
   * Item whose details are being fetched; it is saved as a parcelable, and a restored non-null
   * value makes onCreate treat the restart as resuming a track-info request.
   */
  AudioItem pendingTrackItem;
  /**
   * Running fetch for the track-info dialog; cancelling the progress dialog or destroying the
   * activity cancels it.
   */
  TrackInfoTask trackInfoTask;
  private View trackInfoView;
  private boolean blinkOn = false;
  /**
   * Created with the activity on the main thread, so runnables posted from task callbacks touch
   * dialogs and views on that thread.
   */
  private final Handler handler = new Handler();
  private Playlist playlist;
  private CacheCleanupTask cacheTask;
  private CacheListener uiListenerHolder;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Display rotation captured once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * On connect, takes the AudioService from the binder's serviceReference and then reconciles
   * playlists: a service with no or an empty playlist receives this activity's list, while a
   * service already playing a matching list keeps its own instance, which the activity and adapter
   * adopt.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName className, IBinder rawBinder)
    {
      audioService = ((AudioService)((ServiceBinder)rawBinder).serviceReference.get());
      serviceBound = true;
      updatePlayerUi();
      // A paused service found at connect time means the elapsed time should flash, as it does
      // after a Paused broadcast.
      if ((audioService != null) && (isPlayingPlaylist())) {
        if (audioService.getState() == AudioService.PlaybackState.Paused)
        {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist p = audioService.getPlaylist();
        // For example a freshly started service reports a null playlist, so this activity's list
        // is handed over without starting playback (autoplay off).
        if ((p == null) || (p.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (playlist.matches(p))
        {
          // The service's object carries the live current index and playback state, so pointing
          // the activity and adapter at it keeps row highlights in step with what is playing.
          playlist = p;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(p);
          }
        }
        // Sync is done here because playTrack needs audioService, which is only available once the
        // connection exists.
        if (needsPlaylistSync)
        {
          playTrack(0);
          needsPlaylistSync = false;
        }
      }
    }
    
    public final void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };
  /**
   * Once bound, the cache service opens this screen's own cache file, so cache lookups refer to
   * this playlist's entries.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName className, IBinder rawBinder)
    {
      cacheService = ((AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get());
      cacheBound = true;
      cacheService.openFile("Radio192210_cache.dat");
    }
    
    public final void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      // Losing the cache service also drops the UI listener holder tied to it.
      uiListenerHolder = null;
    }
  };
  /**
   * Each tick flips the elapsed-time view between visible and invisible; started while paused and
   * stopped on Preparing, Stopped, Playing and in onStop, which leave the view visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    public final void run()
    {
      if (currentTimeView != null)
      {
        // The view is set from the current flag and then the flag is inverted, so consecutive
        // ticks alternate: true shows, false hides.
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = (!blinkOn);
      }
    }
  });
  /**
   * Pulls the position from the service once a second and reposts itself only while the service is
   * playing, so the loop ends by itself on pause or stop; it posts on the seek bar when one exists
   * and otherwise on the time view, and onStop removes it from both.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (audioService != null)
      {
        int pos;
        if (seekBar != null)
        {
          pos = audioService.getPosition();
          // A position of -1 means the service has none to report, so the time reads 0:00.
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          }
          else
          {
            // -1 goes straight to the seek bar, which clamps progress to its minimum.
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          pos = audioService.getPosition();
          if (pos != -1) {
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the "listening to" text for one item, for example title "Song", artist "A", no album,
   * year "1999" gives "Song (A, 1999)"; with no title the URI alone is used and no details are
   * added; when showsUri is true the URI follows the details after a space.
   */
  private String buildTrackLabel(AudioItem item)
  {
    String label = "";
    if (item != null)
    {
      label = item.title;
      if ((label == null) || (label.length() <= 0))
      {
        String id = item.uri;
        if ((id != null) && (id.length() > 0)) {
          label = item.uri;
        } else {
          label = "";
        }
      }
      else
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The parentheses are added only when at least one of artist, album or year is non-empty,
        // and the present ones are joined with ", " in that order.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          label = label + " (";
          if (hasArtist)
          {
            label = label + artist;
            if (hasAlbum) {
              label = label + ", " + album;
            }
            if (hasYear) {
              label = label + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            label = label + album;
            if (hasYear) {
              label = label + ", " + year;
            }
          }
          else if (hasYear)
          {
            label = label + year;
          }
          label = label + ")";
        }
        if (item.showsUri())
        {
          if (label.length() > 0) {
            label = label + " ";
          }
          label = label + item.uri;
        }
      }
    }
    // The label is always wrapped in the listening_to resource string, so the result is formatted
    // even when the label is empty.
    return getString(R.string.listening_to, new Object[] { label });
  }
  
  /**
   * The request code selects the sound type: 1 ringtone, 2 notification, 3 alarm. The index is the
   * track's position in the playlist. Both are kept in fields because the permission result
   * arrives in a later callback.
   */
  private void requestStoragePermission(int code, int index)
  {
    pendingRequestCode = code;
    pendingTrackIndex = index;
    // Without the permission, either a rationale dialog is shown first or the system request is
    // made at once; the stored request code later lets onRequestPermissionsResult pick the sound
    // type.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE: 
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              // pendingRequestCode, not the parameter, is sent as the request code so the result
              // callback maps back to 1, 2 or 3.
              ActivityCompat.requestPermissions(Radio192210.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            default: 
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, code);
      }
    }
    else
    {
      // Permission already granted: the stored code picks the sound type right away; other codes
      // do nothing but still clear the pending state.
      switch (pendingRequestCode)
      {
      case 1: 
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  
  /**
   * Asks the playlist manager service to load the saved playlist JSON, subject to maxAge; the
   * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent svc = new Intent("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.action.LOAD", null, this, Radio192210_PlaylistManager.class);
    svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192210_playlist.json");
    svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(svc);
  }
  
  /**
   * Ends a stream info request: clears the pending item and task, then on the main thread removes
   * the progress dialog, fills the track-info fields from the item and the stream result, and
   * shows dialog 2.
   */
  private void showTrackInfo(final AudioItem item, final TrackResult trackResult)
  {
    pendingTrackItem = null;
    trackInfoTask = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        public final void run()
        {
          removeDialog(3);
          // A result that is null or equal to TrackResult.empty() means no stream metadata, and the
          // listener and bitrate section stays empty.
          if ((trackResult != null) && (trackResult != TrackResult.empty()))
          {
            String NEWLINE = System.getProperty("line.separator");
            // With a song title the dialog title stacks it under the item title after a blank
            // line, for example "Radio" then "Song"; otherwise just the item title.
            if (trackResult.getSongTitle().length() > 0) {
              trackInfoTitle = (item.title + NEWLINE + NEWLINE + trackResult.getSongTitle());
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero status reads as online; listener counts and bitrate each follow on their
            // own line.
            trackInfoShoutcast = ((trackResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + NEWLINE + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners) }) + NEWLINE + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(trackResult.peakListeners) }) + NEWLINE + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(trackResult.maxListeners) }) + NEWLINE + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackResult.bitrate) }));
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Stream results carry no artist, album or year, so those sections are blanked and
          // hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * The mode is set on both the activity's playlist and the service's one, since they may be
   * separate objects; it is then stored by name under PLAYLIST_MODE and committed synchronously,
   * and a toast shows only for a non-empty message, so menu callers passing null change the mode
   * silently.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist p = null;
    if (audioService != null) {
      p = audioService.getPlaylist();
    }
    if (p != null) {
      p.shuffleMode = mode;
    }
    SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Same pattern as setPlaylistMode, but the service is updated through setRepeatMode and the
   * value is stored under REPEAT_MODE.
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
   * One click listener serves both buttons, so callers switch on the button id; the cancel
   * listener covers dismissal by back or an outside tap.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Pause shows and play hides only when playing and the service holds this activity's playlist;
   * playback of another list leaves play visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean isForThisPlaylist = (isPlaying) && (isPlayingPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (isForThisPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (isForThisPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Null gives false; otherwise true whenever the string differs from the last stored failure, so
   * an item that failed before is not queried again.
   */
  private boolean isNewHtml(String html)
  {
    if (html != null)
    {
      boolean isNew = !html.equals(lastBadHtml);
      return isNew;
    }
    return false;
  }
  
  /**
   * Stores the pending action and, on OK, opens the system write-settings screen for this package
   * with request code 50; onActivityResult picks the flow up from there.
   */
  private void requestWriteSettings(int code, int index)
  {
    pendingRequestCode = code;
    pendingTrackIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
          startActivityForResult(intent, 50);
          break;
        default: 
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * A single Toast is reused, so a new message replaces the one on screen instead of queueing
   * behind it.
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
   * -1 means no explicit color: the tint comes from the toolbar theme's text color, and if that
   * theme attribute is missing the previous tint is kept; play, pause and stop buttons get a
   * SRC_IN filter and the title and time texts the same color.
   */
  private void applyThemeColors(int primaryColor)
  {
    if (primaryColor == -1)
    {
      int toolbarColorRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarColorRef != 0) {
        themeColorOverride = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarColorRef));
      }
    }
    else
    {
      themeColorOverride = primaryColor;
    }
    accentColor = themeColorOverride;
    int accentColorRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (accentColorRef != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentColorRef), themeColorOverride);
    }
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(themeColorOverride, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(themeColorOverride, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(themeColorOverride);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(themeColorOverride);
    }
    ImageView stopButton = (ImageView)findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(themeColorOverride, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Checks in order: external storage mounted, a playlist, a valid index, a non-null item, not a
   * live stream, and for ringtones a phone-capable device; only then does it start
   * SetRingtoneService with the item, the playlist folder and the sound type, and each failed
   * check shows its own toast.
   */
  private void setAsSound(int index, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.kind.isStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
          }
          else if ((!isPhoneCapable()) && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent svc = new Intent(this, SetRingtoneService.class);
            svc.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
            svc.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            svc.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(svc);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * The view is looked up lazily because onStop clears the cached reference.
   */
  private void setCurrentTime(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  
  private void setTrackTitle(String title)
  {
    // statusText is kept even when the view is missing, so saved state and the Stopped and
    // now-playing handlers can compare against it.
    statusText = title;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }
  
  /**
   * Marks the index current in the activity's playlist, then plays only when the adapter has an
   * item there and the service exists, sending the play action with TRACK_INDEX.
   */
  private void playTrack(final int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    
    if (adapter != null) {
      item = adapter.getItem(index);
    }
    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      svc.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
      startService(svc);
      // Clearing titleView makes the next updatePlayerUi call fetch the now-playing text again,
      // since it sets the title only when titleView is null.
      titleView = null;
      // If the service is not bound yet, the play intent is also used to bind, and
      // onServiceConnected refreshes the UI once it arrives.
      if (!serviceBound)
      {
        serviceStarting = true;
        bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlayerUi();
      }
    }
  }
  
  /**
   * Maps a RingtoneManager type to its display name; any other value throws, and the callers here
   * only pass ringtone, notification or alarm.
   */
  private String getSoundTypeName(int soundType)
  {
    switch (soundType)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION: 
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM: 
      return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + soundType);
  }
  
  /**
   * Builds "radio_event" from the lowercased word.
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Reconciles this playlist's cache entries with files on disk and with the service's playback
   * state in the background, returning whether anything changed so onPostExecute can redraw the
   * list.
   */
  final class CacheCleanupTask
    extends AsyncTask
  {
    Radio192210 owner;
    
    protected final Object doInBackground(Object[] params)
    {
      boolean foundChanges = false;
      if ((owner.playlist != null) && (owner.cacheService != null))
      {
        // When caching is off, every downloaded flag is cleared without checking the file; when
        // on, a flag is cleared only if its file is gone.
        boolean deleteUnused = CacheSettings.isCacheEnabled();
        boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
        if (owner.audioService != null)
        {
          boolean isPlayingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
          // With another playlist playing, the empty item is used so isSameAs matches no entry
          // here.
          AudioItem currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          
          int playlistSize = owner.playlist.size();
          int i = 0;
          while (i < playlistSize)
          {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = owner.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);
              if (owner.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = owner.cacheService.getItem(uri);
                Boolean valueOf = Boolean.valueOf(cacheItem.downloaded);
                if (valueOf.booleanValue())
                {
                  boolean isDownloaded = false;
                  if (deleteUnused) {
                    isDownloaded = isDownloaded(uri);
                  }
                  if (!isDownloaded)
                  {
                    owner.cacheService.setDownloaded(uri, false);
                    foundChanges = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued downloadable non-stream items are requested again;
                // otherwise an entry still marked PLAYING or STREAMING that is not the current
                // track of this playlist is reset to STOPPED.
                if ((resumeQueued) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isDownloadable()) && (!audioItem.kind.isStream())) {
                    owner.cacheService.requestDownload(audioItem.uri, false, false);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (
                  (!isPlayingPlaylist) || (!isCurrentItem)))
                {
                  owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  foundChanges = true;
                }
              }
              // The current track's entry mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED when paused.
              if ((isPlayingPlaylist) && (isCurrentItem)) {
                if (owner.audioService.isPlaying())
                {
                  if (owner.audioService.isStreaming())
                  {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    foundChanges = true;
                  }
                  else
                  {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    foundChanges = true;
                  }
                }
                else if (owner.audioService.isPaused())
                {
                  owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  foundChanges = true;
                }
              }
            }
            i++;
          }
        }
        else
        {
          // Without a service only the downloaded flags are reconciled; play states are left as
          // they are.
          int playlistSize = owner.playlist.size();
          int i = 0;
          while (i < playlistSize)
          {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = owner.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (owner.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = owner.cacheService.getItem(uri);
                boolean isDownloaded = cacheItem.downloaded;
                if (isDownloaded)
                {
                  if (!(deleteUnused ? isDownloaded(uri) : false))
                  {
                    owner.cacheService.setDownloaded(uri, false);
                    foundChanges = true;
                  }
                }
              }
            }
            i++;
          }
        }
      }
      return Boolean.valueOf(foundChanges);
    }

    /**
     * A URI counts as downloaded when the cache service's path for it exists as a file; null or
     * empty URIs and a missing service give false.
     */
    private boolean isDownloaded(String uri) {
      boolean isDownloaded = false;

      if ((owner.cacheService != null) && (uri != null) && (uri.length() > 0))
      {
        isDownloaded = new File(owner.cacheService.getPath(uri)).exists();
      }
      return isDownloaded;
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object result) {
      boolean foundChanges = ((Boolean) result).booleanValue();
      // No redraw after cancellation or when nothing changed.
      if ((!isCancelled()) && (foundChanges) && (owner.recyclerView != null))
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Applies playlist manager results: loaded or expanded playlists replace the current one, a
   * failed load triggers a fresh expansion, and expansion errors end the refresh progress.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Taken before the playlist is replaced, so it compares against the old list; a service
        // with no playlist also counts.
        boolean playlistWasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // getPlaylistMode still reads the old playlist here, which carries its shuffle mode over
        // to the new one; repeat is reset to OFF.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist p = Radio192210_PlaylistManager.getCurrentPlaylist();
        if (p != null)
        {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service is synced before the adapter is rebuilt, and the loaded list is saved
          // back.
          syncServicePlaylist(playlist);
          setupAdapter();
          savePlaylist();
          if (playlistWasPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlayerUi();
          if ((audioService != null) && (isPlayingPlaylist()) && 
            (audioService.getState() == AudioService.PlaybackState.Paused) && (blinkTimer != null)) {
            blinkTimer.start();
          }
        }
      }
      else if ("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no saved playlist, the list is expanded from the resource arrays again.
        refreshPlaylist();
      }
      else if ("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same as the loaded case but without saving here, since refreshPlaylist asks the manager
        // to save after expanding; the refresh progress is ended either way.
        boolean playlistWasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist p = Radio192210_PlaylistManager.getCurrentPlaylist();
        if (p != null)
        {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          if (playlistWasPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshProgress();
      }
      else if (!"com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        if ("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String statusText = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
          if (statusText != null)
          {
            // valueOf throws if the status text is not a PlaylistStatus name.
            PlaylistStatus status = PlaylistStatus.valueOf(statusText);
            switch (status)
            {
            case ERROR_EXPANDING: 
              hideRefreshProgress();
              break;
            default: 
              break;
            }
          }
        }
      }
    }
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist, so playback
     * started elsewhere does not change these controls.
     */
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isPlayingPlaylist()) {
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
        {
          String stateText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(stateText))
          {
          // Preparing: shows the service's title and the pause button, stops blinking and resets
          // the position to zero.
          case Preparing: 
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if ((blinkTimer != null) && (currentTimeView != null))
            {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped: 
            if (seekBar == null) {
              seekBar = ((SeekBar)findViewById(R.id.seekbar));
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            if ((blinkTimer != null) && (currentTimeView != null))
            {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is cleared on stop unless it already holds the no-track text.
            if ((statusText != null) && 
              (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Playing: 
            // updatePlayerUi restarts the one-second progress loop for the new playback.
            updatePlayerUi();
            updatePlayPauseButtons(true);
            if ((blinkTimer != null) && (currentTimeView != null))
            {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused: 
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          }
          // Every state change redraws the rows so per-track state indicators follow the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormatter.format(seekPos));
          }
          else
          {
            int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            setCurrentTime(TimeFormatter.format(seekPos));
          }
        }
        else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String description = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no-track string; non-empty text is blanked while the service is
          // stopped and the title is not already the no-track string.
          if ((description != null) && (description.length() != 0)) {
            if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              description = "";
            }
          } else {
            description = getString(R.string.no_track);
          }
          setTrackTitle(description);
        }
        else if ((!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) && 
          ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)))
        {
          String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }
  
  @Override
  public final void onTrackSelected(int index)
  {
    // Negative indexes, for example from a tap on no valid row, are ignored.
    if (index >= 0)
    {
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }
  
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio192210_activity_title);
  }
  
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 comes from requestWriteSettings; if the setting is now granted the pending action
    // continues with the storage permission step, otherwise it is dropped. Every result still goes
    // to super.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  public void onClick(View view)
  {
    if (view != null)
    {
      Intent svc = null;
      
      int id = view.getId();
      // Play hands this playlist to the service and starts from its current index, or 0 without a
      // playlist.
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          svc.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          svc.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
          startService(svc);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(svc);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(svc);
        }
      }
      else if (id == R.id.prev)
      {
        // When the service is playing this list it moves tracks itself; otherwise only the local
        // selection moves and the list is redrawn.
        if (isPlayingPlaylist())
        {
          svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(svc);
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
        if (isPlayingPlaylist())
        {
          svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(svc);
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
        // Shuffle toggles between SEQUENTIAL and SHUFFLE and says so in a toast.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
        // starts from OFF.
        switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
      }
    }
  }
  
  /**
   * The menu item id is the track index and the group id selects the action; an index of -1 sends
   * the item straight to super. Each group handled here reports handled even when its flag or
   * state makes it do nothing.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;
    int index = item.getItemId();
    switch (index != -1 ? item.getGroupId() : -1)
    {
    case 6: 
      if (playlist != null)
      {
        AudioItem item2 = playlist.getItem(index);
        if (item2 != null)
        {
          boolean isLiveStream = item2.kind.isStream();
          
          // The progress dialog is shown first; onPrepareDialog reads pendingTrackItem and starts
          // the matching fetch.
          pendingTrackItem = item2;
          showDialog(3);
        }
      }
      handled = true;
      break;
    case 1: 
      if (ringtoneAllowed)
      {
        // Setting a sound may need two grants: write settings first, via the system screen, then
        // storage permission; both paths end in setAsSound.
        if (canWriteSettings()) {
          requestStoragePermission(1, index);
        } else {
          requestWriteSettings(1, index);
        }
      }
      handled = true;
      break;
    case 2: 
      if (notificationAllowed)
      {
        if (canWriteSettings()) {
          requestStoragePermission(2, index);
        } else {
          requestWriteSettings(2, index);
        }
      }
      handled = true;
      break;
    case 3: 
      if (alarmAllowed)
      {
        if (canWriteSettings()) {
          requestStoragePermission(3, index);
        } else {
          requestWriteSettings(3, index);
        }
      }
      handled = true;
      break;
    case 4: 
      if (shareAllowed)
      {
        Intent shareIntent = null;
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            // An empty label falls back to the station name.
            String subject = buildTrackLabel(audioItem);
            if (subject.length() == 0) {
              subject = getString(R.string.listening_to, new Object[] { StationInfo.getName(this, defaultLocale) });
            }
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", subject);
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
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      handled = true;
      break;
    
    case 11: 
      if (playlist != null)
      {
        AudioItem item2 = playlist.getItem(index);
        if ((item2 != null) && (item2.isDownloadable()))
        {
          boolean isLiveStream = item2.kind.isStream();
          if (!isLiveStream)
          {
            // Downloads go straight to a bound cache service, or otherwise start AudioCacheService
            // with a DOWNLOAD intent; group 11 asks for autoplay after download, group 12 does
            // not.
            if (cacheService != null) {
              cacheService.requestDownload(item2.uri, false, true);
            } else {
              Intent svc = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              svc.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
              svc.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
              startService(svc);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
      }
      handled = true;
      break;
    case 12: 
      if (playlist != null)
      {
        AudioItem item2 = playlist.getItem(index);
        if ((item2 != null) && (item2.isDownloadable()))
        {
          boolean isLiveStream = item2.kind.isStream();
          if (!isLiveStream) {
            if (cacheService != null) {
              cacheService.requestDownload(item2.uri, false, false);
            } else {
              Intent svc = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              svc.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
              svc.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
              startService(svc);
            }
          }
        }
      }
      handled = true;
      break;
    case 13: 
      if ((playlist != null) && (cacheService != null))
      {
        AudioItem item2 = playlist.getItem(index);
        if (item2 != null) {
          cacheService.cancelDownload(item2.uri);
        }
      }
      handled = true;
      break;
    case 14: 
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case 15: 
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case 16: 
      if (audioService != null) {
        // Pause and stop act only when this index is the current track of the playlist the service
        // is playing.
        if ((playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(index)))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          
          Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(svc);
        }
      }
      handled = true;
      break;
    case 17: 
      if (audioService != null) {
        if ((playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(index)))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          
          Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(svc);
        }
      }
      handled = true;
      break;
    case 18: 
      if ((audioService != null) && (playlist != null))
      {
        boolean redraw = false;
        // Resetting the current playing track rewinds the service as well; for any other track
        // only the cached progress is zeroed, which needs a bound cache service.
        if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(index)))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          
          audioService.resetPlayback();
          redraw = true;
          if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(index), 0);
          }
        }
        else if (cacheService != null)
        {
          cacheService.setProgress(playlist.getUri(index), 0);
          redraw = true;
        }
        if (redraw)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      handled = true;
      break;
    case 19: 
      if (playlist != null)
      {
        AudioItem item2 = playlist.getItem(index);
        if (item2 != null)
        {
          if (cacheService != null) {
            // Deletion goes to the bound cache service, or otherwise starts AudioCacheService with
            // a DELETE intent.
            cacheService.deleteCachedFile(item2.uri);
          } else {
            Intent svc = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            svc.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
            startService(svc);
          }
        }
      }
      handled = true;
      break;
    
    default: 
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }
  
  public void onCreate(Bundle state)
  {
    // Inflates the controls into the stub, wires the buttons, restores track-info and refresh
    // state, then obtains a playlist by loading, expanding or building it, before ads, rotation
    // and default colors are set.
    super.onCreate(state);
    setToolbarTitle(R.string.Radio192210_activity_title);
    ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);
    if (placeholder != null)
    {
      placeholder.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated root with the id from its own layout.
      placeholder.setInflatedId(View.NO_ID);
      View inflatedControls = placeholder.inflate();
      if (inflatedControls == null) {
        placeholder.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultLocale == -1) {
      defaultLocale = StationInfo.getIndex(this);
    }
    boolean restoredTrackInfo = false;
    if (state != null)
    {
      showingTrackInfo = state.getBoolean("ShowingTrackInfo");
      lastBadHtml = state.getString("LastBad7Html");
      pendingTrackItem = ((AudioItem)state.getParcelable("GettingTrackInfo"));
      if (pendingTrackItem != null) {
        restoredTrackInfo = true;
      }
      trackInfoTitle = state.getString("TrackInfoTitle");
      trackInfoAlbum = state.getString("TrackInfoAlbum");
      trackInfoArtist = state.getString("TrackInfoArtist");
      trackInfoYear = state.getString("TrackInfoYear");
      trackInfoShoutcast = state.getString("TrackInfoShoutcast");
      trackInfoDescription = state.getString("TrackInfoDescription");
      trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
      statusText = state.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStarted = state.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = state.getBoolean("NeedRefreshAction");
      
      playlistExpandable = state.getBoolean("PlaylistIsExpandable");
    }
    needsPlaylistSync = false;
    // While the manager is still loading, the playlist comes later through a broadcast; otherwise
    // an expandable list is loaded and a fixed one is built here from the resource arrays.
    if (!Radio192210_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio192210_track_types, R.array.Radio192210_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        boolean loadAutomatically = (!showingTrackInfo) && 
          (!restoredTrackInfo);
        // A maximum age of a day is used on a plain start, and 0 when a track-info dialog is
        // showing or being restored.
        long maxAge = loadAutomatically ? DateUtils.DAY_IN_MILLIS : 0L;
        loadPlaylist(maxAge);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192210/radio_playlist_687175_236164_192210";
        expander = expander.withResources(this, R.array.Radio192210_track_files, R.array.Radio192210_track_titles, R.array.Radio192210_track_descriptions, R.array.Radio192210_track_types);
        
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        playlist = expander.build();
        setupAdapter();
      }
    }
    else
    {
      if (state == null) {
        // On a fresh start the expandable flag is computed now, because there is no saved state to
        // read it from.
        needRefreshAction = (playlistExpandable = Playlist.isExpandable(this, R.array.Radio192210_track_types, R.array.Radio192210_track_files));
      }
      if (Radio192210_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    WindowManager wm = (WindowManager)getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Default colors are applied at once; onToolbarSwatchReady reapplies them once a swatch is
    // known.
    applyThemeColors(-1);
  }
  
  /**
   * Dialog 2 shows track details and clears showingTrackInfo on OK or cancel; dialog 3 is an
   * indeterminate wait whose cancellation stops the running fetch and removes the dialog, so the
   * next showDialog(3) builds it afresh.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dlg = null;
    switch (id)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dlg = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dlg = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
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
      dlg = super.onCreateDialog(id);
    }
    return dlg;
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is kept as an always-visible action with its icon, or removed.
    if (shareVisible)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is captured for showRefreshProgress, and a progress request deferred before
    // the menu existed is replayed.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStarted) {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
    // The fetch is cancelled and the service reference dropped so no callback works against a
    // destroyed activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    Intent svc = null;
    switch (item.getItemId())
    {
    case R.id.refresh: 
      // The list position is saved before the playlist is rebuilt.
      savePlaybackPosition();
      refreshPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // The shuffle items leave handled false, so they also reach super.onOptionsItemSelected.
    case R.id.shuffle_mode_on: 
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off: 
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.share: 
      String msgSubject = "";
      // Share text comes from the service's now-playing title plus the URI when the item shows it;
      // otherwise from the playlist's current item; otherwise the station name.
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          msgSubject = getString(R.string.listening_to, new Object[] { title });
        }
        AudioItem track = audioService.getCurrentItem();
        if ((track != null) && (track.showsUri()))
        {
          if (msgSubject.length() > 0) {
            msgSubject = msgSubject + " ";
          }
          msgSubject = msgSubject + track.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        msgSubject = buildTrackLabel(playlist.getCurrentItem());
      }
      if (msgSubject.length() == 0) {
        msgSubject = getString(R.string.listening_to, new Object[] { StationInfo.getName(this, defaultLocale) });
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", msgSubject);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.stop: 
      if (audioService != null)
      {
        svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(svc);
      }
      handled = true;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
  
  protected void onPause()
  {
    super.onPause();
    // List position and playback state are saved each time the screen pauses.
    savePlaybackPosition();
    retainingInstance = false;
  }
  
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2: each of the artist, album, year, stream and description sections shows only when
    // its text is non-empty, otherwise its heading, rule and text are hidden.
    if (id == 2)
    {
      if ((showingTrackInfo) && 
        (trackInfoView != null))
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
              // Scrolling is posted so it runs after the new text is laid out; calling it now
              // would use the old content height.
              scrollview.post(new Runnable()
              {
                public final void run()
                {
                  scrollview.scrollTo(0, trackInfoScrollY);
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
      // Dialog 3 starts the fetch: a stream that has not failed before is queried with
      // StreamInfoTask, a stream that failed gets an empty result at once, a local asset goes to
      // AssetInfoTask and any other track to RemoteInfoTask.
      final AudioItem track = pendingTrackItem;
      if (track != null) {
        if (track.kind.isStream()) {
          if (isNewHtml(track.uri))
          {
            pendingTrackItem = track;
            StreamInfoTask.ResultListener liveStreamListener = new StreamInfoTask.ResultListener()
            {
              public final void onResult(TrackResult trackResult)
              {
                showTrackInfo(track, trackResult);
              }
              
              public final void onError(String html, int errorCode)
              {
                // Only these two error codes keep the received page.
                switch (errorCode)
                {
                case StreamInfoTask.ERROR_HTTP: 
                case StreamInfoTask.ERROR_NO_STATUS: 
                  lastBadHtml = html;
                }
                // The error toast and dialog removal are posted to the main thread through the
                // handler.
                if (handler != null) {
                  handler.post(new Runnable()
                  {
                    public final void run()
                    {
                      removeDialog(3);
                      Toast.makeText(Radio192210.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            };
            trackInfoTask = new StreamInfoTask(liveStreamListener);
            trackInfoTask.execute(new String[] { track.uri });
          }
          else
          {
            showTrackInfo(track, TrackResult.empty());
          }
        } else {
          pendingTrackItem = track;
          TrackInfoListener normalTrackListener = new TrackInfoListener()
          {
            public final void onTrackInfo(TrackInfo trackInfo)
            {
              pendingTrackItem = null;
              trackInfoTask = null;
              removeDialog(3);
              trackInfoTitle = track.title;
              // Without tags the fields are blanked, so an earlier track's values never show.
              if (trackInfo != null)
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
              trackInfoDescription = track.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
            }
          };
          if (track.isLocalAsset())
          {
            trackInfoTask = new AssetInfoTask(normalTrackListener);
            try
            {
              String folder = playlist != null ? playlist.folder : null;
              String fileSrc = track.uri;
              // Asset path, for example folder "music" and URI "a.mp3" give "music/a.mp3"; a null
              // or empty folder gives "a.mp3".
              String assetPath = folder != null ? "".equals(folder) ? fileSrc : folder + "/" + fileSrc : fileSrc;
              trackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            }
            catch (IOException ex)
            {
              // If the asset cannot be opened, the dialog still shows, with the title and
              // description only.
              ex.printStackTrace();
              pendingTrackItem = null;
              trackInfoTask = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  public final void run()
                  {
                    removeDialog(3);
                    trackInfoTitle = track.title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          }
          else
          {
            trackInfoTask = new RemoteInfoTask(normalTrackListener);
            trackInfoTask.execute(new String[] { track.uri });
          }
        }
      } else if (handler != null) {
        handler.post(new Runnable()
        {
          public final void run() {
            removeDialog(3);
            Toast.makeText(Radio192210.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }
  
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 are those sent by requestStoragePermission; a grant completes the pending
    // action, and in every case the pending state is cleared afterwards.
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
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  protected void onRestart()
  {
    super.onRestart();
    // Returning to an expandable playlist: an expanded list is expanded again, a saved one is
    // reloaded with a maximum age of a day, and other statuses change nothing.
    if (playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Radio192210_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  protected void onRestoreInstanceState(Bundle outState)
  {
    super.onRestoreInstanceState(outState);
  }
  
  protected void onResume()
  {
    super.onResume();
  }
  
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated with a retained instance; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view, so the restored dialog reopens at the
    // same place.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", progressStarted);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  protected void onStart()
  {
    super.onStart();
    
    // Binds the audio service unless a bind is already done or pending, registers each receiver
    // once, and refreshes the controls.
    streamMode = PodcastPreferences.getDefaultPlayMode(this);
    if ((!serviceBound) && (!serviceStarting))
    {
      serviceStarting = true;
      
      // The bind intent carries the START action and player type 3, so the service can tell this
      // kind of client apart.
      Intent svc = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
      svc.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter2 = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      intentFilter2.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      intentFilter2.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, intentFilter2);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter intentFilter2 = new IntentFilter("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      intentFilter2.addAction("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      
      intentFilter2.addAction("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.PLAYLIST_SAVED");
      
      intentFilter2.addAction("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      
      intentFilter2.addAction("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.ERROR");
      intentFilter2.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, intentFilter2);
      }
    }
    updatePlayerUi();
  }
  
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless a save is already in progress.
    if ((playlistExpandable) && 
      (!Radio192210_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarting = false;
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
    if (currentTimeView != null)
    {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null)
    {
      seekBar.removeCallbacks(progressUpdater);
    }
    if (blinkTimer != null)
    {
      blinkTimer.stop();
    }
    // View references are dropped so they are looked up again; a null titleView also makes
    // updatePlayerUi reload the title.
    titleView = null;
    seekBar = null;
    // Ends any refresh progress so it does not stay expanded while the screen is hidden.
    hideRefreshProgress();
  }
  
  protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
  {
    // A swatch of -1 leaves the controls background unchanged, but the primary color is still
    // applied.
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout llmc = (LinearLayout)findViewById(R.id.music_controls);
      if (llmc != null) {
        llmc.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(primaryColor);
  }
  
  protected void onUserLeaveHint() {}
  
  /**
   * Refreshes title, elapsed time and play/pause only when the service plays this playlist;
   * removing the pending updater before posting keeps at most one progress loop running.
   */
  private void updatePlayerUi()
  {
    if ((audioService != null) && (isPlayingPlaylist()))
    {
      if (audioService.hasTrack())
      {
        if (titleView == null) {
          // The title is set only when titleView is null, which playTrack and onStop arrange
          // before a refresh.
          setTrackTitle(audioService.getNowPlayingText());
        }
        int pos = audioService.getPosition();
        if (pos != -1) {
          setCurrentTime(TimeFormatter.format(pos));
        } else {
          setCurrentTime("0:00");
        }
        if ((audioService.isPlaying()) && (currentTimeView != null)) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  
  // Hands a freshly loaded playlist to the service, keeping the track the service is currently on.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist current = audioService.getPlaylist();
      if (current != null)
      {
        Playlist.prepare();
        // If the service already holds this activity's playlist object, the index lookup is
        // skipped and only state and ownership are updated.
        if (!current.isSameObject(playlist))
        {
          // A service playing an unrelated list is left alone, and the new list is not handed
          // over.
          if (!current.matches(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          // When the service's index no longer points at the item it plays, the item is looked up
          // in the new list by item, then by URI; for example a track at index 5 in the old list
          // and 7 in the new one makes 7 current.
          if ((index == -1) || (!AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem())))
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
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state so rows show the right state right
        // away.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }
  
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    // Groups 1 to 4 and 6 added here match the cases of onContextItemSelected, and each entry's id
    // is the track index; the ringtone entry also needs a phone-capable device.
    if ((playlist != null) && (playlist.isValidIndex(index)))
    {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneAllowed) && (isPhoneCapable())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * The adapter is created once and later only given the new playlist; the list then scrolls to
   * the position saved by savePlaybackPosition.
   */
  private void setupAdapter()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192210));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      if (sp != null)
      {
        int firstVisible = sp.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(firstVisible);
        }
      }
      if ((needsPlaylistSync) && (playlist != null) && (audioService != null))
      {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        // A pending sync starts track 0 when the service is preparing, or is paused on a different
        // playlist.
        if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
        needsPlaylistSync = false;
      }
    }
  }
  
  /**
   * Shuffle mode comes from this playlist, else from the service, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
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
  
  private void savePlaybackPosition()
  {
    if (layoutManager != null)
    {
      // -1 means no row is fully visible, which is stored as 0.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1) {
        pos = 0;
      }
      // These values go to the activity's own preferences, separate from the shared file holding
      // shuffle and repeat modes.
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        if (preferencesEditor != null)
        {
          preferencesEditor.putInt("listIndex", pos);
          if (playlist != null)
          {
            preferencesEditor.putString("playerState", playlist.playbackState.name());
            preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          preferencesEditor.commit();
        }
      }
    }
  }
  
  private boolean isPlayingPlaylist()
  {
    boolean isPlayingPlaylist = (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    
    return isPlayingPlaylist;
  }
  
  private boolean canWriteSettings()
  {
    // Before Android M writing system settings needs no grant, so it counts as allowed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  private boolean isPhoneCapable()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE blocks ringtones.
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  private void showRefreshProgress()
  {
    // Without the menu item yet, the request is remembered in progressStarted for
    // onCreateOptionsMenu.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressStarted = false;
    }
    else
    {
      progressStarted = true;
    }
  }
  
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStarted = false;
  }
  
  private void savePlaylist()
  {
    // The SAVE intent carries only the file name, so the playlist is handed over through
    // setCurrentPlaylist before the service starts.
    Intent svc = new Intent("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.action.SAVE", null, this, Radio192210_PlaylistManager.class);
    svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192210_playlist.json");
    Radio192210_PlaylistManager.setCurrentPlaylist(playlist);
    startService(svc);
  }
  
  /**
   * Seeds the manager with a playlist built without resource arrays and sends the array ids for it
   * to expand, saving afterwards; the result returns as PLAYLIST_EXPANDED or an ERROR broadcast,
   * and refresh progress shows until then.
   */
  private void refreshPlaylist()
  {
    Intent svc = new Intent("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192210_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio192210/radio_playlist_687175_236164_192210";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = getClass().getName();
    Radio192210_PlaylistManager.setCurrentPlaylist(expander.build());
    svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192210_track_files);
    svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192210_track_titles);
    svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192210_track_descriptions);
    svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192210_track_types);
    svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192210_playlist.json");
    svc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(svc);
    showRefreshProgress();
  }
  
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
