/*
 * An activity that shows one radio station's playlist in a list and controls playback through a
 * bound AudioService, with a playlist manager service loading or expanding the list in the
 * background and an audio cache service tracking downloaded files. When created, it either builds
 * the playlist directly from resource arrays or asks the manager for it. The manager's broadcasts
 * then swap in the new playlist, hand it to the player service and rebuild the adapter. Player
 * broadcasts drive the title, elapsed time, play/pause buttons and a blinking time display while
 * paused. onStart binds the player and registers the receivers, and onStop undoes both, so these
 * callbacks arrive only while the screen is visible.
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

public class Radio192091 extends AndromoActivity 
      implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

   /**
    * Path given to every PlaylistExpander here: when building from resources in onCreate, and for
    * the base playlist parked with the manager before an expansion.
    */
   private static final String PLAYLIST_NAME = "Radio192091/radio_playlist_687175_236164_192091";
   /**
    * Passed to the base class's onCreateOptionsMenu together with the inflated menu.
    */
   private static final boolean SHOW_HEADER = false;


   /**
    * Set only when the toolbar supplies a real swatch (not -1); it then becomes the background of
    * the music controls bar.
    */
   private int swatchColor;
   /**
    * Last text written by setTrackTitle. It is saved across recreation and restored into the
    * title. When playback stops, it is compared with the no_track string to decide whether the
    * title must be blanked.
    */
   private String statusText;
   
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder must be a ServiceBinder or the cast throws. The reference's get() result can
         // be null, and each later use checks audioService first.
         audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         playerBound = true;
         updatePlayerUi();
         // Reconnecting to a service that is already paused on this playlist restarts the blinking
         // time, matching what a Paused broadcast would do.
         if (audioService != null && isCurrentPlaylist() 
               && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
               blinkTimer.start();
            }
         }
         // Reconciles the two playlists. If the service holds a non-empty playlist matching ours,
         // that instance is adopted so both sides share one current index and state. If it holds
         // nothing or an empty list, ours is handed over. A non-empty, non-matching playlist is
         // left alone.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.matches(servicePlaylist)) {
                  playlist = servicePlaylist;
                  // Every hand-off of a playlist to the service in this activity sets playerType
                  // to 3, the same value sent as the PLAYER_TYPE extra when binding.
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            if (needsTrackPlay) {
               playTrack(0);
               needsTrackPlay = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the bound flag is cleared; audioService keeps its last value until onDestroy sets
         // it to null.
         playerBound = false;
      }
   };
   
   
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // Same binder contract as the player connection: a ServiceBinder whose reference yields
         // the cache service.
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         cacheBound = true;
         // Right after binding, the cache service opens the data file used for this station
         // screen.
         audioCacheService.openFile("Radio192091_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // Losing the cache service also drops the cache listener.
         cacheListener = null;
      }
   };

   private boolean cacheBound;
   private AudioCacheService audioCacheService;

   private SetRingtoneReceiver setRingtoneReceiver;

   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Background pass that reconciles cache records with the playlist; onStop cancels it and drops
    * the reference.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Content view of the track info dialog; onPrepareDialog fills it and onSaveInstanceState reads
    * its scroll offset.
    */
   private View trackInfoView;
   
   // StateHolder - state to persist across orientation changes
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose track info is being looked up; non-null means a lookup dialog is in progress. It
    * is saved under its own key, and when present after a restore, onCreate passes a max age of 0
    * instead of one day.
    */
   AudioItem pendingTrack;
   /**
    * Running lookup task. It is cancelled by cancelling the progress dialog and in onDestroy, and
    * cleared when a result or error arrives.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Value that isNewHtml compares item uris against; an equal uri skips the stream lookup and
    * shows an empty result. It is written inside the lookup's error callback and read when the
    * dialog is prepared.
    */
   volatile String lastBadHtml;
   /**
    * True when the playlist comes from the playlist manager. It enables the refresh action, saving
    * in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Cleared in onCreate; when it is set at bind or adapter time, the first track is played and
    * the flag reset.
    */
   private boolean needsTrackPlay;
   /**
    * Set when a configuration instance is retained and reset in every onPause.
    */
   private boolean retainedForConfig;
   
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Records a request to show refresh progress made before the refresh menu item existed;
    * onCreateOptionsMenu honours it once the item is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether the refresh menu item survives onCreateOptionsMenu; true whenever the
    * playlist is expandable.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is meant to be visible. Dismissing the dialog clears it, and
    * a restored true value makes onCreate request the playlist with max age 0.
    */
   boolean showingTrackInfo;

   
   /**
    * The playlist shown in the list. It may be a different object from the service's playlist;
    * isCurrentPlaylist compares them with matches, not by identity.
    */
   private Playlist playlist;

   private CacheListener cacheListener;

   /**
    * Seek bar, looked up lazily only when a Stopped broadcast arrives, and nulled in onStop so it
    * is found again later.
    */
   private SeekBar progressBar;
   private TextView timeText;
   private TextView titleText;
   /**
    * The three control buttons are cached once found; onCreate and updatePlayPauseButtons look
    * them up only while the field is still null.
    */
   private ImageButton playButton;   
   private ImageButton pauseButton;   
   private ImageButton stopButton;
   
   /**
    * -1 means not yet resolved; onCreate fills it from StationInfo and the share actions use it
    * for the station-name fallback text.
    */
   int stationResId = -1;
   /**
    * Pending sound request (request code and track index) while a settings or storage permission
    * step is outstanding. -1 in both means none, and every deny, cancel or completion resets them
    * together.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerMode playerMode = PlayerMode.STREAM;

   /**
    * Single Toast reused by showToast.
    */
   private Toast toast = null;
   /**
    * Colour applied to the control icons and texts; replaced by applyColors with the toolbar
    * theme's text colour or an explicit swatch colour.
    */
   private int textColor = 0xdfffffff;
   private int toolbarColor = 0xdfffffff;
   /**
    * playerBound is true between onServiceConnected and unbinding. bindRequested stops a second
    * bindService while one is pending. onStop clears both after unbinding.
    */
   private boolean playerBound = false;
   private boolean bindRequested = false;

   /**
    * Gates for the context menu entries; ringtone, notification and alarm start false, so those
    * entries are not added unless the flags change.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareContextAllowed = true;
   private boolean shareActionShown = true;
   
   /**
    * Phase of the blinking time display, flipped on each blink tick.
    */
   private boolean blinkOn = false;
   private final Handler handler = new Handler();
   /**
    * Display rotation captured in onCreate.
    */
   private int lastRotation = -1;
   
   private static boolean firstLaunch = true;
   
   /**
    * Shared by all instances; answers whether the parent screen can be reached for the base
    * class's navigation.
    */
   private static ParentChecker parentChecker = new ParentChecker();

   /**
    * Each tick shows or hides the elapsed time and flips blinkOn. Starting from false, the first
    * tick hides the text and the second shows it again. It runs while playback is paused and is
    * stopped on Preparing, Playing, Stopped and in onStop.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
       @Override
       public void run() {
          if (timeText != null) {
             if (blinkOn) {
                   timeText.setVisibility(View.VISIBLE);
             } else {
                   timeText.setVisibility(View.INVISIBLE);
             }
             blinkOn = !blinkOn;
          }
       }
   });

   @Override
   public void onCreate(Bundle extras) {
      super.onCreate(extras);
      
      setToolbarTitle(R.string.Radio192091_activity_title);
      
      // The controls layout is inflated into the stub before the play, pause and stop buttons are
      // looked up, because those views exist only after inflation. NO_ID lets the inflated root
      // keep the id from its own layout.
      ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.radio_controls);
         controlsStub.setInflatedId(View.NO_ID);
         View controlsView = controlsStub.inflate();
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
      
      // The layout must contain R.id.recycler; the view is used without a null check here and in
      // later callbacks.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
     
      // Resolved only once per instance; -1 is the unresolved marker.
      if (stationResId == -1) {
         stationResId = StationInfo.getIndex(this);         
      }

      
      // Becomes true when a saved track info lookup is found, which shortens the playlist max age
      // below.
      boolean gettingRemoteTrackInfo = false;
         
      // Restores what onSaveInstanceState wrote; the keys here must stay identical to the ones
      // written there.
      if (extras != null) {
         // Restore value of members from saved state
         boolean  showingTrackInfo = extras.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = showingTrackInfo;
         String lastBadHtml = extras.getString("LastBad7Html");
         this.lastBadHtml = lastBadHtml;
         AudioItem pendingTrack = extras.getParcelable("GettingTrackInfo");
         this.pendingTrack = pendingTrack;
         if (pendingTrack != null) {
            gettingRemoteTrackInfo = true;
         }
         trackInfoTitle  = extras.getString("TrackInfoTitle");
         trackInfoAlbum  = extras.getString("TrackInfoAlbum");
         trackInfoArtist  = extras.getString("TrackInfoArtist");
         trackInfoYear  = extras.getString("TrackInfoYear");
         trackInfoShoutcast  = extras.getString("TrackInfoShoutcast");
         trackInfoDescription  = extras.getString("TrackInfoDescription");
         trackInfoScrollY = extras.getInt("TrackInfoScrollY", 0);
         statusText = extras.getString("StatusText");
         // Puts the last status text back into the title, since the new view starts empty.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         
         boolean scrollProgress = extras.getBoolean("StartProgressWhenActionReady");
         startProgressWhenReady = scrollProgress;
         
         needRefreshAction = extras.getBoolean("NeedRefreshAction");
         playlistExpandable = extras.getBoolean("PlaylistIsExpandable");
      }
      
      needsTrackPlay = false;
      
      // If the manager is idle, an expandable playlist is requested from it, while a fixed one is
      // built synchronously from the four resource arrays. If the manager is already loading or
      // expanding, nothing new is started and its broadcast will deliver the playlist.
      if (!Radio192091_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio192091_track_types,
                     R.array.Radio192091_track_files);
      
         if (playlistExpandable) {
            needRefreshAction = true;
            // On a normal launch the max age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms. When the
            // info dialog was showing or a lookup was pending at recreation, 0 is passed instead.
            long validityPeriod = 0;            
            if (!showingTrackInfo && !gettingRemoteTrackInfo) {
               validityPeriod = DateUtils.DAY_IN_MILLIS; // one day
            }
            startLoadPlaylist(validityPeriod);
         } else {
            // At this point neither playlist nor audioService is set on a fresh instance, so
            // getShuffleMode yields SEQUENTIAL; repeat always starts OFF.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = PLAYLIST_NAME;
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192091_track_files,
                  R.array.Radio192091_track_titles, R.array.Radio192091_track_descriptions,
                  R.array.Radio192091_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.className = getClass().getName();
            playlist = resourceExpander.build();      
            setupAdapter();
         }
      } else {      
         // With no saved state, the flags are recomputed from the resources. After recreation, the
         // restored values are kept.
         if (extras == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192091_track_types,
                        R.array.Radio192091_track_files);         
            needRefreshAction = playlistExpandable;
         }
      
         // A running expansion shows the refresh spinner, deferred through startProgressWhenReady
         // if the menu is not built yet.
         if (Radio192091_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();            
         }
      }
      
      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      
      WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display d = w.getDefaultDisplay();
      if (d != null) {
         lastRotation = d.getRotation();
      }
      // 0xffffffff is the sentinel that tells applyColors to take the text colour from the toolbar
      // theme.
      applyColors(0xffffffff);
   }

   // Deliberately does not call super.onUserLeaveHint().
   @Override
   protected void onUserLeaveHint() {
   }
   
   @Override
   protected String getActivityTitleForAnalytics() {      
      return getString(R.string.Radio192091_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {      
      return "Radio";
   }


   /**
    * Maps a RingtoneManager type to its label for toasts in saveSound; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      String typeName = "";
      switch (ringtoneType) {         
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
   

   private static String getEventName() {
      // Always yields "radio_event".
      return "Radio".toLowerCase() + "_event";
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Returning from the system write-settings screen: if permission was granted and a sound
      // request is pending, it continues with the storage permission step; otherwise the pending
      // request is forgotten. Every result still reaches super.
      if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               requestSoundPermission(pendingRequestCode, pendingTrackIndex);               
            }
         } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }   

   
   @Override
   public void onBackPressed() {      
      super.onBackPressed();
   }

   
   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   
   @Override
   protected boolean isToolbarEnabled() {      
      return true;
   }
      
   
   @Override
   protected boolean isParentReachable() {      
      // Delegates to the shared checker with the "material" key.
      return parentChecker.isReachable(this, "material");
   }
   

   @Override
   protected void setContentView() {
      // Called by the base class to install the layout that onCreate later searches for the stub,
      // buttons and list.
      setContentView(R.layout.audio_main);      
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
   public void onClick(View target) {
      if (target != null) {
         int id = target.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // The current playlist is handed over before the play intent, so the index in the
               // intent refers to this list.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, Radio192091.this, audioService.getClass());
               // With a playlist positioned on its fifth row this sends TRACK_INDEX 4; without a
               // playlist it sends 0.
               int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
               startService(intent);                  
               getEventName();
               getActivityTitleForAnalytics();
            }         
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, Radio192091.this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, Radio192091.this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.prev) {
            // isCurrentPlaylist also guarantees audioService is non-null here. Otherwise only the
            // local playlist cursor moves and the list is redrawn to show it.
            if (isCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, Radio192091.this, audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, Radio192091.this, audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {               
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or unset
            // mode counts as OFF.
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
               default:
                  break;
            }
         }     
      }
   }

   
   @Override
   protected void onPause() {
      super.onPause();
      // Persists list scroll position and playback state each time the screen leaves the
      // foreground.
      savePosition();
      retainedForConfig = false;
   }
   
   @Override
   protected void onResume() {
      super.onResume();
   }
   
   
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is going through a configuration change; onPause resets it.
      retainedForConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   
   @Override
   protected void onRestoreInstanceState(Bundle extras) {      
      super.onRestoreInstanceState(extras);
   }

   
   @Override
   public void onSaveInstanceState(Bundle extras) {
      // Everything written here is read back in onCreate under the same keys.
      super.onSaveInstanceState(extras);

      if (pendingTrack != null) {
         extras.putParcelable("GettingTrackInfo", pendingTrack);
      }
      extras.putString("LastBad7Html", lastBadHtml);
      extras.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is written only while the info dialog is showing and its view exists.
      // Otherwise the key is absent and onCreate falls back to 0.
      if (showingTrackInfo) {
         if (trackInfoView != null) {         
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY(); 
               extras.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }
      extras.putString("TrackInfoTitle", trackInfoTitle);
      extras.putString("TrackInfoAlbum", trackInfoAlbum);
      extras.putString("TrackInfoArtist", trackInfoArtist);
      extras.putString("TrackInfoYear", trackInfoYear);
      extras.putString("TrackInfoShoutcast", trackInfoShoutcast);
      extras.putString("TrackInfoDescription", trackInfoDescription);
      extras.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      extras.putBoolean("NeedRefreshAction", needRefreshAction);
      extras.putBoolean("PlaylistIsExpandable", playlistExpandable);
      extras.putString("StatusText", statusText);
   }
   

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      // The share item is forced onto the action bar; when sharing is disabled it is removed from
      // the menu.
      if (shareActionShown) {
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
      // The refresh item is kept and remembered only when needed, so showRefreshProgress can
      // expand it. A deferred progress request is applied now that the item exists.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshProgress();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, SHOW_HEADER);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
       return super.onPrepareOptionsMenu(menu);
    }

    
    @Override
      public boolean onOptionsItemSelected(MenuItem item) {
         boolean handled = false;         
         switch (item.getItemId()) {
            case R.id.share: {
               String text = "";   
               // Prefers the service's now-playing text, unless it equals the no_track string,
               // formatted into listening_to. When the current item shows its uri, a space and the
               // uri follow.
               if (audioService != null && audioService.hasTrack()) {
                  String title = audioService.getNowPlayingText();                  
                  if (title != null && title.length() > 0) {
                     if (!title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                     }                     
                  }
                  AudioItem trackItem = audioService.getCurrentItem();
                  if (trackItem != null && trackItem.showsUri()) {
                     if (text.length() > 0) {
                        text += " ";
                     }
                     text += trackItem.uri;
                  }
               } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                  text = buildShareText(playlist.getCurrentItem());               
               }
               
               // Last resort: listening_to with the station name.
               if (text.length() == 0) {
                  text = getString(R.string.listening_to, StationInfo.getName(this, stationResId));            
               }
               Intent intent = new Intent(android.content.Intent.ACTION_SEND);
               intent.setType("text/plain");
               intent.putExtra(Intent.EXTRA_TEXT, text);          
               startActivity(intent);            
               handled = true;
               break;
            }
            case R.id.stop: {
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getStopAction(), null, Radio192091.this, audioService.getClass());
                  startService(intent);
               }
               handled = true;
               break;
            }
            case R.id.refresh:
               // Saves the scroll position first, so the rebuilt adapter can return to it after
               // expansion.
               savePosition();
               expandPlaylist();
               getEventName();
               getActivityTitleForAnalytics();
               handled = true;
               break;
            // The shuffle entries leave handled false, so the item is also passed to the base
            // class.
            case R.id.shuffle_mode_on:
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
               break;
            case R.id.shuffle_mode_off:
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            // Only shows the no-current-track message.
            case R.id.goto_current_track: {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               handled = true;
               break;
            }   
         }         
         if (!handled) {
            handled = super.onOptionsItemSelected(item);
         }
         return handled;
      }

       
    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than the given
     * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startLoadPlaylist(long validityPeriod) {   
       Intent savePlaylistIntent = new Intent("com.ralronex.narodnamuzika.Radio192091.PlaylistManager.action.LOAD", 
             null, Radio192091.this, 
             Radio192091_PlaylistManager.class);
       savePlaylistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192091_playlist.json");
       savePlaylistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", validityPeriod);
       startService(savePlaylistIntent);
    }
   
    
   private void savePlaylistState() {
       Intent savePlaylistIntent = new Intent("com.ralronex.narodnamuzika.Radio192091.PlaylistManager.action.SAVE", 
             null, Radio192091.this, 
             Radio192091_PlaylistManager.class);
       savePlaylistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192091_playlist.json");       
       // The intent carries only the file name, so the playlist itself is parked in the manager's
       // static slot before the service is started.
       Radio192091_PlaylistManager.setCurrentPlaylist(playlist);
       startService(savePlaylistIntent);
    }
    
    
   /**
    * Rebuilds the playlist from scratch. A base playlist with the same path and modes is parked in
    * the manager, and the four resource array ids tell it what to expand. The result is saved
    * afterwards, and PLAYLIST_EXPANDED or ERROR ends the spinner.
    */
   private void expandPlaylist() {   
       Intent expandPlaylistIntent = new Intent("com.ralronex.narodnamuzika.Radio192091.PlaylistManager.action.EXPAND", 
             null, getApplicationContext(), 
             Radio192091_PlaylistManager.class);
       Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
       expander.path = PLAYLIST_NAME;
       expander.source = Playlist.PlaylistSource.AUTOMATIC;
       expander.shuffleMode = getShuffleMode();
       expander.repeatMode = Playlist.RepeatMode.OFF;
       expander.className = getClass().getName();
       Radio192091_PlaylistManager.setCurrentPlaylist(expander.build());
       expandPlaylistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 
             R.array.Radio192091_track_files);
       expandPlaylistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 
             R.array.Radio192091_track_titles);
       expandPlaylistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
             R.array.Radio192091_track_descriptions);
       expandPlaylistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
             R.array.Radio192091_track_types);
       expandPlaylistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192091_playlist.json");
       expandPlaylistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
       startService(expandPlaylistIntent);
       showRefreshProgress();
    }
   
   
   private void showRefreshProgress() {
      // Before the menu exists, the request is only recorded; onCreateOptionsMenu applies it
      // later.
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   
   private void hideRefreshProgress() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // Also cancels a deferred request, so a later menu build shows no spinner.
      startProgressWhenReady = false;      
   }   
   
   
   private void setTimeText(String text) {      
      // The view is looked up on first use and again after onStop clears nothing here; the field
      // persists.
      if (timeText == null) {
         timeText = (TextView)findViewById(R.id.time_current);
      }
      if (timeText != null) {
         timeText.setText(text);
      }
   }   
   
   
   private void updatePlayerUi() {
      // Only runs when the service is playing this playlist. The title is set only if titleText
      // has not been looked up yet; playTrack and onStop clear it to force this. A position of -1
      // shows "0:00".
      if (audioService != null && isCurrentPlaylist()) { 
         if (audioService.hasTrack()) {
            if (titleText == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {            
               setTimeText(TimeFormatter.format(position));
            } else {            
               setTimeText("0:00");
            }
            if (audioService.isPlaying() && timeText != null) {
               // Removing the callback before posting keeps a single one-second update chain
               // instead of stacking several.
               timeText.removeCallbacks(progressRunnable);
               timeText.postDelayed(progressRunnable, 1000);
            }
         } else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }
   
   
   private boolean isCellular() {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as cellular, and only PHONE_TYPE_NONE counts as not. A
      // Wi-Fi-only tablet therefore gets false, which hides the ringtone entry and refuses
      // ringtone saving.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
   }            

   
   private void requestWriteSettings(int requestCode, int trackIndex) {
      // Remembers the request so onActivityResult can resume it once the user returns from
      // settings.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK opens the system write-settings page for this package with request code
                    // 50. The Cancel button shares this listener and lands in the default branch,
                    // which drops the request.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                           Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                           intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                           startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                           break;
                        }
                        default: {
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                        }
                    }
                }                                
            }, 
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                }
            });      
   }
   
   /**
    * Three paths: permission missing with a rationale shows an explanation dialog and then asks;
    * missing without a rationale asks directly; already granted saves the sound now and clears the
    * pending request. The asking paths finish in onRequestPermissionsResult.
    */
   private void requestSoundPermission(final int requestCode, final int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {            
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), 
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                              case DialogInterface.BUTTON_POSITIVE:
                                 // Uses the stored pendingRequestCode, so the result carries the
                                 // same code this method was given.
                                 ActivityCompat.requestPermissions(Radio192091.this,
                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                       pendingRequestCode);
                              break;
                           default:
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                           break;
                          }
                      }                                
                  }, 
                  new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                      }
                  });                  
         } else {
            // No explanation needed, we can request the permission.               
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);               
         }
      } else {
         // Permission has already been granted
         switch (requestCode) {
            // The request code picks the RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm.
            case REQUEST_CODE_RINGTONE:
               saveSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_CODE_NOTIFICATION:
               saveSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_CODE_ALARM:
               saveSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }            
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }
   

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // If a request is cancelled, the result arrays are empty.
      switch (requestCode) {
         case REQUEST_CODE_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               saveSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case REQUEST_CODE_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               saveSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case REQUEST_CODE_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               saveSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }   
      }
     pendingRequestCode = -1;
     pendingTrackIndex = -1;
   }

   
   /**
    * Checks in order: external storage mounted, a playlist present, the index valid, the item not
    * a live stream, and not a ringtone on a non-cellular device. Each failure shows its own toast;
    * only when all pass does SetRingtoneService receive the item, playlist folder and type.
    */
   private void saveSound(int albumIndex, int ringtoneType) {      
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         Playlist playlist = this.playlist;
         if (playlist != null) {         
            AudioItem albumItem = playlist.isValidIndex(albumIndex)? playlist.getItem(albumIndex) : null;            
            if (albumItem != null) {
               if (albumItem.kind.isStream()) {
                  Toast.makeText(Radio192091.this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 
                        Toast.LENGTH_LONG).show();                  
               } else {                                
                  if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(Radio192091.this, 
                           R.string.unable_to_set_ringtone_on_wifi, 
                           Toast.LENGTH_LONG).show();
                  } else {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", albumItem);
                     intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(Radio192091.this, 
                     R.string.error_could_not_get_selected_item, 
                     Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(Radio192091.this, 
                  R.string.error_no_playlist, 
                  Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(Radio192091.this, 
               getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 
               Toast.LENGTH_LONG).show();
      }
   }

   
   private void setTrackTitle(String text) {
      // Kept even when the view is missing, so the text can be saved and restored.
      statusText = text;
      if (titleText == null) {
         titleText = (TextView)findViewById(R.id.track_title);
      }
      if (titleText != null) {
         titleText.setText(text);
      }
   }
   
   
   /**
    * Each run reads the service position, updates the seek bar if present and the time text, and
    * reposts itself after 1000 ms while playing. The chain ends when playback stops or when onStop
    * removes the callbacks from both views. A -1 position shows "0:00".
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (progressBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  progressBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               } else {
                  progressBar.setProgress(position);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  progressBar.postDelayed(progressRunnable, 1000);
               }
            } else {
               int position = audioService.getPosition();
               if (position != -1) {                  
                  setTimeText(TimeFormatter.format(position));
               } else {                  
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  timeText.postDelayed(progressRunnable, 1000);
               }
            }
         }
       }
   };
   
   
   /**
    * Ignores every broadcast unless the service is playing this activity's playlist, so another
    * station's playback cannot change this screen.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isCurrentPlaylist()) {
            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {               
               String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
               intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
               
               // valueOf throws on a missing or unrecognised state name.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
               switch (state) {
                  // A new track is starting: show its title and the pause button, stop blinking
                  // with the time visible, and reset progress to zero.
                  case Preparing:
                     if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);
                     if (blinkTimer != null && timeText != null) {
                        blinkTimer.stop();
                        timeText.setVisibility(View.VISIBLE);
                     }
                     if (progressBar != null) {
                        progressBar.setProgress(0);
                     }
                     setTimeText("0:00");
                     break;
                  case Playing:
                     updatePlayerUi();
                     updatePlayPauseButtons(true);
                     if (blinkTimer != null && timeText != null) {
                        blinkTimer.stop();
                        timeText.setVisibility(View.VISIBLE);
                     }
                     break;
                  // Pausing shows the play button and starts the blink.
                  case Paused:
                     updatePlayPauseButtons(false);
                     if (blinkTimer != null) {
                        blinkTimer.start();
                     }
                     break;
                  case Stopped:
                     if (progressBar == null) {
                        progressBar = (SeekBar)findViewById(R.id.seekbar);
                     }
                     if (progressBar != null) {
                        progressBar.setProgress(0);   
                     }
                     setTimeText("0:00");
                     updatePlayPauseButtons(false);
                     if (blinkTimer != null && timeText != null) {
                        blinkTimer.stop();
                        timeText.setVisibility(View.VISIBLE);
                     }
                     // The title is blanked on stop unless it already shows the no_track text.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;
                  default:
                     break;
               }
               // Rows are redrawn after every state change so each one reflects the new playback
               // state.
               RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
               if (progressBar != null) {
                  // A missing extra counts as position 0.
                  int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                  progressBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               } else {
                  int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);                  
                  setTimeText(TimeFormatter.format(position));
               }               
            } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {               
               String value = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
               // Empty text becomes no_track. Non-empty text arriving while stopped blanks the
               // title if it currently shows something other than no_track.
               if (value == null || value.length() == 0) {
                  value = getString(R.string.no_track);
               }  else {
                  if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped 
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     value = "";
                  }                  
               }
               setTrackTitle(value);
            } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {               
               // Nothing to do
            } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {               
               // A playback error message replaces the title; a missing message leaves it
               // unchanged.
               String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
               if (message != null) {
                  setTrackTitle(message);               
               }
            }
         }
      }
   }

   
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
         } else if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {               
         }               
      }
      
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }   

   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // The new playlist gets repeat OFF and the current shuffle mode, is matched to the
         // service's position, shown, and saved back. The service receives it only if it was idle
         // or playing the old list.
         if ("com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {               
            // Transfer repeat and shuffle mode to the new playlist
            boolean currentListIsPlaying = audioService != null &&  
                  (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            
            Playlist playlist = Radio192091_PlaylistManager.getCurrentPlaylist();            
            if (playlist != null) {
               Radio192091.this.playlist = playlist;            
               Radio192091.this.playlist.repeatMode = repeatMode;
               Radio192091.this.playlist.shuffleMode = shuffleMode;
               syncPlaylist(Radio192091.this.playlist);
               setupAdapter();
               
               savePlaylistState();
               
               if (currentListIsPlaying) {
                  audioService.setPlaylist(Radio192091.this.playlist);
                  audioService.playerType = 3;
               }
               updatePlayerUi();
               if (audioService != null && isCurrentPlaylist()) { 
                  if (audioService.getState() == AudioService.PlaybackState.Paused && 
                        blinkTimer != null) {                  
                     blinkTimer.start();
                  }
               }
            } 

         } else if ("com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved copy, so the list is rebuilt from the resources.
            expandPlaylist();
         } else if ("com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same hand-over as a load, without the save (the expansion request already saves) and
            // with the spinner hidden whether or not a playlist arrived.
            boolean currentListIsPlaying = audioService != null 
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            
            Playlist playlist = Radio192091_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Radio192091.this.playlist = playlist;
               Radio192091.this.playlist.repeatMode = repeatMode;
               Radio192091.this.playlist.shuffleMode = shuffleMode;
               syncPlaylist(Radio192091.this.playlist);
               setupAdapter();
               
               if (currentListIsPlaying) {
                  audioService.setPlaylist(Radio192091.this.playlist);
                  audioService.playerType = 3;
               }
            } 
            hideRefreshProgress();
         } else if ("com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do
         } else if ("com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.ERROR".equals(action)) {      
            String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws on an unknown status name; only ERROR_EXPANDING ends the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);                  
               switch (status) {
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

   
   @Override
   protected void onToolbarSwatchReady(int swatch, int textColor) {
      // -1 means no swatch was found; the bar colour is left as it is, but the text colour is
      // still applied.
      if (swatch != -1) {
         swatchColor = swatch;
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(swatchColor);
         }
      }    
      applyColors(textColor);
   }
   
   private void applyColors(int resultColor) {
      // 0xffffffff selects the toolbar theme's text colour, so an explicit opaque white from a
      // caller is treated the same way. Any other value, for example 0xff202020, is used as given.
      if (resultColor == 0xffffffff) {
         int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0) {
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
         }
      } else {
         textColor = resultColor;
      }
      toolbarColor = textColor;
      // The accent colour is derived from the themed context and the chosen text colour.
      int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
         toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
               textColor);        
      }
      
      ImageView button = (ImageView)findViewById(R.id.play);
      if (button != null) {
         // SRC_IN tints only the icon's opaque pixels with the text colour.
         button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      button = (ImageView)findViewById(R.id.pause);
      if (button != null) {
         button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }      
      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(textColor);
      }      
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(textColor);
      }      
      button = (ImageView)findViewById(R.id.stop);
      if (button != null) {
         button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
   }
   
   private void setupAdapter() {
      if (recyclerView != null) {
         // The adapter is created once; later playlists are swapped into the existing one so the
         // list keeps its view state.
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                  this, this, this, playlist, R.layout.audio_list_row_radio192091));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         
         Playlist playlist = this.playlist;
         
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            // Scrolls back to the row saved by savePosition, or to the top when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(index);
            }
         }
         if (needsTrackPlay && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // Starts the first track only when the service is stopped, or paused on a different
            // playlist.
            if (audioService.isStopped() || 
                  (audioService.isPaused() && !samePlaylist)) {               
               playTrack(0);
            }
            needsTrackPlay = false;
         }
      }               
   }


   private void savePosition(){
      if (layoutManager != null) {
         // -1 (no row fully visible, for example an empty list) is stored as 0.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) {
            index = 0;       
         }
         SharedPreferences upd = getPreferences(Context.MODE_PRIVATE);
         if (upd != null) {
            SharedPreferences.Editor editor = upd.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (playlist != null) {            
                  // Playback state name and current index are stored with the scroll index; commit
                  // writes synchronously.
                  editor.putString("playerState", playlist.playbackState.name());               
                  editor.putInt("currentTrack", playlist.getCurrentIndex());               
               }
               editor.commit();
            }
         }
      }
   }

   
   /**
    * 50 identifies the return from the write-settings screen. Codes 1 to 3 are permission request
    * codes that also select the sound type.
    */
   private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
   private final static int REQUEST_CODE_RINGTONE = 1;
   private final static int REQUEST_CODE_NOTIFICATION = 2;
   private final static int REQUEST_CODE_ALARM = 3;


   private boolean canWriteSettings() {
      // Before Android 6 no runtime check exists, so writing settings counts as allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);         
      }
      return true;
   }
   
   
   private void playTrack(int index) {
      if (playlist != null) {
         // Moves the local cursor first, then reads the row from the adapter; without an adapter
         // or item nothing is played.
         playlist.setCurrentIndex(index);
      }
      AudioItem item = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
         item = adapter.getItem(index);
      }
      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Needs a bound service; the playlist is handed over before the play intent so
            // TRACK_INDEX refers to it.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio192091.this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);                  
            // Cleared so the next updatePlayerUi writes the new track's title.
            titleText = null;
            if (!playerBound) {               
               bindRequested = true;
               int flags = BIND_AUTO_CREATE;
               // If not bound yet, binds with the same intent; onServiceConnected then refreshes
               // the UI.
               bindService(intent, playerConnection, flags);
            } else { 
               updatePlayerUi();
            }
         }
      }
   }   
   
   private boolean isCurrentPlaylist() {
      // True only when both service and playlist exist and the playlist matches the one the
      // service holds.
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }
   
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int position) {      
      // Set the extra and header title
      Playlist playlist = this.playlist;
      // The group id encodes the action and the item id the row position; onContextItemSelected
      // decodes both. Track info (group 6) is offered only for a real item, and ringtone also
      // needs a cellular device.
      if (playlist != null && playlist.isValidIndex(position)) {         
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);            
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);            
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         int itemId = position;
         
         if (ringtoneAllowed && isCellular()) {
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareContextAllowed) {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
         }
      }
   }      
   
   
   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Cancels a running lookup so its callback cannot show a dialog on a destroyed screen.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrack = null;
      
      audioService = null;   
   }

   
   @Override
   protected void onStart() {
      super.onStart();
      
      // Play mode is re-read on each start.
      playerMode = PodcastPreferences.getDefaultPlayMode(this);
      
      // Binds once per visible period; onStop clears both flags after unbinding.
      if (!playerBound && !bindRequested) {
         // Get bound to audio service
         bindRequested = true; 
         Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, Radio192091.this, AudioService.class);         
         intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
         int flags = BIND_AUTO_CREATE;
         bindService(intent, playerConnection, flags);
      }
      

      // Each receiver is created only when null, and onStop unregisters and nulls it, so
      // registrations always pair up.
      if (audioServiceReceiver == null) {
         // Create receiver for audio service broadcasts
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
         IntentFilter filter2 = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
         filter2.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
         filter2.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, filter2);
         }
      }
      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }
      
      // Refreshes from a service bound earlier; on first start the service is not connected yet
      // and this does nothing.
      updatePlayerUi();
   }
   
   
   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists are reloaded. A manager that last expanded expands again, and
      // one that last saved loads with a one-day max age. Other statuses start nothing.
      if (playlistExpandable) {         
         AdManager.refresh();
         PlaylistStatus loadStatus = Radio192091_PlaylistManager.getStatus(this);
         if (loadStatus == PlaylistStatus.EXPANDED) {      
            expandPlaylist();
         } else if (loadStatus == PlaylistStatus.SAVED) {         
            long validityPeriod = DateUtils.DAY_IN_MILLIS; // one day
            startLoadPlaylist(validityPeriod);
         }
      }      
   }
   
   
   @Override
   protected void onStop() {
      super.onStop();
      
      // Saves the playlist unless the manager is already saving or expanding.
      if (playlistExpandable && !Radio192091_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistState();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      
      if (playerBound) {
         // Unbinding first means no service callbacks arrive after this point.
         unbindService(playerConnection);
         playerBound = false;
         bindRequested = false;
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
      if (blinkTimer != null) {
         blinkTimer.stop();
      }
      if (timeText != null) {
         timeText.removeCallbacks(progressRunnable);
      }
      if (progressBar != null) {
         progressBar.removeCallbacks(progressRunnable);
      }
      // Cached views are dropped so they are looked up afresh after the next start.
      titleText = null;
      progressBar = null;
      // Collapses the spinner and drops any deferred progress request.
      hideRefreshProgress();
   }

   
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         // Id 2 is the track info dialog. Its view is kept so onPrepareDialog can fill it each
         // time, and closing it by OK or cancel clears showingTrackInfo.
         case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.audio_context_menu_track_info)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     showingTrackInfo = false;                     
                  }
               })
               .setOnCancelListener(new Dialog.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         }
         // Id 3 is the indeterminate lookup progress dialog. Cancelling it stops the task and
         // removes the dialog so the next showDialog(3) creates a fresh one.
         case 3: {
             ProgressDialog progressDialog = new ProgressDialog(this);
             dialog = progressDialog;               
             progressDialog.setMessage(getString(R.string.getting_track_info));
             progressDialog.setIndeterminate(true);
             progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface dialog) {
                    // Cancel long-running task
                    if (trackInfoTask != null) {
                       trackInfoTask.cancel(true);                  
                       trackInfoTask = null;
                       pendingTrack = null;
                       removeDialog(3);
                    }
                 }
             });
            break;
         
         }
         default: {
            dialog = super.onCreateDialog(id);
         }
      }
      return dialog;
    }

   
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Fills the info dialog from the trackInfo fields. Each optional section (artist, album,
      // year, stream data, description) hides its heading, line and value together when its text
      // is null or empty.
      if (id == 2) {
         if (showingTrackInfo) {
            if (trackInfoView != null) {
               TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (titleView != null) {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     titleView.setText(trackInfoTitle);
                  } else {
                     // A missing title shows the track_has_no_title text instead.
                     titleView.setText(getString(R.string.track_has_no_title));
                  }         
               }
               View headerTextView = trackInfoView.findViewById(R.id.artist_heading);
               View lineView = trackInfoView.findViewById(R.id.artist_line);
               TextView valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (headerTextView != null) {
                     headerTextView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }         
                  if (valueView != null) {
                     valueView.setText(trackInfoArtist);
                     valueView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headerTextView != null) {
                     headerTextView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }         
                  if (valueView != null) {
                     valueView.setVisibility(View.GONE);
                  }         
               }               
               headerTextView = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (headerTextView != null) {
                     headerTextView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }         
                  if (valueView != null) {
                     valueView.setText(trackInfoAlbum);
                     valueView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headerTextView != null) {
                     headerTextView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }         
                  if (valueView != null) {
                     valueView.setVisibility(View.GONE);
                  }         
               }               
               headerTextView = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (headerTextView != null) {
                     headerTextView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }         
                  if (valueView != null) {
                     valueView.setText(trackInfoYear);
                     valueView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headerTextView != null) {
                     headerTextView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }         
                  if (valueView != null) {
                     valueView.setVisibility(View.GONE);
                  }         
               }               
               headerTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (headerTextView != null) {
                     headerTextView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }         
                  if (valueView != null) {
                     valueView.setText(trackInfoShoutcast);
                     valueView.setVisibility(View.VISIBLE);
                  }
               } else {                  
                  if (headerTextView != null) {
                     headerTextView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }         
                  if (valueView != null) {
                     valueView.setVisibility(View.GONE);
                  }         
               }               
               headerTextView = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (headerTextView != null) {
                     headerTextView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (valueView != null) {
                     valueView.setText(trackInfoDescription);
                     valueView.setVisibility(View.VISIBLE);
                     // The saved offset is applied only after layout, so restoring while the
                     // description is long still lands at the same position.
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Scroll after layout has completed
                        scrollView.post(new Runnable() { 
                           @Override
                           public void run() { 
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {                  
                  if (headerTextView != null) {
                     headerTextView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }         
                  if (valueView != null) {
                     valueView.setVisibility(View.GONE);
                  }         
               }                  
            }
         }
      } else if (id == 3) {  // Getting track info dialog
         // Preparing the progress dialog starts the lookup. Streams use StreamInfoTask unless
         // their uri equals lastBadHtml. Other items use an asset or remote task. With no pending
         // item, the dialog is removed and a toast shown.
         final AudioItem item = pendingTrack;
         if (item != null) {
            if (item.kind.isStream()) {
               if (isNewHtml(item.uri)) {
                  pendingTrack = item;
                  StreamInfoTask.ResultListener receiver = new StreamInfoTask.ResultListener() {
                     @Override
                     public void onResult(TrackResult result) {
                        // A null result is replaced by an empty one so showTrackInfo still fills
                        // the title and description.
                        if (result == null) {
                           result = TrackResult.empty();
                        }                  
                        trackInfoTask = null;
                        showTrackInfo(item, result);
                     }

                     @Override
                     public void onError(String html, int error) {
                        // Only codes -3 and -1 keep the received page, in lastBadHtml; other codes
                        // leave it as it was. Any failure tells the user.
                        switch (error) {
                           // Only these two codes store the received page; every error removes the
                           // dialog and tells the user on the UI thread.
                           case StreamInfoTask.ERROR_HTTP:
                           case StreamInfoTask.ERROR_NO_STATUS:
                              lastBadHtml = html;
                              break;
                        }
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(3);
                              Toast.makeText(Radio192091.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                           }
                        });
                     }
                  };
                  StreamInfoTask streamTask = new StreamInfoTask(receiver);
                  trackInfoTask = streamTask;                        
                  streamTask.execute(new String[]{item.uri});                        
               } else {
                  showTrackInfo(item, TrackResult.empty());
               }
            } else {                  
               pendingTrack = item;
               TrackInfoListener summary = new TrackInfoListener() {
                  // With no result, artist, album and year are shown empty; title and
                  // description always come from the playlist item.
                  @Override
                  public void onTrackInfo(TrackInfo result) {
                     removeDialog(3);
                     trackInfoTask = null;
                     // With a null result, artist, album and year are set empty.
                     trackInfoTitle = item.title;
                     if (result != null) {
                        trackInfoArtist = result.artist;
                        trackInfoAlbum = result.album;
                        trackInfoYear = result.year;
                     } else {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                     }
                     trackInfoShoutcast = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     pendingTrack = null;
                     showDialog(2);
                  }
               };
               if (item.isLocalAsset()) {
                  AssetInfoTask localTask = new AssetInfoTask(summary);
                  trackInfoTask = localTask;
                  try {
                     String path = item.uri;
                     // A non-empty playlist folder is prefixed to the asset path, so folder
                     // "music" and uri "a.mp3" open "music/a.mp3".
                     if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                        path = playlist.folder + "/" + path;
                     }
                     AssetFileDescriptor source = getAssets().openFd(path);
                     localTask.execute(source);
                  } catch (IOException e) {
                     // If the asset cannot be opened, the dialog falls back to the item's own
                     // title and description.
                     e.printStackTrace();      
                     trackInfoTask = null;
                     pendingTrack = null;
                     // Posted so it runs after the dialog has finished preparing, not from inside
                     // onPrepareDialog: the item's own title and description are shown with the
                     // other fields empty.
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(3);
                              trackInfoTitle = item.title;
                              trackInfoArtist = "";
                              trackInfoAlbum = "";
                              trackInfoYear = "";
                              trackInfoShoutcast = "";
                              trackInfoDescription = item.description;
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(2);
                           }
                        });                  
                     }
                  }      
               } else {
                  RemoteInfoTask remoteTask = new RemoteInfoTask(summary);
                  trackInfoTask = remoteTask;
                  // Any item that is neither a stream nor a local asset is looked up by its uri in
                  // the background.
                  remoteTask.execute(new String[]{item.uri});
               } 
            }
         } else  {
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {                           
                     removeDialog(3);
                     Toast.makeText(Radio192091.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                  }
               });         
            }
         }
      }       
   }

   
   /**
    * Hands a new playlist to the service while keeping the service's position. A service with no
    * playlist simply receives it. One holding a different object that does not match the target is
    * left untouched. Note the identity test compares with the field, which the callers have
    * already set to the target.
    */
   private void syncPlaylist(Playlist targetPlaylist) {
      if (audioService != null) {
         if (targetPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
               Playlist.prepare();
               if (!existingPlaylist.isSameObject(playlist)) {
                  if (!existingPlaylist.matches(targetPlaylist)) {
                     return;
                  }
                  int index = existingPlaylist.getCurrentIndex();
                  // The old index is kept if it still points at the service's current item.
                  // Otherwise the item is searched in the target by identity, then by uri. For
                  // example, if the service plays an item found at row 5 of the target, the
                  // target's current index becomes 5.
                  if (index == -1 || !AudioItem.sameTrack(existingPlaylist.getItem(index), audioService.getCurrentItem())) {                     
                     AudioItem track = audioService.getCurrentItem();
                     index = -1;
                     if (track != null) {
                        index = targetPlaylist.indexOf(track); 
                        if (index == -1) {
                           index = targetPlaylist.indexOfUri(track.uri);
                        }
                     }
                  } 
                  // An index of -1 or out of range leaves the target's cursor unchanged.
                  if (targetPlaylist.isValidIndex(index)) {
                     targetPlaylist.setCurrentIndex(index);
                  }                  
               }
               // The target also inherits the service's playback state before the hand-over.
               targetPlaylist.playbackState = audioService.getState();            
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = 3;            
         }
      }      
   }
   
   
   /**
    * Runs on a background thread over every playlist row, bringing cache records in line with
    * files on disk and the live player state. It returns whether anything changed, and
    * onPostExecute redraws the list if so. The activity field must be set before execute;
    * everything is read through it.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      
      Radio192091 activity;
      
      @Override
      protected final void onCancelled() {
      }
         
      @Override
      protected final Boolean doInBackground(Void... params) {         
         boolean updated = false;
         
         if (activity.playlist != null && activity.audioCacheService != null) {
            boolean cleanupEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
         
            if (activity.audioService != null) {
               boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               // When the service plays a different list, an empty item stands in, so no row
               // counts as current.
               AudioItem activePlaylistItem = samePlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
               int playlistSize = activity.playlist.size();
               DownloadingTask: for (int i = 0; i < playlistSize; i++) { 
                  // Checked on each row so cancellation from onStop ends the pass early.
                  if (isCancelled()) {
                     break DownloadingTask;
                  }               
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String path = item.uri;
                     boolean currentTrack = item.isSameAs(activePlaylistItem);
                     if (activity.audioCacheService.hasItem(path)) {
                        CacheItem itemCacheItem = activity.audioCacheService.getItem(path);                     
                        // The downloaded flag is cleared when caching is disabled or the cached
                        // file is gone. A flagged row with caching on and its file present keeps
                        // the flag.
                        if (itemCacheItem.downloaded && !(cleanupEnabled && activity.isCachedFile(path))) {
                           activity.audioCacheService.setDownloaded(path, false);
                           updated = true;
                        }
                        CacheItem.CacheState state = itemCacheItem.state;
                        // With auto download on, queued rows are requested, but only if
                        // downloadable and not a live stream.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.kind.isStream()) {
                              activity.audioCacheService.requestDownload(item.uri, false, false);
                           }
                        } else {
                           // Close streams if left open
                           if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                              // The service's current track keeps its open state; every other
                              // playing or streaming record is set to STOPPED.
                              if (!samePlaylist || !currentTrack) {                                 
                                 activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                 updated = true;
                              }
                           }
                        }
                     }
                     // The current track's record is set from the player: STREAMING or PLAYING
                     // while playing, PAUSED while paused; other states leave it alone.
                     if (samePlaylist && currentTrack) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                              updated = true;
                           } else {
                              activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                              updated = true;
                           }
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                           updated = true;
                        }                     
                     }
                  }
               }
            } else {
               // Service is not bound to activity - only the downloaded flags are checked.
               int playlistSize = activity.playlist.size();
               DownloadingTask: for (int i = 0; i < playlistSize; i++) {
                  if (isCancelled()) {
                     break DownloadingTask;
                  }
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String path = item.uri;
                     if (activity.audioCacheService.hasItem(path)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(path);
                        if (cacheItem.downloaded && !(cleanupEnabled && activity.isCachedFile(path))) {
                           activity.audioCacheService.setDownloaded(path, false);
                           updated = true;
                        }
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }
         return updated;
      }
      
      @Override
      protected final void onPostExecute(Boolean updated) {
         if (!isCancelled()) {
            // Results of a cancelled pass are ignored; otherwise the list is redrawn only if a
            // record changed.
            if (updated && activity.recyclerView != null) {                     
               RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();                  
               }      
            }                 
         }         
      }
      
   }   

   
   private boolean isCachedFile(String path) {
      // True only with a bound cache service, a non-empty path, and an existing file at the path
      // the service maps it to.
      return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getPath(path)).exists();
   }
   
   
   private void showTrackInfo(final AudioItem item, final TrackResult result) {
      // Clears the task state at once; the dialog swap is posted to the handler so it runs on the
      // UI thread even when called from a lookup callback.
      trackInfoTask = null;
      pendingTrack = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               setTrackInfoText(item, result);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }
   
   private void setTrackInfoText(AudioItem item, TrackResult result) {
      String nl = System.getProperty("line.separator");
      // A real stream result adds the song title after a blank line, plus a five-line block:
      // status (online when status is non-zero), current and unique listeners, peak, maximum and
      // bitrate. Artist, album and year are always empty for streams.
      if (result != null && result != TrackResult.empty()) {
         if (result.getSongTitle().length() > 0) {
            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
         } else {
            trackInfoTitle = item.title;
         }
         String listeners = getString(R.string.metadata_current_listeners, 
               result.currentListeners, result.uniqueListeners);
         String peak = getString(R.string.metadata_peak_listeners, result.peakListeners);
         String max = getString(R.string.metadata_max_listeners, result.maxListeners);
         String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
         String status = getString(result.status != 0? R.string.metadata_status_online : 
            R.string.metadata_status_offline);
         trackInfoShoutcast = status + nl + 
            listeners + nl +
            peak + nl +
            max + nl + 
            bitrate;      
      } else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }     
   
   
   @Override
   public void onTrackSelected(int position) {
      // Negative positions are ignored.
      if (position >= 0) {
         playTrack(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem aItem) {
      boolean handled = false;
      // The item id is the row position and the group id the action, as set in
      // onCreateTrackContextMenu.
      int position = aItem.getItemId();
      if (position != -1) {
         handled = true;
         int track = position;
         switch (aItem.getGroupId())
         {
            case 1:
               if (ringtoneAllowed) {
                  // On Android 6 and later, write-settings permission is obtained first and
                  // storage permission second. Earlier versions go straight to the storage step,
                  // which saves immediately if already granted.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                     if (!canWriteSettings()) {
                        requestWriteSettings(REQUEST_CODE_RINGTONE, track);
                     } else {             
                        requestSoundPermission(REQUEST_CODE_RINGTONE, track);
                     }
                  } else {             
                     requestSoundPermission(REQUEST_CODE_RINGTONE, track);
                  }
               }
               break;               
            case 2:
               if (notificationAllowed) {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                     if (!canWriteSettings()) {
                        requestWriteSettings(REQUEST_CODE_NOTIFICATION, track);
                     } else {
                        requestSoundPermission(REQUEST_CODE_NOTIFICATION, track);
                     }
                  } else {
                     requestSoundPermission(REQUEST_CODE_NOTIFICATION, track);
                  }
               }
               break;               
            case 3:
               if (alarmAllowed) {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                     if (!canWriteSettings()) {
                        requestWriteSettings(REQUEST_CODE_ALARM, track);
                     } else {
                        requestSoundPermission(REQUEST_CODE_ALARM, track);
                     }
                  } else {
                     requestSoundPermission(REQUEST_CODE_ALARM, track);
                  }
               }
               break;               
            case 4:
               // Shares the row's formatted text, or the station name if that text is empty; a
               // missing playlist or item shows a toast instead.
               if (shareContextAllowed) {
                  String text = "";
                  Intent intent = null;
                  Playlist playlist = this.playlist;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(track);
                     if (audioItem != null) {
                        text = buildShareText(audioItem);
                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, StationInfo.getName(this, stationResId));            
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;               
            case 6: {
               Playlist playlist = this.playlist;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(track);
                  if (audioItem != null) {
                     // Setting pendingTrack and showing dialog 3 starts the lookup in
                     // onPrepareDialog.
                     boolean remote = audioItem.kind.isStream();
                     pendingTrack = audioItem;
                     showDialog(3);
                  }
               }
               break;
            }
            // Requests a download that plays when ready. Without a bound cache service, the same
            // request goes as a service intent with AUTOPLAY true.
            case 11: { // Play cached
               Playlist playlist = this.playlist;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(track);
                  if (audioItem != null) {
                     if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                        if (audioCacheService != null) {
                           audioCacheService.requestDownload(audioItem.uri, false, true);
                        } else {
                           Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", 
                                 null, getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                           cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                           startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                  }
               }
            }
            break;
            // Same as the group above but without autoplay, and checked for a downloadable
            // non-stream item in both paths.
            case 12: { // Download for playback
               Playlist playlist = this.playlist;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(track);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.requestDownload(audioItem.uri, false, false);
                     } else {
                        Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", 
                              null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                     }
                  }
               }
               break;
            }
            // Needs the bound cache service; there is no intent fallback.
            case 13: { // Cancel Download
               Playlist playlist = this.playlist;
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(track);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            }
            case 14:
               playTrack(track);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            case 15:
               playTrack(track);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            // Pause and stop act only when the service plays this playlist and the row is
            // playable.
            case 16:
               if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {                  
                  if (playlist.isPlayable(track)) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());                     
                     startService(intent);         
                  }
               }   
               break;               
            case 17:
               if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                  if (playlist.isPlayable(track)) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);         
                  }
               }
               break;
            // On the service's playlist, playback is reset and cached progress zeroed. On any
            // other playlist, only cached progress is zeroed, and only with a bound cache service.
            // The list is redrawn when something changed.
            case 18: {// Reset progress
               boolean changed = false;
               if (audioService != null && playlist != null) {
                  if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(track)) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.resetPlayback();
                     if (audioCacheService != null) {
                        String playlistFile = playlist.getUri(track);
                        audioCacheService.setProgress(playlistFile, 0);
                     }
                     changed = true;
                  } else {
                     if (audioCacheService != null) {                     
                        String playlistFile = playlist.getUri(track);
                        audioCacheService.setProgress(playlistFile, 0);
                        changed = true;
                     }
                  }
                  if (changed) {
                     RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }      
                  }
               }
               break;
            }
            // Deletes through the bound cache service or, when unbound, through a DELETE intent.
            case 19: { // Delete cached file
               Playlist playlist = this.playlist;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(track);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                     } else {
                        Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", 
                              null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                     }
                  }
               }
               break;      
            }
            default:
               handled = super.onContextItemSelected(aItem);
               break;
         }
      } else {
         // An item id of -1 carries no row and goes to the base class.
         handled = super.onContextItemSelected(aItem);
      }      
      return handled;
   }
   
   
   /**
    * Formats an item for sharing. Title "Song" with no album, artist "Band" and year "1999" gives
    * "Song (Band, 1999)". A shown uri is appended after a space. Without a title the uri alone is
    * used. The result is always wrapped in listening_to, even for a null item.
    */
   private String buildShareText(AudioItem audioItem) {
      String text = "";
      if (audioItem != null) {
         String title = audioItem.title;
         if (title != null && title.length() > 0) {                  
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {                        
               text = title + " (";
               if (hasAlbum) {
                  text += album;
                  if (hasArtist) {
                     text += ", " + artist;
                  }
                  if (hasYear) {
                     text += ", " + year;
                  }
               } else if (hasArtist) {
                  text += artist;
                  if (hasYear) {
                     text += ", " + year;
                  }                     
               } else if (hasYear) {
                  text += year;
               }
               text += ")";
            } else {
               text = title;
            }
            if (audioItem.showsUri()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += audioItem.uri;
            }
         } else {
            String uri = audioItem.uri;
            if (uri != null && uri.length() > 0) {
               text = audioItem.uri;
            } else {
               text = "";
            }
         }
      }
      text = getString(R.string.listening_to, text);
      return text;
   }
   
   
   private boolean isNewHtml(String path) {
      // False for a null path or one equal to lastBadHtml; every other path counts as new.
      if (path != null) {
         if (!path.equals(lastBadHtml)) {
            return true;
         }      
      }
      return false;
   }
   
   
   private void showConfirmDialog(String s, DialogInterface.OnClickListener onClickListener, 
         DialogInterface.OnCancelListener onCancelListener) {
      // OK and Cancel share one click listener, which tells them apart by the button value. Back
      // or an outside tap goes to the cancel listener.
      new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(s)      
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
   }
   
   
   private void updatePlayPauseButtons(boolean playing) {
      // Playing counts only for this activity's playlist; exactly one of play and pause is visible
      // when both exist.
      playing = playing && isCurrentPlaylist();
      if (playButton == null) {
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
   
   
   private void showToast(String text) {
      // Null or empty text shows nothing. One Toast instance is reused, with its text updated
      // before each show.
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
   
   
   /**
    * Takes the mode from the playlist, else from the service, else SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      // A playlist whose shuffleMode is null yields null; the service and the default are
      // consulted only when there is no playlist.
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

   
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      Playlist playlist = this.playlist;
      // Applies the mode to the service and the local playlist, then stores its name under
      // REPEAT_MODE in the shared AudioActivity preferences.
      if (audioService != null) {         
         audioService.setRepeatMode(repeatMode); 
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      // Save the preference
      SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());            
            editor.commit();   
         }      
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      // Set the activity playlist and the audio service playlist
      Playlist playlist = this.playlist;
      // The local and service playlists may be the same object; setting both is harmless and
      // covers the case where they differ. The mode name is stored under PLAYLIST_MODE.
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }
      playlist = null;
      if (audioService != null) {
         playlist = audioService.getPlaylist();
      }
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }
      SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();   
         }      
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }
 }
