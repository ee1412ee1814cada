/*
 * Runs the screen for one radio playlist: it builds the playlist or has it loaded, shows it in a
 * RecyclerView, and drives a bound AudioService, mostly through start-service intents for play,
 * pause, stop, next and previous. Loading, expanding and saving go through
 * Radio192109_PlaylistManager. Its result broadcasts reach PlaylistManagerReceiver, which replaces
 * the playlist field and merges it with the service's copy. AudioServiceReceiver keeps the title,
 * time label, seek bar and buttons in step with player broadcasts. onStart binds the service and
 * registers three receivers, and onStop unregisters them and unbinds. Context-menu actions can
 * show track info fetched by a background task, share a track, or set it as a ringtone after
 * permission steps.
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
import android.graphics.Color;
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

/**
 * Receives its own button clicks through onClick, and the playlist adapter's row clicks and row
 * context-menu requests through onTrackSelected and onCreateTrackContextMenu; all of them read the
 * shared playlist and audioService fields.
 */
public class Radio192109 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
  //*------------------------------------------------------------------------------------------------------------------
  //* Static members
  //*------------------------------------------------------------------------------------------------------------------
  private static       boolean                        firstLaunch   = true;
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * with the "material" key.
   */
  private static       AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  //*------------------------------------------------------------------------------------------------------------------
  //* Member variables
  //*------------------------------------------------------------------------------------------------------------------
  private int                                 toolbarColor;
  /**
   * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved and
   * restored across recreation, and the broadcast handlers compare it with the no_track string to
   * decide whether the title must be cleared.
   */
  private String                              statusText;

  // Set when the service connection is established, so it can be null at any time
  private AudioService                        audioService;
  /**
   * Non-null exactly while registered: onStart registers a new receiver only when this is null,
   * and onStop unregisters it and sets it back to null, so it is never registered twice.
   * ringtoneReceiver and playlistReceiver follow the same pattern.
   */
  private AudioServiceReceiver                audioReceiver;
  private boolean                             cacheBound;
  /**
   * Set when cacheConnection connects and may be null. Each cache action here checks it; where it
   * is null, most of them start AudioCacheService with an intent instead of calling it.
   */
  private AudioCacheService                   audioCacheService;
  private SetRingtoneReceiver                 ringtoneReceiver;
  private PlaylistManagerReceiver             playlistReceiver;
  /**
   * Cancelled and cleared in onStop; the task checks isCancelled before each playlist item, so a
   * cancel also ends its loop early.
   */
  private CacheUpdateTask                     cacheUpdateTask;

  // Info stuff
  private View                       trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog. It is read from the scroll view in
   * onSaveInstanceState, restored in onCreate (0 if absent) and reapplied by a posted scrollTo in
   * onPrepareDialog; showing a new track's info sets it to 0.
   */
  int                                trackInfoScrollY;
  /**
   * These six strings are the content of the track-info dialog. setTrackInfo or the asset/remote
   * info listener writes them, onPrepareDialog(2) reads them, and each is saved and restored under
   * its own key. A null or empty value hides that section of the dialog.
   */
  String                             trackInfoTitle;
  String                             trackInfoAlbum;
  String                             trackInfoArtist;
  String                             trackInfoYear;
  String                             trackInfoShoutcast;
  String                             trackInfoDescription;
  /**
   * Item whose info is being fetched: set before showDialog(3), and cleared when the lookup
   * finishes, fails or is cancelled. It is saved as a parcelable, so if the progress dialog is
   * restored after recreation, onPrepareDialog(3) starts the lookup again for the same item.
   */
  AudioItem                          pendingItem;
  /**
   * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
   * cancel it; null when no lookup runs.
   */
  TrackInfoTask                      infoTask;
  /**
   * Holds the HTML returned by the last stream lookup that failed with ERROR_HTTP or
   * ERROR_NO_STATUS. isNewHtml compares a stream URI with it before a stream lookup starts, and it
   * is saved under the LastBad7Html key.
   */
  volatile String                    lastBadHtml;
  /**
   * True when the track type and file arrays need expanding. Such a playlist is loaded, expanded
   * and saved through Radio192109_PlaylistManager; when false, onCreate builds the playlist
   * directly from resources.
   */
  private boolean                    playlistExpandable;
  /**
   * When true, the first track is played once both the service and the playlist are present.
   * onServiceConnected and refreshPlaylistView each reset it after acting on it, so it triggers at
   * most one playTrack(0).
   */
  private boolean                    pendingAutoPlay;

  // State related stuff
  private boolean retainingInstance;

  // List Stuff
  protected RecyclerView                recyclerView;
  /**
   * Used by refreshPlaylistView to scroll to the saved "listIndex" and by savePlaylistState to
   * record the first fully visible row.
   */
  protected LinearLayoutManager         layoutManager;

  // Toolbar stuff
  private MenuItem        refreshItem;
  /**
   * Records a request to show refresh progress made before the refresh menu item exists.
   * onCreateOptionsMenu then calls showRefreshAction, and hideRefreshAction clears the flag; it is
   * saved and restored across recreation.
   */
  private boolean         progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
   * expandable.
   */
  private boolean         refreshNeeded;

  // Track info stuff - variables are package local so inner classes can reach them
  boolean showingTrackInfo;

  // Playlist Manager stuff
  private Playlist playlist;

  /**
   * Cleared when the cache service disconnects.
   */
  private CacheListener pendingState;

  // UI stuff
  private SeekBar     seekBar;
  /**
   * These views are looked up by id on first use. onStop sets trackTitleView and seekBar back to
   * null, so those two are looked up again afterwards.
   */
  private TextView    currentTimeView;
  private TextView    trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Starts at -1, which equals Color.WHITE, so onCreate replaces it with StationInfo.getIndex. The
   * share actions pass it to StationInfo.getName to name the station when no track text is
   * available.
   */
  int                 defaultColor       = -1;
  /**
   * A ringtone request (1 ringtone, 2 notification sound, 3 alarm sound) and the list position it
   * is for, kept across the write-settings screen and the storage permission prompt. -1 means no
   * request is pending, and every outcome path sets both back to -1.
   */
  private int         pendingRequestCode = -1;
  private int         pendingItemId      = -1;
  /**
   * Read again from PodcastPreferences on each onStart.
   */
  private PlayerMode  playerMode         = PlayerMode.STREAM;
  /**
   * One toast reused by showToast, so quick repeated taps replace its text instead of stacking
   * several toasts.
   */
  private Toast       toast              = null;
  /**
   * Overwritten by applyThemeColors in onCreate and again from onToolbarSwatchReady;
   * secondaryColor is derived from it at each of those points.
   */
  private int         foregroundColor    = -536870913;
  private int         secondaryColor     = -536870913;

  /**
   * Together with serviceStarting, this prevents a second bind: onStart binds only when both are
   * false, and onStop clears both after unbinding.
   */
  private boolean     serviceBound             = false;
  private boolean     serviceStarting          = false;
  /**
   * These flags gate context-menu entries and their handlers. With the values set here, only the
   * track-info and share entries appear.
   */
  private boolean     ringtoneEnabled          = false;
  private boolean     notificationSoundEnabled = false;
  private boolean     alarmSoundEnabled        = false;
  private boolean     shareEnabled             = true;
  /**
   * Decides in onCreateOptionsMenu whether the share item stays, shown as an always-visible
   * action.
   */
  private boolean     shareVisible             = true;
  /**
   * Visibility that the next blink run applies: true shows the time label and false hides it.
   */
  private boolean     blinkOn                  = false;

  /**
   * Bound to the looper of the thread that creates the activity, the main thread. Dialog changes
   * from onPrepareDialog and from task callbacks are posted through it, so they run after the
   * current call returns.
   */
  private final Handler handler      = new Handler();
  /**
   * Display rotation recorded in onCreate; -1 until then.
   */
  private int           lastRotation = -1;

  //*------------------------------------------------------------------------------------------------------------------
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    // Called once the bind from onStart or playTrack succeeds. After refreshing the controls, it
    // settles which playlist both sides use. A non-empty service playlist that matches ours
    // replaces ours, so the screen shows the service's current index and state. A missing or empty
    // one is given ours. A non-empty one that does not match leaves both as they are.
    @Override public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder holds a reference to the service whose get() can return null, which is why
      // every later use checks audioService.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      showsCurrentTime();
      updateControls();
      // A service that is already paused on this playlist when the bind completes starts the
      // blinking time label here.
      if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }

      // Both must exist; audioService is still null if the binder's reference had been cleared.
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // Use the service's copy if it is the same playlist
          if (playlist.matches(servicePlaylist))
          {
            // From here on the screen and the service hold one object, so a change to the current
            // index or modes made by either is seen by both.
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(isAutoPlayEnabled());
            isAutoPlayEnabled();
            // The adapter is switched to the same object, so the rows show the service's current
            // track and state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service had no playlist or an empty one, so ours becomes the one it plays from.
          // Autoplay comes from isAutoPlayEnabled, which returns false.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isAutoPlayEnabled());
        }

        isAutoPlayEnabled();
        // Autoplay that was deferred until the service existed starts track 0 now.
        if (pendingAutoPlay)
        {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
    }

    @Override public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  //*------------------------------------------------------------------------------------------------------------------
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // The cache service is used through direct calls. Its data file is opened as soon as it
    // connects, before any cache lookup runs.
    @Override public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.openFile("Radio192109_cache.dat");
      isAutoPlayEnabled();
    }

    @Override public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      pendingState = null;
      isAutoPlayEnabled();
    }
  };

  //*------------------------------------------------------------------------------------------------------------------
  // Toggles the current time label while paused
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
  {
    // Each run flips the label once, so a timer calling it repeatedly makes it blink; stopBlinking
    // shows the label again so it is not left hidden.
    @Override public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkOn)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  //*------------------------------------------------------------------------------------------------------------------
  // Updates the seek bar and time label once a second while playing
  private Runnable progressUpdater = new Runnable()
  {
    // Posts itself again 1000 ms later only while the service reports playing, so the chain ends
    // by itself after a pause or stop; updateControls starts it again. With no seek bar, it posts
    // on the time label instead.
    @Override public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 means the service has no position, shown as 0:00; any other value is formatted by
          // TimeFormatter.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(getCurrentTimeText(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          showsCurrentTime();
          int position = audioService.getPosition();
          if (position != -1)
          {
            setCurrentTime(getCurrentTimeText(position));
          }
          else
          {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
          {
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };


  //*==================================================================================================================
  // Overridden methods - Activity
  //*==================================================================================================================

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio192109_activity_title);
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override public String[] getParentClassNamesArray()
  {
    // Names of the screens that count as parents, read from the activity_000_classes array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected boolean isDetailActivity()
  {
    return false;
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected boolean isToolbarEnabled()
  {
    return true;
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the system write-settings screen opened by
    // requestWriteSettingsPermission. If the permission is now granted and a request is still
    // pending, the storage permission step continues for the saved code and position; otherwise
    // the pending request is dropped. The superclass receives every result, code 50 included.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingItemId != -1)
        {
          requestStoragePermissionAndSet(pendingRequestCode, pendingItemId);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override public void onBackPressed()
  {
    super.onBackPressed();
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio192109_activity_title);

    // Add our custom controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      // The controls layout replaces the stub; with NO_ID as the inflated id, the inflated root
      // keeps the id from its own layout.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    // Set main button listeners
    if (playButton == null)
    {
      // Each button is looked up only if not already cached, and clicks on all three go to onClick
      // through this activity.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null)
    {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    // Set recycler view layout
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so updates
    // need not request a layout of the whole view.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // defaultColor starts at -1, and Color.WHITE is also -1 (0xFFFFFFFF as an int), so on a fresh
    // instance this always loads the station index.
    if (defaultColor == Color.WHITE)
    {
      defaultColor = StationInfo.getIndex(this);
    }

    // Is this the first time we've created this activity?
    if (savedInstanceState != null)
    {
      // Restore from saved state
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key must match the one written in onSaveInstanceState exactly, including its spelling,
      // or the value comes back null.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // Non-null only if a lookup was running when the state was saved; onPrepareDialog(3) uses it
      // if the progress dialog is restored.
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      // 0 when the dialog was not showing at save time, because the key is written only then.
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // A saved title is shown at once; null means none was saved.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // By default this is false
    pendingAutoPlay = false;

    // Has any calls to save/load playlist been made?
    if (!Radio192109_PlaylistManager.isLoading(this))
    {
      // Asked only when the manager is not already loading. An expandable playlist goes through
      // the manager service, while a plain one is built here at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio192109_track_types, R.array.Radio192109_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // Maximum age passed to the manager: 0 while a track-info dialog is showing or a lookup is
        // pending, otherwise 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day. The result
        // arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        long maxAgeMillis = (showingTrackInfo || pendingItem != null) ? 0L : 86400000L;
        loadPlaylist(maxAgeMillis);
      }

      // Just expand it directly
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192109/radio_playlist_687175_236164_192109";
        // The built playlist takes its items from the file, title, description and track-type
        // arrays, under the same path that reloadPlaylist uses.
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192109_track_files, R.array.Radio192109_track_titles, R.array.Radio192109_track_descriptions, R.array.Radio192109_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the saved preference or the fallbacks in getPlaybackMode; repeat
        // always starts OFF.
        resourceExpander.shuffleMode = getPlaybackMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.className = getClass().getName();

        // refreshPlaylistView then attaches or updates the adapter and restores the scroll
        // position.
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    }

    // Has something already been saved?
    else
    {
      if (savedInstanceState == null)
      {
        // Only on a fresh start; a recreated activity has already restored both flags from the
        // bundle above.
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192109_track_types, R.array.Radio192109_track_files);
      }

      // Is expanding in progress?
      if (Radio192109_PlaylistManager.isExpanding(this))
      {
        showRefreshAction();
      }
    }

    // Volume keys on this screen adjust the music stream, even when nothing is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }

    // Color.WHITE equals -1, so applyThemeColors takes its theme-text-color branch until
    // onToolbarSwatchReady supplies a color.
    applyThemeColors(Color.WHITE);
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected Dialog onCreateDialog(int id)
  {
    // Managed dialogs: id 2 is the track-info alert and id 3 the indeterminate progress dialog
    // shown while info is fetched. The framework keeps a created dialog and calls onPrepareDialog
    // each time it is shown, so content and lookups happen there rather than here.
    Dialog dialog;

    switch (id)
    {
      case 2:
        // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState can read
        // its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
              {
                @Override public void onClick(DialogInterface dialog, int which)
                {
                  // Both OK and cancel clear the flag, so a later save records the dialog as
                  // closed and onPrepareDialog(2) stops filling it.
                  showingTrackInfo = false;
                }
              }
          )
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          }
          )
          .create()
          ;
        break;

      case 3:
        ProgressDialog progress2 = new ProgressDialog(this);
        dialog = progress2;
        progress2.setMessage(getString(R.string.getting_track_info));
        progress2.setIndeterminate(true);
        progress2.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the progress dialog stops the lookup and drops its item; removeDialog
            // discards the dialog, so the next showDialog(3) creates a fresh one.
            if (infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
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

  //*------------------------------------------------------------------------------------------------------------------
  @Override public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // With sharing visible, the share item stays on the toolbar as an always-shown action with the
    // share icon; otherwise it is removed from the menu.
    if (shareVisible)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // Refresh action is only shown when the playlist can be refreshed
    if (refreshNeeded)
    {
      // Holding the item lets showRefreshAction and hideRefreshAction expand or collapse its
      // action view later.
      refreshItem = menu.findItem(R.id.refresh);
      // Progress that was requested before the menu existed is shown now.
      if (progressWhenReady)
      {
        showRefreshAction();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected void onDestroy()
  {
    super.onDestroy();

    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;

    audioService = null;
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
      case R.id.share:
      {
        handled = true;
        String nowPlayingText = "";
        // The share text is chosen in order. First comes the service's now-playing text, with the
        // item URI appended when the item shows it. Next comes the playlist's current item through
        // buildNowPlayingText. Last comes the station name. For example, now-playing text "Song"
        // and URI "u" give the listening_to text for "Song" followed by " u".
        if (audioService != null && audioService.hasTrack())
        {
          String nowPlaying = audioService.getNowPlayingText();
          // Empty text, or the no_track placeholder, counts as no now-playing text.
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          {
            nowPlayingText = getString(R.string.listening_to, nowPlaying);
          }

          // URI
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null)
          {
            if (item1.showsUri())
            {
              if (nowPlayingText.length() > 0)
              {
                nowPlayingText += " ";
              }
              nowPlayingText += item1.uri;
            }
          }
        }

        // Otherwise use the current playlist item
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }

        // If nothing was found just share the app
        if (nowPlayingText.length() == 0)
        {
          // When nothing describes a track, the text names the station, looked up by defaultColor.
          nowPlayingText = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
        }

        // Share
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);

        break;
      }

      case R.id.stop:
        handled = true;
        if (audioService != null)
        {
          // Sent as a start-service intent carrying the service's stop action rather than as a
          // direct call.
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        break;

      case R.id.repeat_mode_off:
        // Without a playlist, the item stays unhandled and goes to the superclass.
        if (playlist != null)
        {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;

      case R.id.shuffle_mode_off:
        // handled stays false, so the superclass also receives the item after the mode is changed.
        handled = false;
        setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        handled = false;
        setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.refresh:
        // The scroll position and state are stored first. The manager is then asked to rebuild the
        // playlist from resources, and refresh progress shows until PLAYLIST_EXPANDED or an
        // expanding error arrives.
        savePlaylistState();
        reloadPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.goto_current_track:
        handled = true;
        // This item always reports that there is no current track.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected void onPause()
  {
    super.onPause();
    // Runs on every pause, so scroll position, playback state and current index are in preferences
    // even if the process ends later.
    savePlaylistState();
    // Reset on each pause. onRetainCustomNonConfigurationInstance sets it, and the framework calls
    // that only while recreating the activity for a configuration change.
    retainingInstance = false;
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case 2:
        // Runs each time dialog 2 is shown, including when the framework restores it after
        // recreation; it fills the view only while showingTrackInfo is set.
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView textView;
          View heading;
          View line;

          // Title
          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
          {
            // A missing title shows the track_has_no_title string instead of an empty line.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
              textView.setText(trackInfoTitle);
            }
            else
            {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }

          // Artist
          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each optional section follows this pattern. When its text is null or empty, the
          // heading, divider line and text are all hidden; otherwise all three show and the text
          // is set. Sections are independent, so an item with only a year shows just the year
          // block.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          // Album
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          // Year
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          // ShoutCast
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          // Description
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // Only the description section restores the saved scroll offset.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Posted so the scroll happens after the new text is laid out; before layout the
                // scroll view has no content height, and scrollTo would be clamped to 0.
                scrollView.post(new Runnable() {
                  @Override public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case 3:
        // Copied into a final local, so the callbacks below use the item this lookup started with
        // even after the field is cleared or replaced.
        final AudioItem pendingItem = this.pendingItem;
        if (pendingItem != null)
        {
          // Streaming
          if (pendingItem.kind.isStream())
          {
            // A stream whose URI equals lastBadHtml, or whose URI is null, skips the network
            // lookup and shows the item's own details with an empty result.
            if (isNewHtml(pendingItem.uri))
            {
              this.pendingItem = pendingItem;
              StreamInfoTask.ResultListener remoteInfoListener = new StreamInfoTask.ResultListener()
              {
                @Override
                public void onResult(TrackResult result)
                {
                  showTrackInfo(pendingItem, result);
                }

                @Override
                public void onError(String html, int reason)
                {
                  // Only failures with reason codes -3 and -1 keep the returned HTML in lastBadHtml
                  // (Radio192109$15). The progress dialog closes with a toast (Radio192109$18).
                  switch (reason)
                  {
                    case StreamInfoTask.ERROR_HTTP:
                    case StreamInfoTask.ERROR_NO_STATUS:
                      lastBadHtml = html;
                      break;
                    default:
                      break;
                  }
                  removeDialog(3);
                  Toast.makeText(Radio192109.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
              };

              StreamInfoTask task = new StreamInfoTask(remoteInfoListener);
              infoTask = task;
              // The task is stored before it runs, so cancelling the progress dialog or destroying
              // the activity can cancel it.
              task.execute(pendingItem.uri);
            }
            else
            {
              // showTrackInfo posts the dialog change, so dialog 2 appears after this
              // onPrepareDialog call returns.
              showTrackInfo(pendingItem, TrackResult.empty());
            }
          }
          else
          {
            this.pendingItem = pendingItem;
            TrackInfoListener remoteInfoListener = new TrackInfoListener()
            {
              @Override public void onTrackInfo(TrackInfo info)
              {
                // Closes dialog 3, then shows dialog 2 (Radio192109$16); without lookup data the
                // artist, album and year are blanked rather than left from an earlier track.
                infoTask = null;
                Radio192109.this.pendingItem = null;
                removeDialog(3);
                trackInfoTitle = pendingItem.title;
                if (info != null)
                {
                  trackInfoArtist = info.artist;
                  trackInfoAlbum = info.album;
                  trackInfoYear = info.year;
                }
                else
                {
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                }
                trackInfoShoutcast = "";
                trackInfoDescription = pendingItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            };
            // Asset items are read from the app's assets, prefixed with the playlist folder when
            // that is set and non-empty: folder "music" and URI "a.mp3" open "music/a.mp3".
            if (pendingItem.isLocalAsset())
            {
              AssetInfoTask task = new AssetInfoTask(remoteInfoListener);
              infoTask = task;
              try
              {
                String path = pendingItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder))
                {
                  path = folder + '/' + path;
                }

                // openFd throws an IOException when the asset cannot be opened, for example when
                // it is stored compressed.
                AssetFileDescriptor fd = getAssets().openFd(path);
                task.execute(fd);
              }
              catch (IOException e)
              {
                e.printStackTrace();
                infoTask = null;
                this.pendingItem = null;
                // The progress dialog is removed through a post because this runs inside
                // onPrepareDialog, during the call that is showing that dialog.
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      removeDialog(3);
                    }
                  });
                }
              }
            }
            else
            {
              // Any other non-stream item is looked up from its URI by RemoteInfoTask.
              RemoteInfoTask task = new RemoteInfoTask(remoteInfoListener);
              infoTask = task;
              task.execute(pendingItem.uri);
            }
          }
        }

        // No track to get info about - make sure the progress dialog goes away
        else if (handler != null)
        {
          // Posted rather than removed directly, for the same reason as in the asset error case.
          handler.post(new Runnable()
          {
            @Override public void run()
            {
              removeDialog(3);
            }
          });
        }
        break;

      default:
        break;
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1, 2 and 3 are the storage-permission requests from requestStoragePermissionAndSet for
    // ringtone, notification sound and alarm sound. The position comes from pendingItemId, not
    // from the callback.
    switch (requestCode)
    {
      case 1:
        // An empty grant array, which the framework delivers when the request is interrupted,
        // counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending request is cleared whatever the outcome, so a later result cannot reuse it.
    pendingRequestCode = -1;
    pendingItemId = -1;
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected void onRestart()
  {
    super.onRestart();

    // Check for new shows
    if (playlistExpandable)
    {
      AdManager.resume();
      // The manager's status decides what happens. EXPANDED expands again from resources, SAVED
      // loads the file again with a 24-hour (86,400,000 ms) maximum age, and any other status
      // leaves the playlist alone.
      PlaylistStatus status = Radio192109_PlaylistManager.getStatus(this);

      // Expand last saved list
      if (status == PlaylistStatus.EXPANDED)
      {
        reloadPlaylist();
      }

      // Reload it if it is more than 24 hours old
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected void onResume()
  {
    super.onResume();
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being kept for a configuration change; onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Written only while a lookup is pending, so onCreate's getParcelable returns null otherwise.
    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from the dialog's scroll view; while the dialog is closed,
    // the key is not written.
    if (showingTrackInfo && trackInfoView != null)
    {
      // Get current scroll position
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

    // The refresh flags are saved so the refresh item and its progress come back the same after
    // recreation.
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected void onStart()
  {
    super.onStart();

    // Set player mode to current default
    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    // This is service we need
    if (!serviceBound && !serviceStarting)
    {
      // serviceStarting is set before binding, so another onStart while the bind is pending does
      // not bind again. BIND_AUTO_CREATE creates the service if it is not running, and the result
      // arrives in playerConnection.
      serviceStarting = true;
      Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null)
    {
      // One receiver handles all five player broadcasts; each action must be listed here for its
      // broadcast to arrive.
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
      filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        registerReceiver(audioReceiver, filter);
      }
    }

    // Register the receiver
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Register the receiver
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // Does nothing until the service is connected and on this playlist; onServiceConnected calls
    // it again at that point.
    updateControls();
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected void onStop()
  {
    super.onStop();

    // Save the current playlist
    if (playlistExpandable)
    {
      // Unless a save is already in progress
      if (!Radio192109_PlaylistManager.isSaving(this))
      {
        // An expandable playlist is written back to its JSON file each time the screen stops,
        // unless a save is already under way.
        savePlaylistFile();
      }
    }

    if (cacheUpdateTask != null)
    {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }

    // Unbind from the service
    if (serviceBound)
    {
      // serviceStarting is reset together with serviceBound, so the next onStart binds again.
      unbindService(playerConnection);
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
    if (blinkTask != null)
    {
      blinkTask.stop();
    }
    if (currentTimeView != null)
    {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null)
    {
      seekBar.removeCallbacks(progressUpdater);
    }

    // Cleared so that the next updateControls looks the title view up again and writes the
    // service's now-playing text into it, and resetProgress finds the seek bar again.
    trackTitleView = null;
    seekBar = null;

    // Make sure refresh icon goes away
    hideRefreshAction();
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onToolbarSwatchReady(int bodyBackgroundColor, int titleTextColor)
  {
    // White, which is -1, means no body color, and the controls keep their background; any other
    // color becomes the toolbar color and the controls' background.
    if (bodyBackgroundColor != Color.WHITE)
    {
      toolbarColor = bodyBackgroundColor;

      // Override with special color
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    // A title color of -1 (white) makes applyThemeColors use the toolbar theme's text color
    // instead.
    applyThemeColors(titleTextColor);
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onUserLeaveHint()
  {
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override protected void setContentView()
  {
    // onCreate uses the recycler from this layout without a null check, so the layout must provide
    // it, along with the views the other lookups expect.
    setContentView(R.layout.audio_main);
  }

  //*==================================================================================================================
  // Overridden methods - PlaylistAdapter.ItemClickListener - use to handle main list item clicks
  //*==================================================================================================================

  //*------------------------------------------------------------------------------------------------------------------
  @Override public final void onTrackSelected(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
    // are ignored.
    if (position >= 0)
    {
      // Select item
      playTrack(position);

      // Analytics
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
    }
  }

  //*==================================================================================================================
  // Overridden methods - PlaylistAdapter.ContextMenuListener - use this to create context menu for list items
  //*==================================================================================================================

  //*------------------------------------------------------------------------------------------------------------------
  @Override public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    // Show context menu for list item
    if (playlist != null && playlist.isValidIndex(position))
    {
      // The menu item id carries the list position and the group id carries the action;
      // onContextItemSelected reads both back. The groups are 6 info, 1 ringtone, 2 notification
      // sound, 3 alarm sound and 4 share.
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtones also need a phone radio; notification and alarm sounds do not.
      if (ringtoneEnabled && hasCellularRadio())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationSoundEnabled)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmSoundEnabled)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  @Override public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the list position set by onCreateTrackContextMenu; -1 goes to the superclass.
    final int position = item.getItemId();

    // Invalid parameter?
    if (position == -1)
    {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId())
    {
      // Ringtone
      case 1:
        if (ringtoneEnabled)
        {
          // Before API 23 there is no write-settings permission to check, so the storage step
          // follows directly. From 23 on, if the permission is missing, the user is first sent to
          // the system settings screen, and onActivityResult resumes the request.
          boolean canSetRingtone = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings();
          if (canSetRingtone)
          {
            requestStoragePermissionAndSet(1, position);
          }
          else
          {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;

      // Notification sound
      case 2:
        if (notificationSoundEnabled)
        {
          boolean canSetRingtone = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings();
          if (canSetRingtone)
          {
            requestStoragePermissionAndSet(2, position);
          }
          else
          {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;

      // Alarm sound
      case 3:
        if (alarmSoundEnabled)
        {
          boolean canSetRingtone = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings();
          if (canSetRingtone)
          {
            requestStoragePermissionAndSet(3, position);
          }
          else
          {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;

      // Share
      case 4:
        if (shareEnabled)
        {
          String nowPlayingText;
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              // Unlike the toolbar share, this uses only the selected item's own details, not the
              // service's now-playing text.
              nowPlayingText = buildNowPlayingText(audioItem);

              // If there is no text just share the app
              if (nowPlayingText.length() == 0)
              {
                nowPlayingText = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
              }

              // Share
              intent = new Intent();
              intent.setAction(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show()
                ;
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show()
              ;
          }

          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;

        // Show details about item
      case 6:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            boolean isLiveStream = audioItem.kind.isStream();
            // Showing dialog 3 calls onPrepareDialog, which starts the lookup for this item.
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;

      // Queue download and play it when done
      case 11:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            // Only downloadable non-stream items are queued. With the cache service connected it
            // is called directly; otherwise an intent starts it with the URI and AUTOPLAY true.
            // Group 12 does the same with AUTOPLAY false.
            if (audioItem.isDownloadable() && !audioItem.kind.isStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.requestDownload(audioItem.uri, false, true);
              }
              else
              {
                // Send intent to start service
                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                startService(intent);
              }

              // For Analytics
              getAnalyticsEvent();
              getActivityTitleForAnalytics();
            }
          }
        }
        break;

      // Queue download
      case 12:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            if (audioItem.isDownloadable() && !audioItem.kind.isStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.requestDownload(audioItem.uri, false, false);
              }
              else
              {
                // Send intent to start service
                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;

      // Cancel download
      case 13:
        // Cancelling needs the connected cache service; without it, nothing happens.
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      // Play
      case 14:
        // Select item
        playTrack(position);

        // Analytics
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;

      // Enqueue
      case 15:
        // Select item
        playTrack(position);

        // Analytics
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;

      // Pause
      case 16:
        boolean indexChanged = false;

        // Pause and stop act only when the service is on this same playlist and the chosen
        // position is playable. Autoplay is turned off first, and the action reaches the service
        // as a start intent.
        if (audioService != null && playlist != null)
        {
          if (playlist.matches(audioService.getPlaylist()))
          {
            indexChanged = playlist.isPlayable(position);
          }

          if (indexChanged)
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      // Stop
      case 17:
        indexChanged = false;

        if (audioService != null && playlist != null)
        {
          if (playlist.matches(audioService.getPlaylist()))
          {
            indexChanged = playlist.isPlayable(position);
          }

          if (indexChanged)
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      // Reset track being played
      case 18:
        if (audioService != null && playlist != null)
        {
          boolean refresh;
          // For the track the service is on, the service's playback is reset as well. For any
          // other track, only the stored progress is set to zero, which needs the cache service.
          if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPlayback();
            if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            refresh = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            refresh = true;
          }
          else
          {
            refresh = false;
          }

          // The list is redrawn only if something was reset.
          if (refresh)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Remove locally cached copy of file
      case 19:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCachedFile(audioItem.uri);
            }
            else
            {
              // Send intent to start service
              Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    // Every group handled above consumes the click, even when a flag or a missing playlist meant
    // nothing was done.
    return true;
  }

  //*==================================================================================================================
  // Implementation of View.OnClickListener
  //*==================================================================================================================

  //*------------------------------------------------------------------------------------------------------------------
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      switch (view.getId())
      {
        case R.id.play:
          if (audioService != null)
          {
            // Our playlist is handed to the service before the play intent so the TRACK_INDEX
            // extra refers to it; without a playlist, the index is 0.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            startService(intent);

            // For Analytics
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
          }
          break;

        case R.id.pause:
          if (audioService != null)
          {
            // This tells the audioService to just pause.
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case R.id.stop:
          if (audioService != null)
          {
            // This tells the audioService to just stop.
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case R.id.prev:
          // While the service is on this playlist, the service moves the track. Otherwise only the
          // playlist's current index moves, and the list is redrawn to show it without starting
          // playback.
          if (isPlaylistPlaying())
          {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
          }

          // Just update current track
          else if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }

          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show()
              ;
          }
          break;

        case R.id.next:
          if (isPlaylistPlaying())
          {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          }

          // Just update current track
          else if (playlist != null)
          {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }

          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show()
              ;
          }
          break;

        case R.id.indicator_shuffle:
          // Switches between sequential and shuffle, saves the choice and shows a toast.
          if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
          else
          {
            setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;

        case R.id.indicator_repeat:
            // Each tap moves the playlist's current repeat mode on to the next one.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // A missing playlist or mode counts as OFF, so the first tap then selects ONE_TRACK;
            // the cycle runs OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
          break;

        default:
          break;
      }
    }
  }

  //*==================================================================================================================
  // Custom methods
  //*==================================================================================================================

  //*------------------------------------------------------------------------------------------------------------------
  private void applyThemeColors(int color)
  {
    // -1 means use the toolbar theme's text color
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      // If the theme attribute does not resolve, foregroundColor keeps its previous value.
      if (themeId != 0)
      {
        foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    }
    else
    {
      foregroundColor = color;
    }

    // The accent color comes from the same toolbar theme, with the foreground color as fallback;
    // when the theme does not resolve, the foreground color is used outright.
    secondaryColor = foregroundColor;
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), foregroundColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
    {
      // SRC_IN keeps only the icon's shape and paints it in the foreground color.
      play.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
    {
      pause.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null)
    {
      title.setTextColor(foregroundColor);
    }

    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null)
    {
      time.setTextColor(foregroundColor);
    }

    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null)
    {
      stop.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private String buildNowPlayingText(AudioItem item)
  {
    String text;
    // Builds "title (artist, album, year)", leaving out empty parts. For example, title "T",
    // artist "A", no album and year "1999" give "T (A, 1999)"; album "B" alone gives "T (B)"; no
    // details gives "T".
    if (item != null)
    {
      text = item.title;
      if (text != null && text.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Append the details in brackets
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = text + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
            {
              details = details + ", " + album;
            }
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          text = details + ")";
        }

        // The URI follows after a space when the item shows it.
        if (item.showsUri())
        {
          if (text.length() > 0)
          {
            text = text + " ";
          }
          text = text + item.uri;
        }
      }
      else
      {
        // Without a title, the URI stands alone, or the text is empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          text = item.uri;
        }
        else
        {
          text = "";
        }
      }
    }
    else
    {
      text = "";
    }

    // The result is always wrapped in the listening_to string, even when the text is empty.
    return getString(R.string.listening_to, text);
  }

  //*------------------------------------------------------------------------------------------------------------------
  private boolean canWriteSettings()
  {
    // Settings.System.canWrite exists from API 23; earlier versions need no runtime grant and
    // count as allowed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  //*------------------------------------------------------------------------------------------------------------------
  private static String getAnalyticsEvent()
  {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  //*------------------------------------------------------------------------------------------------------------------
  private static String getCurrentTimeText(int position)
  {
    return TimeFormatter.format(position);
  }

  //*------------------------------------------------------------------------------------------------------------------
  private static Playlist.RepeatMode getDefaultRepeatMode()
  {
    // Playlists from the manager take this mode each time they arrive.
    return Playlist.RepeatMode.OFF;
  }

  //*------------------------------------------------------------------------------------------------------------------
  private Playlist.ShuffleMode getPlaybackMode()
  {
    Playlist.ShuffleMode mode;
    mode = null;
    // The same preferences file and key that setPlaybackMode writes.
    SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    String savedMode = prefs.getString("PLAYLIST_MODE", null);
    if (savedMode != null)
    {
      // The stored string is an enum name; a name that is not a ShuffleMode constant makes valueOf
      // throw IllegalArgumentException.
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    // The saved mode is used first; the fallbacks below run only when no mode was saved.
    if (mode == null)
    {
      // If we already have a playlist, use its mode
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }

      // If service has not yet loaded playlist, check there
      else if (audioService != null)
      {
        // Before a playlist exists, the service's mode is used; without either, the mode is
        // SEQUENTIAL.
        mode = audioService.getShuffleMode();
      }

      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  //*------------------------------------------------------------------------------------------------------------------
  private String getRingtoneTypeName(int type)
  {
    String name;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      // Any other type throws, so callers must pass one of these three.
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  //*------------------------------------------------------------------------------------------------------------------
  private boolean hasCellularRadio()
  {
    // "phone" is the value of Context.TELEPHONY_SERVICE.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE counts as none.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void hideRefreshAction()
  {
    // Collapses the refresh item's action view if the menu exists, and clears the deferred request
    // so a menu built later does not show progress.
    if (refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  //*------------------------------------------------------------------------------------------------------------------
  private static boolean isAutoPlayEnabled()
  {
    // Always false, so every setAutoPlay call fed from it passes false.
    return false;
  }

  //*------------------------------------------------------------------------------------------------------------------
  private boolean isNewHtml(String uri)
  {
    // A null URI counts as not new.
    return uri != null && !uri.equals(lastBadHtml);
  }

  //*------------------------------------------------------------------------------------------------------------------
  private boolean isPlaylistPlaying()
  {
    // True whenever the bound service's playlist matches ours, whether it is playing, paused or
    // stopped. Receivers and controls use it to ignore a service that is on another playlist.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  //*------------------------------------------------------------------------------------------------------------------
  private static boolean isSeekable()
  {
    return false;
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void loadPlaylist(long maxAge)
  {
    // The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    // PlaylistManagerReceiver.
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192109.PlaylistManager.action.LOAD", null, this, Radio192109_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192109_playlist.json");
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  //*------------------------------------------------------------------------------------------------------------------
  // Keeps the current track of the service's playlist selected in the new playlist and hands it to the service
  private void mergeServicePlaylist(Playlist newPlaylist)
  {
    // Without a service playlist, the new one is simply handed over. If the service holds a
    // different object that does not match the new list, the method returns and the service keeps
    // its own.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service already holds this very object, its current index is already right, and
        // only the state is copied.
        if (!servicePlaylist.isSameObject(playlist))
        {
          if (!servicePlaylist.matches(newPlaylist))
          {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();
          // The service's index is used as it is only when it points at the item the service is
          // playing; otherwise the item is searched for in the new list, first by item, then by
          // URI. For example, with a service index of -1 and the current item at 6 in the new
          // list, 6 is selected; an item gone from the list gives -1 and leaves the index
          // unchanged.
          if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            // The file may have moved in the list, so look it up by item, then by URI
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's playback state.
        newPlaylist.playbackState = audioService.getState();
      }

      // Reached whether or not the service had a playlist, except in the non-matching case above.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void playTrack(int position)
  {
    // Select current track in playlist
    if (playlist != null)
    {
      // The index is set first, so the row shows as current.
      playlist.setCurrentIndex(position);
    }

    // The item is read from the adapter, and nothing is sent unless both it and the service exist.
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(position) : null;
    if (audioItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
      startService(intent);
      // Cleared so the next updateControls rewrites the title from the service.
      trackTitleView = null;

      // If the service is not yet bound, the play intent also binds it; the connection callback
      // then updates the controls.
      if (!serviceBound)
      {
        serviceStarting = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateControls();
      }
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void refreshPlaylistView()
  {
    if (recyclerView != null)
    {
      // The adapter is created once; afterwards it is only given the new playlist.
      if (recyclerView.getAdapter() == null)
      {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192109));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }

      // Restore list position
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        // Position saved by savePlaylistState; 0 when nothing was saved.
        int index = preferences.getInt("listIndex", 0);
        if (layoutManager != null)
        {
          layoutManager.scrollToPosition(index);
        }
      }

      if (pendingAutoPlay && playlist != null && audioService != null)
      {
        boolean matches = playlist.matches(audioService.getPlaylist());
        // Plays track 0 when the service is stopped, or when it is paused on another playlist. &&
        // binds tighter than ||, so a stopped service plays whatever playlist it had.
        if (audioService.isStopped() || audioService.isPaused() && !matches)
        {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void reloadPlaylist()
  {
    // Expand new playlist
    Intent expand = new Intent("com.ralronex.narodnamuzika.Radio192109.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192109_PlaylistManager.class);
    // Builds only the base playlist and sets it as the manager's current playlist. The intent then
    // carries the resource IDs to expand into it, and SAVE_AFTER_EXPANDING asks for the JSON file
    // to be written afterwards; the result returns as PLAYLIST_EXPANDED or an error.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio192109/radio_playlist_687175_236164_192109";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaybackMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = getClass().getName();
    Radio192109_PlaylistManager.setCurrentPlaylist(expander.build());
    expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192109_track_files);
    expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192109_track_titles);
    expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192109_track_descriptions);
    expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192109_track_types);
    expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192109_playlist.json");
    expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expand);

    // Start showing activity
    showRefreshAction();
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void requestStoragePermissionAndSet(int requestCode, int itemId)
  {
    // The request is stored first, so the permission result and the rationale dialog can find it.
    pendingRequestCode = requestCode;
    pendingItemId = itemId;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        // The rationale dialog's OK requests the permission with the stored code, so the result
        // returns to onRequestPermissionsResult as 1, 2 or 3.
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override public final void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingItemId = -1;
                  break;

                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio192109.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                  break;

                default:
                  pendingRequestCode = -1;
                  pendingItemId = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override public final void onCancel(DialogInterface dialog)
            {
              pendingRequestCode = -1;
              pendingItemId = -1;
            }
          });
      }
      else
      {
        // The ringtone type code doubles as the permission request code.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    }
    else
    {
      // With the permission already held, the sound is set at once and the pending request is
      // cleared.
      switch (requestCode)
      {
        case 1:
          setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingItemId = -1;
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void requestWriteSettingsPermission(int requestCode, int itemId)
  {
    pendingRequestCode = requestCode;
    pendingItemId = itemId;
    // OK leaves the request pending, which lets onActivityResult continue it after the settings
    // screen.
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override public final void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingItemId = -1;
              break;

            case DialogInterface.BUTTON_POSITIVE:
            {
              // Opens the system screen where the user lets this package modify system settings;
              // request code 50 brings the answer back to onActivityResult.
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
              startActivityForResult(intent, 50);
              break;
            }

            default:
              pendingRequestCode = -1;
              pendingItemId = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override public final void onCancel(DialogInterface dialog)
        {
          pendingRequestCode = -1;
          pendingItemId = -1;
        }
      });
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void resetProgress()
  {
    // The seek bar is looked up only here, so it exists only after a reset has run.
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      // RecyclerView.NO_POSITION, for example with an empty list, is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
      {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);

          if (playlist != null)
          {
            // The playback state name and current index are stored alongside the scroll position;
            // commit writes them before returning.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void savePlaylistFile()
  {
    // The intent carries only the file name, so the playlist itself passes through the manager's
    // static current playlist, set before the service starts.
    Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192109.PlaylistManager.action.SAVE", null, this, Radio192109_PlaylistManager.class);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192109_playlist.json");
    Radio192109_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void setAsRingtone(int itemId, int type)
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage, a
    // toast names the requested sound type.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem audioItem;
        // An out-of-range position gives a null item and a toast rather than an exception.
        if (playlist.isValidIndex(itemId))
        {
          audioItem = playlist.getItem(itemId);
        }
        else
        {
          audioItem = null;
        }

        if (audioItem != null)
        {
          // Live streams cannot be set, and ringtones also need a phone radio.
          if (audioItem.kind.isStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            // The service receives the item, the playlist folder and the sound type; its outcome
            // broadcasts go to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void setCurrentTime(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void setPlaybackMode(Playlist.ShuffleMode mode, String message)
  {
    // The mode is written to both the screen's and the service's playlists, which can be separate
    // objects, then saved under PLAYLIST_MODE, which getPlaybackMode reads first. mode must not be
    // null, because its name is stored.
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // The same pattern for repeat: service, then local playlist, then the REPEAT_MODE preference,
    // with an optional toast.
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void setTrackInfo(AudioItem item, TrackResult result)
  {
    // TrackResult.empty() means no stream metadata: the title is only the item title and the
    // Shoutcast section is empty, which hides it in the dialog.
    if (result != null && result != TrackResult.empty())
    {
      // Uses the platform line separator. For example, title "Show" and song title "Tune" give
      // "Show", a blank line, then "Tune"; an empty song title leaves just "Show".
      String separator = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0)
      {
        trackInfoTitle = item.title + separator + separator + result.getSongTitle();
      }
      else
      {
        trackInfoTitle = item.title;
      }

      // Shoutcast data
      trackInfoShoutcast = new StringBuilder()
        .append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
        .append(separator)
        .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
        .append(separator)
        .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
        .append(separator)
        .append(getString(R.string.metadata_max_listeners, result.maxListeners))
        .append(separator)
        .append(getString(R.string.metadata_bitrate, result.bitrate))
        .toString();
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    // Artist, album and year are cleared here, which hides those sections; the description comes
    // from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void setTrackTitle(String text)
  {
    // Stored even when the view is missing, so onSaveInstanceState keeps the latest title.
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener, which tells them apart by which; back or a touch outside
    // goes to the cancel listener.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void showRefreshAction()
  {
    // Show it later if the menu item doesn't exist yet
    if (refreshItem != null)
    {
      // Expands the action view now if the menu item exists; otherwise the request waits in
      // progressWhenReady for onCreateOptionsMenu.
      MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    }
    else
    {
      progressWhenReady = true;
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private static boolean showsCurrentTime()
  {
    return true;
  }

  //*------------------------------------------------------------------------------------------------------------------
  private static boolean showsNowPlayingText()
  {
    return true;
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // Created once with empty text, then reused.
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void showTrackInfo(final AudioItem item, final TrackResult result)
  {
    // Cleared at once, so a cancel or onDestroy no longer touches the finished task. The dialog
    // swap is posted, which keeps it out of any onPrepareDialog call in progress.
    infoTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override public final void run()
        {
          removeDialog(3);
          setTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void startBlinking()
  {
    if (blinkTask != null)
    {
      blinkTask.start();
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void stopBlinking()
  {
    // Only when the time label is known; it is made visible so blinking never leaves it hidden.
    if (blinkTask != null && currentTimeView != null)
    {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void updateControls()
  {
    // Acts only while the service is bound and on this playlist.
    if (audioService != null && isPlaylistPlaying())
    {
      if (audioService.hasTrack())
      {
        // The title is written only when the view reference was cleared, which onStop and
        // playTrack do.
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        if (position != -1)
        {
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying() && currentTimeView != null)
        {
          // Removing before posting keeps a single progress chain; two chains would each repost
          // and update twice a second.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTime("0:00");
      }

      updatePlayButtons(audioService.isPlaying());
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  private void updatePlayButtons(boolean playing)
  {
    // Exactly one of play and pause is visible, and pause only while playing from this playlist.
    boolean showPause = playing && isPlaylistPlaying();

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  //*==================================================================================================================
  // Inner classes
  //*==================================================================================================================

  //*------------------------------------------------------------------------------------------------------------------
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isAutoPlayEnabled();
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  final class CacheUpdateTask extends AsyncTask
  {
    /**
     * Must be set before execute, since doInBackground reads it without a null check.
     */
    Radio192109 activity;

    /**
     * Runs on a background thread and walks the playlist. It brings cache records in line with
     * files on disk and with what the service is doing, and returns whether anything changed. It
     * reads the activity's fields directly and checks isCancelled before each item.
     */
    @Override protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;

      if (activity.playlist != null && activity.audioCacheService != null)
      {
        // Read the cache settings once
        boolean deleteFiles = CacheSettings.isCacheEnabled();
        // Both settings are read once, before the loop.
        boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service is on another playlist, a placeholder item stands in; the
          // current-item step below also requires matches, so no item is treated as current then.
          AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          AudioItem audioItem;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean matchesCurrent = audioItem.isSameAs(currentItem);

              // File is in cache?
              if (activity.audioCacheService.hasItem(uri))
              {
                  CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                  // A record marked downloaded is cleared unless its file is found. The file check
                  // runs only with the cache setting on and a non-empty URI; when skipped,
                  // reallyExists stays false and the record is cleared.
                  if (cacheItem.downloaded)
                  {
                    // Before we say it exists, we must be SURE it exists!
                    boolean reallyExists = false;
                    if (deleteFiles && activity.audioCacheService != null && uri != null && uri.length() > 0)
                    {
                      String path = activity.audioCacheService.getPath(uri);
                      File file = new File(path);
                      reallyExists = file.exists();
                    }

                    if (!reallyExists)
                    {
                      activity.audioCacheService.setDownloaded(uri, false);
                      changed = true;
                    }
                  }

                  // Queued file
                  CacheItem.CacheState status = cacheItem.state;
                  // A queued item is requested again only with auto-download on, and only if it is
                  // downloadable and not a stream.
                  if (resumeQueued && status == CacheItem.CacheState.QUEUED)
                  {
                    // Queue to download if it's downloadable
                    if (audioItem.isDownloadable() && !audioItem.kind.isStream())
                    {
                      activity.audioCacheService.requestDownload(audioItem.uri, false, false);
                    }
                  }

                // Mark as stopped
                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                {
                  // This branch belongs to the queued check above. A PLAYING or STREAMING record
                  // is set to STOPPED unless it is the current item of the playlist the service is
                  // on.
                  if (!matches || !matchesCurrent)
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // Fix up current file
              if (matches && matchesCurrent)
              {
                // The current item's record follows the service: STREAMING or PLAYING while
                // playing, PAUSED while paused, and unchanged when stopped.
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }

        // Service not alive
        else
        {
          // Without the player service, only the downloaded flags are checked.
          int count = activity.playlist.size();
          AudioItem audioItem;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;

              // File is in cache?
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  // Before we say it exists, we must be SURE it exists!
                  boolean reallyExists = false;
                  if (deleteFiles && activity.audioCacheService != null && uri != null && uri.length() > 0)
                  {
                    String path = activity.audioCacheService.getPath(uri);
                    File file = new File(path);
                    reallyExists = file.exists();
                  }

                  if (!reallyExists)
                  {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }

      // Playlist or cache not created
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }

      // Boxed as the task result for onPostExecute.
      return new Boolean(changed);
    }

    //*----------------------------------------------------------------------------------------------------------------
    @Override protected final void onCancelled()
    {
    }

    //*----------------------------------------------------------------------------------------------------------------
    @Override protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // The list is redrawn only if a record changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    //*----------------------------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Every broadcast is ignored unless the service is on this playlist, so a service busy with
      // another playlist leaves these controls alone.
      String action = intent.getAction();

      // Make sure we're handling the right player state
      if (isPlaylistPlaying())
      {
        // Different if we changed states
        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
        {
          // The STATE extra is a PlaybackState name; valueOf throws if it is missing or unknown.
          String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
          intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(stateString))
          {
            case Stopped:
              // Update progress bar
              resetProgress();
              updatePlayButtons(false);

              // Stop blinking label
              stopBlinking();

              // Clear track title
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                // The title is cleared only if it is not already showing the no_track placeholder.
                setTrackTitle("");
              }
              break;

            case Preparing:
              // Set track title
              if (audioService != null)
              {
                setTrackTitle(audioService.getNowPlayingText());
              }

              // Extra button stuff
              updatePlayButtons(true);

              // Stop blinking label
              stopBlinking();
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              // Preparing a new track resets the seek bar and the time to 0:00.
              setCurrentTime("0:00");
              break;

            case Playing:
              isSeekable();
              showsCurrentTime();
              // updateControls also restarts the once-a-second progress updates.
              updateControls();
              updatePlayButtons(true);

              // Stop blinking label
              stopBlinking();
              break;

            case Paused:
              updatePlayButtons(false);

              // Start blinking label
              startBlinking();
              break;

            default:
              break;
          }

          // Rows are redrawn after every state change, so each row's play state stays current.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }

        else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
        {
          // Update progress bar
          if (seekBar != null)
          {
            // SEEK_POSITION defaults to 0 when missing; the time label follows it with or without
            // a seek bar.
            int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTime(getCurrentTimeText(seekPosition));
          }

          // Update the time display
          else
          {
            showsCurrentTime();
            int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
            setCurrentTime(getCurrentTimeText(seekPosition));
          }
        }

        else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          showsNowPlayingText();
          String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
          // Empty text shows the no_track placeholder.
          if (nowPlayingText == null || nowPlayingText.length() == 0)
          {
            nowPlayingText = getString(R.string.no_track);
          }
          else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
          {
            // Keep the title cleared while stopped
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              nowPlayingText = "";
            }
          }

          setTrackTitle(nowPlayingText);
        }

        else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
        {
          // Nothing to do
        }

        else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
        {
          // Service errors replace the track title; a missing message leaves the title as it is.
          String errorText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
          if (errorText != null)
          {
            setTrackTitle(errorText);
          }
        }
      }
    }
  }

  //*------------------------------------------------------------------------------------------------------------------
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    //*----------------------------------------------------------------------------------------------------------------
    @Override public void onReceive(Context context, Intent intent)
    {
      // Handles the playlist manager's outcomes. A loaded or expanded playlist replaces the
      // screen's one, a missing one triggers expansion from resources, and an expanding error ends
      // the refresh progress.
      String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Keep track of previous repeat and shuffle modes
        boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
        // The service counts as on this screen's list when it has no playlist or its playlist
        // matches the old one, checked before the field is replaced. Repeat resets to the default
        // OFF. Shuffle comes from getPlaybackMode, read before the swap so it can still fall back
        // to the old playlist's mode.
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();

        // Set the Playlist
        Playlist playlist = Radio192109_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Radio192109.this.playlist = playlist;

          // The playlist is new but these modes are not
          Radio192109.this.playlist.repeatMode = repeatMode;
          Radio192109.this.playlist.shuffleMode = shuffleMode;

          // Carries the service's current track and state into the new list before the view is
          // rebuilt.
          mergeServicePlaylist(Radio192109.this.playlist);

          // Update/initialize the views
          refreshPlaylistView();

          // Save list as JSON
          savePlaylistFile();

          // The new list also goes to the service when the service was on the old one or had none.
          if (playing)
          {
            audioService.setPlaylist(Radio192109.this.playlist);
            audioService.playerType = 3;
          }

          // Refresh controls
          isSeekable();
          showsCurrentTime();
          Radio192109.this.updateControls();

          // Start blinking label if paused
          if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
          isAutoPlayEnabled();
        }
      }

      // Not loaded message
      else if ("com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no usable saved file, the playlist is expanded from resources instead, which shows
        // the refresh progress.
        reloadPlaylist();
      }

      // Expanded broadcast
      else if ("com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Keep track of previous repeat and shuffle modes
        boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
        // Same steps as PLAYLIST_LOADED, except that the file is not saved here (the expand
        // request already asked for a save after expanding) and controls and blinking are not
        // refreshed; the refresh progress is hidden at the end.
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();

        // Set the Playlist
        Playlist playlist = Radio192109_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Radio192109.this.playlist = playlist;

          // The playlist is new but these modes are not
          Radio192109.this.playlist.repeatMode = repeatMode;
          Radio192109.this.playlist.shuffleMode = shuffleMode;

          mergeServicePlaylist(Radio192109.this.playlist);

          // Update/initialize the views
          refreshPlaylistView();

          if (playing)
          {
            audioService.setPlaylist(Radio192109.this.playlist);
            audioService.playerType = 3;
          }
          isAutoPlayEnabled();
        }
        // Hidden even when the manager returned no playlist.
        hideRefreshAction();
      }

      // Saved broadcast
      else if ("com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Do nothing
      }

      else if ("com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // Only ERROR_EXPANDING changes the screen, by ending the refresh progress; the STATUS
          // extra must name a PlaylistStatus constant, or valueOf throws.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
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

  //*------------------------------------------------------------------------------------------------------------------
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    //*----------------------------------------------------------------------------------------------------------------
    @Override public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Both ringtone outcomes arrive here and are taken without changing the screen.
      if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        // Nothing to do
      }
      else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
      {
        // Nothing to do
      }
    }
  }
}
