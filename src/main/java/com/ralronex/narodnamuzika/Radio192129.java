/*
 * Runs one radio station's playlist screen: it shows the track list, its own play, pause and stop
 * buttons, a time readout, and menus for sharing, repeat, shuffle, ringtones and track info.
 * Playback belongs to AudioService, which onStart binds and onStop unbinds; when it connects,
 * onServiceConnected reconciles the activity's playlist with the service's. Playlists are loaded,
 * expanded from resource arrays and saved by the Radio192129_PlaylistManager service, which
 * receives them through its static setCurrentPlaylist/getCurrentPlaylist slot and reports back by
 * broadcast to PlaylistManagerReceiver. Service state reaches the screen through
 * AudioServiceReceiver broadcasts plus a one-second progress loop. Both receivers exist only
 * between onStart and onStop. Track info uses two managed dialogs: showDialog(3) shows a progress
 * dialog whose onPrepareDialog starts the lookup, and the result fills the trackInfo fields that
 * dialog 2 displays.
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
 * Serves as the click listener for its own control buttons, and as the row-tap and context-menu
 * listener that refreshTrackList passes into the PlaylistAdapter it creates.
 */
public class Radio192129
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
  private static boolean firstRun = true;
  /**
   * One shared instance for all activities of this class; isParentReachable asks it whether the
   * parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker appUtils = new AndromoActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and set back to null in onDestroy, so every use
   * checks for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheWarmTask trackInfoTask;
  private View trackInfoView;
  /**
   * The trackInfo fields hold what dialog 2 displays. showTrackInfo or the file listener in
   * onPrepareDialog fill them, onPrepareDialog writes them into the views, and onSaveInstanceState
   * keeps them so a recreated activity can show the dialog again with the same content and scroll
   * position.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null only while a lookup for this item is pending behind progress dialog 3. It is saved as
   * "GettingTrackInfo", and on restore it makes onCreate load the playlist with a maximum age of
   * zero.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup task. Cancelling the progress dialog or destroying the activity cancels it
   * with interruption.
   */
  TrackInfoTask trackInfoLoader;
  /**
   * Written by the stream lookup's onError callback, so it is volatile. isNewHtml treats a uri
   * equal to this value as not new, and onPrepareDialog then opens the info dialog with an empty
   * result instead of starting another lookup.
   */
  volatile String lastBadHtml;
  /**
   * Stays -1 until onCreate resolves it through StationInfo. It names the station in share text
   * when nothing better is available.
   */
  int stationIndex = -1;
  /**
   * True when the playlist can be expanded from the resource arrays. It decides whether onCreate
   * loads a saved JSON copy or builds the list directly, and whether onStop saves and onRestart
   * reloads.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next refreshTrackList or service connection starts track 0 and then clears the
   * flag, so the start happens at most once.
   */
  private boolean needsTrackSync;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show the refresh progress that arrived before the menu item existed.
   * onCreateOptionsMenu replays it, and onSaveInstanceState keeps it under
   * "StartProgressWhenActionReady".
   */
  private boolean refreshSpinning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheListener cacheObserver;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * The pending ringtone request, with -1 meaning none. The type codes 1, 2 and 3 (ringtone,
   * notification, alarm) are also the context-menu group ids and the permission request codes, so
   * onRequestPermissionsResult can map them back.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private PlayerMode streamMode = PlayerMode.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the text on screen instead of
   * queueing another toast.
   */
  private Toast toast = null;
  /**
   * Both colours are replaced by setToolbarColor, which onCreate calls with -1 and
   * onToolbarSwatchReady calls with the swatch's text colour.
   */
  private int themeColor = -536870913;
  private int themeColorAlt = -536870913;
  /**
   * serviceBound becomes true once the playback connection is up. serviceBindRequested keeps
   * onStart and playTrack from issuing a second bindService while one is pending. onStop clears
   * both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These flags gate which context-menu entries appear and which selections are acted on. The
   * ringtone entry also needs telephony.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * The visibility the blink runnable applies to the time view on its next tick. It flips after
   * each tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created when the activity is constructed on the main thread, so runnables posted from lookup
   * callbacks run there and may touch dialogs and fields.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Connection for AudioService. Besides storing the service, it decides which playlist object the
   * activity and the service share.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder carries a reference to the service; the later null checks cover the case where
      // that reference yields nothing.
      Radio192129.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      Radio192129.this.serviceBound = true;
      Radio192129.this.updatePlayerState();
      // If the service is paused on this playlist, the time starts blinking right away, just as
      // the Paused broadcast would make it.
      if ((Radio192129.this.audioService != null) && (Radio192129.this.isPlayingThisPlaylist()) && (Radio192129.this.audioService.getState() == AudioService.PlaybackState.Paused) && (Radio192129.this.blinkTimer != null)) {
        Radio192129.this.blinkTimer.start();
      }
      if ((Radio192129.this.playlist != null) && (Radio192129.this.audioService != null))
      {
        Playlist servicePlaylist = Radio192129.this.audioService.getPlaylist();
        // A non-empty service playlist that matches this one replaces the activity's copy, so both
        // point at the same object with the service's current index. A null or empty service
        // playlist receives the activity's list instead. A non-empty one that does not match is
        // left alone, so the service keeps playing the other list.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Radio192129.this.playlist.matches(servicePlaylist))
          {
            Radio192129.this.playlist = servicePlaylist;
            // playerType 3 is set every time this activity hands a playlist to the service. It
            // matches the PLAYER_TYPE extra sent in onStart and onClick.
            Radio192129.this.audioService.playerType = 3;
            Radio192129.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Radio192129.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Radio192129.this.audioService.setPlaylist(Radio192129.this.playlist);
          Radio192129.this.audioService.playerType = 3;
          Radio192129.this.audioService.setAutoPlay(false);
        }
        // Catches a deferred start: refreshTrackList cannot start track 0 while audioService is
        // null, so the start happens here once the service arrives.
        if (Radio192129.this.needsTrackSync)
        {
          Radio192129.this.playTrack(0);
          Radio192129.this.needsTrackSync = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared. audioService keeps its last value until onDestroy.
      Radio192129.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // Once bound, the cache service opens this activity's own cache data file.
      Radio192129.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      Radio192129.this.cacheBound = true;
      Radio192129.this.cacheService.openFile("Radio192129_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      Radio192129.this.cacheBound = false;
      Radio192129.this.cacheObserver = null;
    }
  };
  /**
   * Each tick shows the time view when blinkVisible is true and hides it when false, then flips
   * the flag. Starting from false, the ticks go invisible, visible, invisible and so on. The
   * Paused broadcast starts the timer; Preparing, Stopped and Playing stop it and force the view
   * visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      boolean nextVisible = false;
      if (Radio192129.this.timeCurrentView != null)
      {
        if (Radio192129.this.blinkVisible) {
          Radio192129.this.timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          Radio192129.this.timeCurrentView.setVisibility(View.INVISIBLE);
        }
        if (!Radio192129.this.blinkVisible) {
          nextVisible = true;
        }
        Radio192129.this.blinkVisible = nextVisible;
      }
    }
  });
  /**
   * Reads the service position and shows it in the seek bar (when present) and the time view. It
   * then posts itself again after one second, but only while the service reports playing, so the
   * loop ends by itself after a pause or stop. A position of -1 means none and shows "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio192129.this.audioService != null) {
        if (Radio192129.this.seekBar != null)
        {
          int position = Radio192129.this.audioService.getPosition();
          if (position != -1)
          {
            Radio192129.this.seekBar.setProgress(position);
            Radio192129.this.setTimeText(TimeFormatter.format(position));
          }
          else
          {
            // In this case the seek bar receives -1 as its progress.
            Radio192129.this.seekBar.setProgress(position);
            Radio192129.this.setTimeText("0:00");
          }
          if (Radio192129.this.audioService.isPlaying()) {
            Radio192129.this.seekBar.postDelayed(Radio192129.this.progressUpdater, 1000L);
          }
        }
        else
        {
          int position = Radio192129.this.audioService.getPosition();
          if (position != -1) {
            Radio192129.this.setTimeText(TimeFormatter.format(position));
          } else {
            Radio192129.this.setTimeText("0:00");
          }
          if (Radio192129.this.audioService.isPlaying()) {
            Radio192129.this.timeCurrentView.postDelayed(Radio192129.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the share text for one item. With title "Song", artist "A", no album and year "1999"
   * the body is "Song (A, 1999)". A title with no details stays "Song", and the uri is appended
   * after a space when the item says it shows its uri. Without a title the uri alone is used, or
   * an empty body. The body is always wrapped in the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem item)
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
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String withDetails = text + " (";
          if (hasArtist)
          {
            withDetails = withDetails + artist;
            if (hasAlbum) {
              withDetails = withDetails + ", " + album;
            }
            if (hasYear) {
              withDetails = withDetails + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            withDetails = withDetails + album;
            if (hasYear) {
              withDetails = withDetails + ", " + year;
            }
          }
          else if (hasYear)
          {
            withDetails = withDetails + year;
          }
          text = withDetails + ")";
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
    return getString(R.string.listening_to, new Object[] { text });
  }
  
  /**
   * Stores the pending request, then makes sure external storage can be written. The ringtone type
   * doubles as the permission request code, so the answer arrives in onRequestPermissionsResult
   * with the same 1, 2 or 3. If the permission is already granted, the tone is set at once and the
   * pending values are cleared.
   */
  private void requestRingtonePermission(int ringtoneType, int trackIndex)
  {
    this.pendingRingtoneType = ringtoneType;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, the user confirms first; otherwise the
      // system prompt appears directly.
      if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
      } else {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Any button other than OK or Cancel drops the request, the same as Cancel.
            default: 
              Radio192129.this.pendingRingtoneType = -1;
              Radio192129.this.pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              // Uses the stored pendingRingtoneType as the request code, because the dialog
              // callback runs later and no longer has the method's parameter.
              ActivityCompat.requestPermissions(Radio192129.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio192129.this.pendingRingtoneType);
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
              Radio192129.this.pendingRingtoneType = -1;
              Radio192129.this.pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio192129.this.pendingRingtoneType = -1;
            Radio192129.this.pendingTrackIndex = -1;
          }
        });
      }
    } else {
      // Maps the menu code to the RingtoneManager constant: 1 to TYPE_RINGTONE, 2 to
      // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other code does nothing.
      switch (ringtoneType)
      {
      default: 
        break;
      case 3: 
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      case 2: 
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 1: 
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      this.pendingRingtoneType = -1;
      this.pendingTrackIndex = -1;
    }
  }
  
  /**
   * Asks the playlist manager service to read the saved JSON file, passing along the maximum age
   * it should accept. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
   * and on NOT_LOADED the receiver expands the list from resources instead.
   */
  private void loadPlaylist(long maxAgeMillisecs)
  {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.action.LOAD", null, this, Radio192129_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192129_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }
  
  /**
   * Opens the info dialog for a stream. Both lookup fields are cleared first, so a finished lookup
   * is not saved in onSaveInstanceState as still pending. The dialog work is posted to the
   * main-thread handler.
   */
  private void showTrackInfo(final AudioItem item, final TrackResult trackResult)
  {
    this.trackInfoLoader = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio192129.this.removeDialog(3);
          // A null result and the object returned by TrackResult.empty() (compared by reference)
          // both give a dialog with only the item's title.
          if ((trackResult != null) && (trackResult != TrackResult.empty()))
          {
            // The title becomes the item title, a blank line, then the stream's song title when
            // there is one. The stats text puts online/offline (status non-zero means online),
            // current and unique listeners, peak, maximum and bitrate on separate lines.
            String lineSeparator = System.getProperty("line.separator");
            if (trackResult.getSongTitle().length() > 0) {
              Radio192129.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
            } else {
              Radio192129.this.trackInfoTitle = item.title;
            }
            String status;
            if (trackResult.status != 0) {
              status = Radio192129.this.getString(R.string.metadata_status_online);
            } else {
              status = Radio192129.this.getString(R.string.metadata_status_offline);
            }
            Radio192129.this.trackInfoShoutcast = status + lineSeparator + Radio192129.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners) }) + lineSeparator + Radio192129.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(trackResult.peakListeners) }) + lineSeparator + Radio192129.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(trackResult.maxListeners) }) + lineSeparator + Radio192129.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackResult.bitrate) });
          }
          else
          {
            Radio192129.this.trackInfoTitle = item.title;
            Radio192129.this.trackInfoShoutcast = "";
          }
          // Stream info carries no artist, album or year, so stale values from an earlier file
          // lookup are cleared before dialog 2 is prepared.
          Radio192129.this.trackInfoArtist = "";
          Radio192129.this.trackInfoAlbum = "";
          Radio192129.this.trackInfoYear = "";
          Radio192129.this.trackInfoDescription = item.description;
          Radio192129.this.trackInfoScrollY = 0;
          Radio192129.this.showingTrackInfo = true;
          Radio192129.this.showDialog(2);
          Radio192129.this.isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be a
   * different object. The mode is persisted by enum name under PLAYLIST_MODE, where
   * getPlaylistMode reads it back; commit writes synchronously. A null or empty msg skips the
   * toast, as the options-menu entries do.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }
  
  /**
   * Repeat goes through the service's own setter, and is also set on the activity's playlist and
   * persisted by enum name under REPEAT_MODE in the same preferences file.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }
  
  // Copies the current service position into the freshly loaded playlist and hands it to the service.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens until both the service and the new list exist. When the service has no
    // playlist yet, the new list is handed over unchanged.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service already holds the activity's own playlist object, no index matching is
        // needed; only the playback state is copied.
        if (!servicePlaylist.isSameObject(this.playlist))
        {
          // If the service is playing a different playlist, it is left untouched and the new list
          // is not handed over.
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's index is trusted only when the item at that index is the one the service
          // reports as current. Otherwise the current item is looked up in the new list, first by
          // equality and then by uri. For example, a stale index 4 whose item differs from the
          // service's current item becomes whatever index the current item's uri has in the new
          // list, or -1.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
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
          // An index of -1 or one outside the new list leaves the new list's own current index as
          // it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }
  
  /**
   * One listener serves both buttons and tells them apart by the which argument. Dismissing by
   * back or an outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Shows pause only when the service is playing and holds this playlist; otherwise play is shown.
   * Buttons are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause;
    if ((isPlaying) && (isPlayingThisPlaylist())) {
      showPause = true;
    } else {
      showPause = false;
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Returns true for a non-null uri that differs from lastBadHtml. A null uri returns false, and
   * onPrepareDialog then shows an empty result without a lookup.
   */
  private boolean isNewHtml(String uri)
  {
    boolean isNew;
    if ((uri != null) && (!uri.equals(this.lastBadHtml))) {
      isNew = true;
    } else {
      isNew = false;
    }
    return isNew;
  }
  
  private void showToast(String text)
  {
    // Null or empty text is ignored, so callers may pass an optional message directly.
    if ((text != null) && (text.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }
  
  /**
   * Explains why system settings must be writable. OK opens this package's write-settings screen
   * with request code 50, and onActivityResult resumes the ringtone request if the grant arrived.
   * Cancel, another button or dismissal drops the pending request.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
  {
    this.pendingRingtoneType = ringtoneType;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        default: 
          Radio192129.this.pendingRingtoneType = -1;
          Radio192129.this.pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
          Radio192129.this.startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
          Radio192129.this.pendingRingtoneType = -1;
          Radio192129.this.pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Radio192129.this.pendingRingtoneType = -1;
        Radio192129.this.pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * True only when the cache service is bound, the uri is non-empty and a file exists at the cache
   * path the service maps the uri to.
   */
  private static boolean isCachedFile(Radio192129 activity, String uri)
  {
    boolean cached;
    if ((activity.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(activity.cacheService.getPath(uri)).exists())) {
      cached = true;
    } else {
      cached = false;
    }
    return cached;
  }
  
  /**
   * A colour of -1 means the text colour is taken from the toolbar theme attribute. If that
   * attribute resolves to 0, the previous themeColor stays. themeColorAlt becomes the theme's
   * accent, falling back to themeColor. The colour then tints the play, pause and stop icons and
   * colours the title and time text.
   */
  private void setToolbarColor(int color)
  {
    if (color == -1)
    {
      int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (style != 0) {
        this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
      }
    }
    else
    {
      this.themeColor = color;
    }
    this.themeColorAlt = this.themeColor;
    int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarStyle != 0) {
      this.themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarStyle), this.themeColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.themeColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.themeColor);
    }
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Each check fails with its own toast: external storage not mounted, no playlist, index out of
   * range, a live stream (which cannot be a tone), or a ringtone on a device without telephony.
   * Only when all pass does SetRingtoneService receive the item, the playlist folder and the
   * RingtoneManager type.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem audioItem;
        if (this.playlist.isValidIndex(trackIndex)) {
          audioItem = this.playlist.getItem(trackIndex);
        } else {
          audioItem = null;
        }
        if (audioItem != null)
        {
          if (audioItem.kind.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
          } else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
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
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
    }
  }
  
  private void setTimeText(String text)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }
  
  /**
   * Moves the playlist cursor, hands the playlist to the service, and sends the play action with
   * the track index. startService keeps the service running independently of the binding. Nothing
   * is sent when the adapter has no item at that index or the service is not connected.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = adapter.getItem(index);
    }
    if ((audioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next updatePlayerState fetch the service's
      // now-playing text again, because it only sets the title while this view is null.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlayerState();
      }
    }
  }
  
  private void setTrackTitle(String text)
  {
    // statusText is kept so onSaveInstanceState can restore the title and the service receiver can
    // compare against the no_track text.
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  /**
   * Gives the user-facing name of a RingtoneManager type for error toasts. Any other type throws
   * IllegalArgumentException; the callers pass only the three tone types.
   */
  private String getRingtoneTypeName(int type)
  {
    String name;
    switch (type)
    {
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    case RingtoneManager.TYPE_NOTIFICATION: 
      name = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM: 
      name = getString(R.string.alarm_sound);
      break;
    case RingtoneManager.TYPE_RINGTONE: 
      name = getString(R.string.ringtone);
    }
    return name;
  }
  
  private static String getAnalyticsEventName()
  {
    // Always returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Builds an empty playlist shell (asset path, automatic source, the saved shuffle mode, repeat
   * off, this class's name) and parks it in the manager's static slot. The manager service then
   * fills it from the four resource arrays and saves it as JSON. The spinner runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192129_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio192129/radio_playlist_687175_236164_192129";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = getClass().getName();
    Radio192129_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192129_track_files);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192129_track_titles);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192129_track_descriptions);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192129_track_types);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192129_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }
  
  /**
   * The first call creates the adapter with this activity as all three listeners; later calls only
   * swap in the current playlist. The list then scrolls to the "listIndex" row that
   * savePlaylistPosition stored, with 0 as default.
   */
  private void refreshTrackList()
  {
    if (this.recyclerView != null)
    {
      if (this.recyclerView.getAdapter() == null)
      {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio192129));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        int listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      // The pending start plays track 0 only when the service is stopped, or paused on another
      // playlist. Either way the flag is cleared, so the start is tried once.
      if ((this.needsTrackSync) && (this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
        this.needsTrackSync = false;
      }
    }
  }
  
  /**
   * The saved name wins; valueOf throws IllegalArgumentException for a name that is not a
   * ShuffleMode. Without a saved value, the fallback is the activity's playlist, then the
   * service's mode, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    String savedMode = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
    if (savedMode != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Stores the first fully visible row, using 0 when none is fully visible, along with the
   * playback state and current index. These use the activity's private preferences, which
   * refreshTrackList reads for "listIndex".
   */
  private void savePlaylistPosition()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  private boolean isPlayingThisPlaylist()
  {
    boolean playing;
    // True whenever the service's playlist matches this activity's, whether or not audio is
    // actually playing. Callers that need the playing state check it separately.
    if ((this.audioService == null) || (this.playlist == null) || (!this.playlist.matches(this.audioService.getPlaylist()))) {
      playing = false;
    } else {
      playing = true;
    }
    return playing;
  }
  
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    // Before API level 23 writing system settings needs no runtime grant, so the answer is always
    // true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }
  
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE, as
    // on a Wi-Fi-only device, returns false.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  private void showRefreshAction()
  {
    // With the menu item present, its action view is expanded to show progress now. Otherwise
    // refreshSpinning defers this until onCreateOptionsMenu.
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.refreshSpinning = false;
    }
    else
    {
      this.refreshSpinning = true;
    }
  }
  
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshSpinning = false;
  }
  
  private void updatePlayerState()
  {
    // Does nothing unless the service holds this playlist. The title is fetched only while
    // trackTitleView is null.
    if ((this.audioService != null) && (isPlayingThisPlaylist()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if ((this.audioService.isPlaying()) && (this.timeCurrentView != null)) {
          // Removing before posting keeps exactly one progress loop running when this method is
          // called repeatedly.
          this.timeCurrentView.removeCallbacks(this.progressUpdater);
          this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }
  
  /**
   * The playlist must be in the manager's static slot before the service starts, because the SAVE
   * action carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.action.SAVE", null, this, Radio192129_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192129_playlist.json");
    Radio192129_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  @Override
  public final void onTrackSelected(int position)
  {
    // Negative positions, which the adapter can report for a row no longer bound, are ignored.
    if (position >= 0)
    {
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }
  
  /**
   * Each entry stores its action in the group id and the row position in the item id;
   * onContextItemSelected reads both back. The track-info entry (group 6) is added only for an
   * existing item. The ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem audioItem = this.playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio192129_activity_title);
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
    return appUtils.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 is the write-settings screen started by requestWriteSettingsPermission. If the
    // grant now holds and a request is pending, the storage-permission step follows; otherwise the
    // pending request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1)) {
          requestRingtonePermission(this.pendingRingtoneType, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
      }
    }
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
        // Play hands the activity's playlist to the service and asks it to play the current index,
        // or 0 without a playlist. Nothing happens before the service is connected.
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int trackIndex;
          if (this.playlist != null) {
            trackIndex = this.playlist.getCurrentIndex();
          } else {
            trackIndex = 0;
          }
          intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // When the service holds this playlist it steps tracks itself. Otherwise only the local
        // cursor moves and the rows are redrawn, so the selection changes without starting
        // playback.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
        // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, and shows a toast
        // naming the new state.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the mode
        // counts as OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean handled;
    // An item id of -1 carries no row position and goes to the superclass. Any unknown group id
    // also returns the superclass result directly.
    if (itemId != -1)
    {
      switch (item.getGroupId())
      {
      // Groups 1 to 3 are the tone types. When settings are already writable, the
      // storage-permission step runs directly; otherwise the write-settings step comes first and
      // onActivityResult continues from there.
      case 1: 
        if (this.ringtoneEnabled)
        {
          if (canWriteSettings()) {
            requestRingtonePermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2: 
        if (this.notificationEnabled)
        {
          if (canWriteSettings()) {
            requestRingtonePermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3: 
        if (this.alarmEnabled)
        {
          if (canWriteSettings()) {
            requestRingtonePermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 4: 
        if (this.shareEnabled)
        {
          Intent intent;
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null)
            {
              String shareText = buildNowPlayingText(audioItem);
              // If the built text is empty, the share falls back to the station name.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, new Object[] { StationInfo.getName(this, this.stationIndex) });
              }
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
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            audioItem.kind.isStream();
            // Only the item is stored; showDialog(3) leads to onPrepareDialog, which starts the
            // lookup for it.
            this.pendingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      // Groups 11 and 12 queue a download of a downloadable, non-stream track, asking for autoplay
      // only in group 11. With the cache service bound the request goes to it directly; otherwise
      // an intent starts AudioCacheService with the same request.
      case 11: 
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.kind.isStream()))
          {
            if (this.cacheService != null)
            {
              this.cacheService.requestDownload(audioItem.uri, false, true);
            }
            else
            {
              Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
              startService(intent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12: 
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.kind.isStream()))
          {
            if (this.cacheService != null)
            {
              this.cacheService.requestDownload(audioItem.uri, false, false);
              // This break leaves the switch, so handled is still set to true.
              break;
            }
            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        break;
      case 13: 
        if ((this.playlist != null) && (this.cacheService != null))
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null) {
            this.cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14: 
        playTrack(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 15: 
        playTrack(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause (16) and stop (17) apply only when the row is the current track of the playlist the
      // service holds. Other rows are ignored.
      case 16: 
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17: 
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      // Resets the playback position to zero. For the service's current track the service resets
      // playback and the cache progress is zeroed; for other rows only the cache progress is
      // zeroed, which needs the cache service. Rows are redrawn only when something changed.
      case 18: 
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean changed;
          if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)))
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.resetPlayback();
            if (this.cacheService != null) {
              this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
            }
            changed = true;
          }
          else if (this.cacheService != null)
          {
            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
            changed = true;
          }
          else
          {
            changed = false;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: 
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            // A bound cache service deletes the file directly; otherwise the DELETE intent asks
            // the service to do it.
            if (this.cacheService != null)
            {
              this.cacheService.deleteCachedFile(audioItem.uri);
              break;
            }
            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
        }
        break;
      default: 
        return super.onContextItemSelected(item);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The superclass sets up the layout, so all view lookups come after this call.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio192129_activity_title);
    // The controls are inflated into the stub's place. With NO_ID the inflated root keeps the id
    // from its own layout.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    // The recycler view must exist in the layout, because refreshTrackList, playTrack and the
    // receivers use it without a null check.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.stationIndex == -1) {
      this.stationIndex = StationInfo.getIndex(this);
    }
    boolean gettingTrackInfo = false;
    // Restores the dialog and refresh state saved by onSaveInstanceState. A restored
    // pendingTrackInfoItem means a lookup was pending when the activity was recreated.
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackInfoItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    this.needsTrackSync = false;
    // When the manager is idle, the playlist is set up now. An expandable list is loaded from its
    // saved JSON, accepted up to one day old; the age is zero while track info is shown or
    // pending. A non-expandable list is built straight from the resource arrays and shown at once.
    if (!Radio192129_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192129_track_types, R.array.Radio192129_track_files);
      long maxAge;
      if ((this.playlistExpandable) && (!this.showingTrackInfo) && (!gettingTrackInfo)) {
        maxAge = DateUtils.DAY_IN_MILLIS;
      } else {
        maxAge = 0L;
      }
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylist(maxAge);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192129/radio_playlist_687175_236164_192129";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192129_track_files, R.array.Radio192129_track_titles, R.array.Radio192129_track_descriptions, R.array.Radio192129_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.className = getClass().getName();
        this.playlist = resourceExpander.build();
        refreshTrackList();
      }
    }
    else
    {
      // While the manager is already busy, no new request is made. The result arrives through the
      // receiver registered in onStart. A fresh start recomputes whether the list is expandable,
      // and an expansion in progress shows the spinner.
      if (savedInstanceState == null)
      {
        this.needRefreshAction = Playlist.isExpandable(this, R.array.Radio192129_track_types, R.array.Radio192129_track_files);
        this.playlistExpandable = this.needRefreshAction;
      }
      if (Radio192129_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 tells setToolbarColor to take the text colour from the toolbar theme until a swatch
    // arrives.
    setToolbarColor(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    // Dialog 2 is built once by the managed-dialog mechanism. Its view is kept so onPrepareDialog
    // can fill it and onSaveInstanceState can read its scroll offset. OK and cancel both clear
    // showingTrackInfo, so a recreated activity does not reopen it.
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Radio192129.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Radio192129.this.showingTrackInfo = false;
        }
      }).create();
      break;
    // Dialog 3 is the indeterminate wait while info loads. Cancelling it stops the lookup and
    // removes the dialog, so the next showDialog(3) builds a fresh one and onPrepareDialog starts
    // a new lookup.
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Radio192129.this.trackInfoLoader != null)
          {
            Radio192129.this.trackInfoLoader.cancel(true);
            Radio192129.this.trackInfoLoader = null;
            Radio192129.this.pendingTrackInfoItem = null;
            Radio192129.this.removeDialog(3);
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
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share is forced onto the toolbar with its icon; when sharing is disabled the item is
    // removed.
    if (this.showShareAction)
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
    // The refresh item is kept only when needRefreshAction is set, and a deferred spinner request
    // is replayed now that it exists.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshSpinning) {
        showRefreshAction();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Cancelling here keeps a lookup from reaching a destroyed activity. audioService is cleared,
    // so later callbacks skip service work.
    if (this.trackInfoLoader != null)
    {
      this.trackInfoLoader.cancel(true);
      this.trackInfoLoader = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.share: 
      // Share text comes first from the service's now-playing text, unless it equals the no_track
      // text, with the item uri appended when shown. Next comes the playlist's current item. The
      // station name is the fallback when both give nothing.
      String shareText = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          shareText = getString(R.string.listening_to, new Object[] { nowPlaying });
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.showsUri()))
        {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        shareText = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, new Object[] { StationInfo.getName(this, this.stationIndex) });
      }
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    case R.id.refresh: 
      // The scroll position is saved before expanding, so refreshTrackList can return to it once
      // the expanded list arrives.
      savePlaylistPosition();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // The shuffle entries report not handled, so the superclass also receives them.
    case R.id.shuffle_mode_on: 
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.shuffle_mode_off: 
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // Always answers with the no_current_track toast.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    // The superclass is consulted only for items this method did not handle.
    return (handled) || (super.onOptionsItemSelected(item));
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving here keeps the list position and current track even if the process is later killed.
    savePlaylistPosition();
    this.retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Fills dialog 2 each time it is shown. Artist, album, year, stream stats and description each
    // have a heading, a divider line and a text view, and all three are hidden when the value is
    // null or empty. An empty title shows track_has_no_title.
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
        {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
            titleView.setText(this.trackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }
        View localObject2 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localObject3 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (localObject2 != null) {
            localObject2.setVisibility(View.VISIBLE);
          }
          if (localObject3 != null) {
            localObject3.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localObject2 != null) {
            localObject2.setVisibility(View.GONE);
          }
          if (localObject3 != null) {
            localObject3.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        localObject2 = this.trackInfoView.findViewById(R.id.album_heading);
        localObject3 = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (localObject2 != null) {
            localObject2.setVisibility(View.VISIBLE);
          }
          if (localObject3 != null) {
            localObject3.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localObject2 != null) {
            localObject2.setVisibility(View.GONE);
          }
          if (localObject3 != null) {
            localObject3.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        localObject2 = this.trackInfoView.findViewById(R.id.year_heading);
        localObject3 = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (localObject2 != null) {
            localObject2.setVisibility(View.VISIBLE);
          }
          if (localObject3 != null) {
            localObject3.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localObject2 != null) {
            localObject2.setVisibility(View.GONE);
          }
          if (localObject3 != null) {
            localObject3.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        localObject3 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        localObject2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (localObject3 != null) {
            localObject3.setVisibility(View.VISIBLE);
          }
          if (localObject2 != null) {
            localObject2.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localObject3 != null) {
            localObject3.setVisibility(View.GONE);
          }
          if (localObject2 != null) {
            localObject2.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        localObject2 = this.trackInfoView.findViewById(R.id.description_heading);
        localObject3 = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (localObject2 != null) {
            localObject2.setVisibility(View.VISIBLE);
          }
          if (localObject3 != null) {
            localObject3.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The restored scroll offset is applied after a post, once the description text has
              // been laid out and the scroll view knows its height.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio192129.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (localObject2 != null) {
            localObject2.setVisibility(View.GONE);
          }
          if (localObject3 != null) {
            localObject3.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      final AudioItem audioItem = this.pendingTrackInfoItem;
      if (audioItem != null)
      {
        if (audioItem.kind.isStream())
        {
          if (isNewHtml(audioItem.uri))
          {
            this.pendingTrackInfoItem = audioItem;
            StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener()
            {
              @Override
              public final void onResult(TrackResult trackResult)
              {
                Radio192129.this.showTrackInfo(audioItem, trackResult);
              }
              
              @Override
              public final void onError(String html, int code)
              {
                // Only codes -1 and -3 keep the returned html in lastBadHtml. The lookup failed,
                // so the waiting dialog closes with a toast.
                if ((code == StreamInfoTask.ERROR_NO_STATUS) || (code == StreamInfoTask.ERROR_HTTP)) {
                  Radio192129.this.lastBadHtml = html;
                }
                Radio192129.this.removeDialog(3);
                Toast.makeText(Radio192129.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            };
            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
            this.trackInfoLoader = streamInfoTask;
            streamInfoTask.execute(new String[] { audioItem.uri });
          }
          else
          {
            showTrackInfo(audioItem, TrackResult.empty());
          }
        }
        else
        {
          this.pendingTrackInfoItem = audioItem;
          TrackInfoListener fileListener = new TrackInfoListener()
          {
            @Override
            public final void onTrackInfo(TrackInfo trackInfo)
            {
              Radio192129.this.trackInfoLoader = null;
              Radio192129.this.pendingTrackInfoItem = null;
              Radio192129.this.removeDialog(3);
              Radio192129.this.trackInfoTitle = audioItem.title;
              // The fields are filled from the file's tags, or cleared when it has none, so no
              // values from an earlier track remain.
              if (trackInfo != null)
              {
                Radio192129.this.trackInfoArtist = trackInfo.artist;
                Radio192129.this.trackInfoAlbum = trackInfo.album;
                Radio192129.this.trackInfoYear = trackInfo.year;
              }
              else
              {
                Radio192129.this.trackInfoArtist = "";
                Radio192129.this.trackInfoAlbum = "";
                Radio192129.this.trackInfoYear = "";
              }
              Radio192129.this.trackInfoShoutcast = "";
              Radio192129.this.trackInfoDescription = audioItem.description;
              Radio192129.this.trackInfoScrollY = 0;
              Radio192129.this.showingTrackInfo = true;
              Radio192129.this.showDialog(2);
            }
          };
          if (audioItem.isLocalAsset())
          {
            AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
            this.trackInfoLoader = assetInfoTask;
            try
            {
              String fileName = audioItem.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              String assetPath;
              if ((folder != null) && (!"".equals(folder))) {
                // The playlist folder, when non-empty, prefixes the asset name, so folder "music"
                // and uri "a.mp3" open "music/a.mp3".
                assetPath = folder + "/" + fileName;
              } else {
                assetPath = fileName;
              }
              // openFd throws IOException when the asset cannot be opened as a file descriptor.
              // The catch below then shows the dialog without tags.
              assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            }
            catch (IOException e)
            {
              e.printStackTrace();
              this.trackInfoLoader = null;
              this.pendingTrackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Radio192129.this.removeDialog(3);
                    // Without the file's tags the dialog shows only the item's title and description.
                    Radio192129.this.trackInfoTitle = audioItem.title;
                    Radio192129.this.trackInfoArtist = "";
                    Radio192129.this.trackInfoAlbum = "";
                    Radio192129.this.trackInfoYear = "";
                    Radio192129.this.trackInfoShoutcast = "";
                    Radio192129.this.trackInfoDescription = audioItem.description;
                    Radio192129.this.trackInfoScrollY = 0;
                    Radio192129.this.showingTrackInfo = true;
                    Radio192129.this.showDialog(2);
                  }
                });
              }
            }
          }
          else
          {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileListener);
            this.trackInfoLoader = remoteInfoTask;
            remoteInfoTask.execute(new String[] { audioItem.uri });
          }
        }
      }
      else if (this.handler != null)
      {
        // The removal is posted rather than done inline, so it happens after showDialog(3) has
        // finished showing the dialog.
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Radio192129.this.removeDialog(3);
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
    // Request codes 1, 2 and 3 are the ringtone types used by requestRingtonePermission. The tone
    // is set only when the first result is a grant.
    switch (requestCode)
    {
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    // The pending request is cleared after every result, granted or not, and also for request
    // codes this class does not own.
    this.pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are refreshed on restart, according to the manager's last status:
    // EXPANDED rebuilds the list from resources, and SAVED reloads the JSON copy up to one day
    // old.
    if (this.playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Radio192129_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // retainingInstance is true from here until the next onPause.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // known value is saved.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // streamMode is re-read on each start, so a changed preference applies when the screen
    // returns.
    this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
    // Binds with the START action and player type 3. The binding is not repeated while one is
    // already up or pending.
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
    }
    IntentFilter filter;
    // Each receiver is registered only if it does not already exist; onStop unregisters it and
    // sets it to null, so start and stop stay paired.
    if (this.audioServiceReceiver == null)
    {
      filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Refreshes the screen only if the service is already bound; otherwise onServiceConnected does
    // it.
    updatePlayerState();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // Saving is skipped while the manager is already saving or expanding.
    if ((this.playlistExpandable) && (!Radio192129_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    // Unbinding lets the service stop unless startService calls keep it running. Both flags are
    // cleared, so onStart binds again.
    if (this.serviceBound)
    {
      unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
    if (this.timeCurrentView != null) {
      this.timeCurrentView.removeCallbacks(this.progressUpdater);
    }
    if (this.seekBar != null) {
      this.seekBar.removeCallbacks(this.progressUpdater);
    }
    if (this.blinkTimer != null)
    {
      this.blinkTimer.stop();
    }
    // The cached title view and seek bar are dropped, so the next update looks them up again and
    // refetches the title.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // -1 means no swatch, so the controls keep their background. The text colour is still passed
    // to setToolbarColor, where -1 again means the theme colour.
    if (swatchColor != -1)
    {
      this.toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    setToolbarColor(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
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
   * Turns playlist manager broadcasts into screen updates. For LOADED and EXPANDED the loaded list
   * replaces the activity's, with repeat forced OFF and the persisted shuffle mode. It is
   * reconciled with the service, redrawn, and attached to the service when allowed.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean attach = true;
      String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // attach is decided against the old activity playlist, before it is replaced: the service
        // must exist and either hold no playlist or hold one matching the old list.
        if ((Radio192129.this.audioService == null) || ((Radio192129.this.audioService.getPlaylist() != null) && (!Radio192129.this.audioService.getPlaylist().matches(Radio192129.this.playlist)))) {
          attach = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio192129.this.getPlaylistMode();
        Playlist loadedPlaylist = Radio192129_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Radio192129.this.playlist = loadedPlaylist;
          Radio192129.this.playlist.repeatMode = repeatMode;
          Radio192129.this.playlist.shuffleMode = shuffleMode;
          Radio192129.this.syncServicePlaylist(Radio192129.this.playlist);
          Radio192129.this.refreshTrackList();
          // The loaded list is saved back right away, with the modes just applied.
          Radio192129.this.savePlaylist();
          if (attach)
          {
            Radio192129.this.audioService.setPlaylist(Radio192129.this.playlist);
            Radio192129.this.audioService.playerType = 3;
          }
          Radio192129.this.updatePlayerState();
          if ((Radio192129.this.audioService != null) && (Radio192129.this.isPlayingThisPlaylist()) && (Radio192129.this.audioService.getState() == AudioService.PlaybackState.Paused) && (Radio192129.this.blinkTimer != null)) {
            Radio192129.this.blinkTimer.start();
          }
        }
      }
      else if ("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved copy exists, so the list is rebuilt from resources; expandPlaylist also
        // asks the manager to save the result.
        Radio192129.this.expandPlaylist();
      }
      else if ("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio192129.this.audioService == null) || ((Radio192129.this.audioService.getPlaylist() != null) && (!Radio192129.this.audioService.getPlaylist().matches(Radio192129.this.playlist)))) {
          attach = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio192129.this.getPlaylistMode();
        Playlist loadedPlaylist = Radio192129_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Radio192129.this.playlist = loadedPlaylist;
          Radio192129.this.playlist.repeatMode = repeatMode;
          Radio192129.this.playlist.shuffleMode = shuffleMode;
          Radio192129.this.syncServicePlaylist(Radio192129.this.playlist);
          Radio192129.this.refreshTrackList();
          if (attach)
          {
            Radio192129.this.audioService.setPlaylist(Radio192129.this.playlist);
            Radio192129.this.audioService.playerType = 3;
          }
        }
        // The spinner stops even when the manager's slot is empty.
        Radio192129.this.hideRefreshAction();
      }
      else if ((!"com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a
          // PlaylistStatus. Of the statuses, only ERROR_EXPANDING changes the screen, by stopping
          // the spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING: 
            Radio192129.this.hideRefreshAction();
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
   * Applies service broadcasts to the screen, but only while the service holds this activity's
   * playlist; broadcasts about other playlists are ignored.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (Radio192129.this.isPlayingThisPlaylist()) {
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(state))
          {
          // Preparing shows the new title, switches to the pause button, stops any blinking and
          // resets the position to 0:00.
          case Preparing: 
            if (Radio192129.this.audioService != null) {
              Radio192129.this.setTrackTitle(Radio192129.this.audioService.getNowPlayingText());
            }
            Radio192129.this.updatePlayPauseButtons(true);
            if ((Radio192129.this.blinkTimer != null) && (Radio192129.this.timeCurrentView != null))
            {
              Radio192129.this.blinkTimer.stop();
              Radio192129.this.timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (Radio192129.this.seekBar != null) {
              Radio192129.this.seekBar.setProgress(0);
            }
            Radio192129.this.setTimeText("0:00");
            break;
          // Stopped resets the position and the buttons, stops blinking and blanks the title,
          // unless the title already reads no_track.
          case Stopped: 
            if (Radio192129.this.seekBar == null) {
              Radio192129.this.seekBar = ((SeekBar)Radio192129.this.findViewById(R.id.seekbar));
            }
            if (Radio192129.this.seekBar != null) {
              Radio192129.this.seekBar.setProgress(0);
            }
            Radio192129.this.setTimeText("0:00");
            Radio192129.this.updatePlayPauseButtons(false);
            if ((Radio192129.this.blinkTimer != null) && (Radio192129.this.timeCurrentView != null))
            {
              Radio192129.this.blinkTimer.stop();
              Radio192129.this.timeCurrentView.setVisibility(View.VISIBLE);
            }
            if ((Radio192129.this.statusText != null) && (!Radio192129.this.statusText.equals(Radio192129.this.getString(R.string.no_track)))) {
              Radio192129.this.setTrackTitle("");
            }
            break;
          // Playing goes through updatePlayerState, which restarts the one-second progress loop.
          case Playing: 
            Radio192129.this.updatePlayerState();
            Radio192129.this.updatePlayPauseButtons(true);
            if ((Radio192129.this.blinkTimer != null) && (Radio192129.this.timeCurrentView != null))
            {
              Radio192129.this.blinkTimer.stop();
              Radio192129.this.timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused starts the blinking time.
          case Paused: 
            Radio192129.this.updatePlayPauseButtons(false);
            if (Radio192129.this.blinkTimer != null) {
              Radio192129.this.blinkTimer.start();
            }
            break;
          default: 
            break;
          }
          // Every state change redraws the rows, so per-row play indicators follow the service.
          RecyclerView.Adapter adapter = Radio192129.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
        {
          if (Radio192129.this.seekBar != null)
          {
            // The position extra defaults to 0 when the broadcast omits it.
            int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            Radio192129.this.seekBar.setProgress(position);
            Radio192129.this.setTimeText(TimeFormatter.format(position));
          }
          else
          {
            int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            Radio192129.this.setTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track string. Non-empty text arriving while the service is
          // stopped is blanked, unless the title currently reads no_track, so a stopped player
          // does not show a stale title.
          if ((text != null) && (text.length() != 0))
          {
            if ((Radio192129.this.audioService != null) && (Radio192129.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio192129.this.statusText != null) && (!Radio192129.this.statusText.equals(Radio192129.this.getString(R.string.no_track)))) {
              text = "";
            }
          }
          else
          {
            text = Radio192129.this.getString(R.string.no_track);
          }
          Radio192129.this.setTrackTitle(text);
        }
        else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
        {
          // An error message replaces the title; a broadcast without a message leaves the title
          // unchanged.
          if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
          {
            String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
            if (message != null) {
              Radio192129.this.setTrackTitle(message);
            }
          }
        }
      }
    }
  }
  
  /**
   * Background pass that reconciles each playlist item's cache record with the cache settings and
   * the service, then reports whether any record changed. onPostExecute redraws the rows only when
   * something changed and the task was not cancelled.
   */
  final class CacheWarmTask
    extends AsyncTask
  {
    Radio192129 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed;
      if ((this.activity.playlist != null) && (this.activity.cacheService != null))
      {
        boolean keepDownloads = CacheSettings.isCacheEnabled();
        boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean isThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (isThisPlaylist) {
            currentItem = this.activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          int count = this.activity.playlist.size();
          changed = false;
          // isCancelled is checked before each item, so a cancelled task stops early and its
          // partial result is ignored.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (this.activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                // A downloaded flag survives only when caching is enabled and the file really
                // exists. For example, with caching disabled every downloaded record is reset to
                // not downloaded.
                if ((cacheItem.downloaded) && (!((keepDownloads) && (Radio192129.isCachedFile(this.activity, uri)))))
                {
                  this.activity.cacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued downloadable non-stream items are requested again.
                // Otherwise, a record still marked playing or streaming that is not the service's
                // current item is reset to STOPPED.
                if ((resumeQueued) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isDownloadable()) && (!audioItem.kind.isStream())) {
                    this.activity.cacheService.requestDownload(audioItem.uri, false, false);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isThisPlaylist) || (!isCurrent)))
                {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // For the service's current item, the record is set from the live service: STREAMING
              // or PLAYING while it plays, PAUSED while paused. A stopped service leaves the
              // record as it is.
              if ((isThisPlaylist) && (isCurrent))
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the service no item can be current, so only the downloaded flags are checked.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if ((this.activity.cacheService.hasItem(uri)) && (this.activity.cacheService.getItem(uri).downloaded) && (!((keepDownloads) && (Radio192129.isCachedFile(this.activity, uri)))))
              {
                this.activity.cacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (this.activity.playlist != null) {
          AudioCacheService localAudioCacheService = this.activity.cacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object value)
    {
      // The result is the Boolean returned by doInBackground; a true value with the recycler
      // present triggers the redraw.
      Boolean result = (Boolean)value;
      if ((!isCancelled()) && (result) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
